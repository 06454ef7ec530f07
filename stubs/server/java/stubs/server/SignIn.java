// Stand-in for the app's organisation backend (OAuth sign-in, token refresh and revoke), for local runs and tests.
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sign-in as the app meets it: a login page, a redirect carrying generated tokens, token refresh and revoke.
 * Sessions live in memory only.
 */
final class SignIn {

    /** One signed-in session: its user, its refresh token and the access tokens issued for it. */
    private record Session(String user, String refreshToken, Set<String> accessTokens) {
    }

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final Map<String, Session> byAccessToken = new ConcurrentHashMap<>();
    private final Map<String, Session> byRefreshToken = new ConcurrentHashMap<>();

    SignIn(StandInServer server) {
        this.server = server;
        random.nextBytes(signingKey);
    }

    void handle(HttpExchange ex, String what) throws Exception {
        String method = ex.getRequestMethod();
        Map<String, String> params = StandInServer.form(ex.getRequestURI().getRawQuery());
        if (method.equals("POST")) params.putAll(StandInServer.form(new String(StandInServer.body(ex), StandardCharsets.UTF_8)));
        switch (what) {
            // Any redirect_uri is accepted, and client_id and response_type are neither required
            // nor checked, unlike a standard OAuth 2.0 authorization endpoint, which requires
            // both.
            case "authorize" -> {
                if (method.equals("POST")) login(ex, params);
                else loginPage(ex, params);
            }
            case "token" -> refresh(ex, params);
            case "revoke" -> revoke(ex, params.get("token"));
            default -> StandInServer.sendError(ex, 404, "NOT_FOUND", "The requested resource does not exist");
        }
    }

