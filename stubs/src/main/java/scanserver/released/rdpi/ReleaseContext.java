// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scanserver.released.rdpi;

import com.imagetrust.tc.model.object.INode;

public interface ReleaseContext {
    String getReleaseParameter(String name);

    Object getSharedObject(String key);

    INode getReleaseItem();

    /** Evaluates the expression against the release item. */
    Object evaluateExpression(String expression) throws ReleaseException;

    Object evaluateExpression(String expression, INode node) throws ReleaseException;
}
