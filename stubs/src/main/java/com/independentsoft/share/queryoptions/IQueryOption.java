// Stand-in for the SharePoint client library com.independentsoft.share (commercial, served by no registry):
// only the members this plug-in calls, working on the stand-in storage (stubs.Storage).
package com.independentsoft.share.queryoptions;

import java.util.Map;

public interface IQueryOption {
    /** Whether an object with these properties passes the option. */
    boolean test(Map<String, Object> properties);
}
