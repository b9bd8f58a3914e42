// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package com.imagetrust.rpc.server;

public interface RpcExecutor {
    void initialize() throws RpcException;

    Object invoke(RpcContext context, String operation, Object[] args) throws RpcException;

    void shutdown();
}
