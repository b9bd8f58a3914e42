// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scancommon.model.release;

public class ImageOutputUtils {
    public enum ImageFormat {
        PDF("pdf"), TIFF("tif"), JPEG("jpg"), PNG("png");

        private final String ext;

        ImageFormat(String ext) {
            this.ext = ext;
        }

        public String ext() {
            return ext;
        }
    }
}
