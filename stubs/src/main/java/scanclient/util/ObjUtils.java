// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scanclient.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

/** Objects to XML and back, through XStream. */
public class ObjUtils {
    private static final XStream XSTREAM = new XStream();

    static {
        XSTREAM.addPermission(AnyTypePermission.ANY);
    }

    public static String objToXml(Object obj) {
        return XSTREAM.toXML(obj);
    }

    /** Null or blank text gives null. */
    public static Object objFromXml(String xml) {
        return xml == null || xml.isBlank() ? null : XSTREAM.fromXML(xml);
    }
}
