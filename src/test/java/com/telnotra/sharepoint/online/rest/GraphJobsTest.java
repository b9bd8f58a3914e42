/*
 * Runs releases and RPC calls that take the OAuth path against an HTTP server built over the
 * TestSite tree, then checks the files and item fields the tree ends up holding. setUp starts the
 * server and points sharepoint.login.url and sharepoint.graph.url at it; each connector reads
 * these when it is created, so they must be set before any call. Releases here use the client
 * credentials grant, and the RPC test also runs the password and refresh token grants.
 */
package com.telnotra.sharepoint.online.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.imagetrust.rpc.server.RpcException;
import com.sun.net.httpserver.HttpServer;
import com.telnotra.sharepoint.online.TestSite;
import com.telnotra.sharepoint.online.facade.SPDTO;
import com.telnotra.sharepoint.online.rpc.WsExecutor;
import com.telnotra.sharepoint.online.util.ReleaseCommon;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import scanserver.released.dests.SharepointOnlineHelper;
import scanserver.released.rdpi.ReleaseException;
import stubs.graph.GraphServer;
import stubs.host.ReleaseHost;

/** The OAuth jobs, through Microsoft Graph's stand-in on a free port. */
public class GraphJobsTest {
	private static final String EXECUTOR = WsExecutor.class.getName();
	private static final String CCG = "OAuth 2.0 Client Credentials Grant";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestSite site;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		site = new TestSite(tmp);
		// Port 0 lets the system pick a free port, which is read back from the server's address.
		server = GraphServer.start(site.root, 0);
		String address = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("sharepoint.login.url", address);
		System.setProperty("sharepoint.graph.url", address + "/v1.0");
	}

	@After
	public void tearDown() {
		// Stops with no delay, so the port is released between tests.
		server.stop(0);
	}

	private void release(String conflictAction, byte[] b) throws Exception {
		site.document("a.pdf", "A".getBytes());
		site.document("b.pdf", b);
		ReleaseHost.release(SharepointOnlineHelper.class.getName(), TestSite.params(CCG, conflictAction), site.documents);
	}

	@Test
	public void releaseUploadsDocumentsWithIndexFieldsIntoNewFolder() throws Exception {
		// 4 MiB exceeds one 3,276,800-byte chunk, so the second document needs two upload PUTs;
		// the fixed seed keeps the content the same on every run.
		byte[] overOneChunk = new byte[4 * 1024 * 1024];
		new Random(7).nextBytes(overOneChunk);
		release("RENAME", overOneChunk);

		assertEquals("A", Files.readString(site.file("/In/B1/Invoice A.pdf").toPath()));
		assertArrayEquals(overOneChunk, Files.readAllBytes(site.file("/In/B1/Invoice B.pdf").toPath()));
		String items = site.items();
		// The items file's exact JSON layout is matched, so its line breaks and indentation
		// matter.
		assertTrue(items, items.contains("\"/In/B1/Invoice A.pdf\": {\n    \"InvoiceNo\": \"INV-7\""));
		assertTrue(items, items.contains("\"/In/B1/Invoice B.pdf\": {\n    \"InvoiceNo\": \"INV-7\""));
		// The source documents are removed after a successful release.
		assertEquals(0, site.documents.list().length);
	}

	@Test
	public void conflictsRenameAsGraphDoesOrFail() throws Exception {
		release("RENAME", "B".getBytes());
		// The second release meets both names already present, so renaming gives Invoice A 1.pdf.
		release("RENAME", "B".getBytes());
		assertEquals("A", Files.readString(site.file("/In/B1/Invoice A 1.pdf").toPath()));
		// A release that must fail on existing names throws and leaves no Invoice A 2.pdf behind.
		assertThrows(ReleaseException.class, () -> release("ERROR_AND_FAIL", "B".getBytes()));
		assertFalse(site.file("/In/B1/Invoice A 2.pdf").exists());
	}

	@Test
	public void rpcCallsWithAClientIdAnswerFromTheSite() throws Exception {
		// Here the user and password slots are empty and a client id and secret are given.
		String lists = (String) ReleaseHost.rpc(EXECUTOR, "getActiveListsAsString", "contoso", "site1", "", "", "app", "app-secret");
		assertTrue(lists, lists.contains("\"name\":\"Docs\"") && lists.contains("\"driveId\":\"c2l0ZTEvRG9jcw\""));
		// The hidden library is left out of the list.
		assertFalse(lists, lists.contains("_Hidden"));
		String folders = (String) ReleaseHost.rpc(EXECUTOR, "getFolders", "contoso", "site1", "", "", "app", "app-secret", "Docs");
		assertEquals("{\"value\":[{\"Name\":\"Archive\",\"ServerRelativeUrl\":\"/sites/site1/Docs/Archive\"}]}", folders);
		String ccg = TestSite.config(ReleaseCommon.AuthMehod.OAUTH_CCG, "site1");
		SPDTO.Generic generic = (SPDTO.Generic) ReleaseHost.rpc(EXECUTOR, "getGenericResponse", ccg);
		assertEquals("site1", generic.site.displayName);
		SPDTO.Lists libraries = (SPDTO.Lists) ReleaseHost.rpc(EXECUTOR, "getActiveLists", ccg);
		assertEquals(1, libraries.value.size());
		assertEquals("c2l0ZTEvRG9jcw", libraries.value.get(0).driveId);

		// The same column answer is expected for all three grants, and the read-only Modified
		// column is never offered.
		for (ReleaseCommon.AuthMehod grant : Arrays.asList(ReleaseCommon.AuthMehod.OAUTH_CCG, ReleaseCommon.AuthMehod.OAUTH_ROPC,
				ReleaseCommon.AuthMehod.OAUTH_ACG)) {
			@SuppressWarnings("unchecked")
			Map<String, List<String>> fields = (Map<String, List<String>>) ReleaseHost.rpc(EXECUTOR, "getIndexFieldsWithAttribs",
					TestSite.config(grant, "site1"));
			assertEquals(Arrays.asList("0", "true", "false", "text", "Invoice No"), fields.get("InvoiceNo"));
			assertFalse(fields.containsKey("Modified"));
		}
	}

	@Test
	public void refusedTokenIsRpcException() {
		RpcException refused = assertThrows(RpcException.class,
				() -> ReleaseHost.rpc(EXECUTOR, "getActiveListsAsString", "contoso", "site1", "", "", "app", ""));
		assertTrue(refused.getCause().getMessage(), refused.getCause().getMessage().contains("HTTP 400"));
	}
}
