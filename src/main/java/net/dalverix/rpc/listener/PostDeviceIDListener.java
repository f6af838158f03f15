/*
 * Completion callback for posting a device ID, carrying only an RPCResult.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.RPCResult;

public interface PostDeviceIDListener {
    public void OnPostDeviceIDComplete(RPCResult resultCode);
}
