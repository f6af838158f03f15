/*
 * Completion callback for a password change, giving a ResultCode and a message.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.ResultCode;

public interface ChangePasswordListener {

    public void OnChangePasswordComplete(ResultCode resultCode, String msg);
}
