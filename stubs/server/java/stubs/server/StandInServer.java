// Stand-in for the app's organisation backend (community site, sign-in and data API), for local runs and tests.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small HTTPS server on 127.0.0.1 answering what the app asks of its organisation's server: the URL check,
 * the demo credentials file, sign-in ({@link SignIn}), the data API ({@link DataApi}) and uploads
 * ({@link Uploads}). Settings come from a properties file; a system property {@code standin.<key>} or a
 * {@code key=value} start argument overrides any of them.
 */
public final class StandInServer {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final String STORE_PASSWORD = "changeit";
    private static final String ALIAS = "stand-in-server";
    private static final String[] ROUTES = {"applicationUpdate", "jobtemplates", "formList", "scoring", "formDetails",
            "resources", "performance", "surveysubmission", "jobs"};

    final Properties settings = new Properties();
    private final Path dataDir;
    private final Path receivedDir;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    final SignIn signIn = new SignIn(this);
    private final DataApi data = new DataApi(this);
    private final Uploads uploads = new Uploads(this);

    private StandInServer(Path settingsFile, String... overrides) throws Exception {
        try (Reader reader = Files.newBufferedReader(settingsFile)) {
            settings.load(reader);
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("standin.")) settings.setProperty(name.substring(8), System.getProperty(name));
        }
        for (String override : overrides) {
            int eq = override.indexOf('=');
            if (eq > 0) settings.setProperty(override.substring(0, eq), override.substring(eq + 1));
        }
        dataDir = Path.of(setting("data.dir", "stubs/server/data")).toAbsolutePath();
        receivedDir = Path.of(setting("received.dir", "target/stand-in-server/received")).toAbsolutePath();
        Files.createDirectories(receivedDir);

