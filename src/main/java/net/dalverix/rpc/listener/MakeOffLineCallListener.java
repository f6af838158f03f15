/*
 * Completion callback for an offline call, giving a ResultCode and a message.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.ResultCode;

public interface MakeOffLineCallListener {

    public void OnMakeOffLineCallComplete(ResultCode resultCode, String msg);

}
