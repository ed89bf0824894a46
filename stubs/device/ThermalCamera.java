/*
 * Stand-in for the Wi-Fi thermal camera, so the app's code can be run and tested on this machine.
 * Listens on 127.0.0.1 only: UDP search on 8600, TCP control (one JSON object per line) on 8601,
 * HTTP MJPEG stream on 8602 (GET /stream). JDK only.
 * Run on its own:  java stubs/device/ThermalCamera.java [--dev-type X]
 * Or in-process:   ThermalCamera cam = ThermalCamera.start("RA-T256"); ... cam.stop();
 */
package stubs.device;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.*;

public class ThermalCamera {
    public static final String DEFAULT_DEV_TYPE = "RA-T256";
    public volatile int imagemode = 0, palette = 0, connmode = 1;
    public volatile String apSsid = "RA-CAM", apPwd = "12345678", staSsid = "HomeWifi", staPwd = "password1";
    public volatile long clockOffset = 0, syncedTime = 0;
    public volatile int focusPosition = 50, focusing = 0, blankCount = 0;
    public volatile String devType;

    private static final InetAddress LO = InetAddress.getLoopbackAddress();
    private volatile boolean running = true;
    private DatagramSocket udp;
    private ServerSocket ctl, http;
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private final Set<Thread> threads = ConcurrentHashMap.newKeySet();

    private ThermalCamera(String devType) { this.devType = devType; }

    public static ThermalCamera start(String devType) throws IOException {
        ThermalCamera c = new ThermalCamera(devType);
        try {
            c.udp = new DatagramSocket(new InetSocketAddress(LO, 8600));
            c.ctl = listen(8601);
            c.http = listen(8602);
        } catch (IOException e) {
            c.stop();
            throw e;
        }
        c.spawn(c::searchLoop);
        c.spawn(() -> c.acceptLoop(c.ctl, c::control));
        c.spawn(() -> c.acceptLoop(c.http, c::serveHttp));
        c.spawn(c::focusLoop);
        return c;
    }