        ensureCertificate();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(tlsDir().resolve("server.p12"))) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        int port = Integer.parseInt(setting("port", "0"));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server from a settings file; each override is {@code key=value}. */
    public static StandInServer start(Path settingsFile, String... overrides) throws IOException {
        try {
            return new StandInServer(settingsFile, overrides);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Stand-in server could not start", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String communityUrl() {
        return "https://127.0.0.1:" + port();
    }

    public Path dataDir() {
        return dataDir;
    }

    /** Where received submissions and jobs are stored. */
    public Path receivedDir() {
        return receivedDir;
    }

    /** Ends every access token issued so far (as a session time-out does); refresh tokens stay valid. */
    public void expireAccessTokens() {
        signIn.expireAccessTokens();
    }

    /** Ends every session, as a revoke of each would (tests use it to cut an upload off). */
    public void endSessions() {
        signIn.endSessions();
    }

    private static volatile java.util.function.BiConsumer<StandInServer, Path> afterStoring;

    /** Runs after a submission's form part is stored and before it is answered (tests time a cut-off with it). */
    public static void afterStoring(java.util.function.BiConsumer<StandInServer, Path> hook) {
        afterStoring = hook;
    }

    void stored(Path part) {
        java.util.function.BiConsumer<StandInServer, Path> hook = afterStoring;
        if (hook != null) hook.accept(this, part);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- TLS: a self-signed certificate made at start by the JDK's keytool, never committed ----

    static Path tlsDir() {
        return Path.of(System.getProperty("standin.tls.dir", "target/stand-in-server")).toAbsolutePath();
    }

    public static Path trustStore() {
        return tlsDir().resolve("truststore.p12");
    }

    public static String trustStorePassword() {
        return STORE_PASSWORD;
    }

    /** Makes this JVM's default SSL context trust the server (call before the first HTTPS connection). */
    public static void trustInThisJvm() throws IOException {
        ensureCertificate();
        System.setProperty("javax.net.ssl.trustStore", trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    static synchronized void ensureCertificate() throws IOException {
        Path keyStore = tlsDir().resolve("server.p12");
        Path certificate = tlsDir().resolve("server.cer");
        Files.createDirectories(tlsDir());
        // two JVMs (parallel test forks) may start at once: one makes the certificate, the other waits
        try (java.nio.channels.FileChannel lock = java.nio.channels.FileChannel.open(tlsDir().resolve("lock"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
             java.nio.channels.FileLock held = lock.lock()) {
            if (!Files.exists(keyStore) || !Files.exists(trustStore())) {
                makeCertificate(keyStore, certificate);
            }
        }
    }

    private static void makeCertificate(Path keyStore, Path certificate) throws IOException {
        for (Path p : new Path[] {keyStore, certificate, trustStore()}) Files.deleteIfExists(p);
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=IP:127.0.0.1,DNS:localhost",
                "-keystore", keyStore.toString(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", keyStore.toString(),
                "-storepass", STORE_PASSWORD, "-file", certificate.toString());
        keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", certificate.toString(),
                "-keystore", trustStore().toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
    }

    private static void keytool(String... args) throws IOException {
        Path tool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        if (!Files.isExecutable(tool) && System.getenv("JAVA_HOME") != null) {
            tool = Path.of(System.getenv("JAVA_HOME"), "bin", "keytool");
        }
        String[] command = new String[args.length + 1];
        command[0] = Files.isExecutable(tool) ? tool.toString() : "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    // ---- settings ----

    String setting(String key, String fallback) {
        return settings.getProperty(key, fallback).trim();
    }

    /** A user's setting, e.g. {@code user.<name>.password}; null for an unknown user. */
    String userSetting(String user, String what) {
        String value = user == null ? null : settings.getProperty("user." + user + "." + what);
        return value == null ? null : value.trim();
    }

    // ---- routing ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/services/oauth2/")) {
                signIn.handle(ex, path.substring("/services/oauth2/".length()));
            } else if (path.equals("/")) {
                sendText(ex, 200, "text/html;charset=UTF-8",
                        "<html><body>" + SignIn.html(setting("org.name", "")) + "</body></html>");
            } else if (path.equals("/demo/creds.txt")) {
                signIn.creds(ex);
            } else if (path.startsWith("/apk/")) {
                data.apk(ex, path.substring(5));
            } else {
                api(ex, path);
            }
        } catch (com.google.gson.JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            try {
                sendError(ex, 400, "JSON_PARSER_ERROR", e.getMessage());
            } catch (IOException ignored) {
                // the client has gone
            }
        } catch (Exception e) {
            try {
                sendError(ex, 500, "APEX_ERROR", e.toString());
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            ex.close();
        }
    }

    /** The data API: routed on the end of the path, whatever API prefix comes before it. */
    private void api(HttpExchange ex, String path) throws Exception {
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String last = trimmed.substring(trimmed.lastIndexOf('/') + 1);
        String route = trimmed.endsWith("cascadingSelect/" + last) ? "cascadingSelect" : null;
        for (String name : ROUTES) {
            if (route == null && trimmed.endsWith(name)) route = name;
        }
        String method = route == null ? null : switch (route) {
            case "formList", "cascadingSelect", "resources", "performance" -> "GET";
            default -> "POST";
        };
        if (method == null) {
            sendError(ex, 404, "NOT_FOUND", "The requested resource does not exist");
            return;
        }
        if (!method.equals(ex.getRequestMethod())) {
            sendError(ex, 405, "METHOD_NOT_ALLOWED", "HTTP method '" + ex.getRequestMethod() + "' not allowed");
            return;
        }
        String user = signIn.user(ex);
        if (user == null) return;
        switch (route) {
            case "applicationUpdate" -> data.appUpdate(ex);
            case "jobtemplates" -> data.jobTemplates(ex, user);
            case "formList" -> data.formList(ex);
            case "scoring" -> data.scoring(ex);
            case "formDetails" -> data.formDetails(ex);
            case "cascadingSelect" -> data.cascadingSelect(ex, last);
            case "resources" -> data.resource(ex);
            case "performance" -> data.performance(ex);
            case "surveysubmission" -> uploads.submission(ex, user);
            default -> uploads.jobs(ex, user);
        }
    }

    // ---- HTTP helpers ----

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** Parses {@code a=b&c=d} (a query or a form body), URL-decoding names and values. */
    static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void sendText(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        sendText(ex, status, "application/json;charset=UTF-8", GSON.toJson(json));
    }

    /** An error in the shape the app parses: a non-2xx status with a JSON array of errors. */
    static void sendError(HttpExchange ex, int status, String code, String message) throws IOException {
        JsonArray errors = new JsonArray();
        errors.add(error(code, message));
        sendJson(ex, status, errors);
    }

    static JsonObject error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", code);
        error.addProperty("message", message);
        error.addProperty("errorMessage", message);
        return error;
    }

    /** Standalone start: {@code [settings file] [key=value ...]}; runs until the process ends. */
    public static void main(String[] args) throws Exception {
        int first = args.length > 0 && !args[0].contains("=") ? 1 : 0;
        Path settingsFile = Path.of(first == 1 ? args[0] : "stubs/server/server.properties");
        String[] overrides = java.util.Arrays.copyOfRange(args, first, args.length);
        StandInServer server = start(settingsFile, overrides);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server at " + server.communityUrl());
        System.out.println("Data: " + server.dataDir() + "  received: " + server.receivedDir());
        System.out.println("Trust store: " + trustStore() + " (PKCS12, password " + STORE_PASSWORD + ")");
    }
}
