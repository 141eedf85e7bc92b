package com.vs.dating.utils;

import com.vs.dating.model.Message;
import com.vs.dating.model.MyProfile;
import com.vs.dating.view.LoginActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.htmlcleaner.TagNode;

/**
 * The requests to the dating site. Signed-in requests carry LoginActivity's cookie
 * ("em=<email>; pw=<password>"); the site answers actions with status 200 and
 * &lt;p class="ok"&gt;, or an error status and &lt;p class="error"&gt;.
 */
public class HttpUtils {

	public static final String LANGUAGE = "1";
	public static final String BASE_URL = "http://www.datingsite.example";

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private static CloseableHttpClient client;

	/**
	 * One client for the app. It takes the proxy from the system properties (http.proxyHost and
	 * http.proxyPort), keeps no cookies of its own and speaks plain http, which is all the site uses.
	 */
	private static synchronized CloseableHttpClient client() {
		if (client == null) {
			Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
			client = HttpClients.custom().useSystemProperties().disableCookieManagement()
					.setConnectionManager(new PoolingHttpClientConnectionManager(schemes)).build();
		}
		return client;
	}

	/** A whole answer of the site, read before the connection is given back. */
	private static class Answer {
		int status;
		byte[] body;
		List<String> cookies = new ArrayList<String>();

		boolean ok() {
			return status == 200;
		}

		String text() {
			return new String(body, UTF_8);
		}

		TagNode html() throws IOException {
			return Utils.getHtmlCleaner().clean(new ByteArrayInputStream(body));
		}

		/** "em=..; pw=.." from the Set-Cookie headers, or "Error" when the site set none. */
		String cookie() {
			String em = null, pw = null;
			for (String c : cookies) {
				String pair = c.split(";")[0].trim();
				if (pair.startsWith("em=")) {
					em = pair.substring(3);
				} else if (pair.startsWith("pw=")) {
					pw = pair.substring(3);
				}
			}
			return (em == null || pw == null) ? "Error" : "em=" + em + "; pw=" + pw;
		}

		/** The text of the page's error paragraph. */
		String error() {
			String text = text();
			int start = text.indexOf("<p class=\"error\">");
			if (start < 0) {
				return "Error " + status;
			}
			start += "<p class=\"error\">".length();
			return unescape(text.substring(start, text.indexOf("</p>", start)));
		}
	}

	private static Answer execute(HttpUriRequest request) throws IOException {
		String cookies = LoginActivity.getCookies();
		// After sign-out the last cookie stays stored but is no longer sent.
		if (LoginActivity.isLogin() && cookies != null && cookies.length() > 0) {
			request.setHeader("Cookie", cookies);
		}
		CloseableHttpResponse response = client().execute(request);
		try {
			Answer answer = new Answer();
			answer.status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			answer.body = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
			for (Header header : response.getHeaders("Set-Cookie")) {
				answer.cookies.add(header.getValue());
			}
			return answer;
		} finally {
			response.close();
		}
	}

	private static Answer get(String url) throws IOException {
		return execute(new HttpGet(url));
	}

