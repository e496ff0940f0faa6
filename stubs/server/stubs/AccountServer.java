/*
 * Stand-in for the account service at https://api.sdk.example, which can't be had here: a plain
 * HTTP server on 127.0.0.1 that tests and the example start, and that XDHTTPService's
 * xdsdk.api.origin setting points the SDK at. It issues fresh tokens per login (and a refresh
 * token for wx), asks the accounts that accounts.txt lists with a phone for a code, which it
 * prints as the SMS, and checks real-name submissions.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {

    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CHARS = "10X98765432";

    private final HttpServer server;
    /** Login identity to {user id, mobile}, for the accounts that need a phone code. */
    private final Map<String, String[]> phoneAccounts = new ConcurrentHashMap<>();
    /** User id or mobile to the last code sent to it. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public AccountServer() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                AccountServer.class.getResourceAsStream("accounts.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 3 && !line.startsWith("#")) {
                    phoneAccounts.put(fields[0], new String[]{fields[1], fields[2]});
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/authorizations", handler(this::authorize));
        server.createContext("/v1/authorizations/get_mobile_verify_code", handler(this::sendCode));
        server.createContext("/v1/user/user_fcm_set", handler(this::setRealName));
        server.start();
    }

    /** What XDHTTPService's xdsdk.api.origin setting takes. */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The last code sent to a user id or mobile: what its owner reads in the SMS. */
    public String sentCode(String userIdOrMobile) {
        return codes.get(userIdOrMobile);
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject authorize(Map<String, String> p) throws JSONException {
        if (empty(p.get("client_id"))) {
            return error(400, "invalid_client", "缺少 client_id");
        }
        String type = p.get("type");
        if ("code".equals(type)) {
            type = p.containsKey("device_id") ? "guest" : p.containsKey("openid") ? "qq" : "wx_refresh";
        }
        String identity;
        if ("guest".equals(type) && !empty(p.get("device_id"))) {
            identity = "guest:" + p.get("device_id");
        } else if ("wx".equals(type) && !empty(p.get("code"))) {
            identity = "wx:" + p.get("code");
        } else if ("wx_refresh".equals(type) && refreshTokens.containsKey(String.valueOf(p.get("refresh_token")))) {
            identity = refreshTokens.get(p.get("refresh_token"));
        } else if ("qq".equals(type) && !empty(p.get("openid")) && !empty(p.get("access_token"))) {
            identity = "qq:" + p.get("openid");
        } else {
            return error(400, "invalid_grant", "登录凭证无效");
        }
        String[] phoneAccount = phoneAccounts.get(identity);
        if (phoneAccount != null) {
            if (!"code".equals(p.get("type"))) {
                return new JSONObject().put("error", "需要验证手机").put("needTwoauth", true)
                        .put("user_id", phoneAccount[0]).put("mobile", phoneAccount[1]);
            }
            if (!String.valueOf(p.get("code")).equals(codes.get(phoneAccount[0]))) {
                return new JSONObject().put("error", "验证码错误");
            }
            codes.remove(phoneAccount[0]);
        }
        JSONObject reply = new JSONObject().put("access_token", newToken()).put("token_type", "Bearer");
        accessTokens.add(reply.getString("access_token"));
        if ("wx".equals(p.get("type"))) {
            String refreshToken = newToken();
            refreshTokens.put(refreshToken, identity);
            reply.put("refresh_token", refreshToken);
        }
        return reply;
    }

    private JSONObject sendCode(Map<String, String> p) throws JSONException {
        String to;
        if ("login".equals(p.get("type")) && isPhoneAccount(p.get("user_id"))) {
            to = p.get("user_id");
        } else if ("register".equals(p.get("type")) && !empty(p.get("area_code"))
                && String.valueOf(p.get("mobile")).matches("1\\d{10}")) {
            to = p.get("mobile");
        } else {
            return error(400, "invalid_request", "手机号码格式不正确");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(to, code);
        System.out.println("SMS to " + to + ": 验证码 " + code);
        return new JSONObject().put("status", true);
    }

    private JSONObject setRealName(Map<String, String> p) throws JSONException {
        if (!accessTokens.contains(String.valueOf(p.get("access_token")))) {
            return error(401, "invalid_token", "登录已失效，请重新登录");
        }
        if (empty(p.get("realname"))) {
            return error(400, "invalid_request", "请填写真实姓名");
        }
        if (!isIdNumber(String.valueOf(p.get("realid")))) {
            return error(400, "invalid_request", "身份证号码格式不正确");
        }
        return new JSONObject().put("status", true);
    }

    /** 17 digits, then the ISO 7064 MOD 11-2 check character. */
    private static boolean isIdNumber(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return id.charAt(17) == ID_CHECK_CHARS.charAt(sum % 11);
    }

    private boolean isPhoneAccount(String userId) {
        for (String[] account : phoneAccounts.values()) {
            if (account[0].equals(userId)) {
                return true;
            }
        }
        return false;
    }

    private String newToken() {
        return new java.math.BigInteger(128, random).toString(16);
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static JSONObject error(int status, String error, String description) throws JSONException {
        return new JSONObject().put("status", status).put("error", error).put("error_description", description);
    }

    private interface Endpoint {
        JSONObject answer(Map<String, String> params) throws JSONException;
    }

    /** Reads the form, answers its JSON; an error reply's "status" becomes the HTTP status. */
    private static HttpHandler handler(Endpoint endpoint) {
        return (HttpExchange exchange) -> {
            Map<String, String> params = new ConcurrentHashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            int status = 200;
            byte[] reply;
            try {
                JSONObject json = endpoint.answer(params);
                status = json.optInt("status", 200) >= 400 ? json.optInt("status") : 200;
                reply = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                status = 500;
                reply = new byte[0];
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        };
    }
}
