// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package scanserver.released.rdpi;

import com.imagetrust.tc.model.object.IDocument;

import java.io.File;

import scancommon.model.release.ImageOutputUtils.ImageFormat;

public class ReleaseUtility {
    /** The document's file lies beside the shared ImagesRelease output, named by the document. */
    public static File getDocumentFile(ReleaseContext context, IDocument document) throws ReleaseException {
        File dir = new File((String) context.getSharedObject("ImageOutputPath")).getParentFile();
        for (ImageFormat format : ImageFormat.values()) {
            File file = new File(dir, document.getName() + "." + format.ext());
            if (file.isFile()) {
                return file;
            }
        }
        throw new ReleaseException("No output file for document " + document.getName() + " in " + dir);
    }
}
