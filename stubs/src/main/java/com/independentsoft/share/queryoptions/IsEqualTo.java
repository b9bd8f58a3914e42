// Stand-in for the SharePoint client library com.independentsoft.share (commercial, served by no registry):
// only the members this plug-in calls, working on the stand-in storage (stubs.Storage).
package com.independentsoft.share.queryoptions;

import java.util.Map;
import java.util.Objects;

public class IsEqualTo implements IQueryOption {
    private final String property;
    private final Object value;

    public IsEqualTo(String property, Object value) {
        this.property = property;
        this.value = value;
    }

    @Override
    public boolean test(Map<String, Object> properties) {
        return Objects.equals(properties.get(property), value);
    }
}
