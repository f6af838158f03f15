/*
 * Callback receiving a ResultCode and a message string on completion.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.ResultCode;

public interface DerectiveUserListener {
    public void OnDerectiveUserListener(ResultCode resultCode, String msg);
}
