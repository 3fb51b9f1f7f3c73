/*
 * Stand-in for the ShareMuch backend (the app's form-POST JSON server), written from the app's own
 * calls. It listens on 127.0.0.1 and answers, on one port:
 *   /ufiselect/<script>.php          the API scripts (ShareMuchApi), always HTTP 200 with the
 *                                    {"response":{"result":..,"message":..,...}} envelope
 *   ...update.php, ...updateInfo.xml the update check XML for the updater
 *   ...report.php                    the crash-report POST of common/ExceptionHandler
 *   /img/...                         small PNG images for the imgUrl values it hands out
 *   /s/<code>                        the short links made by get_shortener_url (302 to the long link)
 *   /app.apk                         the apkUrl of the update XML (an empty body)
 *   /get_video_info, /json/video/<id>, /player/getPlayList/VideoIDS/<id>
 *                                    the stream look-ups of the YouTube, DailyMotion and Youku
 *                                    resolvers (player/youtube, dailymotion, youku) for seed videos
 *   /stream/<id>/<quality>.mp4       the stream URLs those look-ups hand out (a short body)
 * The app is pointed at it with the JVM system property sharemuch.host=http://127.0.0.1:PORT.
 * State is kept in memory per instance; the catalogue is seeded from seed.json beside this class.
 */
