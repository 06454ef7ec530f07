// Stand-in for the app's organisation backend (data API answered from a data folder), for local runs and tests.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * The data API, read from the data folder on every request (see the README for its layout): app update
 * check and APK, job templates with records, XForms, scoring, form metadata, cascading-select CSVs, media
 * resources and performance.
 */
final class DataApi {

    private static final Map<String, String> CONTENT_TYPES = Map.of(
            "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "mp4", "video/mp4", "3gp", "video/3gpp",
            "mp3", "audio/mpeg", "pdf", "application/pdf", "csv", "text/csv",
            "apk", "application/vnd.android.package-archive");

    private final StandInServer server;

    DataApi(StandInServer server) {
        this.server = server;
    }

    /** Offers the newest version from the settings unless the app's {@code version} header already is it. */
    void appUpdate(HttpExchange ex) throws IOException {
        String newestCode = server.setting("app.versionCode", "");
        String apk = server.setting("app.apk", "TaroWorks" + server.setting("app.versionName", "") + ".apk");
        boolean updateAvailable = !newestCode.equals(String.valueOf(ex.getRequestHeaders().getFirst("version")).trim());
        JsonObject answer = new JsonObject();
        answer.addProperty("applicationAvailable", updateAvailable);
        answer.addProperty("downloadUrl", updateAvailable ? server.communityUrl() + "/apk/" + apk : null);
        StandInServer.sendJson(ex, 200, answer);
    }

    void apk(HttpExchange ex, String name) throws IOException {
        sendFile(ex, file("apk", name), 404, "NOT_FOUND", "No such application file: " + name);
    }

    void jobTemplates(HttpExchange ex, String user) throws IOException {
        JsonObject request = parse(ex).getAsJsonObject();
        Instant lastSync = instant(request.get("lastSync"));
        Map<String, Set<String>> heldRecords = new HashMap<>();
        for (JsonElement e : array(request, "instances")) {
            Set<String> ids = new HashSet<>();
            array(e.getAsJsonObject(), "records").forEach(id -> ids.add(id.getAsString()));
            heldRecords.put(string(e, "objectName"), ids);
        }
        Map<String, JsonObject> heldTemplates = new HashMap<>();
        for (JsonElement e : array(request, "jobTemplates")) heldTemplates.put(string(e, "jobTemplateId"), e.getAsJsonObject());

        JsonArray metaData = new JsonArray();
        JsonArray instances = new JsonArray();
        Set<String> objectNames = new HashSet<>();
        for (Path path : files("objects", ".json")) {
            String name = baseName(path);
            JsonObject object = read(path).getAsJsonObject();
            Set<String> held = heldRecords.get(name);
            boolean all = held == null || lastSync == null;
            objectNames.add(name);
            if (all || changedSince(object, lastSync)) {
                JsonObject meta = new JsonObject();
                meta.addProperty("objectName", name);
                meta.add("add", array(object, "fields"));
                meta.add("remove", array(object, "removedFields"));
                metaData.add(meta);
            }
            JsonArray records = new JsonArray();
            Set<String> ids = new HashSet<>();
            for (JsonElement e : array(object, "records")) {
                String id = string(e, "Id");
                ids.add(id);
                if (all || !held.contains(id) || changedSince(e.getAsJsonObject(), lastSync)) records.add(record(e.getAsJsonObject()));
            }
            JsonArray deleted = new JsonArray();
            if (held != null) held.stream().filter(id -> !ids.contains(id)).sorted().forEach(deleted::add);
            JsonObject instance = new JsonObject();
            instance.addProperty("objectName", name);
            instance.add("records", records);
            instance.add("deletedInstances", deleted);
            instances.add(instance);
        }
        JsonArray removedObjects = new JsonArray();
        heldRecords.keySet().stream().filter(name -> !objectNames.contains(name)).sorted().forEach(removedObjects::add);

        JsonArray templates = new JsonArray();
        for (Path path : files("jobTemplates", ".json")) {
            JsonObject template = read(path).getAsJsonObject();
            JsonObject held = heldTemplates.get(string(template, "jobTemplateId"));
            if (lastSync == null || held == null || changedSince(template, lastSync)
                    || !string(template, "status").equals(string(held, "status")) || !formTasks(template).equals(formTasks(held))) {
                template.remove("lastModified");
                templates.add(template);
            }
        }

        JsonObject userInfo = new JsonObject();
        userInfo.addProperty("lastName", server.userSetting(user, "lastName"));
        userInfo.addProperty("organizationName", server.setting("org.name", ""));
        JsonObject answer = new JsonObject();
        answer.addProperty("timeStamp", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        answer.add("user", userInfo);
        answer.add("metaData", metaData);
        answer.add("instances", instances);
        answer.add("jobTemplates", templates);
        answer.add("removedObjects", removedObjects);
        StandInServer.sendJson(ex, 200, answer);
    }

    void formList(HttpExchange ex) throws IOException {
        String id = StandInServer.form(ex.getRequestURI().getRawQuery()).get("id");
        sendFile(ex, file("forms", id + ".xml"), 400, "20000", "Form version " + id + " is not available");
    }

    void scoring(HttpExchange ex) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("scoring", perForm(ex, ".scoring.json"));
        StandInServer.sendJson(ex, 200, answer);
    }

