/*
 * A stand-in for the dating site (http://www.datingsite.example, http://datingsite.example) and for
 * the app's own web service (http://service.datingapp.example), for tests and local runs. It is not
 * the real site: it keeps its members, messages and pictures in memory, seeded from
 * stubs/site/members.txt (the line format is described at the top of that file), and computes every
 * page from that state and the request.
 *
 * The app reaches it through the JVM proxy properties (http.proxyHost=127.0.0.1,
 * http.proxyPort=getPort()), so requests arrive in absolute form and are routed by path alone.
 *
 * Site pages (HTML that HtmlCleaner parses; tables carry explicit tbody elements):
 *   GET  /index.php       profile list (k function, d gender, a age, h pictures only, page, show)
 *   GET  /search.php      search list (d, c country, s state, ci city, af, at, h, o order, page, show)
 *   GET  /searchname2.php name search list (n, o, page, show)
 *   GET  /pro.php?ID=..   profile page (also /biodetail_sgle.php?id=..); POST /searchmail2.php emai=..
 *   GET  /images/<id>.jpg, /s/<id>.jpg main picture and its small version; GET /img/<n> extra picture
 *   POST /login.php email, password: sets the cookies em and pw
 *   POST /register.php, POST /activate.php email, code, POST /changepass.php email, oldpass, newpass,
 *        confirm, GET/POST /editprofile.php (signed in)
 *   GET  /mail.php?page=N inbox (25 a page), GET /readmail.php?ID=.., POST /sendmail.php to|re, title,
 *        body, POST /delmail.php email, password, id...
 *   GET/POST /mainpix.php (multipart part "pix"), GET/POST /multipix.php, POST /delpix.php n=..
 * Web service: GET /version, POST /log, GET /download/app.apk.
 * Signed-in requests carry "Cookie: em=<email>; pw=<password>". Actions answer 200 with
 * <p class="ok">..</p>, or an error status with <p class="error">..</p>.
 *
 * JDK only (com.sun.net.httpserver, java.awt for the generated placeholder pictures).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class DatingSiteServer {

    /** Profile fields in form and seed-file names, in the order of the profile page rows. */
    static final String[][] ROWS = {
            {"Name", "name"}, {"IP & Posted by", "ip"}, {"Updated by", "updated"}, {"Gender", "gender"},
            {"Age", "age"}, {"Height", "height"}, {"Weight", "weight"}, {"Body Type", "body"},
            {"From City", "city"}, {"State/Province", "state"}, {"Zip", "zipcode"}, {"Country", "country"},
            {"Religion", "religion"}, {"Education", "education"}, {"Occupation", "job"}, {"Smoker", "smoker"},
            {"Drinker", "drink"}, {"Marital Status", "status"}, {"My goal", "target"}, {"Free Time", "hobbies"},
            {"I Am", "yourself"}, {"Looking For", "lookingfor"}};
    /** The fields a member may set on register.php and editprofile.php (email only on register). */
    static final List<String> FORM_FIELDS = Arrays.asList("name", "email", "gender", "age", "phone", "job",
            "city", "state", "zipcode", "country", "religion", "education", "smoker", "drink", "body", "status",
            "height", "weight", "target", "hobbies", "yourself", "lookingfor");
    /** Site gender codes (parameter d) 1..4. */
    static final List<String> GENDER_CODES = Arrays.asList("", "Male", "Female", "Gay", "Lesbian");
    static final int MAX_EXTRA_PICTURES = 6;
    static final int INBOX_PAGE = 25;

    static class Member {
        int id;
        final Map<String, String> f = new HashMap<>();
        int views;
        boolean activated = true;
        boolean mainPic;
        byte[] mainBytes;
        final List<Integer> pics = new ArrayList<>();

        String get(String key) {
            String v = f.get(key);
            return v == null ? "" : v;
        }

        int age() {
            try {
                return Integer.parseInt(get("age").trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    static class Mail {
        int id, from, to;
        String date, title, body;
        boolean read, replied;
    }

    private final Map<Integer, Member> members = new LinkedHashMap<>();
    private final List<Mail> mails = new ArrayList<>();
    private final Map<Integer, byte[]> uploadedPics = new HashMap<>();
    private final Map<String, byte[]> imageCache = new HashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextMemberId = 1001, nextPicture = 5001, nextMail = 1;
    private int latestVersion = 1;
    private HttpServer server;
    private ExecutorService executor;

    // ------------------------------------------------------------------ API

    /** Starts on the port (0 = any free one), seeded from stubs/site/members.txt. */
    public static DatingSiteServer start(int port) throws IOException {
        return start(port, findSeedFile());
    }

    /** Starts on the port, seeded from the given file (null = no seed). */
    public static DatingSiteServer start(int port, Path seedFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        DatingSiteServer site = new DatingSiteServer();
        if (seedFile != null) {
            for (String line : Files.readAllLines(seedFile, StandardCharsets.UTF_8)) {
                site.addRecord(line);
            }
        }
        site.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        site.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "dating-site-standin");
            t.setDaemon(true);
            return t;
        });
        site.server.setExecutor(site.executor);
        site.server.createContext("/", site::handle);
        site.server.start();
        return site;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized void setLatestVersion(int version) {
        latestVersion = version;
    }

    /** The logs posted to /log, one line each: "type=.. | text=.. | os=.. | ...". */
    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    /** Every request seen, as "METHOD path?query". */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The activation code of a registered member not yet activated, or null. */
    public synchronized String getActivationCode(String email) {
        Member m = byEmail(email);
        return m == null || m.activated ? null : m.get("code");
    }

    /** Adds a record in the members.txt line format ("member ..." or "message ..."); returns its id. */
    public synchronized int addRecord(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return 0;
        }
        int space = line.indexOf(' ');
        String kind = space < 0 ? line : line.substring(0, space);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : (space < 0 ? "" : line.substring(space + 1)).split("\\|")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim().replace("\\n", "\n"));
            }
        }
        if ("member".equals(kind)) {
            return addMember(fields);
        } else if ("message".equals(kind)) {
            return addMail(fields);
        }
        throw new IllegalArgumentException("Unknown record: " + line);
    }

    /** A copy of a member's fields (seed-file names, plus id, views, activated, extrapics), or null. */
    public synchronized Map<String, String> getMember(String email) {
        Member m = byEmail(email);
        if (m == null) {
            return null;
        }
        Map<String, String> copy = new HashMap<>(m.f);
        copy.put("id", String.valueOf(m.id));
        copy.put("views", String.valueOf(m.views));
        copy.put("activated", m.activated ? "yes" : "no");
        copy.put("mainpic", m.mainPic ? "yes" : "no");
        copy.put("extrapics", m.pics.toString().replaceAll("[\\[\\] ]", ""));
        return copy;
    }

    /** The messages sent to a member, newest first, each "id=.. | from=.. | title=.. | body=.. | read=.. | replied=..". */
    public synchronized List<String> getInbox(String email) {
        List<String> out = new ArrayList<>();
        Member m = byEmail(email);
        if (m != null) {
            for (Mail x : inbox(m)) {
                out.add("id=" + x.id + " | from=" + x.from + " | date=" + x.date + " | title=" + x.title
                        + " | body=" + x.body + " | read=" + yes(x.read) + " | replied=" + yes(x.replied));
            }
        }
        return out;
    }

    public static void main(String[] args) throws IOException {
        DatingSiteServer site = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) {
            site.setLatestVersion(Integer.parseInt(args[1]));
        }
        System.out.println(site.getPort());
    }

    // ------------------------------------------------------------------ seeding

    static Path findSeedFile() {
        String property = System.getProperty("standin.members");
        if (property != null) {
            return Paths.get(property);
        }
        Path p = Paths.get("stubs/site/members.txt");
        if (Files.exists(p)) {
            return p;
        }
        try {
            // From target/test-classes up to the project directory.
            Path dir = Paths.get(DatingSiteServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParent()) {
                if (Files.exists(dir.resolve("stubs/site/members.txt"))) {
                    return dir.resolve("stubs/site/members.txt");
                }
            }
        } catch (URISyntaxException | RuntimeException e) {
            // fall through
        }
        throw new UncheckedIOException(new IOException("stubs/site/members.txt not found"));
    }

    private int addMember(Map<String, String> fields) {
        Member m = new Member();
        m.id = fields.containsKey("id") ? Integer.parseInt(fields.get("id")) : nextMemberId;
        if (members.containsKey(m.id)) {
            throw new IllegalArgumentException("Member id " + m.id + " is taken");
        }
        nextMemberId = Math.max(nextMemberId, m.id + 1);
        for (Map.Entry<String, String> e : fields.entrySet()) {
            m.f.put(e.getKey(), e.getValue());
        }
        String today = LocalDate.now().toString();
        m.f.putIfAbsent("registered", today);
        m.f.putIfAbsent("updated", m.get("registered"));
        m.f.putIfAbsent("ip", "127.0.0.1 / self");
        m.views = fields.containsKey("views") ? Integer.parseInt(fields.get("views")) : 0;
        m.activated = !"no".equals(fields.get("activated"));
        m.mainPic = "yes".equals(fields.get("mainpic"));
        int extra = fields.containsKey("extrapics") ? Integer.parseInt(fields.get("extrapics")) : 0;
        for (int i = 0; i < extra; i++) {
            m.pics.add(nextPicture++);
        }
        if (!m.activated && m.get("code").isEmpty()) {
            m.f.put("code", newCode());
        }
        members.put(m.id, m);
        return m.id;
    }

    private int addMail(Map<String, String> fields) {
        Mail x = new Mail();
        x.id = fields.containsKey("id") ? Integer.parseInt(fields.get("id")) : nextMail;
        nextMail = Math.max(nextMail, x.id + 1);
        x.from = Integer.parseInt(fields.get("from"));
        x.to = Integer.parseInt(fields.get("to"));
        x.date = fields.containsKey("date") ? fields.get("date") : now();
        x.title = fields.containsKey("title") ? fields.get("title") : "";
        x.body = fields.containsKey("body") ? fields.get("body") : "";
        x.read = "yes".equals(fields.get("read"));
        x.replied = "yes".equals(fields.get("replied"));
        mails.add(x);
        return x.id;
    }

    private String newCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(letters.charAt(random.nextInt(letters.length())));
        }
        return code.toString();
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** One request: its path, its query and form fields (repeatable), uploaded files, and cookies. */
    static class Request {
        String method, path, remote;
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();

        String p(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() ? "" : v.get(0).trim();
        }

        int num(String key, int otherwise) {
            try {
                return Integer.parseInt(p(key));
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }
    }

    static class Response {
        int status = 200;
        String type = "text/html; charset=utf-8";
        byte[] body = new byte[0];
        final List<String> cookies = new ArrayList<>();

        Response html(int status, String html) {
            this.status = status;
            this.body = html.getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Response res;
        try {
            Request req = parse(ex);
            synchronized (this) {
                requests.add(req.method + " " + ex.getRequestURI().getRawPath()
                        + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
                res = route(req);
            }
        } catch (RuntimeException e) {
            res = new Response().html(500, page("Error", "<p class=\"error\">" + esc(String.valueOf(e)) + "</p>"));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        for (String c : res.cookies) {
            ex.getResponseHeaders().add("Set-Cookie", c);
        }
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    private static Request parse(HttpExchange ex) throws IOException {
        Request req = new Request();
        req.method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        req.path = uri.getPath() == null ? "/" : uri.getPath();
        req.remote = ex.getRemoteAddress().getAddress().getHostAddress();
        addUrlEncoded(req.params, uri.getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(req, type, body);
        } else if (body.length > 0) {
            addUrlEncoded(req.params, new String(body, StandardCharsets.UTF_8));
        }
        List<String> cookieHeaders = ex.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String c : header.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) {
                        req.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                    }
                }
            }
        }
        return req;
    }

    private static void addUrlEncoded(Map<String, List<String>> params, String raw) {
        if (raw == null) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void parseMultipart(Request req, String type, byte[] body) {
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            int headersEnd = indexOf(body, blank, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            String name = headerParam(headers, "name");
            if (name != null) {
                if (headerParam(headers, "filename") != null) {
                    req.files.put(name, content);
                } else {
                    req.params.computeIfAbsent(name, k -> new ArrayList<>())
                            .add(new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int start = i + key.length() + 3;
        int end = headers.indexOf('"', start);
        return end < 0 ? null : headers.substring(start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Response route(Request req) {
        String path = req.path;
        boolean post = "POST".equals(req.method);
        switch (path) {
            case "/index.php":
                return listPage(req);
            case "/search.php":
                return searchPage(req, false);
            case "/searchname2.php":
                return searchPage(req, true);
            case "/pro.php":
            case "/biodetail_sgle.php":
                return profilePage(members.get(req.num(req.params.containsKey("ID") ? "ID" : "id", -1)));
            case "/searchmail2.php":
                return profilePage(byEmail(req.p("emai")));
            case "/login.php":
                return login(req);
            case "/register.php":
                return register(req);
            case "/activate.php":
                return activate(req);
            case "/changepass.php":
                return changePassword(req);
            case "/editprofile.php":
                return post ? updateProfile(req) : editPage(req);
            case "/mail.php":
                return inboxPage(req);
            case "/readmail.php":
                return readMail(req);
            case "/sendmail.php":
                return sendMail(req);
            case "/delmail.php":
                return deleteMail(req);
            case "/mainpix.php":
                return post ? uploadMainPicture(req) : mainPicturePage(req);
            case "/multipix.php":
                return post ? uploadExtraPicture(req) : extraPicturesPage(req);
            case "/delpix.php":
                return deleteExtraPicture(req);
            case "/version":
                Response version = new Response().html(200, String.valueOf(latestVersion));
                version.type = "text/plain; charset=utf-8";
                return version;
            case "/log":
                return log(req);
            case "/download/app.apk":
                return download();
            default:
                if (path.startsWith("/images/") || path.startsWith("/s/") || path.startsWith("/img/")) {
                    return picture(path);
                }
                return new Response().html(404, page("Not found", "<p class=\"error\">No page " + esc(path) + "</p>"));
        }
    }

    // ------------------------------------------------------------------ lists

    private List<Member> listed(Predicate<Member> filter, Comparator<Member> order) {
        List<Member> out = new ArrayList<>();
        for (Member m : members.values()) {
            if (m.activated && filter.test(m)) {
                out.add(m);
            }
        }
        out.sort(order);
        return out;
    }

    private static final Comparator<Member> BY_UPDATED =
            Comparator.comparing((Member m) -> m.get("updated")).thenComparing(m -> m.id).reversed();
    private static final Comparator<Member> BY_REGISTERED =
            Comparator.comparing((Member m) -> m.get("registered")).thenComparing(m -> m.id).reversed();

    /** The rows of one page: page 1 unless page is given, page size show/page (else the default). */
    private static List<Member> pageOf(List<Member> all, Request req, int defaultSize) {
        int page = Math.max(1, req.num("page", 1));
        int show = req.num("show", 0);
        int size = page > 1 && show >= page ? show / page : defaultSize;
        int from = Math.min(all.size(), (page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** index.php: the home lists. */
    private Response listPage(Request req) {
        int k = req.num("k", 1);
        String gender = GENDER_CODES.get(Math.max(0, Math.min(4, req.num("d", 0))));
        int age = req.num("a", 0);
        boolean pictures = "1".equals(req.p("h"));
        Predicate<Member> filter = m -> (gender.isEmpty() || gender.equals(m.get("gender")))
                && (age == 0 || m.age() == age) && (!pictures || m.mainPic);
        Comparator<Member> order = BY_REGISTERED;
        String title;
        boolean byUpdate = false;
        switch (k) {
            case 2:
                title = "New registered";
                break;
            case 6:
            case 7:
            case 8:
                String country = k == 6 ? "USA" : k == 7 ? "Vietnam" : "Canada";
                title = "New from " + country;
                filter = filter.and(m -> country.equalsIgnoreCase(m.get("country")));
                break;
            case 9:
                title = "More pictures";
                filter = filter.and(m -> !m.pics.isEmpty());
                order = BY_UPDATED;
                byUpdate = true;
                break;
            case 10:
                title = "All profiles";
                order = Comparator.comparing(m -> m.id);
                break;
            default:
                title = "Main page";
                order = BY_UPDATED;
                byUpdate = true;
        }
        List<Member> all = listed(filter, order);
        StringBuilder rows = new StringBuilder("<tr><td><b>Name</b></td><td><b>Gender</b></td><td><b>Age</b></td>"
                + "<td><b>Picture</b></td><td><b>From</b></td><td><b>Views</b></td><td><b>Date</b></td></tr>\n");
        for (Member m : pageOf(all, req, 40)) {
            rows.append("<tr><td><a href=\"biodetail_sgle.php?id=").append(m.id).append("&k=medium\"><b>")
                    .append(m.get("name")).append("</b></a>").append(m.pics.isEmpty() ? "" : "<br>More Pix")
                    .append("</td><td><b><a href=\"index.php?d=").append(GENDER_CODES.indexOf(m.get("gender")))
                    .append("\">").append(m.get("gender")).append("</a></b></td><td><b><a href=\"index.php?a=")
                    .append(m.age()).append("\">").append(m.get("age")).append("</a></b></td><td><b><a href=\"pro.php?ID=")
                    .append(m.id).append("&l=1\">").append(m.mainPic ? "Yes" : "").append("</a></b></td><td>")
                    .append(place(m)).append("</td><td>").append(m.views).append("</td><td><font>")
                    .append(m.get(byUpdate ? "updated" : "registered")).append("</font></td></tr>\n");
        }
        String html = "<center>\n" + headerTable("<b><a href=\"index.php\">Home</a> " + title + "</b>")
                + "<table width=\"100%\"><tbody><tr><td><table width=\"100%\"><tbody>\n"
                + "<tr><td>" + menu() + "</td></tr>\n"
                + "<tr><td><center>\n<table><tbody><tr><td><center><table border=\"1\"><tbody>\n" + rows
                + "</tbody></table></center></td></tr></tbody></table>\n"
                + pager("index.php", req, all.size(), 40)
                + "</center></td></tr>\n</tbody></table></td></tr></tbody></table>\n</center>";
        return new Response().html(200, page(title, html));
    }

    /** search.php and searchname2.php. */
    private Response searchPage(Request req, boolean byName) {
        Predicate<Member> filter;
        if (byName) {
            String name = req.p("n").toLowerCase(Locale.ROOT);
            filter = m -> m.get("name").toLowerCase(Locale.ROOT).contains(name);
        } else {
            String gender = GENDER_CODES.get(Math.max(0, Math.min(4, req.num("d", 0))));
            String country = req.p("c");
            String state = "--".equals(req.p("s")) ? "" : req.p("s");
            String city = req.p("ci").toLowerCase(Locale.ROOT);
            int from = req.num("af", 0), to = req.num("at", 200);
            boolean pictures = "1".equals(req.p("h"));
            filter = m -> (gender.isEmpty() || gender.equals(m.get("gender")))
                    && (country.isEmpty() || country.equalsIgnoreCase(m.get("country")))
                    && (state.isEmpty() || state.equalsIgnoreCase(m.get("state")))
                    && m.get("city").toLowerCase(Locale.ROOT).contains(city)
                    && m.age() >= from && m.age() <= to && (!pictures || m.mainPic);
        }
        Comparator<Member> order;
        switch (req.p("o")) {
            case "age":
                order = Comparator.comparing((Member m) -> m.age()).thenComparing(m -> m.id);
                break;
            case "name":
                order = Comparator.comparing((Member m) -> m.get("name").toLowerCase(Locale.ROOT)).thenComparing(m -> m.id);
                break;
            case "views":
                order = Comparator.comparing((Member m) -> -m.views).thenComparing(m -> m.id);
                break;
            default:
                order = BY_REGISTERED;
        }
        List<Member> all = listed(filter, order);
        StringBuilder rows = new StringBuilder("<tr><td><b>Name</b></td><td><b>Gender</b></td><td><b>Age</b></td><td><b>"
                + (byName ? "From" : "Picture") + "</b></td><td><b>" + (byName ? "Picture" : "From")
                + "</b></td><td><b>Views</b></td><td><b>Registered</b></td></tr>\n");
        for (Member m : pageOf(all, req, 100)) {
            String picture = "<td>" + (m.mainPic ? "<b>Yes</b>" : "") + "</td>";
            String place = "<td>" + place(m) + "</td>";
            rows.append("<tr><td><a href=\"pro.php?id=").append(m.id).append("&l=1\"><b>").append(m.get("name"))
                    .append("</b></a>").append(m.pics.isEmpty() ? "" : "<br>More Pix").append("</td><td><b><font>")
                    .append(m.get("gender")).append("</font></b></td><td>").append(m.get("age")).append("</td>")
                    .append(byName ? place + picture : picture + place).append("<td>").append(m.views)
                    .append("</td><td><font>").append(m.get("registered")).append("</font></td></tr>\n");
        }
        String title = (byName ? "Name search: " : "Search: ") + all.size() + " found";
        String html = "<center>\n" + headerTable("<b><a href=\"index.php\">Home</a> " + title + "</b>")
                + "<center>\n<table><tbody><tr><td><center><table border=\"1\"><tbody>\n" + rows
                + "</tbody></table></center></td></tr></tbody></table>\n"
                + pager(byName ? "searchname2.php" : "search.php", req, all.size(), 100)
                + "</center>\n</center>";
        return new Response().html(200, page(title, html));
    }

    private static String place(Member m) {
        StringBuilder s = new StringBuilder();
        for (String part : new String[] {m.get("city"), m.get("state"), m.get("country")}) {
            if (!part.isEmpty()) {
                s.append(s.length() == 0 ? "" : ", ").append(part);
            }
        }
        return s.toString();
    }

    private static String pager(String action, Request req, int total, int size) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, List<String>> e : req.params.entrySet()) {
            if (!e.getKey().equals("page") && !e.getKey().equals("show")) {
                query.append('&').append(e.getKey()).append('=').append(e.getValue().get(0).replace(' ', '+'));
            }
        }
        StringBuilder links = new StringBuilder("Pages:");
        for (int p = 1; p <= Math.max(1, (total + size - 1) / size); p++) {
            links.append(" <a href=\"").append(action).append("?page=").append(p).append("&show=").append(p * size)
                    .append(query).append("\">").append(p).append("</a>");
        }
        return "<table><tbody><tr><td>" + links + "</td></tr></tbody></table>\n";
    }

    // ------------------------------------------------------------------ profile page

    private Response profilePage(Member m) {
        if (m == null || !m.activated) {
            return new Response().html(404, page("Not found", "<center>\n"
                    + headerTable("<b><a href=\"index.php\">Home</a> <a href=\"index.php\">Profile</a></b>")
                    + "<table><tbody><tr><td>" + menu() + "</td></tr></tbody></table>\n"
                    + "<p class=\"error\">The profile was not found.</p>\n</center>"));
        }
        m.views++;
        StringBuilder pictures = new StringBuilder();
        if (m.mainPic || !m.pics.isEmpty()) {
            pictures.append("<a href=\"images/").append(m.id).append(".jpg\"><img src=\"s/").append(m.id)
                    .append(".jpg\"></a><br>\n");
        } else {
            pictures.append("No picture<br>\n");
        }
        for (int n : m.pics) {
            pictures.append("<a href=\"ipg2.php?ID=").append(n).append("&k=medium\"><img src=\"img/").append(n)
                    .append("\" width=\"60\"></a>\n");
        }
        StringBuilder rows = new StringBuilder("<tr><td colspan=\"2\"><b>Profile</b></td></tr>\n"
                + "<tr><td><b>Views</b></td><td>" + m.views + "</td></tr>\n");
        for (String[] row : ROWS) {
            rows.append("<tr><td><b>").append(row[0]).append("</b></td><td>").append(m.get(row[1])).append("</td></tr>\n");
        }
        String html = "<center>\n"
                + headerTable("<b><a href=\"index.php\">Home</a> <a href=\"pro.php?ID=" + m.id + "&l=1\">"
                        + m.get("name") + "</a></b>")
                + "<table><tbody><tr><td>" + menu() + "</td></tr></tbody></table>\n"
                + "<table width=\"100%\"><tbody><tr><td><table><tbody><tr>\n<td valign=\"top\">" + pictures
                + "</td>\n<td valign=\"top\"><table><tbody><tr><td><table border=\"1\"><tbody>\n" + rows
                + "</tbody></table></td></tr></tbody></table></td>\n</tr></tbody></table></td></tr></tbody></table>\n"
                + "</center>";
        return new Response().html(200, page(m.get("name"), html));
    }

    // ------------------------------------------------------------------ accounts

    private Member byEmail(String email) {
        for (Member m : members.values()) {
            if (m.get("email").equalsIgnoreCase(email == null ? "" : email.trim())) {
                return m;
            }
        }
        return null;
    }

    /** The activated member with that email and password, or null. */
    private Member check(String email, String password) {
        Member m = byEmail(email);
        return m != null && m.activated && m.get("password").equals(password) ? m : null;
    }

    private Member signedIn(Request req) {
        return check(req.cookies.get("em"), req.cookies.get("pw"));
    }

    private static Response signIn(Member m, String what) {
        Response res = ok(what);
        res.cookies.add("em=" + m.get("email") + "; Path=/");
        res.cookies.add("pw=" + m.get("password") + "; Path=/");
        return res;
    }

    private static Response ok(String text) {
        return new Response().html(200, page("Done", "<p class=\"ok\">" + esc(text) + "</p>"));
    }

    private static Response error(int status, String text) {
        return new Response().html(status, page("Error", "<p class=\"error\">" + esc(text) + "</p>"));
    }

    private static Response notSignedIn() {
        return error(403, "Please sign in.");
    }

    private Response login(Request req) {
        Member m = check(req.p("email"), req.params.containsKey("password") ? req.params.get("password").get(0) : "");
        if (m == null) {
            return error(403, "Wrong email or password, or the profile is not activated.");
        }
        return signIn(m, "Welcome " + m.get("name"));
    }

    /** Checks and copies the form fields of register.php / editprofile.php; returns an error or null. */
    private String takeProfile(Request req, Member m, boolean withEmail) {
        String gender = req.p("gender");
        int age;
        try {
            age = Integer.parseInt(req.p("age"));
        } catch (NumberFormatException e) {
            age = 0;
        }
        if (clean(req.p("name")).isEmpty()) {
            return "The name is required.";
        } else if (GENDER_CODES.indexOf(gender) < 1) {
            return "Choose a gender.";
        } else if (age < 18 || age > 80) {
            return "The age must be between 18 and 80.";
        } else if (clean(req.p("city")).isEmpty()) {
            return "The city is required.";
        }
        for (String key : FORM_FIELDS) {
            if (withEmail || !key.equals("email")) {
                m.f.put(key, clean(req.p(key)));
            }
        }
        if ("--".equals(m.get("state"))) {
            m.f.put("state", "");
        }
        m.f.put("age", String.valueOf(age));
        m.f.put("updated", LocalDate.now().toString());
        return null;
    }

    /** Profile text is shown as it is in the pages, so the characters of markup are dropped. */
    private static String clean(String s) {
        return s.replace("<", "").replace(">", "").replace("|", "/").trim();
    }

    private static String passwordError(String password) {
        if (password.length() < 4) {
            return "The password needs 4 characters or more.";
        } else if (password.matches(".*[;,\\s].*")) {
            return "The password may not contain spaces, commas or semicolons.";
        }
        return null;
    }

    private Response register(Request req) {
        String email = req.p("email");
        String password = req.params.containsKey("password") ? req.params.get("password").get(0) : "";
        if (!email.matches("[^@\\s;,]+@[^@\\s;,]+\\.[^@\\s;,]+")) {
            return error(400, "The email is not valid.");
        } else if (byEmail(email) != null) {
            return error(409, "The email " + email + " is already registered.");
        } else if (passwordError(password) != null) {
            return error(400, passwordError(password));
        }
        Member m = new Member();
        String problem = takeProfile(req, m, true);
        if (problem != null) {
            return error(400, problem);
        }
        m.id = nextMemberId++;
        m.f.put("password", password);
        m.f.put("registered", LocalDate.now().toString());
        m.f.put("ip", req.remote + " / self");
        m.f.put("code", newCode());
        m.activated = false;
        members.put(m.id, m);
        System.out.println("Activation code for " + email + ": " + m.get("code"));
        return ok("Thank you. The activation code has been sent to " + email + ".");
    }

    private Response activate(Request req) {
        Member m = byEmail(req.p("email"));
        if (m == null || m.get("code").isEmpty() || !m.get("code").equalsIgnoreCase(req.p("code"))) {
            return error(403, "Wrong email or activation code.");
        }
        m.activated = true;
        return signIn(m, "Your profile is activated.");
    }

    private Response changePassword(Request req) {
        Member m = check(req.p("email"), req.params.containsKey("oldpass") ? req.params.get("oldpass").get(0) : "");
        String password = req.params.containsKey("newpass") ? req.params.get("newpass").get(0) : "";
        String confirm = req.params.containsKey("confirm") ? req.params.get("confirm").get(0) : "";
        if (m == null) {
            return error(403, "Wrong email or password.");
        } else if (!password.equals(confirm)) {
            return error(400, "The new passwords differ.");
        } else if (passwordError(password) != null) {
            return error(400, passwordError(password));
        }
        m.f.put("password", password);
        return signIn(m, "Your password has been changed.");
    }

    private Response editPage(Request req) {
        Member m = signedIn(req);
        if (m == null) {
            return notSignedIn();
        }
        StringBuilder form = new StringBuilder("<form method=\"post\" action=\"editprofile.php\">\n"
                + "<input type=\"hidden\" name=\"id\" value=\"" + m.id + "\">\n");
        List<String> shown = new ArrayList<>(FORM_FIELDS);
        shown.add("ip");
        shown.add("updated");
        for (String key : shown) {
            if (key.equals("hobbies") || key.equals("yourself") || key.equals("lookingfor")) {
                form.append(key).append(" <textarea name=\"").append(key).append("\">").append(esc(m.get(key)))
                        .append("</textarea><br>\n");
            } else {
                form.append(key).append(" <input name=\"").append(key).append("\" value=\"").append(esc(m.get(key)))
                        .append(key.equals("email") || key.equals("ip") || key.equals("updated") ? "\" readonly>" : "\">")
                        .append("<br>\n");
            }
        }
        form.append("<input type=\"submit\" value=\"Update\"></form>");
        return new Response().html(200, page("Edit profile", form.toString()));
    }

    private Response updateProfile(Request req) {
        Member m = signedIn(req);
        if (m == null) {
            return notSignedIn();
        }
        Member draft = new Member();
        draft.f.putAll(m.f);
        String problem = takeProfile(req, draft, false);
        if (problem != null) {
            return error(400, problem);
        }
        m.f.putAll(draft.f);
        return ok("Your profile has been updated.");
    }

    // ------------------------------------------------------------------ messages

    private List<Mail> inbox(Member m) {
        List<Mail> out = new ArrayList<>();
        for (Mail x : mails) {
            if (x.to == m.id) {
                out.add(x);
            }
        }
        out.sort(Comparator.comparing((Mail x) -> x.date).thenComparing(x -> x.id).reversed());
        return out;
    }

    private Mail mailOf(Member m, int id) {
        for (Mail x : mails) {
            if (x.id == id && x.to == m.id) {
                return x;
            }
        }
        return null;
    }

    private Response inboxPage(Request req) {
        Member m = signedIn(req);
        if (m == null) {
            return notSignedIn();
        }
        List<Mail> all = inbox(m);
        int page = Math.max(1, req.num("page", 1));
        int from = Math.min(all.size(), (page - 1) * INBOX_PAGE);
        StringBuilder rows = new StringBuilder("<tr><td></td><td><b>Subject</b></td><td><b>From</b></td>"
                + "<td><b>Date</b></td><td><b>Status</b></td></tr>\n");
        for (Mail x : all.subList(from, Math.min(all.size(), from + INBOX_PAGE))) {
            Member sender = members.get(x.from);
            rows.append("<tr class=\"msg\"><td><input type=\"checkbox\" name=\"id\" value=\"").append(x.id)
                    .append("\"></td><td><a href=\"readmail.php?ID=").append(x.id).append("\">").append(esc(x.title))
                    .append("</a></td><td><a href=\"pro.php?ID=").append(x.from).append("&l=1\">")
                    .append(esc(sender == null ? "" : sender.get("name"))).append("</a></td><td>").append(x.date)
                    .append("</td><td>").append(x.replied ? "replied" : x.read ? "read" : "new").append("</td></tr>\n");
        }
        String html = "<p>" + all.size() + " messages, page " + page + "</p>\n"
                + "<form method=\"post\" action=\"delmail.php\"><table class=\"inbox\"><tbody>\n" + rows
                + "</tbody></table></form>";
        return new Response().html(200, page("Messages", html));
    }

    private Response readMail(Request req) {
        Member m = signedIn(req);
        if (m == null) {
            return notSignedIn();
        }
        Mail x = mailOf(m, req.num("ID", -1));
        if (x == null) {
            return error(404, "No such message.");
        }
        x.read = true;
        Member sender = members.get(x.from);
        String html = "<p>From: <a href=\"pro.php?ID=" + x.from + "&l=1\">" + esc(sender == null ? "" : sender.get("name"))
                + "</a><br>Date: " + x.date + "<br>Subject: " + esc(x.title) + "</p>\n"
                + "<div class=\"body\">" + esc(x.body).replace("\r\n", "\n").replace("\n", "<br>") + "</div>";
        return new Response().html(200, page(esc(x.title), html));
    }

    private Response sendMail(Request req) {
        Member m = signedIn(req);
        if (m == null) {
            return notSignedIn();
        }
        Mail original = null;
        int to;
        if (!req.p("re").isEmpty()) {
            original = mailOf(m, req.num("re", -1));
            if (original == null) {
                return error(404, "No such message.");
            }
            to = original.from;
        } else {
            to = req.num("to", -1);
        }
        Member recipient = members.get(to);
        String body = req.params.containsKey("body") ? req.params.get("body").get(0) : "";
        if (recipient == null || !recipient.activated) {
            return error(404, "No such member.");
        } else if (body.trim().isEmpty()) {
            return error(400, "The message is empty.");
        }
        Mail x = new Mail();
        x.id = nextMail++;
        x.from = m.id;
        x.to = to;
        x.date = now();
        x.title = req.p("title").isEmpty() ? "(no subject)" : req.p("title");
        x.body = body;
        mails.add(x);
        if (original != null) {
            original.read = true;
            original.replied = true;
        }
        return ok("Your message has been sent.");
    }

    private Response deleteMail(Request req) {
        Member m = check(req.p("email"), req.params.containsKey("password") ? req.params.get("password").get(0) : "");
        if (m == null) {
            return error(403, "Wrong email or password.");
        }
        List<Mail> doomed = new ArrayList<>();
        for (String id : req.params.getOrDefault("id", Collections.emptyList())) {
            Mail x;
            try {
                x = mailOf(m, Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                x = null;
            }
            if (x == null) {
                return error(404, "No message " + id + " in your mailbox; nothing was deleted.");
            }
            doomed.add(x);
        }
        mails.removeAll(doomed);
        return ok(doomed.size() + " messages deleted.");
    }

    // ------------------------------------------------------------------ pictures

    private Response mainPicturePage(Request req) {
        Member m = signedIn(req);
        if (m == null) {
            return notSignedIn();
        }
        return new Response().html(200, page("Main picture", m.mainPic
                ? "<img id=\"mainpix\" src=\"images/" + m.id + ".jpg\">"
                : "<p class=\"error\">You have no main picture yet.</p>"));
    }

    private Response uploadMainPicture(Request req) {
        Member m = signedIn(req);
        if (m == null) {
            return notSignedIn();
        }
        byte[] data = req.files.get("pix");
        if (data == null || data.length == 0) {
            return error(400, "No picture was sent.");
        }
        m.mainPic = true;
        m.mainBytes = data;
        m.f.put("updated", LocalDate.now().toString());
        return new Response().html(200, page("Main picture", "<p class=\"ok\">Your picture has been changed.</p>"
                + "<img id=\"mainpix\" src=\"images/" + m.id + ".jpg\">"));
    }

    private Response extraPicturesPage(Request req) {
        Member m = signedIn(req);
        if (m == null) {
            return notSignedIn();
        }
        StringBuilder html = new StringBuilder("<p>" + m.pics.size() + " of " + MAX_EXTRA_PICTURES + " pictures</p>\n");
        for (int n : m.pics) {
            html.append("<a href=\"ipg2.php?ID=").append(n).append("&k=medium\"><img src=\"img/").append(n).append("\"></a>\n");
        }
        return new Response().html(200, page("More pictures", html.toString()));
    }

    private Response uploadExtraPicture(Request req) {
        Member m = signedIn(req);
        if (m == null) {
            return notSignedIn();
        }
        byte[] data = req.files.get("pix");
        if (data == null || data.length == 0) {
            return error(400, "No picture was sent.");
        } else if (m.pics.size() >= MAX_EXTRA_PICTURES) {
            return error(400, "You already have " + MAX_EXTRA_PICTURES + " pictures.");
        }
        int n = nextPicture++;
        uploadedPics.put(n, data);
        m.pics.add(n);
        m.f.put("updated", LocalDate.now().toString());
        return ok("Picture " + n + " added.");
    }

    private Response deleteExtraPicture(Request req) {
        Member m = signedIn(req);
        if (m == null) {
            return notSignedIn();
        }
        Integer n = req.num("n", -1);
        if (!m.pics.remove(n)) {
            return error(404, "No such picture of yours.");
        }
        uploadedPics.remove(n);
        return ok("Picture deleted.");
    }

    /** /images/<id>.jpg, /s/<id>.jpg and /img/<n>: the uploaded bytes, else a generated placeholder. */
    private Response picture(String path) {
        String last = path.substring(path.lastIndexOf('/') + 1).replace(".jpg", "");
        int number;
        try {
            number = Integer.parseInt(last);
        } catch (NumberFormatException e) {
            return error(404, "No picture.");
        }
        byte[] data;
        if (path.startsWith("/img/")) {
            boolean known = false;
            for (Member m : members.values()) {
                known |= m.activated && m.pics.contains(number);
            }
            if (!known) {
                return error(404, "No picture.");
            }
            data = uploadedPics.containsKey(number) ? uploadedPics.get(number) : placeholder("img" + number, 240, 320);
        } else {
            Member m = members.get(number);
            if (m == null || !m.activated || !m.mainPic) {
                return error(404, "No picture.");
            }
            boolean small = path.startsWith("/s/");
            data = m.mainBytes != null ? (small ? shrink(m.mainBytes) : m.mainBytes)
                    : placeholder("main" + number + (small ? "s" : ""), small ? 60 : 240, small ? 80 : 320);
        }
        Response res = new Response();
        res.body = data;
        res.type = data.length > 3 && data[0] == (byte) 0x89 && data[1] == 'P' ? "image/png"
                : data.length > 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 ? "image/jpeg"
                : "application/octet-stream";
        return res;
    }

    /** A JPEG of one solid colour computed from the key. */
    private byte[] placeholder(String key, int width, int height) {
        return imageCache.computeIfAbsent(key, k -> {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB((k.hashCode() & 0xff) / 255f, 0.5f, 0.9f)));
            g.fillRect(0, 0, width, height);
            g.dispose();
            return jpeg(image);
        });
    }

    private static byte[] shrink(byte[] data) {
        try {
            BufferedImage full = ImageIO.read(new ByteArrayInputStream(data));
            if (full == null) {
                return data;
            }
            int width = 60, height = Math.max(1, full.getHeight() * 60 / Math.max(1, full.getWidth()));
            BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.drawImage(full, 0, 0, width, height, null);
            g.dispose();
            return jpeg(small);
        } catch (IOException e) {
            return data;
        }
    }

    private static byte[] jpeg(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ------------------------------------------------------------------ the app's web service

    private Response log(Request req) {
        if (!"POST".equals(req.method)) {
            return error(405, "POST a log.");
        }
        StringBuilder line = new StringBuilder();
        List<String> keys = new ArrayList<>(Arrays.asList("type", "text", "os", "osVersion", "model", "screen", "appVersion"));
        for (String key : req.params.keySet()) {
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        for (String key : keys) {
            line.append(line.length() == 0 ? "" : " | ").append(key).append('=')
                    .append(req.p(key).replace("\r", "").replace("\n", "\\n"));
        }
        logs.add(line.toString());
        Response res = new Response().html(200, "OK");
        res.type = "text/plain; charset=utf-8";
        return res;
    }

    /** A small zip that is no signed package of the app, so the app's signature check refuses it. */
    private static Response download() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("README.txt"));
                zip.write("Stand-in download: not a package of the app.\n".getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            Response res = new Response();
            res.type = "application/vnd.android.package-archive";
            res.body = bytes.toByteArray();
            return res;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ------------------------------------------------------------------ small helpers

    private static String page(String title, String body) {
        return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><title>" + title
                + "</title></head>\n<body>\n" + body + "\n</body></html>\n";
    }

    /** The first table of a page: the site name and a line of links in its second cell. */
    private static String headerTable(String links) {
        return "<table width=\"100%\"><tbody><tr><td>Dating site</td><td>" + links + "</td></tr></tbody></table>\n";
    }

    private static String menu() {
        return "<a href=\"index.php?k=1\">Main page</a> | <a href=\"index.php?k=2\">New registered</a> | "
                + "<a href=\"search.php\">Search</a> | <a href=\"mail.php\">Messages</a>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String yes(boolean b) {
        return b ? "yes" : "no";
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }
}
