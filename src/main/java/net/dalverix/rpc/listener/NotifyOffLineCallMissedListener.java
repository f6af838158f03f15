/*
 * Completion callback for a missed offline-call notice, giving a ResultCode and a message.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.ResultCode;

public interface NotifyOffLineCallMissedListener {
    public void OnNotifyOffLineCallMissedComplete(ResultCode resultCode,
            String msg);
}
