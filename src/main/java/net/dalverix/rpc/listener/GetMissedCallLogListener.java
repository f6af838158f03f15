/*
 * Callback delivering a ResultCode, a message and a list of RPCMissedCallLog entries.
 */
package net.dalverix.rpc.listener;

import java.util.List;

import net.dalverix.rpc.thrift.RPCMissedCallLog;
import net.dalverix.rpc.thrift.ResultCode;

public interface GetMissedCallLogListener {
    public void OnGetMissedCallLogComplete(ResultCode resultCode, String msg,
            List<RPCMissedCallLog> mcLog);

}
