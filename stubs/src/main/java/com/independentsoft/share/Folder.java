// Stand-in for the SharePoint client library com.independentsoft.share (commercial, served by no registry):
// only the members this plug-in calls, working on the stand-in storage (stubs.Storage).
package com.independentsoft.share;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;

import stubs.Storage;

public class Folder {
    private final java.io.File dir;
    private final String serverRelativeUrl;
    private final BasicFileAttributes attributes;

    Folder(java.io.File dir, String serverRelativeUrl) throws IOException {
        this.dir = dir;
        this.serverRelativeUrl = serverRelativeUrl;
        this.attributes = Files.readAttributes(dir.toPath(), BasicFileAttributes.class);
    }

    public int getItemCount() {
        return dir.list().length;
    }

    public String getName() {
        return dir.getName();
    }

    public String getServerRelativeUrl() {
        return serverRelativeUrl;
    }

    public Date getCreatedTime() {
        return new Date(attributes.creationTime().toMillis());
    }

    public Date getLastModifiedTime() {
        return new Date(attributes.lastModifiedTime().toMillis());
    }

    /**
     * The unique id here is the URL-safe Base64 of the server-relative URL, not the GUID that
     * SharePoint gives a folder.
     */
    public String getUniqueId() {
        return Storage.id(serverRelativeUrl);
    }

    public String getWelcomePage() {
        return "";
    }
}
