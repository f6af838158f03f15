package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.RPCResult;

public interface GetCurrentVersionListener {
    /**
     * Uses RPCResult rather than ResultCode, and also passes the download URL, the version and the
     * version number.
     */
    public void OnGetCurrentVersionComplete(RPCResult resultCode,
            String downloadURL, String version, int versionNumber);
}
