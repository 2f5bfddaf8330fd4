/*
 * Stand-in for Modrinth's and Hangar's APIs (not the real services): an HTTP server on 127.0.0.1 answering
 * AutoUpdateRestart's calls from <folder>/catalog.json, {"modrinth": [projects], "hangar": [projects]}, and
 * the release files beside it. A Modrinth project is as the API gives it, with its versions under "versions";
 * a Hangar project is a slug and its versions, each naming its release "file". Anything unknown is a 404.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ReleaseServer {
    private static final Pattern MODRINTH_VERSIONS = Pattern.compile("/v2/project/([^/]+)/version");
    private static final Pattern HANGAR_VERSIONS = Pattern.compile("/api/v1/projects/([^/]+)/versions");
    private static final Pattern HANGAR_DOWNLOAD =
        Pattern.compile("/api/v1/projects/([^/]+)/versions/([^/]+)/([^/]+)/download");
    private static final Pattern FILE = Pattern.compile("/files/([^/]+)");

    private final Path folder;
    private final JsonObject catalog;
    private final HttpServer http;

    public ReleaseServer(Path folder, int port) throws IOException {
        this.folder = folder;
        catalog = JsonParser.parseString(Files.readString(folder.resolve("catalog.json"))).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Usage: ReleaseServer <folder> <port>. */
    public static void main(String[] args) throws IOException {
        ReleaseServer server = new ReleaseServer(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.port()
            + " (Modrinth: /v2, Hangar: /api/v1)");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object answer = answer(exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery());
        byte[] body = answer instanceof JsonElement json ? json.toString().getBytes(StandardCharsets.UTF_8)
            : answer instanceof Path file && Files.isRegularFile(file) ? Files.readAllBytes(file)
            : null;
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** The JSON or the file that a request path asks for, or null when there is none. */
    private Object answer(String path, String query) {
        Matcher m;
        JsonObject project;
        if (path.equals("/v2/search")) {
            // Unlike Modrinth, whose search ranks by relevance and also takes facets, index and
            // offset, this stub keeps catalog order and reads only query and limit.
            return search(param(query, "query", ""), Integer.parseInt(param(query, "limit", "10")));
        }
        // The query string is not read here, so Modrinth's loaders and game_versions filters have
        // no effect: every catalog version comes back, where the real endpoint filters by them.
        if ((m = MODRINTH_VERSIONS.matcher(path)).matches() && (project = project("modrinth", m.group(1))) != null) {
            return modrinthVersions(project);
        }
        if ((m = HANGAR_VERSIONS.matcher(path)).matches() && (project = project("hangar", m.group(1))) != null) {
            // Real Hangar wraps the list with pagination and takes limit, offset and filters; this
            // stub sends only result, holding every version.
            JsonObject result = new JsonObject();
            result.add("result", project.getAsJsonArray("versions"));
            return result;
        }
        if ((m = HANGAR_DOWNLOAD.matcher(path)).matches() && (project = project("hangar", m.group(1))) != null) {
            for (JsonElement e : project.getAsJsonArray("versions")) {
                JsonObject version = e.getAsJsonObject();
                if (version.get("name").getAsString().equals(decode(m.group(2)))
                        && version.getAsJsonObject("platformDependencies").has(decode(m.group(3)))) {
                    return folder.resolve(version.get("file").getAsString());
                }
            }
        }
        if ((m = FILE.matcher(path)).matches()) {
            return folder.resolve(decode(m.group(1)));
        }
        return null;
    }

    /** Modrinth's search: projects whose title or slug holds the query, ignoring case, up to the limit. */
    private JsonObject search(String wanted, int limit) {
        JsonArray hits = new JsonArray();
        for (JsonElement e : catalog.getAsJsonArray("modrinth")) {
            JsonObject hit = e.getAsJsonObject().deepCopy();
            hit.remove("versions");
            if (hits.size() < limit && (contains(hit, "title", wanted) || contains(hit, "slug", wanted))) {
                hits.add(hit);
            }
        }
        JsonObject result = new JsonObject();
        result.add("hits", hits);
        return result;
    }

    /** A Modrinth project's versions, each file with a url pointing back at this server. */
    private JsonArray modrinthVersions(JsonObject project) {
        JsonArray versions = project.getAsJsonArray("versions").deepCopy();
        for (JsonElement version : versions) {
            for (JsonElement file : version.getAsJsonObject().getAsJsonArray("files")) {
                file.getAsJsonObject().addProperty("url", "http://127.0.0.1:" + port() + "/files/"
                    + URLEncoder.encode(file.getAsJsonObject().get("filename").getAsString(), StandardCharsets.UTF_8));
            }
        }
        return versions;
    }

    /** The catalog's project whose project_id or slug is the given, still encoded, one. */
    private JsonObject project(String source, String encoded) {
        String id = decode(encoded);
        for (JsonElement e : catalog.getAsJsonArray(source)) {
            JsonObject project = e.getAsJsonObject();
            if (id.equals(text(project, "project_id")) || id.equals(text(project, "slug"))) {
                return project;
            }
        }
        return null;
    }

    private static boolean contains(JsonObject project, String key, String wanted) {
        String value = text(project, key);
        return value != null && value.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT));
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : null;
    }

    private static String param(String query, String name, String def) {
        Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query == null ? "" : query);
        return m.find() ? decode(m.group(1)) : def;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
