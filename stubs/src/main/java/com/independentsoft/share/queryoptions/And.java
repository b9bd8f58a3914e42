// Stand-in for the SharePoint client library com.independentsoft.share (commercial, served by no registry):
// only the members this plug-in calls, working on the stand-in storage (stubs.Storage).
package com.independentsoft.share.queryoptions;

import java.util.Map;

public class And implements IQueryOption {
    private final IQueryOption left;
    private final IQueryOption right;

    public And(IQueryOption left, IQueryOption right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean test(Map<String, Object> properties) {
        return left.test(properties) && right.test(properties);
    }
}
