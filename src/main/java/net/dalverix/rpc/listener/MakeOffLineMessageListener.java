/*
 * Completion callback for an offline message, giving a ResultCode and a message.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.ResultCode;

public interface MakeOffLineMessageListener {

    public void OnMakeOffLineMessageComplete(ResultCode resultCode, String msg);

}
