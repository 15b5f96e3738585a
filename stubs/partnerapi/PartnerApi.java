/*
 * Stand-in for the partner's HTTPS API, a server that can't be had here. It serves the calls the
 * app makes (sign-in, app version, rates, catalogue updates, order submit and list, product
 * pictures) from data.json and pics/ beside this file, over HTTPS on 127.0.0.1, and keeps the
 * sessions and submitted orders in memory. It needs org.json on its class path (see README).
 */

package partnerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartnerApi implements HttpHandler {

    private final File dir;
    private final JSONObject data;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final List<JSONObject> orders = new ArrayList<>();

    public PartnerApi(File dir) throws Exception {
        this.dir = dir;
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Serves on 127.0.0.1:port with the key pair of a JKS keystore. */
    public void start(int port, String keystore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Arguments: the keystore (target/stub.jks, made by the build) and its password. */
    public static void main(String[] args) throws Exception {
        new PartnerApi(new File("stubs")).start(8443, args.length > 0 ? args[0] : "target/stub.jks", args.length > 1 ? args[1] : "changeit");
        System.out.println("Partner API stand-in on https://127.0.0.1:8443");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // Read in full on every path: a body left unread stalls the next request on this kept-alive connection.
            String body = body(ex);
            if (path.startsWith("/pics/")) {
                File pic = new File(new File(dir, "pics"), new File(path).getName());
                if (pic.isFile()) send(ex, 200, "image/png", Files.readAllBytes(pic.toPath()));
                else send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            Object reply = null;
            if (path.equals("/api/v2/authenticate")) {
                reply = authenticate(form(body));
            } else if (path.equals("/api/v2/appversion")) {
                reply = new JSONObject().put("Version", data.getInt("version"));
            } else {
                JSONObject user = sessions.get(form(ex.getRequestURI().getRawQuery()).getOrDefault("token", ""));
                if (user == null) reply = refusal("User not authenticated");
                else if (path.equals("/api/v2/config/list")) reply = data.getJSONArray("rates");
                else if (path.equals("/api/v2/products/updates")) reply = updates(user, form(ex.getRequestURI().getRawQuery()).get("last_updated"));
                else if (path.equals("/api/v2/orders/list")) reply = orders(user);
                else if (path.equals("/api/v2/orders/submit")) reply = submit(user, new JSONObject(body));
            }
            if (reply == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 400, "application/json", refusal(String.valueOf(e.getMessage())).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject authenticate(Map<String, String> form) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = new JSONObject(users.getJSONObject(i).toString());
            if (user.getString("email").equalsIgnoreCase(form.getOrDefault("email", "")) && user.getString("pass").equals(form.get("pass"))) {
                user.remove("pass");
                String token = UUID.randomUUID().toString();
                user.put("token", token);
                sessions.put(token, user);
                return new JSONObject().put("success", true).put("user", user);
            }
        }
        return refusal("Wrong email or password");
    }

    /** The partner's brands and categories, and its products changed after lastUpdated. */
    private JSONObject updates(JSONObject user, String lastUpdated) throws Exception {
        JSONObject reply = new JSONObject().put("success", true);
        boolean ours = user.getInt("partnerId") == data.getInt("partnerId");
        reply.put("brands", ours ? data.getJSONArray("brands") : new JSONArray());
        reply.put("categories", ours ? data.getJSONArray("categories") : new JSONArray());
        Date since = lastUpdated == null ? new Date(0) : date().parse(lastUpdated);
        JSONArray products = new JSONArray();
        JSONArray all = data.getJSONArray("products");
        for (int i = 0; ours && i < all.length(); i++) {
            if (date().parse(all.getJSONObject(i).getString("last_updated")).after(since)) products.put(all.getJSONObject(i));
        }
        return reply.put("products", products);
    }

    /** Keeps the order in the shape orders/list gives it; a new one of the same reference replaces it. */
    private JSONObject submit(JSONObject user, JSONObject body) throws Exception {
        JSONObject applicant = body.optJSONObject("user") == null ? new JSONObject() : body.getJSONObject("user");
        JSONArray items = new JSONArray();
        JSONArray sent = body.getJSONArray("items");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject item = sent.getJSONObject(i);
            items.put(new JSONObject().put("product", new JSONObject().put("id", item.getInt("product_id")))
                    .put("quantity", item.getInt("quantity")).put("price", item.getDouble("price")));
        }
        JSONObject order = new JSONObject()
                .put("reference", body.getString("reference"))
                .put("status", body.optInt("status"))
                .put("date", body.getString("date"))
                .put("amount", body.getDouble("amount"))
                .put("payment_type", body.optString("payment_type"))
                .put("agent", new JSONObject().put("id", user.getInt("id")))
                .put("user", new JSONObject()
                        .put("name", (applicant.optString("FirstName") + " " + applicant.optString("LastName")).trim())
                        .put("telephone", applicant.optString("Telephone")))
                .put("items", items);
        synchronized (orders) {
            orders.removeIf(o -> o.optString("reference").equals(order.optString("reference")));
            orders.add(order);
        }
        return new JSONObject().put("success", true);
    }

    private JSONObject orders(JSONObject user) throws Exception {
        JSONArray list = new JSONArray();
        synchronized (orders) {
            for (JSONObject order : orders)
                if (order.getJSONObject("agent").getInt("id") == user.getInt("id")) list.put(order);
        }
        return new JSONObject().put("success", true).put("orders", list);
    }

    private static JSONObject refusal(String message) {
        try {
            return new JSONObject().put("success", false).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SimpleDateFormat date() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    private static Map<String, String> form(String encoded) throws Exception {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
