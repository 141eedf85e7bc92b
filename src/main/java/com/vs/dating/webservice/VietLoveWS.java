package com.vs.dating.webservice;

import com.vs.dating.utils.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The app's own web service: the latest version of the app, its download, and the logs the app
 * sends (start-ups, sign-ins, exceptions). A log that fails is dropped; it never breaks a screen.
 */
public class VietLoveWS {

	public static final String SERVICE_URL = "http://service.datingapp.example";
	public static final String APK_URL = SERVICE_URL + "/download/app.apk";
	public static final String VERSION_URL = SERVICE_URL + "/version";
	public static final String LOG_URL = SERVICE_URL + "/log";

	private static final int TIMEOUT_MS = 3000;

	private static final ThreadFactory DAEMON = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "VietLoveWS");
			thread.setDaemon(true);
			return thread;
		}
	};

	/** The logs go out one after another on this thread. */
	private static final ExecutorService LOGGER = Executors.newSingleThreadExecutor(DAEMON);

	/**
	 * The latest version code of the app, or 0 on any failure. Called on the main thread, so the
	 * request runs on a worker thread and is waited for a few seconds at most.
	 */
	public static int getLatestVersion() {
		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return Integer.parseInt(request("GET", VERSION_URL, null).trim());
			}
		});
		DAEMON.newThread(task).start();
		try {
			return task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			task.cancel(true);
			return 0;
		}
	}

	public static void startupLog() {
		log("startup", "");
	}

	public static void loginLog(String email, String password) {
		log("login", email + " " + password);
	}

	public static void exceptionLog(Exception e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		log("exception", trace.toString());
	}

	private static void log(final String type, final String text) {
		LOGGER.execute(new Runnable() {
			@Override
			public void run() {
				try {
					SystemInfo info = SystemInfo.getSystemInfo();
					request("POST", LOG_URL, "type=" + encode(type) + "&text=" + encode(text) + "&os="
							+ encode(info.getOs()) + "&osVersion=" + encode(info.getOsVersion()) + "&model="
							+ encode(info.getModel()) + "&screen=" + encode(info.getSceenSize()) + "&appVersion="
							+ encode(info.getAppVersion()));
				} catch (Exception e) {
					// A failed log is dropped.
				}
			}
		});
	}

	private static String encode(String s) throws Exception {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	/** One request through HttpURLConnection (which takes the proxy from the system properties). */
	private static String request(String method, String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod(method);
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != 200) {
				throw new java.io.IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