    /** The user an API call's Bearer token belongs to; otherwise answers 401 INVALID_SESSION_ID and gives null. */
    String user(HttpExchange ex) throws IOException {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^(Bearer|OAuth) ", "");
        Session session = byAccessToken.get(token);
        if (session != null) return session.user();
        ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"stand-in\", error=\"invalid_token\"");
        StandInServer.sendError(ex, 401, "INVALID_SESSION_ID", "Session expired or invalid");
        return null;
    }

    void endSessions() {
        byRefreshToken.clear();
        byAccessToken.clear();
    }

    void expireAccessTokens() {
        for (Session session : byRefreshToken.values()) session.accessTokens().clear();
        byAccessToken.clear();
    }

    /** The demo file: the community URL, a user name and its password, one a line. */
    void creds(HttpExchange ex) throws IOException {
        String user = server.setting("demo.user", server.setting("users", "").split(",")[0]);
        StandInServer.sendText(ex, 200, "text/plain;charset=UTF-8",
                server.setting("demo.url", server.communityUrl()) + "\n" + user + "\n"
                        + server.userSetting(user, "password") + "\n");
    }

    private void loginPage(HttpExchange ex, Map<String, String> params) throws IOException {
        String redirectUri = params.get("redirect_uri");
        if (redirectUri == null || redirectUri.isEmpty()) {
            StandInServer.sendText(ex, 400, "text/plain", "redirect_uri is missing");
            return;
        }
        String page = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>\n"
                + "<h1>" + html(server.setting("org.name", "")) + "</h1>\n"
                + "<form id=\"login_form\" method=\"post\" action=\"/services/oauth2/authorize\""
                + " onsubmit=\"document.getElementById('un').value=document.getElementById('username').value\">\n"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + html(redirectUri) + "\">\n"
                + "<input type=\"hidden\" id=\"un\" name=\"un\">\n"
                + "<label>Username <input id=\"username\" name=\"username\" type=\"text\"></label>\n"
                + "<label>Password <input id=\"password\" name=\"pw\" type=\"password\"></label>\n"
                + "<label><input id=\"rememberUn\" name=\"rememberUn\" type=\"checkbox\"> Remember me</label>\n"
                + "<input id=\"Login\" type=\"submit\" value=\"Log In\">\n"
                + "<a id=\"forgot_password_link\" href=\"#\">Forgot your password?</a>\n"
                + "<a id=\"employee_login_link\" href=\"#\">Log in as an employee</a>\n"
                + "</form></body></html>\n";
        StandInServer.sendText(ex, 200, "text/html;charset=UTF-8", page);
    }

    /** The form post: the user name comes as {@code un} (copied on submit) or {@code username}, the password as {@code pw}. */
    private void login(HttpExchange ex, Map<String, String> params) throws IOException {
        String redirectUri = params.get("redirect_uri");
        String user = params.getOrDefault("un", "");
        if (user.isEmpty()) user = params.getOrDefault("username", "");
        String password = server.userSetting(user, "password");
        if (redirectUri == null || redirectUri.isEmpty()) {
            StandInServer.sendText(ex, 400, "text/plain", "redirect_uri is missing");
            return;
        }
        String location;
        if (password != null && password.equals(params.get("pw"))) {
            Map<String, String> fragment = new LinkedHashMap<>();
            Session session = new Session(user, token(48), ConcurrentHashMap.newKeySet());
            byRefreshToken.put(session.refreshToken(), session);
            fragment.put("access_token", newAccessToken(session));
            fragment.put("refresh_token", session.refreshToken());
            fragment.putAll(tokenFacts(user));
            // The fragment carries no state parameter even when the request sent one, whereas
            // OAuth 2.0 requires a server to return state unchanged whenever the request included
            // it.
            location = redirectUri + "#" + join(fragment);
        } else {
            location = redirectUri + (redirectUri.contains("?") ? "&" : "?")
                    + "error=access_denied&error_description=" + encode("Invalid username or password");
        }
        ex.getResponseHeaders().set("Location", location);
        StandInServer.send(ex, 302, null, new byte[0]);
    }

    /** {@code grant_type=refresh_token}: a new access token for a refresh token this server issued. */
    private void refresh(HttpExchange ex, Map<String, String> params) throws IOException {
        Session session = byRefreshToken.get(params.getOrDefault("refresh_token", ""));
        JsonObject answer = new JsonObject();
        if (!"refresh_token".equals(params.get("grant_type"))) {
            answer.addProperty("error", "unsupported_grant_type");
            answer.addProperty("error_description", "grant type not supported");
        } else if (session == null) {
            answer.addProperty("error", "invalid_grant");
            answer.addProperty("error_description", "expired access/refresh token");
        } else {
            answer.addProperty("access_token", newAccessToken(session));
            tokenFacts(session.user()).forEach(answer::addProperty);
            StandInServer.sendJson(ex, 200, answer);
            return;
        }
        StandInServer.sendJson(ex, 400, answer);
    }

    /** Ends the session the token (access or refresh) belongs to. */
    private void revoke(HttpExchange ex, String token) throws IOException {
        Session session = token == null ? null : byAccessToken.getOrDefault(token, byRefreshToken.get(token));
        if (session == null) {
            JsonObject answer = new JsonObject();
            answer.addProperty("error", "invalid_token");
            answer.addProperty("error_description", "invalid token");
            StandInServer.sendJson(ex, 400, answer);
            return;
        }
        byRefreshToken.remove(session.refreshToken());
        session.accessTokens().forEach(byAccessToken::remove);
        StandInServer.send(ex, 200, null, new byte[0]);
    }

    private String newAccessToken(Session session) {
        String token = server.setting("org.id", "") + "!" + token(40);
        session.accessTokens().add(token);
        byAccessToken.put(token, session);
        return token;
    }

    /** What an OAuth answer says besides the tokens; every value non-empty and free of {@code & = + #}. */
    private Map<String, String> tokenFacts(String user) {
        Map<String, String> facts = new LinkedHashMap<>();
        String issuedAt = String.valueOf(System.currentTimeMillis());
        String id = server.communityUrl() + "/id/" + server.setting("org.id", "") + "/" + server.userSetting(user, "id");
        facts.put("instance_url", server.communityUrl());
        facts.put("id", id);
        facts.put("issued_at", issuedAt);
        facts.put("signature", sign(id + issuedAt));
        facts.put("scope", "api refresh_token");
        facts.put("token_type", "Bearer");
        return facts;
    }

    private String token(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String join(Map<String, String> params) {
        StringJoiner joiner = new StringJoiner("&");
        params.forEach((name, value) -> joiner.add(name + "=" + encode(value)));
        return joiner.toString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