    void formDetails(HttpExchange ex) throws IOException {
        JsonObject versions = new JsonObject();
        versions.add("surveyVersions", perForm(ex, ".details.json"));
        JsonObject answer = new JsonObject();
        answer.add("metaData", versions);
        StandInServer.sendJson(ex, 200, answer);
    }

    void cascadingSelect(HttpExchange ex, String id) throws IOException {
        sendFile(ex, file("cascadingSelects", id + ".csv"), 400, "20022", "Cascading select " + id + " is not available");
    }

    /** The resource named by the {@code resourceId} header: the file {@code resources/<id>.<extension>}. */
    void resource(HttpExchange ex) throws IOException {
        String id = ex.getRequestHeaders().getFirst("resourceId");
        Path found = null;
        for (Path path : files("resources", "")) {
            if (baseName(path).equals(id)) found = path;
        }
        sendFile(ex, found, 400, "20020", "Resource " + id + " is not available");
    }

    void performance(HttpExchange ex) throws IOException {
        Path path = server.dataDir().resolve("performance.json");
        StandInServer.sendJson(ex, 200, Files.exists(path) ? read(path) : new JsonObject());
    }

    // ---- helpers ----

    /** For {@code {"surveys":[ids]}}: each form's {@code forms/<id><suffix>} file that exists. */
    private JsonArray perForm(HttpExchange ex, String suffix) throws IOException {
        JsonArray answer = new JsonArray();
        for (JsonElement id : array(parse(ex).getAsJsonObject(), "surveys")) {
            Path path = file("forms", id.getAsString() + suffix);
            if (path != null && Files.exists(path)) {
                JsonObject form = read(path).getAsJsonObject();
                form.addProperty("surveyVersionId", id.getAsString());
                answer.add(form);
            }
        }
        return answer;
    }

    /** A data record as the app reads it: its {@code Id} and every other field but {@code lastModified}. */
    private static JsonObject record(JsonObject data) {
        JsonArray values = new JsonArray();
        for (Map.Entry<String, JsonElement> field : data.entrySet()) {
            if (field.getKey().equals("Id") || field.getKey().equals("lastModified") || field.getValue().isJsonNull()) continue;
            JsonObject value = new JsonObject();
            value.addProperty("fieldName", field.getKey());
            value.addProperty("fieldValue", field.getValue().getAsString());
            values.add(value);
        }
        JsonObject record = new JsonObject();
        record.addProperty("instanceId", string(data, "Id"));
        record.add("fieldValues", values);
        return record;
    }

    /** A template's form tasks as the app reports them: task id, form id and form version (0 when none). */
    private static Set<String> formTasks(JsonObject template) {
        Set<String> tasks = new TreeSet<>();
        for (JsonElement task : array(template, "taskTemplates")) {
            JsonObject t = task.getAsJsonObject();
            if (string(t, "formId").isEmpty()) continue;
            int version = t.has("formVersion") && !t.get("formVersion").isJsonNull() ? t.get("formVersion").getAsInt() : 0;
            tasks.add(string(t, "taskTemplateId") + "|" + string(t, "formId") + "|" + version);
        }
        return tasks;
    }

    /** True when the item's {@code lastModified} is after {@code since}, or it has none. */
    private static boolean changedSince(JsonObject item, Instant since) {
        Instant modified = instant(item.get("lastModified"));
        return since == null || modified == null || modified.isAfter(since);
    }

    private static Instant instant(JsonElement value) {
        try {
            return value == null || value.isJsonNull() ? null : Instant.parse(value.getAsString());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static JsonArray array(JsonObject object, String member) {
        JsonElement value = object.get(member);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    static String string(JsonElement object, String member) {
        JsonElement value = object.getAsJsonObject().get(member);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static JsonElement parse(HttpExchange ex) throws IOException {
        String body = new String(StandInServer.body(ex), StandardCharsets.UTF_8);
        JsonElement json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
        return json == null ? JsonNull.INSTANCE : json;
    }

    static JsonElement read(Path path) throws IOException {
        return JsonParser.parseString(Files.readString(path));
    }

    /** A file in a data sub-folder; null for a name that could leave the folder. */
    Path file(String folder, String name) {
        if (name == null || !name.matches("[A-Za-z0-9_][A-Za-z0-9._ -]*")) return null;
        return server.dataDir().resolve(folder).resolve(name);
    }

    List<Path> files(String folder, String suffix) throws IOException {
        Path dir = server.dataDir().resolve(folder);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> list = Files.list(dir)) {
            return new ArrayList<>(list.filter(p -> p.getFileName().toString().endsWith(suffix) && Files.isRegularFile(p)).sorted().toList());
        }
    }

    static String baseName(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static void sendFile(HttpExchange ex, Path path, int status, String errorCode, String message) throws IOException {
        if (path == null || !Files.isRegularFile(path)) {
            StandInServer.sendError(ex, status, errorCode, message);
            return;
        }
        String name = path.getFileName().toString();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = extension.equals("xml") ? "text/xml;charset=UTF-8"
                : CONTENT_TYPES.getOrDefault(extension, "application/octet-stream");
        if (type.equals("text/csv")) type += ";charset=UTF-8";
        StandInServer.send(ex, 200, type, Files.readAllBytes(path));
    }
}
