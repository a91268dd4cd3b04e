package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's news server, reached as https://news.example/ and http://news.example/ (the
 * JVM maps that host to 127.0.0.1 through stubs/hosts). POST / over HTTPS with form fields
 * req={BaseInfo, DataInfo} and method=json runs DataInfo.Action on the articles, magazines and apps
 * built from stubs/news-data.json, and answers {"BaseInfo":{"IsDone":"1"|"0"},"Data":{...}}; over
 * plain HTTP it answers 404, as the device id and user data go over TLS only. GET serves what the
 * data links to: /article/ID.html, /pic/NAME.png and /app/NAME.apk. Comments, users, feedback, the
 * push queue and the latest version live in memory; /control/{latest,push,reset,state} change or
 * show them. Its key and certificate for news.example are made with the JDK's keytool at first start
 * in the file that javax.net.ssl.trustStore names, so the JVM that runs the app trusts them.
 */
public class NewsServer {
    static final int PORT = 80, TLS_PORT = 443;
    static final String HOST = "http://news.example";
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZONE);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZONE);
    private static NewsServer running;

    /** One article, news or magazine; comments are {text, time, nick, id, object, userId}, newest first. */
    static class Art {
        String id, title, summary, kind, column, category = "", author = "", issue = "";
        long time;
        int showType;
        boolean pair;
        List<String> pics = new ArrayList<>();
        List<String[]> comments = new ArrayList<>();
    }

    private JSONObject data;
    private final List<Art> arts = new ArrayList<>();
    private final Map<String, Art> byId = new LinkedHashMap<>();
    private final Map<String, List<Art>> tops = new LinkedHashMap<>(), lists = new LinkedHashMap<>();
    private final List<JSONObject> issues = new ArrayList<>();
    private final Map<String, String> users = new LinkedHashMap<>();
    private final List<String[]> advice = new ArrayList<>();
    private final LinkedList<String[]> pushes = new LinkedList<>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private String latest;
    private int nextUser, nextComment, posted;

    /** Starts the server on ports 80 and 443 once; later calls (or a copy from another class loader) get a handle. */
    public static synchronized NewsServer start() {
        if (running != null) return running;
        NewsServer s = new NewsServer();
        try {
            s.load();
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 50);
            http.createContext("/", s::handle);
            http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "news-server"); t.setDaemon(true); return t; }));
            Thread starter = new Thread(http::start); // the dispatcher thread inherits daemon status
            starter.setDaemon(true);
            starter.start();
            starter.join();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), TLS_PORT), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            https.createContext("/", s::handle);
            https.setExecutor(http.getExecutor());
            starter = new Thread(https::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (BindException e) {
            try { new JSONObject(call("/control/state")); } // held by another copy of this server?
            catch (Exception x) { throw new IllegalStateException("port " + PORT + " is taken by something else", x); }
        } catch (Exception e) {
            throw new IllegalStateException("news server failed to start", e);
        }
        return running = s;
    }

    /** Sets the version CheckIfHaveNew compares BaseInfo.AppVer with. */
    public void setLatestVersion(String v) { call("/control/latest?v=" + enc(v)); }

    /** Queues a push; type "1" magazine, "2" news. GetPush hands them out in order. */
    public void queuePush(String type, String message) { call("/control/push?type=" + enc(type) + "&msg=" + enc(message)); }

    /** Back to the data file: no posted comments, users, feedback or pushes; latest version from the data. */
    public void reset() { call("/control/reset"); }

    /** {latestVersion, pushes:[{Type,Message}], users:{id:nick}, advice:[{Email,Txt}], posted: comments via DComment}. */
    public JSONObject state() {
        try { return new JSONObject(call("/control/state")); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The server's TLS context, with the key from the trust store file; makes that file first if it is missing. */
    static SSLContext tls() throws Exception {
        File keys = new File(System.getProperty("javax.net.ssl.trustStore", "target/news-server.p12"));
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "newsserver").toCharArray();
        if (!keys.exists()) {
            keys.getAbsoluteFile().getParentFile().mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "news",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=news.example", "-ext", "SAN=dns:news.example",
                    "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", new String(pass), "-keypass", new String(pass))
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed for " + keys);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        ctx.createSSLEngine(); // sets up the JDK's TLS tables now, with the JDK's own providers, before a test adds others
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("news server on ports " + PORT + " and " + TLS_PORT);
        Thread.currentThread().join();
    }

    // ---- data ----

    private synchronized void load() throws Exception {
        File f = new File("stubs/news-data.json");
        if (!f.exists() && System.getProperty("news.data") != null) f = new File(System.getProperty("news.data"));
        data = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        arts.clear(); byId.clear(); tops.clear(); lists.clear(); issues.clear();
        users.clear(); advice.clear(); pushes.clear();
        latest = data.optString("latestVersion");
        nextUser = 10001; nextComment = 1; posted = 0;
        JSONObject news = data.getJSONObject("news");
        JSONArray topics = news.getJSONArray("topics"), topTopics = news.getJSONArray("topTopics");
        long base = data.optInt("baseTime"), step = news.optInt("stepSeconds", 3600);
        JSONArray cols = data.getJSONArray("columns");
        for (int i = 0; i < cols.length(); i++) {
            JSONObject col = cols.getJSONObject(i);
            String cid = col.optString("id"), ct = col.optString("title");
            List<Art> top = new ArrayList<>(), list = new ArrayList<>();
            tops.put(cid, top); lists.put(cid, list);
            if ("magazine".equals(col.optString("kind"))) continue;
            int c = Integer.parseInt(cid);
            for (int t = 1; t <= news.optInt("topPerColumn"); t++) {
                String topic = topTopics.getString((t - 1) % topTopics.length());
                top.add(news(String.valueOf(c * 100 + 50 + t), ct + "要闻" + t + "：" + topic,
                        String.format(news.optString("summary"), topic, ct, t), cid, base - t * step / 3, 3));
            }
            for (int n = 1; n <= news.optInt("perColumn"); n++) {
                String topic = topics.getString((n - 1) % topics.length());
                list.add(news(String.valueOf(c * 100 + n), ct + n + "：" + topic,
                        String.format(news.optString("summary"), topic, ct, n), cid, base - (n - 1) * step - c * 60, n % 2 == 1 ? 2 : 3));
            }
        }
        JSONObject mag = data.getJSONObject("magazine");
        JSONArray sections = mag.getJSONArray("sections"), covers = mag.getJSONArray("coverStories");
        JSONArray mtopics = mag.getJSONArray("topics"), authors = mag.getJSONArray("authors");
        LocalDate first = LocalDate.parse(mag.optString("firstDate"));
        for (int n = 1; n <= mag.optInt("issues"); n++) {
            String iid = String.valueOf(mag.optInt("idBase") + n);
            LocalDate date = first.plusDays((long) (n - 1) * mag.optInt("daysApart", 14));
            String cover = covers.getString((n - 1) % covers.length());
            JSONObject issue = new JSONObject();
            issue.put("Id", iid).put("Title", mag.optString("name") + "：" + cover).put("PublishDate", date.toString())
                    .put("PublishNum", String.valueOf(n)).put("Image", HOST + "/pic/mag" + iid + ".png");
            issues.add(issue);
            int slot = 0;
            for (int s = 0; s < sections.length(); s++) {
                JSONObject sec = sections.getJSONObject(s);
                for (int k = 0; k < sec.optInt("count"); k++, slot++) {
                    Art a = new Art();
                    a.id = iid + slot;
                    a.title = slot == 0 ? cover : mtopics.getString((slot - 1 + n) % mtopics.length()) + "·第" + n + "期";
                    a.summary = String.format(mag.optString("summary"), a.title, sec.optString("name"));
                    a.kind = "magazine"; a.issue = iid; a.category = sec.optString("name");
                    a.author = authors.getString((n + slot) % authors.length());
                    a.time = date.atTime(8, 0).atZone(ZONE).toEpochSecond() + slot * 60;
                    a.pair = slot % 2 == 0;
                    if (a.pair) { a.pics.add(HOST + "/pic/m" + a.id + "a.png"); a.pics.add(HOST + "/pic/m" + a.id + "b.png"); }
                    else a.pics.add(HOST + "/pic/m" + a.id + ".png");
                    add(a);
                }
            }
        }
    }

    private Art news(String id, String title, String summary, String column, long time, int showType) throws Exception {
        Art a = new Art();
        a.id = id; a.title = title; a.summary = summary; a.kind = "news"; a.column = column; a.time = time; a.showType = showType;
        a.pics.add(HOST + "/pic/n" + id + ".png");
        a.pics.add(HOST + "/pic/n" + id + "b.png");
        add(a);
        return a;
    }

    /** Registers the article and seeds commentCounts[k] older comments on it. */
    private void add(Art a) throws Exception {
        JSONArray counts = data.getJSONArray("commentCounts"), texts = data.getJSONArray("commentTexts"), nicks = data.getJSONArray("nicknames");
        int k = arts.size(), count = counts.optInt(k % counts.length());
        for (int j = count - 1; j >= 0; j--) {
            a.comments.add(new String[] {texts.getString((k + j) % texts.length()), MINUTE.format(Instant.ofEpochSecond(a.time + (j + 1) * 600L)),
                    nicks.getString((k + j) % nicks.length()), String.valueOf(nextComment++), a.kind, "0"});
        }
        arts.add(a);
        byId.put(a.id, a);
    }

    // ---- actions ----

    synchronized String api(String req) {
        JSONObject d = new JSONObject();
        boolean ok = true;
        try {
            JSONObject r = new JSONObject(req == null ? "{}" : req);
            JSONObject base = r.optJSONObject("BaseInfo"), in = r.optJSONObject("DataInfo");
            if (base == null) base = new JSONObject();
            if (in == null) in = new JSONObject();
            switch (in.optString("Action")) {
            case "NewsItemList": {
                JSONArray items = new JSONArray(), cols = data.getJSONArray("columns");
                for (int i = 0; i < cols.length(); i++)
                    items.put(new JSONObject().put("Id", cols.getJSONObject(i).optString("id")).put("Txt", cols.getJSONObject(i).optString("title")));
                d.put("Items", items).put("Loading", data.optString("loading"));
                break;
            }
            case "CheckIfHaveNew":
                d.put("Link", latest.equals(base.optString("AppVer")) ? "" : data.optString("package"));
                break;
            case "GetPush":
                if (!pushes.isEmpty()) { String[] p = pushes.removeFirst(); d.put("Type", p[0]).put("Message", p[1]); }
                break;
            case "NewsList": {
                String cid = in.optString("Id");
                ok = lists.containsKey(cid);
                JSONArray top = new JSONArray(), list = new JSONArray();
                if (ok && in.optInt("Page", 0) <= 0)
                    for (Art a : tops.get(cid))
                        top.put(new JSONObject().put("Images", new JSONArray().put(a.pics.get(0))).put("Link", link(a))
                                .put("Txt", txt(a.title, a.summary, DAY.format(Instant.ofEpochSecond(a.time)), count(a), a.id)));
                for (Art a : page(ok ? lists.get(cid) : new ArrayList<Art>(), in))
                    list.put(new JSONObject().put("Images", new JSONArray().put(a.pics.get(0))).put("ShowType", a.showType).put("Link", link(a))
                            .put("Txt", txt(a.title, a.summary, String.valueOf(a.time), count(a), a.id)));
                d.put("TopList", top).put("NewsList", list);
                break;
            }
            case "MagazineList": {
                List<JSONObject> newest = new ArrayList<>(issues);
                Collections.reverse(newest);
                JSONArray out = new JSONArray();
                for (JSONObject o : page(newest, in)) out.put(o);
                d.put("MagazineList", out);
                break;
            }
            case "MagazineSubList": {
                String iid = in.optString("Id");
                List<Art> mine = new ArrayList<>();
                for (Art a : arts) if (a.issue.equals(iid)) mine.add(a);
                ok = !mine.isEmpty();
                Map<String, JSONArray> groups = new LinkedHashMap<>();
                for (Art a : page(mine, in)) {
                    Object images = a.pair ? new JSONArray().put(a.pics.get(0)).put(a.pics.get(1)) : a.pics.get(0);
                    groups.computeIfAbsent(a.category, c -> new JSONArray()).put(new JSONObject().put("Images", images).put("Link", link(a))
                            .put("Txt", txt(a.title, a.summary, "", count(a), a.id, a.author, a.category)));
                }
                JSONArray out = new JSONArray();
                for (Map.Entry<String, JSONArray> g : groups.entrySet()) out.put(new JSONObject().put("Category", g.getKey()).put("NewsList", g.getValue()));
                d.put("MagazineSubList", out);
                break;
            }
            case "DCommentList": {
                Art a = byId.get(in.optString("ArticleId"));
                String object = in.optString("Object");
                List<String[]> mine = new ArrayList<>();
                if (a != null) for (String[] c : a.comments) if (object.isEmpty() || object.equals(c[4])) mine.add(c);
                ok = a != null;
                JSONArray out = new JSONArray();
                for (String[] c : page(mine, in)) out.put(new JSONObject().put("Txt", txt(c[0], c[1], c[2], c[1], c[3])));
                d.put("CommentList", out);
                break;
            }
            case "DComment": {
                Art a = byId.get(in.optString("ArticleId"));
                ok = a != null && filled(in, "UserId", "UserNick", "Comment", "Object");
                if (ok) {
                    a.comments.add(0, new String[] {in.optString("Comment"), MINUTE.format(Instant.now()), in.optString("UserNick"),
                            String.valueOf(nextComment++), in.optString("Object"), in.optString("UserId")});
                    posted++;
                }
                break;
            }
            case "ArticleSearch": {
                String key = in.optString("Keyword").trim();
                ok = !key.isEmpty();
                List<Art> hits = new ArrayList<>();
                for (Art a : arts) if (ok && (a.title.contains(key) || a.summary.contains(key))) hits.add(a);
                JSONArray out = new JSONArray();
                for (Art a : page(hits, in)) out.put(new JSONObject().put("Link", link(a)).put("Txt", txt(a.title, "", a.summary, count(a), a.id)));
                d.put("SearchList", out);
                break;
            }
            case "Advise":
                ok = filled(in, "Email", "Txt");
                if (ok) advice.add(new String[] {in.optString("Email"), in.optString("Txt")});
                break;
            case "Regist": {
                String id = String.valueOf(nextUser++);
                users.put(id, "");
                d.put("Id", id);
                break;
            }
            case "ChangeNick":
                ok = users.containsKey(in.optString("Id")) && filled(in, "Nick");
                if (ok) users.put(in.optString("Id"), in.optString("Nick"));
                break;
            case "RecommendList": {
                JSONArray apps = data.getJSONArray("apps");
                List<Integer> all = new ArrayList<>();
                for (int i = 1; i <= apps.length(); i++) all.add(i);
                JSONArray out = new JSONArray();
                for (int i : page(all, in)) {
                    JSONObject app = apps.getJSONObject(i - 1);
                    out.put(new JSONObject().put("Images", new JSONArray().put(HOST + "/pic/app" + i + ".png"))
                            .put("Txt", txt(app.optString("name"), app.optString("desc"))).put("Link", HOST + "/app/app" + i + ".apk"));
                }
                d.put("RecommendList", out);
                break;
            }
            default:
                ok = false;
            }
            return reply(ok, d);
        } catch (Exception e) {
            try { return reply(false, new JSONObject()); } catch (Exception x) { return "{}"; }
        }
    }

    static String reply(boolean ok, JSONObject d) throws Exception {
        return new JSONObject().put("BaseInfo", new JSONObject().put("IsDone", ok ? "1" : "0")).put("Data", d).toString();
    }

    static JSONArray txt(String... parts) {
        JSONArray a = new JSONArray();
        for (String p : parts) a.put(p);
        return a;
    }

    static String count(Art a) { return String.valueOf(a.comments.size()); }

    static String link(Art a) { return HOST + "/article/" + a.id + ".html"; }

    static boolean filled(JSONObject in, String... keys) {
        for (String k : keys) if (in.optString(k).trim().isEmpty()) return false;
        return true;
    }

    /** Items [Page*Length, (Page+1)*Length); Length defaults to 10. */
    static <T> List<T> page(List<T> all, JSONObject in) {
        int len = in.optInt("Length", 10), p = Math.max(0, in.optInt("Page", 0));
        if (len <= 0) len = 10;
        long from = (long) p * len;
        if (from >= all.size()) return new ArrayList<>();
        return all.subList((int) from, (int) Math.min(all.size(), from + len));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            try (InputStream body = ex.getRequestBody()) { q.putAll(form(new String(body.readAllBytes(), StandardCharsets.UTF_8))); }
            String html = path.matches("/article/\\d+\\.html") ? page(path.substring(9, path.length() - 5)) : null;
            if (path.equals("/") && ex instanceof HttpsExchange) {
                send(ex, "application/json; charset=utf-8", api(q.get("req")).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/control/")) {
                send(ex, "application/json; charset=utf-8", control(path.substring(9), q).getBytes(StandardCharsets.UTF_8));
            } else if (html != null) {
                send(ex, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/pic/[\\w.-]+\\.png")) {
                send(ex, "image/png", pictures.computeIfAbsent(path, NewsServer::png));
            } else if (path.matches("/app/[\\w.-]+\\.apk")) {
                byte[] apk = new byte[20 * 1024];
                new Random(path.hashCode()).nextBytes(apk);
                apk[0] = 'P'; apk[1] = 'K'; apk[2] = 3; apk[3] = 4;
                send(ex, "application/vnd.android.package-archive", apk);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private synchronized String control(String what, Map<String, String> q) throws Exception {
        if (what.equals("latest") && q.containsKey("v")) latest = q.get("v");
        else if (what.equals("push")) pushes.add(new String[] {q.getOrDefault("type", "2"), q.getOrDefault("msg", "")});
        else if (what.equals("reset")) load();
        else if (!what.equals("state")) return "{\"ok\":false}";
        JSONArray p = new JSONArray(), adv = new JSONArray();
        for (String[] x : pushes) p.put(new JSONObject().put("Type", x[0]).put("Message", x[1]));
        for (String[] x : advice) adv.put(new JSONObject().put("Email", x[0]).put("Txt", x[1]));
        JSONObject u = new JSONObject();
        for (Map.Entry<String, String> e : users.entrySet()) u.put(e.getKey(), e.getValue());
        return new JSONObject().put("ok", true).put("latestVersion", latest).put("pushes", p).put("users", u)
                .put("advice", adv).put("posted", posted).toString();
    }

    /** The article's page, null for an unknown id. */
    private synchronized String page(String id) {
        Art a = byId.get(id);
        if (a == null) return null;
        StringBuilder s = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(a.title))
                .append("</title></head><body>\n<h1>")
                .append(esc(a.title)).append("</h1>\n<p class=\"info\">").append(MINUTE.format(Instant.ofEpochSecond(a.time)))
                .append(a.author.isEmpty() ? "" : " " + esc(a.author)).append("</p>\n<p>").append(esc(a.summary))
                .append("</p>\n<p>").append(esc(data.optString("body"))).append("</p>\n");
        for (String pic : a.pics) s.append("<img src=\"").append(pic).append("\" onclick=\"window.imagelistner.openImage(this.src)\">\n");
        return s.append("</body></html>\n").toString();
    }

    static byte[] png(String name) {
        try {
            BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            int rgb = name.hashCode() & 0xFFFFFF;
            for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    static Map<String, String> form(String s) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** GET http://127.0.0.1/PATH on whichever copy of the server holds the port. */
    static String call(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            if (c.getResponseCode() != 200) throw new IllegalStateException("news server answered " + c.getResponseCode() + " to " + path);
            try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
