// Stand-in for the SharePoint client library com.independentsoft.share (commercial, served by no registry):
// only the members this plug-in calls, working on the stand-in storage (stubs.Storage).
package com.independentsoft.share;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** A list column, read from its Graph JSON in <library>.columns.json. */
public class Field {
    private final JsonObject column;

    Field(JsonObject column) {
        this.column = column;
    }

    private boolean flag(String name) {
        return column.has(name) && column.get(name).getAsBoolean();
    }

    public boolean isHidden() {
        return flag("hidden");
    }

    public boolean isReadOnly() {
        return flag("readOnly");
    }

    public boolean isRequired() {
        return flag("required");
    }

    public String getEntityPropertyName() {
        return column.get("name").getAsString();
    }

    public String getTitle() {
        return column.has("displayName") ? column.get("displayName").getAsString() : getEntityPropertyName();
    }

    /** The name of the type facet: the member whose value is an object. */
    public String getTypeAsString() {
        for (Map.Entry<String, JsonElement> member : column.entrySet()) {
            if (member.getValue().isJsonObject()) {
                return member.getKey();
            }
        }
        return null;
    }
}
