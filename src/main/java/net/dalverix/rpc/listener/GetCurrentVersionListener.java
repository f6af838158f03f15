package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.RPCResult;

public interface GetCurrentVersionListener {
    /**
     * Uses RPCResult rather than ResultCode, and also passes the version, a message and an hour
     * count.
     */
    public void OnGetCurrentVersionComplete(RPCResult resultCode,
            String version, String ackMsg, int ackHourNum);
}
