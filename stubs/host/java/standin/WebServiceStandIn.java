/*
 * Stand-in for the app's web service (a host) for Robolectric runs and the start harness.
 * One HTTPS server on port 443 of the address the hosts file gives ws.testhost.example (127.0.0.1) answers both host names the app uses: ws.* takes the form POSTs
 * of HttpHelp (paths of RouteConstant, answers as PROTOCOL.md's server table) and cdn.* serves the
 * firmware files. Answers are computed from the state put in here (firmware per hardware version,
 * app versions, lost-bike records). TLS key from the keystore named by -Dstandin.keystore
 * (password -Dstandin.keystore.password); -Djdk.net.hosts.file=stubs/host/hosts points the names here.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServiceStandIn {

    private static final String SIGN_SALT = "SIGN_SALT_PLACEHOLDER";
    private static final String FAIL = "\"fail\"";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Comparator<String> VERSION_ORDER =
            Comparator.comparingInt(String::length).thenComparing(String.CASE_INSENSITIVE_ORDER);

    private static HttpsServer server;
    private static ExecutorService executor;
    /** hardware version → (firmware version → FirmwareVersion answer) */
    private static final Map<String, TreeMap<String, Map<String, Object>>> firmware = new HashMap<>();
    /** CDN path (without the leading slash) → file */
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final Map<String, String> motorHardware = new HashMap<>();
    private static final TreeMap<Integer, Map<String, Object>> appVersions = new TreeMap<>();
    private static final Map<String, Map<String, Object>> lost = new HashMap<>();
    private static final Map<String, String> lostEmail = new HashMap<>();
    private static final List<Map<String, String>> devInfoReports = new ArrayList<>();

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            char[] password = System.getProperty("standin.keystore.password", "standin").toCharArray();
            KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("standin.keystore", "target/standin.jks")), password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("ws.testhost.example"), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", WebServiceStandIn::exchange);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "web-service-stand-in");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("web-service stand-in did not start", e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Forgets everything put in. */
    public static synchronized void clear() {
        firmware.clear();
        files.clear();
        motorHardware.clear();
        appVersions.clear();
        lost.clear();
        lostEmail.clear();
        devInfoReports.clear();
    }

    /** The file is served from the CDN host at the answer's downloadPath, whose last part is "firmwareVersion=" + version + ".bin". */
    public static synchronized void putFirmware(String hardwareVersion, String firmwareVersion, String annotation, byte[] file) {
        String path = "firmware/" + hardwareVersion + "/firmwareVersion=" + firmwareVersion + ".bin";
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("hardwareVersion", hardwareVersion);
        answer.put("firmwareVersion", firmwareVersion);
        answer.put("annotation", annotation);
        answer.put("downloadPath", path);
        answer.put("fileSize", file.length);
        firmware.computeIfAbsent(hardwareVersion.toUpperCase(), k -> new TreeMap<>(VERSION_ORDER)).put(firmwareVersion, answer);
        files.put(path, file.clone());
    }

    /** The hardware version Get_FirmwareByBluetoothAddress looks up for a motor. */
    public static synchronized void putMotor(String bluetoothAddress, String hardwareVersion) {
        motorHardware.put(bluetoothAddress.toUpperCase(), hardwareVersion.toUpperCase());
    }

    public static synchronized void putAppVersion(int verCode, String downloadPath, String annotation) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("verCode", verCode);
        answer.put("downloadPath", downloadPath);
        answer.put("annotation", annotation);
        appVersions.put(verCode, answer);
    }

    /** Reports a motor lost; the owner's e-mail marks it found again. */
    public static synchronized void putLost(String bluetoothAddress, String email, String address, String phone, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("lostId", lost.size() + 1);
        answer.put("bluetoothAddress", bluetoothAddress);
        answer.put("message", message);
        answer.put("lostDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        answer.put("lostStatus", "lost");
        answer.put("sellerPhone", phone);
        answer.put("address", address);
        lost.put(bluetoothAddress.toUpperCase(), answer);
        lostEmail.put(bluetoothAddress.toUpperCase(), email);
    }

    public static synchronized boolean isLost(String bluetoothAddress) {
        return lost.containsKey(bluetoothAddress.toUpperCase());
    }

    /** The form fields of each set_lostconnect_insert received, oldest first. */
    public static synchronized List<Map<String, String>> getDevInfoReports() {
        return new ArrayList<>(devInfoReports);
    }

    private static void exchange(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
            String path = ex.getRequestURI().getPath().substring(1);
            if (host.startsWith("cdn.")) {
                byte[] file;
                synchronized (WebServiceStandIn.class) {
                    file = files.get(path);
                }
                send(ex, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> form = form(query == null ? body : query + "&" + body);
            String answer = answer(path, form);
            if (answer == null) {
                send(ex, 404, new byte[0], "text/plain");
            } else {
                send(ex, 200, answer.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            send(ex, 500, new byte[0], "text/plain");
        } finally {
            ex.close();
        }
    }

    private static synchronized String answer(String path, Map<String, String> form) {
        switch (path) {
            case "api/motor/Get_FirmwareNew":
            case "api/motor/Get_FirmwareByVersion":
            case "api/motor/Get_FirmwareByBluetoothAddress":
            case "api/app/Get_AppNew":
            case "api/lost/get_lostdetail_onlost":
            case "api/lost/set_lostconnect_insert":
            case "api/lost/Get_LostDetail_CheckEmail":
            case "api/lost/set_lostdetail_found":
                break;
            default:
                return null;
        }
        if (!signOk(form.get("sign"))) {
            return FAIL;
        }
        String ba = form.getOrDefault("bluetoothAddress", "").toUpperCase();
        String hw = form.getOrDefault("hardwareVersion", "").toUpperCase();
        String fw = form.getOrDefault("firmwareVersion", "");
        TreeMap<String, Map<String, Object>> versions = firmware.getOrDefault(hw, new TreeMap<>(VERSION_ORDER));
        switch (path) {
            case "api/motor/Get_FirmwareNew":
                Map.Entry<String, Map<String, Object>> newer = versions.higherEntry(fw);
                return firmwareAnswer(hw, newer == null ? null : newer.getValue());
            case "api/motor/Get_FirmwareByVersion":
                return firmwareAnswer(hw, versions.get(fw));
            case "api/motor/Get_FirmwareByBluetoothAddress":
                hw = motorHardware.getOrDefault(ba, "");
                versions = firmware.get(hw);
                return firmwareAnswer(hw, versions == null || versions.isEmpty() ? null : versions.lastEntry().getValue());
            case "api/app/Get_AppNew":
                if (appVersions.isEmpty()) {
                    return GSON.toJson(Map.of("verCode", 0, "downloadPath", "", "annotation", ""));
                }
                return GSON.toJson(appVersions.lastEntry().getValue());
            case "api/lost/get_lostdetail_onlost":
                if (lost.containsKey(ba)) {
                    return GSON.toJson(lost.get(ba));
                }
                return GSON.toJson(Map.of("lostId", 0, "bluetoothAddress", form.getOrDefault("bluetoothAddress", ""),
                        "message", "", "lostStatus", "normal", "sellerPhone", ""));
            case "api/lost/set_lostconnect_insert":
                devInfoReports.add(form);
                return "\"success\"";
            case "api/lost/Get_LostDetail_CheckEmail":
                return GSON.toJson(checkEmail(ba, form.get("email")));
            default: // api/lost/set_lostdetail_found
                Map<String, Object> result = checkEmail(ba, form.containsKey("email") ? form.get("email") : form.get("password"));
                if (Boolean.TRUE.equals(result.get("result"))) {
                    lost.remove(ba);
                    lostEmail.remove(ba);
                    result.put("message", "found");
                }
                return GSON.toJson(result);
        }
    }

    private static String firmwareAnswer(String hardwareVersion, Map<String, Object> version) {
        if (version != null) {
            return GSON.toJson(version);
        }
        return GSON.toJson(Map.of("hardwareVersion", hardwareVersion, "firmwareVersion", "", "annotation", "", "downloadPath", "", "fileSize", 0));
    }

    private static Map<String, Object> checkEmail(String ba, String email) {
        Map<String, Object> result = new LinkedHashMap<>();
        String owner = lostEmail.get(ba);
        boolean right = owner != null && email != null && owner.trim().equalsIgnoreCase(email.trim());
        result.put("result", right);
        result.put("message", right ? "ok" : owner == null ? "This bike is not reported lost" : "The e-mail does not match");
        return result;
    }

    /** What Quick.sign() makes: a 14-digit UTC time, then the lower-case hex MD5 of that time and the salt. */
    private static boolean signOk(String sign) {
        if (sign == null || !sign.matches("\\d{14}([0-9a-f]{32})?")) {
            return false;
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((sign.substring(0, 14) + SIGN_SALT).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                hex.append(String.format("%02x", b));
            }
            return sign.length() == 14 || sign.substring(14).equals(hex.toString());
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> form(String data) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : data.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
