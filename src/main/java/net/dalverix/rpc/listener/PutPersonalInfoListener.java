/*
 * Completion callback for saving personal info, giving a ResultCode and a message.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.ResultCode;

public interface PutPersonalInfoListener {

    public void OnPutPersonalInfoComplete(ResultCode resultCode, String msg);
}
