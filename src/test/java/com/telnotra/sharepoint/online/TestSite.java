/*
 * Builds a SharePoint site tree on disk for the tests: site1 with the library Docs, which holds an
 * Archive folder, plus a hidden _Hidden folder, a column file, and a separate documents folder
 * that releases read from. The constructor points the system property sharepoint.stub.root at the
 * tree, so it must run before anything that reads that property. params and config describe the
 * same site and library, once as release parameters and once as a saved configuration; file and
 * items read back what a release wrote.
 */
package com.telnotra.sharepoint.online;

import com.telnotra.sharepoint.online.facade.SPDTO;
import com.telnotra.sharepoint.online.util.ReleaseCommon;
import com.telnotra.sharepoint.online.util.SharepointConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.rules.TemporaryFolder;

import scanclient.util.ObjUtils;

/** A stand-in site "site1" with the visible library "Docs" and a hidden one, and a documents folder. */
public class TestSite {
	public final File root;
	public final File documents;

	public TestSite(TemporaryFolder tmp) throws IOException {
		root = tmp.newFolder("sp");
		documents = tmp.newFolder("documents");
		new File(root, "site1/Docs/Archive").mkdirs();
		new File(root, "site1/_Hidden").mkdirs();
		// InvoiceNo is a required text column and Modified a read-only dateTime; the tests expect
		// only InvoiceNo among the index fields.
		Files.writeString(new File(root, "site1/Docs.columns.json").toPath(),
				"[{\"name\":\"InvoiceNo\",\"displayName\":\"Invoice No\",\"required\":true,\"text\":{}},"
						+ "{\"name\":\"Modified\",\"readOnly\":true,\"dateTime\":{}}]");
		System.setProperty("sharepoint.stub.root", root.getPath());
	}

	public void document(String name, byte[] content) throws IOException {
		Files.write(new File(documents, name).toPath(), content);
	}

	public File file(String path) {
		// Paths are relative to the library folder, as in /In/B1/Invoice A.pdf.
		return new File(root, "site1/Docs" + path);
	}

	public String items() throws IOException {
		return Files.readString(new File(root, "site1/Docs.items.json").toPath());
	}

	public static SPDTO.List library() {
		SPDTO.List list = new SPDTO.List();
		list.id = "c2l0ZTEvRG9jcw";
		// The drive id equals the list id, so list paths and drive paths name the same library.
		list.driveId = list.id;
		list.name = "Docs";
		list.displayName = "Docs";
		return list;
	}

	/** Releases documents a and b, named by their Title, into /In/B1 with InvoiceNo set. */
	public static Properties params(String authMethod, String conflictAction) {
		SPDTO.Site site = new SPDTO.Site();
		site.id = "c2l0ZTE";
		site.name = "site1";
		Properties params = new Properties();
		params.setProperty("AuthenticationMethod", authMethod);
		params.setProperty("TenantName", "contoso");
		params.setProperty("Site", ObjUtils.objToXml(site));
		params.setProperty("WSUser", "alice");
		params.setProperty("WSPassword", "secret");
		params.setProperty("ClientId", "app");
		params.setProperty("ClientSecret", "app-secret");
		params.setProperty("DocumentLibrary", ObjUtils.objToXml(library()));
		// With batch.BatchName set to B1, this path becomes /In/B1.
		params.setProperty("FolderPath", "/In/{BatchName}");
		params.setProperty("DocumentNameFormat", "{Title}");
		// JSON from column name to a template: {Invoice} takes batch.Invoice, so InvoiceNo gets
		// INV-7.
		params.setProperty("IndexFieldMapper", "{\"InvoiceNo\":\"{Invoice}\"}");
		// The enum is given in its XML form, so conflictAction must be the name of a
		// ConflictAction constant.
		params.setProperty("ConflictAction", "<com.telnotra.sharepoint.online.util.ReleaseCommon_-ConflictAction>" + conflictAction
				+ "</com.telnotra.sharepoint.online.util.ReleaseCommon_-ConflictAction>");
		params.setProperty("batch.BatchName", "B1");
		params.setProperty("batch.Invoice", "INV-7");
		params.setProperty("document.a.pdf.Title", "Invoice A");
		params.setProperty("document.b.pdf.Title", "Invoice B");
		return params;
	}

	/** A panel's configuration of library Docs, as XML. */
	public static String config(ReleaseCommon.AuthMehod authMethod, String siteName) {
		SharepointConfig config = new SharepointConfig();
		config.setAuthMethod(authMethod);
		config.setTenantName("contoso");
		config.setSite(new SPDTO.Site());
		config.getSite().id = "c2l0ZTE";
		config.getSite().name = siteName;
		config.setList(library());
		config.setUsername("alice");
		config.setPassword("secret");
		config.setClientId("app");
		config.setClientSecret("app-secret");
		// Every credential is set, so the same XML serves any authentication method.
		config.setRefreshToken("refresh");
		return ObjUtils.objToXml(config);
	}
}
