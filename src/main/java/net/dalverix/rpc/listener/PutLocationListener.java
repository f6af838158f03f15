/*
 * Callback carrying only an RPCResult after location info is put.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.RPCResult;

public interface PutLocationListener {
    public void OnPutLocationInfo(RPCResult resultCode);
}
