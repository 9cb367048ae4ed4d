package com.talrera.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the restaurant API server the app talks to (orders.example, api.example and
 * restaurant-api.example): a small working replacement on 127.0.0.1:80 and :443 with its state
 * in memory, seeded from /server-data.json. Request bodies may be JSON, form fields or multipart.
 */
public final class ApiServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static boolean started;
    private static Store store;
    private static File filesDir;

    private ApiServer() {
    }

    /** Starts both listeners once; ports already bound count as a server already running. */
    public static synchronized void start() {
        if (started) return;
        try {
            File dir = new File(System.getProperty("server.dir", "target/server"));
            File keyStoreFile = new File(dir, "server.p12");
            if (!keyStoreFile.exists()) makeKeyStore(keyStoreFile);
            String text;
            try (InputStream in = ApiServer.class.getResourceAsStream("/server-data.json")) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            filesDir = new File(dir, "files");
            store = new Store(Json.parseObject(text), filesDir);

            // Listens where the hosts file puts the API's names (127.0.0.1 unless a run gives another).
            InetAddress address = InetAddress.getByName("api.example");
            HttpServer http;
            HttpsServer https;
            try {
                http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            } catch (BindException e) {
                started = true;
                return;
            }
            try {
                https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            } catch (BindException e) {
                http.stop(0);
                started = true;
                return;
            }
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStoreFile)));
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-server");
                t.setDaemon(true);
                return t;
            });
            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", ApiServer::handle);
                server.setExecutor(pool);
            }
            // Started from a daemon thread so the servers' own threads are daemons too and never
            // keep a finished JVM alive.
            Thread starter = new Thread(() -> {
                http.start();
                https.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("API server stand-in failed to start", e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("API server stand-in: http on " + InetAddress.getByName("api.example").getHostAddress() + ":80 and https on :443");
        Thread.currentThread().join();
    }

    private static void makeKeyStore(File file) throws IOException, InterruptedException {
        file.getParentFile().mkdirs();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=restaurant-api.example",
                "-ext", "SAN=dns:restaurant-api.example,dns:api.example,dns:orders.example",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IOException("keytool failed to make " + file);
    }

    private static SSLContext sslContext(File keyStoreFile) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                File f = new File(filesDir, path.substring("/files/".length()));
                if (path.indexOf('/', 7) >= 0 || !f.isFile()) {
                    send(ex, 404, "text/plain", "Not found");
                } else {
                    ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "image/jpeg");
                    byte[] bytes = Files.readAllBytes(f.toPath());
                    ex.sendResponseHeaders(200, bytes.length);
                    ex.getResponseBody().write(bytes);
                }
                return;
            }
            Request r = new Request(ex);
            if (path.equalsIgnoreCase("/userChat.ashx")) {
                send(ex, 200, "application/json", Json.write(store.uploadChatImage(r.params, r.fileName, r.file)));
            } else if (path.startsWith("/RestaurantAPI.asmx/")) {
                Map<String, Object> reply = store.call(path.substring("/RestaurantAPI.asmx/".length()), r.params);
                if (reply == null) {
                    send(ex, 404, "text/plain", "Unknown web method " + path);
                } else {
                    // asmx style: the reply JSON travels as a string under "d"
                    send(ex, 200, "application/json; charset=utf-8", Json.write(Store.map("d", Json.write(reply))));
                }
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** The request's values from the query, and from a JSON, form-encoded or multipart body. */
    private static final class Request {
        final Map<String, String> params = new LinkedHashMap<>();
        String fileName;
        byte[] file;

        Request(HttpExchange ex) throws IOException {
            byte[] body = ex.getRequestBody().readAllBytes();
            form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                multipart(body, type);
                return;
            }
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                for (Map.Entry<String, Object> e : Json.parseObject(text).entrySet()) {
                    Object v = e.getValue();
                    params.put(e.getKey(), v == null ? "" : v instanceof String ? (String) v : Json.write(v));
                }
            } else {
                form(text);
            }
        }

        private void form(String text) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        private void multipart(byte[] body, String type) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (!b.find()) return;
            // ISO-8859-1 maps bytes to chars one to one, so file bytes survive the split
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0) continue;
                String head = part.substring(0, headEnd);
                String content = part.substring(headEnd + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head);
                Matcher fname = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(head);
                if (fname.find()) {
                    fileName = fname.group(1);
                    file = bytes;
                } else if (name.find()) {
                    params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
    }
}
