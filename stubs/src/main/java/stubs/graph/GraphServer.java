// Stand-in for Microsoft's sign-in service and Microsoft Graph, which cannot be had here: answers only the
// calls that SharepointRestConnector makes, from the stand-in SharePoint storage (stubs.Storage).
// Usage: GraphServer <storage root> <port>; sign-in at http://127.0.0.1:<port>, Graph at .../v1.0.
package stubs.graph;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Storage;

public class GraphServer implements HttpHandler {
    private static final Gson GSON = new Gson();
    private static final Map<String, List<String>> GRANT_FIELDS = Map.of("client_credentials", List.of("client_id", "client_secret"),
            "password", List.of("client_id", "username", "password"), "refresh_token", List.of("client_id", "client_secret", "refresh_token"));

    private final File root;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private GraphServer(File root) {
        this.root = root;
    }

    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new GraphServer(root));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Sign-in at http://127.0.0.1:" + server.getAddress().getPort() + ", Graph at http://127.0.0.1:"
                + server.getAddress().getPort() + "/v1.0");
    }

    /** A failed answer. */
    private static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An upload session: the file to write, the conflict behaviour and the bytes so far. */
    private static class Upload {
        final File file;
        final String conflictBehavior;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Upload(File file, String conflictBehavior) {
            this.file = file;
            this.conflictBehavior = conflictBehavior;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            answer = answer(exchange);
        } catch (Status e) {
            code = e.code;
            // Errors carry the HTTP status as their numeric code and the error name as message;
            // Graph puts a string code such as itemNotFound in code, and the sign-in service
            // answers with error and error_description members instead.
            answer = Map.of("error", Map.of("code", code, "message", e.getMessage()));
        } catch (Exception e) {
            code = 500;
            answer = Map.of("error", Map.of("code", code, "message", e.toString()));
        }
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object answer(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        byte[] content = exchange.getRequestBody().readAllBytes();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Matcher m;
        // Only a tenant written as <name>.onmicrosoft.com matches here, while Microsoft's sign-in
        // service also takes the tenant id.
        if ((m = match("POST /[^/]+\\.onmicrosoft\\.com/oauth2/v2\\.0/token", call)) != null) {
            return token(new String(content, StandardCharsets.UTF_8));
        }
        if ((m = match("PUT /upload/([^/]+)", call)) != null) {
            return upload(m.group(1), exchange.getRequestHeaders().getFirst("Content-Range"), content, base);
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            throw new Status(401, "InvalidAuthenticationToken");
        }
        if ((m = match("GET /v1.0/sites/[^/]+:/sites/([^/]+)", call)) != null) {
            File site = existing(new File(root, m.group(1)));
            return Map.of("id", Storage.id(site.getName()), "name", site.getName(), "displayName", site.getName(), "webUrl",
                    base + url(site));
        }
        if ((m = match("GET /v1.0/sites/([^/]+)/(lists|drives)", call)) != null) {
            File site = existing(new File(root, Storage.name(m.group(1))));
            List<Map<String, Object>> value = new ArrayList<>();
            for (File library : Storage.libraries(site)) {
                Map<String, Object> list = new HashMap<>(Map.of("id", Storage.id(site.getName() + "/" + library.getName()), "name",
                        library.getName(), "webUrl", base + url(library)));
                if (m.group(2).equals("lists")) {
                    list.put("displayName", library.getName());
                    list.put("list", Map.of("hidden", library.getName().startsWith("_"), "template", "documentLibrary"));
                }
                value.add(list);
            }
            return Map.of("value", value);
        }
        if ((m = match("GET /v1.0/sites/[^/]+/lists/([^/]+)/columns", call)) != null) {
            File library = library(m.group(1));
            return Map.of("value", Storage.columns(library.getParentFile(), library.getName()));
        }
        // Any column name is recorded, whether or not the columns file defines it, while Graph
        // rejects fields the list does not have.
        if ((m = match("PATCH /v1.0/sites/[^/]+/lists/([^/]+)/items/([^/]+)/fields", call)) != null) {
            File library = library(m.group(1));
            existing(item(m.group(1), m.group(2)));
            Map<String, Object> fields = GSON.fromJson(new String(content, StandardCharsets.UTF_8), Map.class);
            return Storage.setFields(library.getParentFile(), library.getName(), Storage.name(m.group(2)), fields);
        }
        if ((m = match("GET /v1.0/drives/([^/]+)/root(?::(.*):)?/children", call)) != null) {
            File[] children = existing(new File(library(m.group(1)), m.group(2) == null ? "" : m.group(2))).listFiles();
            Arrays.sort(children);
            List<Map<String, Object>> value = new ArrayList<>();
            for (File child : children) {
                value.add(item(child, base));
            }
            // Every child comes in one answer, without the @odata.nextLink that Graph adds when a
            // listing runs past one page.
            return Map.of("value", value);
        }
        if ((m = match("GET /v1.0/drives/([^/]+)/root:(.+)", call)) != null) {
            return item(existing(new File(library(m.group(1)), m.group(2))), base);
        }
        if ((m = match("POST /v1.0/drives/([^/]+)/items/([^/:]+)/children", call)) != null) {
            File folder = new File(existing(item(m.group(1), m.group(2))), body(content).get("name").getAsString());
            if (!folder.mkdir()) {
                throw new Status(409, "nameAlreadyExists");
            }
            return item(folder, base);
        }
        if ((m = match("POST /v1.0/drives/([^/]+)/items/([^/:]+):/([^/]+):/createUploadSession", call)) != null) {
            File file = new File(existing(item(m.group(1), m.group(2))), m.group(3));
            JsonElement behavior = body(content).getAsJsonObject("item").get("@microsoft.graph.conflictBehavior");
            String session = UUID.randomUUID().toString();
            uploads.put(session, new Upload(file, behavior == null ? "fail" : behavior.getAsString()));
            // The expiration time is only reported: a session here stays open until its last chunk
            // arrives.
            return Map.of("uploadUrl", base + "/upload/" + session, "expirationDateTime", Instant.now().plusSeconds(3600).toString());
        }
        // Only the sharepointIds facet is returned, and its listItemId is the drive item id
        // itself, where Graph gives the item's numeric list item id.
        if ((m = match("GET /v1.0/drives/([^/]+)/items/([^/]+)", call)) != null) {
            existing(item(m.group(1), m.group(2)));
            String listId = m.group(1);
            return Map.of("sharepointIds", Map.of("siteId", Storage.id(library(listId).getParentFile().getName()), "listId", listId,
                    "listItemId", m.group(2)));
        }
        throw new Status(400, "Unsupported call " + call);
    }

    private static Matcher match(String pattern, String call) {
        Matcher matcher = Pattern.compile(pattern).matcher(call);
        return matcher.matches() ? matcher : null;
    }

    private static JsonObject body(byte[] content) {
        return JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static File existing(File file) {
        if (!file.exists()) {
            throw new Status(404, "itemNotFound");
        }
        return file;
    }

    /** A list or drive id names "<site>/<library>". */
    private File library(String id) {
        return existing(new File(root, Storage.name(id)));
    }

    /** An item id names the path in its library; "root" is the library itself. */
    private File item(String driveId, String itemId) {
        return new File(library(driveId), itemId.equals("root") ? "" : Storage.name(itemId));
    }

    /** The server-relative address of a file: /sites/<site>/<path>, each segment URL-encoded. */
    private String url(File file) {
        StringBuilder url = new StringBuilder("/sites");
        for (Path segment : root.toPath().relativize(file.toPath())) {
            url.append('/').append(URLEncoder.encode(segment.toString(), StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return url.toString();
    }

    private Map<String, Object> item(File file, String base) {
        String path = root.toPath().relativize(file.toPath()).toString().replace('\\', '/');
        String inLibrary = path.substring(path.indexOf('/', path.indexOf('/') + 1));
        Map<String, Object> item = new HashMap<>(Map.of("id", Storage.id(inLibrary), "name", file.getName(), "webUrl", base + url(file)));
        if (file.isDirectory()) {
            item.put("folder", Map.of("childCount", file.list().length));
        } else {
            item.put("file", Map.of());
            item.put("size", file.length());
        }
        return item;
    }

    private Object token(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String field : form.split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        List<String> needed = GRANT_FIELDS.get(fields.get("grant_type"));
        if (needed == null) {
            throw new Status(400, "unsupported_grant_type");
        }
        // Fields are only checked for being present and non-empty: any client id, secret, user,
        // password or refresh token passes, unlike the sign-in service, which validates them.
        for (String name : needed) {
            if (fields.getOrDefault(name, "").isEmpty()) {
                throw new Status(400, "invalid_request: " + name + " is missing");
            }
        }
        String token = UUID.randomUUID().toString();
        // Issued tokens are kept for the server's life and never expire here, whatever expires_in
        // says.
        tokens.add(token);
        return Map.of("token_type", "Bearer", "expires_in", 3600, "access_token", token);
    }

    /** Takes the next chunk; the last one writes the file, renaming it as "name 1.ext" on conflict if asked. */
    private Object upload(String session, String contentRange, byte[] chunk, String base) throws IOException {
        Upload upload = uploads.get(session);
        Matcher range = match("bytes (\\d+)-(\\d+)/(\\d+)", String.valueOf(contentRange));
        if (upload == null || range == null || Long.parseLong(range.group(1)) != upload.received.size()
                || Long.parseLong(range.group(2)) + 1 - Long.parseLong(range.group(1)) != chunk.length) {
            throw new Status(upload == null ? 404 : 416, "Unexpected upload " + contentRange);
        }
        upload.received.write(chunk);
        long next = Long.parseLong(range.group(2)) + 1;
        if (next < Long.parseLong(range.group(3))) {
            // Each answer here has status 200, while Graph answers 202 Accepted for a chunk that
            // is not the last.
            return Map.of("nextExpectedRanges", List.of(next + "-"));
        }
        uploads.remove(session);
        File file = upload.file;
        if (file.exists() && upload.conflictBehavior.equals("fail")) {
            throw new Status(409, "nameAlreadyExists");
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
        for (int i = 1; file.exists() && upload.conflictBehavior.equals("rename"); i++) {
            file = new File(upload.file.getParentFile(), name.substring(0, dot) + " " + i + name.substring(dot));
        }
        Files.write(file.toPath(), upload.received.toByteArray());
        return item(file, base);
    }
}