	private static Answer post(String url, List<NameValuePair> pairs) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return execute(post);
	}

	private static Answer checked(Answer answer) throws IOException {
		if (!answer.ok()) {
			throw new IOException(answer.error());
		}
		return answer;
	}

	private static List<NameValuePair> pairs(String... keysAndValues) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			pairs.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]));
		}
		return pairs;
	}

	public static InputStream doGet(String url) throws IOException {
		return new ByteArrayInputStream(get(url).body);
	}

	public static InputStream doPost(String url, List<NameValuePair> pairs) throws IOException {
		return new ByteArrayInputStream(post(url, pairs).body);
	}

	/** Returns the cookie "em=<email>; pw=<password>", or "Error" when the site refuses. */
	public static String login(String email, String password) throws IOException {
		return post(BASE_URL + "/login.php", pairs("email", email, "password", password)).cookie();
	}

	// ---------------------------------------------------------------- messages

	/** One page (25 messages, newest first) of the signed-in member's inbox. */
	public static ArrayList<Message> loadMessage(int page) throws Exception {
		TagNode root = checked(get(BASE_URL + "/mail.php?page=" + Math.max(1, page))).html();
		ArrayList<Message> messages = new ArrayList<Message>();
		for (Object row : root.evaluateXPath("//tr[@class='msg']")) {
			TagNode[] cols = ((TagNode) row).getElementsByName("td", true);
			String id = ((TagNode) cols[0].getElementsByName("input", true)[0]).getAttributeByName("value");
			TagNode senderLink = cols[2].getElementsByName("a", true)[0];
			String status = cols[4].getText().toString().trim();
			Message message = new Message(unescape(cols[1].getText().toString()), BASE_URL + "/readmail.php?ID=" + id,
					Utils.getProfileIdByUrl(senderLink.getAttributeByName("href")),
					unescape(senderLink.getText().toString()), cols[3].getText().toString().trim(),
					"replied".equals(status), !"new".equals(status));
			message.setMessageId(id);
			messages.add(message);
		}
		return messages;
	}

	/** The body of a message (HTML); reading it marks it read. */
	public static String loadMessageDetail(String link) throws IOException {
		String page = checked(get(link)).text();
		int start = page.indexOf("<div class=\"body\">") + "<div class=\"body\">".length();
		return page.substring(start, page.indexOf("</div>", start));
	}

	/** Answers the original sender; the site marks the original replied. */
	public static boolean replyMessage(Message message) throws IOException {
		return post(BASE_URL + "/sendmail.php", pairs("re", message.getMessageId(), "title", message.getReplyTitle(),
				"body", message.getReplyMessage())).ok();
	}

	/** Sends a new message to the member getSenderId(). */
	public static boolean sendMessage(Message message) throws IOException {
		return post(BASE_URL + "/sendmail.php", pairs("to", message.getSenderId(), "title", message.getReplyTitle(),
				"body", message.getReplyMessage())).ok();
	}

	/** Deletes messages of the member's own inbox; nothing is deleted when one id is not theirs. */
	public static boolean deleteMessage(String email, String password, String[] ids) throws IOException {
		List<NameValuePair> pairs = pairs("email", email, "password", password);
		for (String id : ids) {
			pairs.add(new BasicNameValuePair("id", id));
		}
		return post(BASE_URL + "/delmail.php", pairs).ok();
	}

	// ---------------------------------------------------------------- pictures

	/** The URL of the signed-in member's main picture, or "Error". */
	public static String loadMainPix() throws IOException {
		return mainPixUrl(get(BASE_URL + "/mainpix.php"));
	}

	/** Uploads the file as the new main picture; returns its URL, or "Error". */
	public static String changeMainPix(String path) throws IOException {
		Answer answer = upload(BASE_URL + "/mainpix.php", path);
		return answer == null ? "Error" : mainPixUrl(answer);
	}

	private static String mainPixUrl(Answer answer) throws IOException {
		if (answer.ok()) {
			TagNode image = answer.html().findElementByAttValue("id", "mainpix", true, false);
			if (image != null) {
				return BASE_URL + "/" + image.getAttributeByName("src");
			}
		}
		return "Error";
	}

	/** The URLs of the signed-in member's extra pictures. */
	public static String[] loadMultiPix() throws IOException {
		TagNode root = checked(get(BASE_URL + "/multipix.php")).html();
		List<String> urls = new ArrayList<String>();
		for (TagNode image : root.getElementsByName("img", true)) {
			urls.add(BASE_URL + "/" + image.getAttributeByName("src"));
		}
		return urls.toArray(new String[0]);
	}

	/** Uploads an extra picture: "" on success, else the reason. */
	public static String uploadSubPix(String path) throws IOException {
		Answer answer = upload(BASE_URL + "/multipix.php", path);
		if (answer == null) {
			return "No such file: " + path;
		}
		return answer.ok() ? "" : answer.error();
	}

	/** Deletes the extra picture of that URL (".../img/<n>"). */
	public static boolean deleteSubPix(String url) throws IOException {
		return post(BASE_URL + "/delpix.php", pairs("n", Utils.getPixNameByUrl(url))).ok();
	}

	/** Posts the file as the multipart part "pix"; null when there is no such file. */
	private static Answer upload(String url, String path) throws IOException {
		File file = new File(path == null ? "" : path.replace("file://", ""));
		if (!file.isFile()) {
			return null;
		}
		String name = file.getName().toLowerCase();
		ContentType type = name.endsWith(".png") ? ContentType.create("image/png")
				: name.endsWith(".jpg") || name.endsWith(".jpeg") ? ContentType.create("image/jpeg")
				: ContentType.APPLICATION_OCTET_STREAM;
		HttpPost post = new HttpPost(url);
		post.setEntity(MultipartEntityBuilder.create().addBinaryBody("pix", file, type, file.getName()).build());
		return execute(post);
	}

	// ---------------------------------------------------------------- profile

	private static List<NameValuePair> profilePairs(MyProfile p) {
		return pairs("name", p.getName(), "email", p.getEmail(), "gender", p.getGender(), "age", p.getAge(),
				"phone", p.getPhone(), "job", p.getJob(), "city", p.getCity(), "state", p.getState(),
				"zipcode", p.getZipcode(), "country", p.getCountry(), "religion", p.getReligion(),
				"education", p.getEducation(), "smoker", p.getSmoker(), "drink", p.getDrink(), "body", p.getBody(),
				"status", p.getStatus(), "height", p.getHeight(), "weight", p.getWeight(), "target", p.getTarget(),
				"hobbies", p.getHobbies(), "yourself", p.getYourself(), "lookingfor", p.getLookingfor());
	}

	/**
	 * Registers a profile; the site mails an activation code (bootProfile). Throws an IOException
	 * with the site's reason when it refuses, e.g. when the email is already registered.
	 */
	public static boolean createProfile(MyProfile profile) throws IOException {
		List<NameValuePair> pairs = profilePairs(profile);
		pairs.add(new BasicNameValuePair("password", profile.getPassword() == null ? "" : profile.getPassword()));
		checked(post(BASE_URL + "/register.php", pairs));
		return true;
	}

	/** Activates a registered profile with its code and signs in: the cookie, or "Error". */
	public static String bootProfile(String email, String code) throws IOException {
		return post(BASE_URL + "/activate.php", pairs("email", email, "code", code)).cookie();
	}

	/** The signed-in member's own profile, read from the site's edit form. */
	public static MyProfile loadMyProfile() throws IOException {
		TagNode root = checked(get(BASE_URL + "/editprofile.php")).html();
		Map<String, String> v = new HashMap<String, String>();
		for (TagNode input : root.getElementsByName("input", true)) {
			if (input.getAttributeByName("name") != null) {
				v.put(input.getAttributeByName("name"), unescape(input.getAttributeByName("value")));
			}
		}
		for (TagNode area : root.getElementsByName("textarea", true)) {
			v.put(area.getAttributeByName("name"), unescape(area.getText().toString()));
		}
		MyProfile profile = new MyProfile(v.get("id"), v.get("name"), v.get("email"), v.get("gender"), v.get("age"),
				v.get("job"), v.get("city"), v.get("state"), v.get("zipcode"), v.get("country"), v.get("religion"),
				v.get("education"), v.get("smoker"), v.get("drink"), v.get("body"), v.get("status"), v.get("height"),
				v.get("weight"), v.get("target"), v.get("hobbies"), v.get("yourself"), v.get("lookingfor"),
				v.get("ip"), v.get("updated"));
		profile.setPhone(v.get("phone"));
		return profile;
	}

	/** Saves the signed-in member's profile (the email stays the one the member signed in with). */
	public static boolean updateProfile(MyProfile profile) throws IOException {
		return post(BASE_URL + "/editprofile.php", profilePairs(profile)).ok();
	}

	/** Returns the new cookie "em=..; pw=<new>", or "Error" when the old password is wrong or the two differ. */
	public static String changePassword(String email, String oldPassword, String newPassword,
			String confirmPassword) throws IOException {
		return post(BASE_URL + "/changepass.php", pairs("email", email, "oldpass", oldPassword, "newpass",
				newPassword, "confirm", confirmPassword)).cookie();
	}

	private static String unescape(String s) {
		return s == null ? "" : s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&").trim();
	}
}