    private static ServerSocket listen(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(LO, port));
        return s;
    }

    public void stop() {
        running = false;
        for (Closeable s : new Closeable[]{udp, ctl, http}) close(s);
        for (Closeable s : open) close(s);
        for (Thread t : threads) {
            t.interrupt();
            if (t != Thread.currentThread()) try { t.join(1000); } catch (InterruptedException e) { break; }
        }
    }

    private static void close(Closeable c) {
        try { if (c != null) c.close(); } catch (IOException ignored) { }
    }

    private void spawn(Runnable r) {
        Thread t = new Thread(() -> {
            try { r.run(); } finally { threads.remove(Thread.currentThread()); }
        }, "thermal-camera");
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    private interface Handler { void handle(Socket s) throws IOException; }

    private void acceptLoop(ServerSocket server, Handler h) {
        while (running) {
            Socket s;
            try { s = server.accept(); } catch (IOException e) { return; }
            open.add(s);
            if (!running) { close(s); return; } // raced with stop()
            spawn(() -> {
                try { h.handle(s); } catch (Exception ignored) { } finally { close(s); open.remove(s); }
            });
        }
    }

    private void searchLoop() {
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                udp.receive(p);
                Map<String, Object> m = parse(new String(p.getData(), 0, p.getLength(), UTF_8));
                if (!"search".equals(m.get("cmd"))) continue;
                byte[] out = json("cmd", "search", "name", "Thermal Camera",
                        "rtsp", "http://127.0.0.1:8602/stream").getBytes(UTF_8);
                udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception e) { // unparsable datagram: ignored
                if (udp.isClosed()) return;
            }
        }
    }

    private void focusLoop() {
        while (running) {
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            int f = focusing, p = focusPosition;
            if (f == 1 && p > 0) focusPosition = p - 1;
            else if (f == 2 && p < 100) focusPosition = p + 1;
        }
    }

    // ---- control ----

    private void control(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
        Writer out = new OutputStreamWriter(s.getOutputStream(), UTF_8);
        for (String line; (line = in.readLine()) != null; ) {
            String a;
            try { a = answer(parse(line)); } catch (RuntimeException e) { continue; } // unparsable: ignored
            if (a != null) { out.write(a + "\n"); out.flush(); }
        }
    }

    private synchronized String answer(Map<String, Object> m) {
        String cmd = String.valueOf(m.get("cmd"));
        switch (cmd) {
            case "info": return json("cmd", cmd, "code", 1, "dev_type", devType);
            case "synctime":
                syncedTime = num(m.get("time"));
                clockOffset = syncedTime - System.currentTimeMillis();
                return json("cmd", cmd, "code", 1);
            case "blank": blankCount++; return json("cmd", cmd, "code", 1);
            case "focusing": focusing = (int) num(m.get("focusing")); return null;
            case "imagemode":
                imagemode = set(m, "imagemode", imagemode, 3);
                return json("cmd", cmd, "code", 1, "imagemode", imagemode);
            case "palette":
                palette = set(m, "palette", palette, 4);
                return json("cmd", cmd, "code", 1, "palette", palette);
            case "connmode":
                if (!m.containsKey("connmode"))
                    return json("cmd", cmd, "code", 1, "connmode", connmode, "ap_ssid", apSsid, "ap_pwd", apPwd,
                            "sta_ssid", staSsid, "sta_pwd", staPwd);
                int v = connmode = set(m, "connmode", connmode, 1);
                if (v == 0) { apSsid = text(m, "ssid", apSsid); apPwd = text(m, "pwd", apPwd); }
                else { staSsid = text(m, "ssid", staSsid); staPwd = text(m, "pwd", staPwd); }
                return json("cmd", cmd, "code", 3);
            default: return null;
        }
    }

    // A bad or missing number throws, and the line is ignored; an out-of-range value is ignored.
    private static long num(Object o) { return ((Number) o).longValue(); }

    private static int set(Map<String, Object> m, String k, int cur, int max) {
        long v = m.containsKey(k) ? num(m.get(k)) : cur;
        return v >= 0 && v <= max ? (int) v : cur;
    }

    private static String text(Map<String, Object> m, String k, String cur) { return m.containsKey(k) ? "" + m.get(k) : cur; }

    // ---- flat JSON: {"k":"string" or number, ...}; anything else throws ----

    private static final Pattern PAIR = Pattern.compile(
            "\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[-+.\\w]+)\\s*([,}])");

    static Map<String, Object> parse(String s) {
        Map<String, Object> m = new LinkedHashMap<>();
        s = s.trim();
        if (!s.startsWith("{") || !s.endsWith("}")) throw new IllegalArgumentException(s);
        if (s.substring(1).trim().equals("}")) return m;
        Matcher p = PAIR.matcher(s);
        int i = 1;
        do {
            if (!p.region(i, s.length()).lookingAt()) throw new IllegalArgumentException(s);
            String v = p.group(2);
            m.put(unescape(p.group(1)), v.startsWith("\"") ? unescape(v.substring(1, v.length() - 1))
                    : v.matches("-?\\d+") ? (Object) Long.valueOf(v) : Double.valueOf(v));
            i = p.end();
        } while (p.group(3).equals(","));
        if (i != s.length()) throw new IllegalArgumentException(s);
        return m;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            c = s.charAt(++i);
            int x = "\"\\/bfnrt".indexOf(c);
            if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else if (x >= 0) b.append("\"\\/\b\f\n\r\t".charAt(x));
            else throw new IllegalArgumentException(s);
        }
        return b.toString();
    }

    static String json(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) b.append(',');
            quote(b, kv[i].toString()).append(':');
            if (kv[i + 1] instanceof Number) b.append(kv[i + 1]);
            else quote(b, String.valueOf(kv[i + 1]));
        }
        return b.append('}').toString();
    }

    private static StringBuilder quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        return b.append('"');
    }

    // ---- HTTP MJPEG stream ----

    private void serveHttp(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
        String req = in.readLine();
        for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) { }
        OutputStream out = new BufferedOutputStream(s.getOutputStream());
        String[] p = req == null ? new String[0] : req.split(" ");
        if (p.length < 2 || !p[0].equals("GET") || !p[1].split("\\?")[0].equals("/stream")) {
            put(out, "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n");
            out.flush();
            return;
        }
        put(out, "HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n");
        while (running) {
            byte[] jpg = frame(System.currentTimeMillis() / 1000.0);
            put(out, "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n");
            out.write(jpg);
            put(out, "\r\n");
            out.flush();
            try { Thread.sleep(100); } catch (InterruptedException e) { return; }
        }
    }

    private static void put(OutputStream o, String s) throws IOException { o.write(s.getBytes(ISO_8859_1)); }

    private byte[] frame(double t) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        double cx = 160 + 100 * Math.cos(t), cy = 120 + 70 * Math.sin(1.3 * t);
        int pal = palette;
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++) {
                double d2 = (x - cx) * (x - cx) + (y - cy) * (y - cy);
                float v = (float) Math.min(1, 0.1 + 0.25 * y / 240 + 0.85 * Math.exp(-d2 / 3200));
                img.setRGB(x, y, color(pal, v));
            }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    private static int color(int pal, float v) {
        switch (pal) {
            case 1: return rgb(2 * v, 2 * v - 1, v < 0.5f ? (float) Math.sin(v * 2 * Math.PI) * 0.6f : 3 * v - 2);
            case 2: return rgb(v, 1 - v, 1);
            case 3: return rgb(v, v, v);
            case 4: return rgb(1 - v, 1 - v, 1 - v);
            default: return Color.HSBtoRGB((1 - v) * 0.7f, 1, 1);
        }
    }

    private static int rgb(float r, float g, float b) {
        return new Color(clamp(r), clamp(g), clamp(b)).getRGB();
    }

    private static float clamp(float v) { return Math.max(0, Math.min(1, v)); }

    public static void main(String[] args) throws Exception {
        String type = DEFAULT_DEV_TYPE;
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--dev-type")) type = args[i + 1];
        start(type);
        System.out.println("Thermal camera stand-in (" + type + ") on 127.0.0.1, stream: http://127.0.0.1:8602/stream");
        Thread.currentThread().join();
    }
}
