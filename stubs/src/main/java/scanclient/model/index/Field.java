// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scanclient.model.index;

public class Field {
    /** An item picked from a list field. */
    public static class FieldListItem {
        private final String value;

        public FieldListItem(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
