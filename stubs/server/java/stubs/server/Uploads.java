// Stand-in for the app's organisation backend (form submissions and job uploads), for local runs and tests.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stores what the app uploads under the received folder:
 * {@code submissions/<submissionId>/} (the form XML with its line breaks restored, each media file by its name, {@code info.properties})
 * and {@code jobs/jobs-<n>.json} (each jobs upload with the user, the time and the answers given).
 */
final class Uploads {

    private final StandInServer server;
    private final Map<String, Integer> lastNumbers = new HashMap<>();

    Uploads(StandInServer server) {
        this.server = server;
    }

    /** One part of a submission: the form XML (no {@code submissionId} header) or a media file. */
    void submission(HttpExchange ex, String user) throws IOException {
        byte[] body = StandInServer.body(ex);
        String submissionId = ex.getRequestHeaders().getFirst("submissionId");
        Path dir;
        if (submissionId == null) {
            // The app sends the form with each line break written as "&#13;", before the root element too.
            body = new String(body, StandardCharsets.UTF_8).replace("&#13;", "\n").getBytes(StandardCharsets.UTF_8);
            String formId;
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                formId = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement().getAttribute("id");
            } catch (Exception e) {
                StandInServer.sendError(ex, 400, "20018", "The submitted form could not be read: " + e.getMessage());
                return;
            }
            Path form = new DataApi(server).file("forms", formId + ".xml");
            if (form == null || !Files.exists(form)) {
                StandInServer.sendError(ex, 400, "20006", "Survey version " + formId + " is not active");
                return;
            }
            submissionId = String.format("SUB-%06d", next("submissions", "SUB-"));
            dir = Files.createDirectories(server.receivedDir().resolve("submissions").resolve(submissionId));
            Files.write(dir.resolve("submission.xml"), body);
            Properties info = new Properties();
            info.setProperty("user", user);
            info.setProperty("formId", formId);
            info.setProperty("received", Instant.now().toString());
            info.setProperty("complete", String.valueOf(!"init".equals(ex.getRequestHeaders().getFirst("stage"))));
            store(dir, info);
            server.stored(dir.resolve("submission.xml"));
        } else {
            dir = submissionId.matches("SUB-\\d+") ? server.receivedDir().resolve("submissions").resolve(submissionId) : null;
            String name = ex.getRequestHeaders().getFirst("filename");
            if (dir == null || !Files.isDirectory(dir)) {
                StandInServer.sendError(ex, 400, "20018", "Unknown submission " + submissionId);
                return;
            }
            if (name == null || !name.matches("[A-Za-z0-9_][A-Za-z0-9._ -]*") || name.equals("submission.xml") || name.equals("info.properties")) {
                StandInServer.sendError(ex, 400, "20018", "Bad media file name " + name);
                return;
            }
            Files.write(dir.resolve(name), body);
            if ("true".equalsIgnoreCase(ex.getRequestHeaders().getFirst("last"))) {
                Properties info = info(dir);
                info.setProperty("complete", "true");
                store(dir, info);
            }
        }
        ex.getResponseHeaders().set("submissionId", submissionId);
        StandInServer.send(ex, 200, null, new byte[0]);
    }

    /** A jobs upload: one answer per {@code jobActivityId}, refusing jobs that name what this server doesn't know. */
    void jobs(HttpExchange ex, String user) throws IOException {
        JsonArray jobs = DataApi.parse(ex).getAsJsonArray();
        DataApi data = new DataApi(server);
        Set<String> recordIds = new HashSet<>();
        for (Path path : data.files("objects", ".json")) {
            for (JsonElement r : DataApi.array(DataApi.read(path).getAsJsonObject(), "records")) recordIds.add(DataApi.string(r, "Id"));
        }
        JsonArray results = new JsonArray();
        for (JsonElement element : jobs) {
            JsonObject job = element.getAsJsonObject();
            JsonArray errors = new JsonArray();
            String templateId = DataApi.string(job, "jobTemplate");
            Path templateFile = data.file("jobTemplates", templateId + ".json");
            Set<String> taskIds = new HashSet<>();
            if (templateFile == null || !Files.exists(templateFile)) {
                errors.add(StandInServer.error("20013", "Job template " + templateId + " is not known"));
            } else {
                for (JsonElement t : DataApi.array(DataApi.read(templateFile).getAsJsonObject(), "taskTemplates")) {
                    taskIds.add(DataApi.string(t, "taskTemplateId"));
                }
            }
            String contact = DataApi.string(job, "contact");
            if (!contact.isEmpty() && !recordIds.contains(contact)) {
                errors.add(StandInServer.error("20013", "Record " + contact + " is not known"));
            }
            for (JsonElement t : DataApi.array(job, "tasks")) {
                String taskId = DataApi.string(t, "taskTemplate");
                String submissionId = DataApi.string(t, "submissionID");
                if (!taskIds.isEmpty() && !taskIds.contains(taskId)) {
                    errors.add(StandInServer.error("20013", "Task template " + taskId + " is not part of job template " + templateId));
                }
                if (!submissionId.isEmpty()) {
                    Path dir = submissionId.matches("SUB-\\d+") ? server.receivedDir().resolve("submissions").resolve(submissionId) : null;
                    if (dir == null || !Files.isDirectory(dir)) {
                        errors.add(StandInServer.error("20013", "Submission " + submissionId + " is not known"));
                    } else if (!"true".equals(info(dir).getProperty("complete"))) {
                        errors.add(StandInServer.error("20013", "Submission " + submissionId + " is missing media files"));
                    }
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("jobActivityId", DataApi.string(job, "jobActivityId"));
            result.addProperty("success", errors.isEmpty());
            result.add("error", errors);
            results.add(result);
        }
        if (!jobs.isEmpty()) {
            JsonObject record = new JsonObject();
            record.addProperty("user", user);
            record.addProperty("received", Instant.now().toString());
            record.add("jobs", jobs);
            record.add("results", results);
            Path dir = Files.createDirectories(server.receivedDir().resolve("jobs"));
            Files.writeString(dir.resolve(String.format("jobs-%06d.json", next("jobs", "jobs-"))), StandInServer.GSON.toJson(record));
        }
        JsonObject answer = new JsonObject();
        answer.add("jobs", results);
        StandInServer.sendJson(ex, 200, answer);
    }

    /** The next free number for names {@code <prefix><n>} in a received sub-folder. */
    private synchronized int next(String folder, String prefix) throws IOException {
        Path dir = server.receivedDir().resolve(folder);
        int highest = 0;
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                for (Path p : (Iterable<Path>) list::iterator) {
                    String digits = p.getFileName().toString().replaceAll("^" + prefix + "(\\d+).*$", "$1");
                    if (digits.matches("\\d+")) highest = Math.max(highest, Integer.parseInt(digits));
                }
            }
        }
        int number = Math.max(highest, lastNumbers.getOrDefault(folder, 0)) + 1;
        lastNumbers.put(folder, number);
        return number;
    }

    private static Properties info(Path dir) throws IOException {
        Properties info = new Properties();
        Path file = dir.resolve("info.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                info.load(reader);
            }
        }
        return info;
    }

    private static void store(Path dir, Properties info) throws IOException {
        try (Writer writer = Files.newBufferedWriter(dir.resolve("info.properties"))) {
            info.store(writer, "stand-in server: submission received");
        }
    }
}
