// Stand-in for the merchant backend server: a small HTTP server on this machine (127.0.0.1) that answers every path the app posts to from the request it receives.
package backend;

import androidnative.AppConfig;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * The merchant backend on the port of {@link AppConfig#BASE_URL}.
 * <p>
 * Every POST must carry the access-token header of a user added with {@link #addUser} and a body whose "sign"
 * is md5(signed text + that user's access key), the signed text being the body with its "sign" member (and one
 * comma beside it) taken out, or "" when nothing else is left (see androidnative.utils.Md5Util).
 * Answers are HTTP 200 with {"code":200,"message":"ok","data":{...}}; a refusal is HTTP 200 with a non-200
 * "code" and a "message", as the app's parsers read them: 401 unknown token, 403 bad sign, 400 bad request,
 * 404 unknown order or link. An unknown path answers HTTP 404. JSON answers are gzip-compressed when the request
 * accepts gzip.
 * <p>
 * Its state lives in JVM-wide java.util objects (System properties), so every class loader (Robolectric
 * sandbox) that calls {@link #ensureStarted()} shares the one running server.
 */
public class MerchantBackend {

    /** One request that reached a path: header names in lower case (first value each) and the body text. */
    public static class Received {
        public final Map<String, String> headers;
        public final String body;

        Received(Map<String, String> headers, String body) {
            this.headers = headers;
            this.body = body;
        }
    }

    private static final String STATE_KEY = "backend.MerchantBackend.state";
    private static final Gson GSON = new Gson();
    private static final List<String> RECORD_PATHS = java.util.Arrays.asList(
            "/app/app-push/init-push", "/app/app-push/app-user", "/app/log/push-two");

    private final String baseUrl;
    private final String decodePath;
    /** token -> {access key, user name, user id} */
    private final Map<String, String[]> users;
    /** order_sn -> {order_price, pay_type, status} */
    private final Map<String, String[]> orders;
    /** path -> {headers, body} in arrival order */
    private final Map<String, List<Object[]>> received;
    private final AtomicInteger counter;
    private final AtomicBoolean orderSnPending;
    private final byte[] linkKey;

    @SuppressWarnings("unchecked")
    private MerchantBackend(Map<String, Object> state) throws IOException {
        baseUrl = AppConfig.BASE_URL.endsWith("/") ? AppConfig.BASE_URL : AppConfig.BASE_URL + "/";
        decodePath = new URL(AppConfig.QR_CODE_DECODE_URL).getPath();
        users = (Map<String, String[]>) state.get("users");
        orders = (Map<String, String[]>) state.get("orders");
        received = (Map<String, List<Object[]>>) state.get("received");
        counter = (AtomicInteger) state.get("counter");
        orderSnPending = (AtomicBoolean) state.get("orderSnPending");
        linkKey = (byte[]) state.get("linkKey");
    }

    @SuppressWarnings("unchecked")
    public static MerchantBackend ensureStarted() {
        synchronized (System.getProperties()) {
            try {
                Map<String, Object> state = (Map<String, Object>) System.getProperties().get(STATE_KEY);
                if (state != null) {
                    return new MerchantBackend(state);
                }
                state = new HashMap<>();
                state.put("users", new ConcurrentHashMap<String, String[]>());
                state.put("orders", new ConcurrentHashMap<String, String[]>());
                state.put("received", new ConcurrentHashMap<String, List<Object[]>>());
                state.put("counter", new AtomicInteger());
                state.put("orderSnPending", new AtomicBoolean());
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                state.put("linkKey", key);
                final MerchantBackend backend = new MerchantBackend(state);
                URL url = new URL(backend.baseUrl);
                HttpServer server = HttpServer.create(
                        new InetSocketAddress("127.0.0.1", url.getPort() == -1 ? 80 : url.getPort()), 0);
                server.createContext("/", backend::handle);
                server.start();
                System.getProperties().put(STATE_KEY, state);
                return backend;
            } catch (IOException e) {
                throw new IllegalStateException("merchant backend did not start", e);
            }
        }
    }

    public void addUser(String accessToken, String accessKey, String userName) {
        users.put(accessToken, new String[]{accessKey, userName, String.valueOf(10001 + users.size())});
    }

    public List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        for (Object[] r : received.getOrDefault(path, new ArrayList<Object[]>())) {
            @SuppressWarnings("unchecked")
            Map<String, String> headers = (Map<String, String>) r[0];
            list.add(new Received(headers, (String) r[1]));
        }
        return list;
    }

    public void markPaid(String orderSn) {
        String[] order = orders.get(orderSn);
        if (order == null) {
            throw new IllegalArgumentException("unknown order " + orderSn);
        }
        order[2] = "1";
    }

    /** A link whose last segment is code_name encrypted with this server's key (AES, URL-safe Base64). */
    public String issueEncryptedLink(String codeName) {
        return baseUrl + "qr/" + Base64.getUrlEncoder().withoutPadding().encodeToString(
                crypt(Cipher.ENCRYPT_MODE, codeName.getBytes(StandardCharsets.UTF_8)));
    }

    public String imageUrl() {
        return baseUrl + "static/shop-code.png";
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** While pending, pay-by-code answers with an empty order_sn: the order number is not assigned yet. */
    public void setOrderSnPending(boolean pending) {
        orderSnPending.set(pending);
    }

    /** Forgets orders, received requests (bound channels, app-user bindings, push logs) and the pending flag. */
    public void reset() {
        orderSnPending.set(false);
        orders.clear();
        received.clear();
    }

    private byte[] crypt(int mode, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(linkKey, "AES"));
            return cipher.doFinal(input);
        } catch (Exception e) {
            return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        try (InputStream body = exchange.getRequestBody()) {
            body.transferTo(in);
        }
        String body = in.toString("UTF-8");
        received.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(new Object[]{headers, body});
        if (path.equals(new URL(imageUrl()).getPath())) {
            send(exchange, 200, "image/png", png());
            return;
        }
        if (path.equals("/ip")) { // the IP lookup (AppConfig.IP_LOOKUP_URL): the caller's address
            send(exchange, 200, "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress()
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject answer = answer(path, headers.get("access-token"), body);
        send(exchange, answer == null ? 404 : 200, "application/json;charset=utf-8",
                GSON.toJson(answer == null ? reply(404, "not found", null) : answer).getBytes(StandardCharsets.UTF_8));
    }

    /** The answer for a POST to path, or null for an unknown path. */
    private JsonObject answer(String path, String token, String body) {
        if (!path.equals(decodePath) && !RECORD_PATHS.contains(path) && !path.equals("/app/index/qiyu-info")
                && !path.equals("/app/app-payment/pay-by-code") && !path.equals("/app/app-payment/get-order-status")
                && !path.equals("/app/app-push/push-channel")) {
            return null;
        }
        String[] user = token == null ? null : users.get(token);
        if (user == null) {
            return reply(401, "登录已失效，请重新登录", null);
        }
        JsonObject request;
        try {
            request = GSON.fromJson(body, JsonObject.class);
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null || !request.has("sign")) {
            return reply(400, "请求格式错误", null);
        }
        String sign = request.get("sign").getAsString();
        if (!md5(signedText(body, sign) + user[0]).equals(sign)) {
            return reply(403, "签名错误", null);
        }
        JsonObject data = new JsonObject();
        if (path.equals("/app/index/qiyu-info")) {
            data.addProperty("id", user[2]);
            data.addProperty("username", user[1]);
        } else if (path.equals("/app/app-payment/pay-by-code")) {
            String payType = text(request, "pay_type");
            String price = text(request, "order_price");
            if (!("1".equals(payType) || "2".equals(payType)) || !isAmount(price)) {
                return reply(400, "支付方式或金额错误", null);
            }
            String orderSn = String.format("1%011d", counter.incrementAndGet());
            orders.put(orderSn, new String[]{price, payType, "0"});
            data.addProperty("order_sn", orderSnPending.get() ? "" : orderSn);
            data.addProperty("order_price", price);
            data.addProperty("pay_type", payType);
            data.addProperty("qr_code_url", baseUrl + "pay/" + orderSn + "?pay_type=" + payType + "&amount=" + price);
        } else if (path.equals("/app/app-payment/get-order-status")) {
            String orderSn = text(request, "order_sn");
            String[] order = orderSn == null ? null : orders.get(orderSn);
            if (order == null) {
                return reply(404, "订单不存在", null);
            }
            data.addProperty("order_sn", orderSn);
            data.addProperty("order_price", order[0]);
            data.addProperty("status", Integer.parseInt(order[2]));
        } else if (path.equals(decodePath)) {
            String link = text(request, "encrypted_link");
            String prefix = baseUrl + "qr/";
            byte[] plain = null;
            if (link != null && link.startsWith(prefix)) {
                try {
                    plain = crypt(Cipher.DECRYPT_MODE, Base64.getUrlDecoder().decode(link.substring(prefix.length())));
                } catch (IllegalArgumentException e) {
                    plain = null;
                }
            }
            if (plain == null) {
                return reply(404, "无法识别的二维码", null);
            }
            data.addProperty("code_name", new String(plain, StandardCharsets.UTF_8));
        } else if (path.equals("/app/app-push/push-channel")) {
            JsonArray list = new JsonArray();
            String[][] channels = {{"1", "小米推送", "xiaomi"}, {"2", "华为推送", "huawei"}, {"3", "个推", "getui"}, {"4", "阿里云推送", "aliyun"}};
            for (int i = 0; i < channels.length; i++) {
                JsonObject channel = new JsonObject();
                channel.addProperty("id", channels[i][0]);
                channel.addProperty("push_name", channels[i][1]);
                channel.addProperty("push_remark", channels[i][2]);
                channel.addProperty("channel_type", channels[i][2]);
                channel.addProperty("remark", channels[i][2]);
                channel.addProperty("sort", i + 1);
                list.add(channel);
            }
            data.add("list", list);
        }
        // the others (bound channels, app-user bindings, push logs) are recorded in received()
        return reply(200, "ok", data);
    }

    private static JsonObject reply(int code, String message, JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static String text(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static boolean isAmount(String price) {
        try {
            return price != null && Double.parseDouble(price) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The body text with its "sign" member and one comma beside it taken out; "" when only {} is left. */
    static String signedText(String body, String sign) {
        String member = "\"sign\":\"" + sign + "\"";
        String text = body.contains("," + member) ? body.replace("," + member, "")
                : body.replace(member + ",", "").replace(member, "");
        return "{}".equals(text) ? "" : text;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 200x200 PNG: a checked pattern drawn here. */
    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, ((x / 20 + y / 20) % 2 == 0 ? Color.BLACK : Color.WHITE).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (type.startsWith("application/json") && accept != null && accept.contains("gzip")) { // JSON as asked
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(zipped)) {
                out.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
