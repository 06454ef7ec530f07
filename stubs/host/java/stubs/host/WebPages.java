/*
 * Part of the device stand-in (see Device): the WebView's part, which Robolectric does not play. It shows the page
 * the app loaded, runs the "javascript:" URLs the app gives it (with Rhino, over the page's form fields), lets the
 * user fill and submit the form, posts it to the server as a browser would, and hands each navigation to the app's
 * own WebViewClient.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.shadows.ShadowWebView;

public class WebPages {
    private static final Pattern FORM = Pattern.compile("<form([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern INPUT = Pattern.compile("<(input|button|a)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z_-]+)\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern TITLE = Pattern.compile("<title>([^<]*)</title>", Pattern.CASE_INSENSITIVE);
    private static final Map<WebView, Page> PAGES = new WeakHashMap<>();
    private static final Map<WebView, Object> SHOWN = new WeakHashMap<>();
    private static final Map<WebView, String> PENDING = new WeakHashMap<>();

    /** A form field of the shown page, as the page's scripts see it. */
    public static final class Element {
        public String id;
        public String name;
        public String type;
        public String value;
        public boolean checked;
        public boolean disabled;
        final List<Function> clickListeners = new ArrayList<>();

        /**
         * Does nothing, so removing disabled leaves the field disabled, where a browser would
         * enable it.
         */
        public void removeAttribute(String attribute) {
        }

        public void addEventListener(String event, Object listener) {
            if ("click".equals(event) && listener instanceof Function) {
                clickListeners.add((Function) listener);
            }
        }
    }

    /** What the page's scripts call document. */
    public static final class Document {
        final Map<String, Element> elements = new LinkedHashMap<>();

        public Element getElementById(String id) {
            return elements.get(id);
        }
    }

    private static final class Page {
        String url;
        String title = "";
        String action;
        String method = "GET";
        String onSubmit;
        final Document document = new Document();
    }

    /** Runs a script the app handed to the WebView, on the page shown there. */
    static void run(WebView view, String script) {
        Page page = PAGES.get(view);
        if (page == null) {
            return;
        }
        Context context = Context.enter();
        try {
            context.setOptimizationLevel(-1);
            Scriptable scope = context.initStandardObjects();
            ScriptableObject.putProperty(scope, "document", Context.javaToJS(page.document, scope));
            Object bridge = shadowOf(view).getJavascriptInterface("TW");
            if (bridge != null) {
                // Rhino exposes every public member of the bridge, where WebView exposes only
                // methods annotated @JavascriptInterface.
                ScriptableObject.putProperty(scope, "TW", Context.javaToJS(bridge, scope));
            }
            // A plus is escaped first because URLDecoder turns it into a space, while a browser
            // keeps it as a plus in a javascript: URL.
            context.evaluateString(scope, java.net.URLDecoder.decode(script.replace("+", "%2B"),
                    StandardCharsets.UTF_8), "page", 1, null);
        } catch (RuntimeException e) {
            System.err.println("[web] script failed: " + e.getMessage());
        } finally {
            Context.exit();
        }
    }

    /** The app asked the WebView to load a page. */
    static void requested(WebView view, String url) {
        PENDING.put(view, url);
    }

    /** Shows what the app loaded since the last step; true when something new was shown. */
    boolean step(Activity activity) {
        boolean busy = false;
        for (WebView view : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
            String url = PENDING.remove(view);
            if (data != null && SHOWN.get(view) != data) {
                SHOWN.put(view, data);
                show(view, data.baseUrl, data.data);
                busy = true;
            } else if (url != null) {
                navigate(view, url, false);
                busy = true;
            }
        }
        return busy;
    }

    private static List<WebView> webViews(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private void show(WebView view, String url, String html) {
        Page page = new Page();
        page.url = url;
        Matcher title = TITLE.matcher(html);
        page.title = title.find() ? title.group(1) : url;
        Matcher form = FORM.matcher(html);
        if (form.find()) {
            Map<String, String> attributes = attributes(form.group(1));
            page.action = attributes.getOrDefault("action", url);
            page.method = attributes.getOrDefault("method", "GET").toUpperCase();
            page.onSubmit = attributes.get("onsubmit");
        }
        Matcher input = INPUT.matcher(html);
        while (input.find()) {
            Map<String, String> attributes = attributes(input.group(2));
            Element element = new Element();
            element.id = attributes.getOrDefault("id", attributes.get("name"));
            element.name = attributes.get("name");
            // With no type attribute an input gets "input" rather than "text" and a button gets
            // "button" rather than "submit", so only an explicit type="submit" counts as the
            // submit button.
            element.type = attributes.getOrDefault("type", input.group(1).toLowerCase());
            element.value = attributes.getOrDefault("value", "");
            element.checked = attributes.containsKey("checked");
            if ("a".equalsIgnoreCase(input.group(1))) {
                element.type = "link";
            }
            if (element.id != null) {
                // A later element with the same id replaces the earlier one, where a browser's
                // getElementById finds the first.
                page.document.elements.put(element.id, element);
            }
        }
        PAGES.put(view, page);
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (client != null) {
            // onPageStarted is never called before this, unlike a real WebView.
            client.onPageFinished(view, url);
        }
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(text);
        while (matcher.find()) {
            attributes.put(matcher.group(1).toLowerCase(), matcher.group(2));
        }
        // Only double-quoted values are read, and the word checked anywhere in the tag, even
        // inside a value, marks it checked.
        if (text.matches("(?s).*\\bchecked\\b.*")) {
            attributes.put("checked", "checked");
        }
        return attributes;
    }

    String describe(WebView view) {
        Page page = PAGES.get(view);
        if (page == null) {
            return "(blank)";
        }
        StringBuilder out = new StringBuilder(page.title);
        for (Element element : page.document.elements.values()) {
            out.append(" | ").append(element.id).append(": ");
            if ("checkbox".equals(element.type)) {
                out.append(element.checked ? "[x]" : "[ ]");
            } else if ("password".equals(element.type)) {
                out.append(element.value.replaceAll(".", "*"));
            } else {
                out.append(element.value);
            }
            out.append(element.disabled ? " (disabled)" : "");
        }
        return out.toString();
    }

    boolean type(Activity activity, String id, String text) {
        for (WebView view : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            Page page = PAGES.get(view);
            Element element = page == null ? null : page.document.getElementById(id);
            if (element != null && !element.disabled) {
                element.value = text;
                return true;
            }
        }
        return false;
    }

    /** The user presses the form's submit button: its click listeners run, then the form is sent. */
    void submit(Activity activity) {
        for (WebView view : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            Page page = PAGES.get(view);
            if (page == null || page.action == null) {
                continue;
            }
            for (Element element : page.document.elements.values()) {
                if ("submit".equals(element.type)) {
                    Context context = Context.enter();
                    try {
                        Scriptable scope = context.initStandardObjects();
                        for (Function listener : element.clickListeners) {
                            listener.call(context, scope, scope, new Object[0]);
                        }
                    } finally {
                        Context.exit();
                    }
                }
            }
            // The form is always sent afterwards, even when the handler returns false, which would
            // cancel the submit in a browser.
            if (page.onSubmit != null) {
                run(view, page.onSubmit);
            }
            StringBuilder body = new StringBuilder();
            for (Element element : page.document.elements.values()) {
                // Every named button and link is sent too, where a browser sends only the submit
                // button that was clicked.
                if (element.name == null || element.disabled || "checkbox".equals(element.type) && !element.checked) {
                    continue;
                }
                body.append(body.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(element.name, StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(element.value, StandardCharsets.UTF_8));
            }
            try {
                String target = new URL(new URL(page.url), page.action).toString();
                // For GET the fields are not put in the URL's query as a browser would; request
                // sends them only with POST.
                follow(view, request(target, page.method, body.toString()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        throw new AssertionError("no web form to submit");
    }

    /** A navigation the page asks for: the app's client may take it; otherwise the page is fetched. */
    private void navigate(WebView view, String url, boolean askClient) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (askClient && client != null && client.shouldOverrideUrlLoading(view, url)) {
            return;
        }
        if (!url.startsWith("http")) {
            Page page = new Page();
            page.url = url;
            page.title = "This page can't be shown: " + url;
            PAGES.put(view, page);
            return;
        }
        try {
            follow(view, request(url, "GET", null));
        } catch (IOException e) {
            Page page = new Page();
            page.url = url;
            page.title = "Web page not available: " + e.getMessage();
            PAGES.put(view, page);
        }
    }

    private void follow(WebView view, HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status / 100 == 3) {
            String location = connection.getHeaderField("Location");
            if (location.startsWith("/")) {
                location = new URL(connection.getURL(), location).toString();
            }
            navigate(view, location, true);
            return;
        }
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(html);
            in.close();
        }
        // Decoded as UTF-8 whatever charset the response declares.
        show(view, connection.getURL().toString(), html.toString(StandardCharsets.UTF_8));
    }

    private static HttpURLConnection request(String url, String method, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (form != null && "POST".equals(method)) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }
}
