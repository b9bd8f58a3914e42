// Stand-in for the SharePoint client library com.independentsoft.share (commercial, served by no registry):
// only the members this plug-in calls, working on the stand-in storage (stubs.Storage).
package com.independentsoft.share;

public class FieldValue {
    final String name;
    final String value;

    public FieldValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
