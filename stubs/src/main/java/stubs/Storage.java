// Stand-in SharePoint storage, shared by the stand-ins of the SharePoint client library and of Microsoft
// Graph: <root>/<site>/<library>/ holds a library's files and folders (hidden when its name starts with
// "_"), <library>.columns.json its columns, <library>.items.json the column values set on its items.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

public final class Storage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Ids are the URL-safe Base64 of a name or path, so every process derives the same ones. */
    public static String id(String name) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    public static String name(String id) {
        return new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
    }

    public static File[] libraries(File site) {
        File[] libraries = site.listFiles(File::isDirectory);
        libraries = libraries == null ? new File[0] : libraries;
        Arrays.sort(libraries);
        return libraries;
    }

    public static JsonArray columns(File site, String library) throws IOException {
        File file = new File(site, library + ".columns.json");
        return file.isFile() ? JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray() : new JsonArray();
    }

    /** Records the values of the item at the library-relative path; returns all its values. */
    public static synchronized JsonObject setFields(File site, String library, String path, Map<String, ?> values) throws IOException {
        File file = new File(site, library + ".items.json");
        JsonObject items = file.isFile() ? JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject() : new JsonObject();
        JsonObject item = items.has(path) ? items.getAsJsonObject(path) : new JsonObject();
        values.forEach((column, value) -> item.add(column, GSON.toJsonTree(value)));
        items.add(path, item);
        Files.writeString(file.toPath(), GSON.toJson(items));
        return item;
    }
}
