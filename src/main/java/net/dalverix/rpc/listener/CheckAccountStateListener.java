/*
 * Callback giving a ResultCode, a message and an AccountState after an account-state check.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.AccountState;
import net.dalverix.rpc.thrift.ResultCode;

public interface CheckAccountStateListener {
    void OnCheckAccountState(ResultCode resultCode, String msg,
            AccountState account_state);
}
