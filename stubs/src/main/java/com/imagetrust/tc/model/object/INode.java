// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package com.imagetrust.tc.model.object;

import java.util.List;

public interface INode {
    List<IDocument> getDocuments();
}
