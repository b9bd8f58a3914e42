/*
 * Tests SharePointOnlineReleaseIt through the release host with the AATO365 method against the
 * TestSite tree. The tests cover the destination's definition and defaults, configure's checks of
 * the thread count and required parameters, a release with index fields of several value types,
 * two releases sharing one destination instance, each conflict action, and the failure when the
 * images release output is missing. The release helper writes two one-byte documents and releases
 * them with the given conflict action, so each call adds Invoice A and Invoice B to /In/B1.
 */
package scanserver.released.dests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telnotra.sharepoint.online.TestSite;
import com.telnotra.sharepoint.online.facade.SPDTO;
import com.telnotra.sharepoint.online.util.ReleaseCommon;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scanclient.model.index.Field;
import scanclient.util.ObjUtils;
import scancommon.model.release.ReleaseDestination;
import scancommon.model.release.ReleaseParam;
import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.ReleaseException;
import scanserver.released.rdpi.ReleaseLog;
import stubs.host.ReleaseHost;

public class SharePointOnlineReleaseItTest {
	private static final String HELPER = SharepointOnlineHelper.class.getName();
	private static final String AATO365 = "Active authentication to Office 365";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestSite site;

	@Before
	public void setUp() throws Exception {
		site = new TestSite(tmp);
	}

	private void release(String conflictAction) throws Exception {
		site.document("a.pdf", "A".getBytes());
		site.document("b.pdf", "B".getBytes());
		ReleaseHost.release(HELPER, TestSite.params(AATO365, conflictAction), site.documents);
	}

	@Test
	public void definitionNamesItsParametersReleaseClassAndPanel() throws Exception {
		SharepointOnlineHelper helper = new SharepointOnlineHelper();
		ReleaseDestination definition = helper.getDefinition();
		assertEquals("SharepointOnlineExport", helper.getName());
		assertEquals("1.0", helper.getCompatibilityVersion());
		assertEquals("Sharepoint Online Export", definition.getName());
		// Fifteen parameters, three of them marked as passwords.
		assertEquals(15, definition.getParameters().size());
		Map<String, String> defaults = new HashMap<>();
		Set<String> secrets = new HashSet<>();
		for (ReleaseParam param : definition.getParameters()) {
			defaults.put(param.getName(), param.getValue());
			if (param.isPassword()) {
				secrets.add(param.getName());
			}
		}
		assertEquals(Set.of("ClientSecret", "RefreshToken", "WSPassword"), secrets);
		assertEquals("true", defaults.get("deleteTempFiles"));
		// Defaults are stored as XML, so the conflict action default is read back through
		// objFromXml.
		assertEquals(ReleaseCommon.ConflictAction.RENAME, ObjUtils.objFromXml(defaults.get("ConflictAction")));
		// Both class names must load, and the release class must also have a no-argument
		// constructor.
		Class.forName(definition.getConfigurationHelperClass());
		assertTrue(Class.forName(definition.getReleaseClass()).getDeclaredConstructor().newInstance() instanceof SharePointOnlineReleaseIt);
	}

