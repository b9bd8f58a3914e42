// Stand-in for the SharePoint client library com.independentsoft.share (commercial, served by no registry):
// only the members this plug-in calls, working on the stand-in storage (stubs.Storage).
package com.independentsoft.share.queryoptions;

import java.util.Map;

public class Filter implements IQueryOption {
    private final IQueryOption condition;

    public Filter(IQueryOption condition) {
        this.condition = condition;
    }

    @Override
    public boolean test(Map<String, Object> properties) {
        return condition.test(properties);
    }
}
