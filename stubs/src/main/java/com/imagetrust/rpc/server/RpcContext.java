// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package com.imagetrust.rpc.server;

public interface RpcContext {
}
