/*
 * Callback giving a ResultCode, a message and a boxed Double balance.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.ResultCode;

public interface GetBalanceListener {
    public void OnGetBalanceListener(ResultCode resultCode, String msg,
            Double balance);
}
