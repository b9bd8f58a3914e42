// Stand-in for the scan server's API (no registry serves it): only the members this plug-in calls.
package com.imagetrust.rpc.server;

public class RpcException extends Exception {
    public RpcException(String message) {
        super(message);
    }

    public RpcException(String message, Throwable cause) {
        super(message, cause);
    }
}