	@Test
	public void configureChecksThreadsAndRequiredParameters() throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("ConcurrentThreads", "x");
		params.put("AuthenticationMethod", AATO365);
		params.put("TenantName", "contoso");
		params.put("Site", "<com.telnotra.sharepoint.online.facade.SPDTO_-Site><name>site1</name></com.telnotra.sharepoint.online.facade.SPDTO_-Site>");
		SharePointOnlineReleaseIt destination = new SharePointOnlineReleaseIt();
		// A non-numeric thread count is rejected at configure time.
		assertThrows(ConfigurationException.class, () -> destination.configure(params::get, new ReleaseLog()));
		params.put("ConcurrentThreads", "0");
		destination.configure(params::get, new ReleaseLog());
		// Zero threads is accepted and raised to one.
		assertEquals(1, destination.getMaxConcurrentThreads());
		params.remove("TenantName");
		// Removing TenantName alone makes configure fail, so it is required.
		assertThrows(ConfigurationException.class, () -> destination.configure(params::get, new ReleaseLog()));
	}

	@Test
	public void releaseUploadsDocumentsWithIndexFieldsAndDeletesSources() throws Exception {
		Properties params = TestSite.params(AATO365, "RENAME");
		// Received and Kind get values below; Note has none, so its field must be left out of the
		// item.
		params.setProperty("IndexFieldMapper", "{\"InvoiceNo\":\"{Invoice}\",\"Received\":\"{Received}\",\"Kind\":\"{Kind}\",\"Note\":\"{Note}\"}");
		params.put("batch.Received", new Date(1781611200000L)); // 2026-06-16 12:00 UTC
		// A list item value is written as its text, Invoice.
		params.put("batch.Kind", new Field.FieldListItem("Invoice"));
		site.document("a.pdf", "A".getBytes());
		site.document("b.pdf", "B".getBytes());
		ReleaseHost.release(HELPER, params, site.documents);

		assertEquals("A", Files.readString(site.file("/In/B1/Invoice A.pdf").toPath()));
		assertEquals("B", Files.readString(site.file("/In/B1/Invoice B.pdf").toPath()));
		String items = site.items();
		assertTrue(items, items.contains("\"/In/B1/Invoice B.pdf\"") && items.contains("\"InvoiceNo\": \"INV-7\""));
		// The Date is written as a day only, in yyyy-MM-dd form.
		assertTrue(items, items.contains("\"Received\": \"2026-06-16\""));
		assertTrue(items, items.contains("\"Kind\": \"Invoice\"") && !items.contains("Note"));
		// Both sources are deleted once they are uploaded.
		assertEquals(0, site.documents.list().length);

		// A folder path with no value puts the documents into the library root.
		params.setProperty("FolderPath", "{Folder}");
		site.document("a.pdf", "A".getBytes());
		ReleaseHost.release(HELPER, params, site.documents);
		// Only a.pdf was written for this run, and it lands at the library root.
		assertTrue(site.file("/Invoice A.pdf").isFile());
	}

	@Test
	public void releasesSideBySideKeepTheirOwnLibraryAndNameFormat() throws Exception {
		SPDTO.List other = TestSite.library();
		other.id = "c2l0ZTEvT3RoZXI";
		other.name = other.displayName = "Other";
		new File(site.root, "site1/Other").mkdirs();
		File otherDocuments = tmp.newFolder("other");
		Files.writeString(new File(otherDocuments, "c.pdf").toPath(), "C");
		Properties b = TestSite.params(AATO365, "RENAME");
		b.setProperty("DocumentLibrary", ObjUtils.objToXml(other));
		b.setProperty("DocumentNameFormat", "Other {Title}");
		b.setProperty("document.c.pdf.Title", "C");

		// The server shares one destination between its release threads: here release B runs
		// while release A names its first document.
		SharePointOnlineReleaseIt destination = new SharePointOnlineReleaseIt();
		Properties a = TestSite.params(AATO365, "RENAME");
		// This toString runs when release A resolves the document name, so release B runs in the
		// middle of A. A must still use Docs and {Title}, and B must use Other and Other {Title}.
		a.put("document.a.pdf.Title", new Object() {
			@Override
			public String toString() {
				try {
					ReleaseHost.release(destination, HELPER, b, otherDocuments);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return "Invoice A";
			}
		});
		site.document("a.pdf", "A".getBytes());
		site.document("b.pdf", "B".getBytes());
		ReleaseHost.release(destination, HELPER, a, site.documents);

		assertTrue(site.file("/In/B1/Invoice A.pdf").isFile());
		assertTrue(site.file("/In/B1/Invoice B.pdf").isFile());
		// Release B lands in its own library folder, named by its own format.
		assertTrue(new File(site.root, "site1/Other/In/B1/Other C.pdf").isFile());
	}

	@Test
	public void conflictsFollowTheConflictAction() throws Exception {
		release("RENAME");
		release("RENAME");
		// After two rename releases, the second copy of Invoice A gets the suffix 1.
		assertTrue(site.file("/In/B1/Invoice A 1.pdf").isFile());

		Files.writeString(site.file("/In/B1/Invoice A.pdf").toPath(), "old");
		// Skip leaves the existing file's content untouched and makes no new copy.
		release("SKIP_AND_LOG");
		assertEquals("old", Files.readString(site.file("/In/B1/Invoice A.pdf").toPath()));
		assertFalse(site.file("/In/B1/Invoice A 2.pdf").exists());

		ReleaseException failed = assertThrows(ReleaseException.class, () -> release("ERROR_AND_FAIL"));
		assertTrue(failed.getMessage().contains("ERROR AND FAIL"));
		assertTrue(site.file("/In/B1/Invoice A.pdf").isFile());
		// The failed release keeps both source documents in place.
		assertEquals(2, site.documents.list().length);

		release("REPLACE");
		// Replace overwrites the existing file with the new content.
		assertEquals("A", Files.readString(site.file("/In/B1/Invoice A.pdf").toPath()));
	}

	@Test
	public void releaseWithoutImagesReleaseOutputFails() {
		// No documents are written to the folder before this release.
		ReleaseException failed = assertThrows(ReleaseException.class,
				() -> ReleaseHost.release(HELPER, TestSite.params(AATO365, "RENAME"), site.documents));
		assertTrue(failed.getMessage().startsWith("ImagesRelease has not run"));
	}
}
