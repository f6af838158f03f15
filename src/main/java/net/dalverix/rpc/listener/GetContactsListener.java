/*
 * Callback delivering a ResultCode, a message and a list of RPCContact records.
 */
package net.dalverix.rpc.listener;

import java.util.List;

import net.dalverix.rpc.thrift.RPCContact;
import net.dalverix.rpc.thrift.ResultCode;

public interface GetContactsListener {
    public void OnGetContactsListComplete(ResultCode resultCode, String msg,
            List<RPCContact> listContacts);
}
