// Stand-in for the SharePoint client library com.independentsoft.share (commercial, served by no registry):
// only the members this plug-in calls, working on the stand-in storage (stubs.Storage).
package com.independentsoft.share;

import java.util.Map;

import stubs.Storage;

/** A document library: a folder of the site. */
public class List {
    private final String id;
    private final String title;

    List(String siteName, String library) {
        this.id = Storage.id(siteName + "/" + library);
        this.title = library;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getEntityTypeName() {
        return title.replace(" ", "_x0020_");
    }

    /** The properties that a query filter can test. */
    Map<String, Object> properties() {
        return Map.of("EnableFolderCreation", true, "Hidden", title.startsWith("_"), "IsApplicationList", false);
    }
}