package com.fenrotix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class ShareMuchServer {
    /** backgroundPlayStatus sent by sd_register2: 0 off (YouTube player view), 1 on (background player). */
    public static int backgroundPlayStatus = 0;
    /** dynamicConfig.appUpdateMethod sent by sd_register2: 0 market, 1 in-app update check (the XML below). */
    public static int appUpdateMethod = 1;
    /** versionCode of the update XML. The app's own versionCode is 1, so 2 offers an update and 1 none. */
    public static int updateVersionCode = 2;
    public static String updateVersionName = "2.0";
    public static String updateTips = "A new version of ShareMuch is available.";
    /** Items per page of every paged list; a list that goes on returns nextPage, the last page "". */
    public static int pageSize = 10;
    /** true: get_shortener_url answers a query failure, as when the shortening service is down. */
    public static boolean shortenerDown = false;
    /** Video ids the stream look-ups answer as live streams (video type 1); the others are normal videos. */
    public static Set<String> liveVideos = Collections.synchronizedSet(new HashSet<String>());

    /** Posted crash reports, one form map (package_name, stacktrace, ...) per POST. */
    public final List<Map<String, String>> crashReports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** add_report calls: userId, uid, uidType, reportId, time. */
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** add_customer_service calls: userId, deviceId, msg, time. */
    public final List<JSONObject> customerService = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** add_behavior entries as posted, each with userId, deviceId and appVer added. */
    public final List<JSONObject> behaviors = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** get_shortener_url calls: the shareLink of each, as posted. */
    public final List<String> shortenerLinks = Collections.synchronizedList(new ArrayList<String>());
    /** add_share_result calls: userId, fbId, url. */
    public final List<JSONObject> shareResults = Collections.synchronizedList(new ArrayList<JSONObject>());

    private HttpServer m_Server;
    private ShareMuchApi m_Api;
    private String m_BaseUrl;
    private final Map<String, Integer> m_StreamVideos = new HashMap<String, Integer>();  // the seed's video ids and types

    /** Starts on 127.0.0.1 (port 0 = a free port) and returns the bound port. */
    public int start(int port) throws IOException {
        m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        int bound = m_Server.getAddress().getPort();
        m_BaseUrl = "http://127.0.0.1:" + bound;
        m_Api = new ShareMuchApi(this, m_BaseUrl);
        JSONObject seed = (JSONObject) JSONValue.parse(new String(readAll(ShareMuchServer.class.getResourceAsStream("seed.json")), "UTF-8"));
        for (Object o : (JSONArray) seed.get("videos"))
            m_StreamVideos.put(String.valueOf(((JSONObject) o).get("uid")), ShareMuchApi.seedType((JSONObject) o));
        m_Server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        m_Server.start();
        return bound;
    }

    public void stop() {
        if (m_Server != null) {
            m_Server.stop(0);
            m_Server = null;
        }
    }

    /** http://127.0.0.1:PORT, the value for the sharemuch.host property. */
    public String getBaseUrl() {
        return m_BaseUrl;
    }

    /** The push token sd_register2 last sent for a device ("" when none): where the server would push to. */
    public String pushToken(String deviceId) {
        return m_Api.pushToken(deviceId);
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            // Form-encoded whatever the Content-Type says (the crash report sends none).
            params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), "UTF-8")));
        }

        if (path.startsWith("/ufiselect/") && path.endsWith(".php")) {
            String script = path.substring("/ufiselect/".length(), path.length() - ".php".length());
            send(exchange, 200, "application/json; charset=utf-8", m_Api.call(script, params).getBytes("UTF-8"));
        } else if (path.endsWith("update.php") || path.endsWith("updateInfo.xml")) {
            String xml = "<info><packageName>" + ShareMuchApi.PACKAGE_NAME + "</packageName>"
                    + "<versionCode>" + updateVersionCode + "</versionCode>"
                    + "<versionName>" + updateVersionName + "</versionName>"
                    + "<apkUrl>" + m_BaseUrl + "/app.apk</apkUrl>"
                    + "<updateTips>" + updateTips + "</updateTips></info>";
            send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes("UTF-8"));
        } else if (path.endsWith("report.php")) {
            crashReports.add(params);
            send(exchange, 200, "text/plain; charset=utf-8", "OK".getBytes("UTF-8"));
        } else if (path.startsWith("/img/")) {
            send(exchange, 200, "image/png", png(path));
        } else if (path.startsWith("/s/")) {
            String link = m_Api.shortLink(path.substring("/s/".length()));
            if (link == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                exchange.getResponseHeaders().set("Location", link);
                send(exchange, 302, "text/plain", new byte[0]);
            }
        } else if (path.equals("/app.apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", new byte[0]);
        } else if (!handleStream(exchange, path, params)) {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * The video resolvers' stream look-ups (player/youtube, dailymotion, youku) and the streams they
     * hand out. A seed video has a stream in each quality (0 low, 1 480p, 2 720p, 3 1080p) on its own
     * provider (its seed type 5, 12 or 18); any other id gets the provider's "no stream"
     * answer. Returns false for other paths.
     */
    protected boolean handleStream(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        String[] parts = path.split("/");
        if (path.equals("/get_video_info")) {
            // YouTube: a form body; url_encoded_fmt_stream_map holds itag/url entries (itags 36, 18, 22, 37 by quality)
            String id = params.get("video_id");
            String body = "status=fail&errorcode=100&reason=" + URLEncoder.encode("This video does not exist.", "UTF-8");
            if (isStreamVideo(id, 5)) {
                String[] itags = {"36", "18", "22", "37"};
                StringBuilder map = new StringBuilder();
                for (int q = 0; q < 4; q++)
                    map.append(q == 0 ? "" : ",").append("itag=").append(itags[q]).append("&url=").append(URLEncoder.encode(streamUrl(id, q), "UTF-8"));
                body = "status=ok&live_playback=" + (liveVideos.contains(id) ? 1 : 0)
                        + "&url_encoded_fmt_stream_map=" + URLEncoder.encode(map.toString(), "UTF-8");
            }
            send(exchange, 200, "application/x-www-form-urlencoded; charset=utf-8", body.getBytes("UTF-8"));
        } else if (path.startsWith("/json/video/") && parts.length == 4) {
            // DailyMotion: one JSON field per quality and mode; an unknown video is a 404 with an error object
            String id = parts[3];
            JSONObject json = new JSONObject();
            if (isStreamVideo(id, 12)) {
                String[] fields = {"stream_h264_url", "stream_h264_hq_url", "stream_h264_hd_url", "stream_h264_hd1080_url"};
                for (int q = 0; q < 4; q++)
                    json.put(fields[q], streamUrl(id, q));
                json.put("mode", liveVideos.contains(id) ? "live" : "vod");
            } else {
                JSONObject error = new JSONObject();
                error.put("code", 404);
                error.put("message", "This video does not exist.");
                json.put("error", error);
            }
            send(exchange, json.containsKey("error") ? 404 : 200, "application/json; charset=utf-8", json.toJSONString().getBytes("UTF-8"));
        } else if (path.startsWith("/player/getPlayList/VideoIDS/") && parts.length == 5) {
            // Youku: {"data":{"videoid","live","streams":{flv, mp4, hd2, hd3}}}, or {"data":{"error"}}
            String id = parts[4];
            JSONObject data = new JSONObject();
            if (isStreamVideo(id, 18)) {
                String[] types = {"flv", "mp4", "hd2", "hd3"};
                JSONObject streams = new JSONObject();
                for (int q = 0; q < 4; q++)
                    streams.put(types[q], streamUrl(id, q));
                data.put("videoid", id);
                data.put("live", liveVideos.contains(id) ? 1 : 0);
                data.put("streams", streams);
            } else {
                data.put("error", "This video does not exist.");
            }
            JSONObject json = new JSONObject();
            json.put("data", data);
            send(exchange, 200, "application/json; charset=utf-8", json.toJSONString().getBytes("UTF-8"));
        } else if (path.startsWith("/stream/") && parts.length == 4 && m_StreamVideos.containsKey(parts[2])) {
            // The body is a line of plain text, not MP4 data, even though it is labelled
            // video/mp4. A real stream host serves the video itself, so a player that tries to
            // decode this body gets no playable frames.
            send(exchange, 200, "video/mp4", ("stand-in stream " + parts[2] + " " + parts[3]).getBytes("UTF-8"));
        } else {
            return false;
        }
        return true;
    }

    private boolean isStreamVideo(String id, int type) {
        return Integer.valueOf(type).equals(m_StreamVideos.get(id));
    }

    private String streamUrl(String id, int quality) {
        return m_BaseUrl + "/stream/" + id + "/" + quality + ".mp4";
    }

    /** A 16x16 PNG of one colour picked from the path, so different items get different images. */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static Map<String, String> parseForm(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty())
            return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            map.put(key, value);
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Runs on its own: args[0] is the port (default 0, a free port). Prints the base URL and serves until killed. */
    public static void main(String[] args) throws Exception {
        ShareMuchServer server = new ShareMuchServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("ShareMuch stand-in server: " + server.getBaseUrl()
                + "  (run the app with -Dsharemuch.host=" + server.getBaseUrl() + ")");
        Thread.currentThread().join();
    }
}
