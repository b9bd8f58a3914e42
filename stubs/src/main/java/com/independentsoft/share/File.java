// Stand-in for the SharePoint client library com.independentsoft.share (commercial, served by no registry):
// only the members this plug-in calls, working on the stand-in storage (stubs.Storage).
package com.independentsoft.share;

public class File {
    private final String serverRelativeUrl;

    File(String serverRelativeUrl) {
        this.serverRelativeUrl = serverRelativeUrl;
    }

    public String getServerRelativeUrl() {
        return serverRelativeUrl;
    }
}
