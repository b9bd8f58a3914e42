/*
 * Drives WsExecutor through the host's RPC entry, once with a user and password and no client id
 * and once with the AATO365 method, and checks the lists, folders and index fields that the
 * TestSite tree yields. A second test checks that an unknown or null operation name, or too few
 * arguments, comes back as RpcException.
 */
package com.telnotra.sharepoint.online.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.imagetrust.rpc.server.RpcException;
import com.telnotra.sharepoint.online.TestSite;
import com.telnotra.sharepoint.online.util.ReleaseCommon;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.host.ReleaseHost;

public class WsExecutorTest {
	private static final String EXECUTOR = WsExecutor.class.getName();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void callsThroughTheClientLibraryAnswerFromTheSite() throws Exception {
		new TestSite(tmp);
		// The user and password are given and the client id and secret are left empty, the reverse
		// of the OAuth calls.
		String lists = (String) ReleaseHost.rpc(EXECUTOR, "getActiveListsAsString", "contoso", "site1", "alice", "secret", "", "");
		// The whole answer is compared, so field order and the absence of other fields both
		// matter.
		assertEquals("{\"value\":[{\"id\":\"c2l0ZTEvRG9jcw\",\"name\":\"Docs\",\"displayName\":\"Docs\"}]}", lists);
		String folders = (String) ReleaseHost.rpc(EXECUTOR, "getFolders", "contoso", "site1", "alice", "secret", "", "", "Docs");
		assertTrue(folders, folders.contains("\"Name\":\"Archive\",\"ServerRelativeUrl\":\"/sites/site1/Docs/Archive\""));

		String aato365 = TestSite.config(ReleaseCommon.AuthMehod.AATO365, "site1");
		@SuppressWarnings("unchecked")
		Map<String, List<String>> fields = (Map<String, List<String>>) ReleaseHost.rpc(EXECUTOR, "getIndexFieldsWithAttribs", aato365);
		assertEquals(Arrays.asList("0", "true", "false", "text", "Invoice No"), fields.get("InvoiceNo"));
		assertFalse(fields.containsKey("Modified"));

		// With AATO365 a known site yields null, while an unknown site name throws RpcException.
		assertNull(ReleaseHost.rpc(EXECUTOR, "getGenericResponse", aato365));
		assertThrows(RpcException.class, () -> ReleaseHost.rpc(EXECUTOR, "getGenericResponse", TestSite.config(ReleaseCommon.AuthMehod.AATO365, "nosite")));
	}

	@Test
	public void unknownOrNullOperationOrBadArgumentsIsRpcException() {
		RpcException unknown = assertThrows(RpcException.class, () -> ReleaseHost.rpc(EXECUTOR, "dropSite"));
		// The message names the operation that was not found.
		assertTrue(unknown.getMessage().contains("dropSite"));
		assertThrows(RpcException.class, () -> ReleaseHost.rpc(EXECUTOR, null));
		assertThrows(RpcException.class, () -> ReleaseHost.rpc(EXECUTOR, "getFolders", "contoso"));
	}
}
