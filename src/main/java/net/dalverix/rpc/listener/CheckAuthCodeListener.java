/*
 * Completion callback for an auth-code check, giving a ResultCode and a message.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.ResultCode;

public interface CheckAuthCodeListener {
    public void OnCheckAuthCodeComplete(ResultCode resultCode, String msg);
}
