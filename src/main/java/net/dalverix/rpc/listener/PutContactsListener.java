package net.dalverix.rpc.listener;

import java.util.List;

import net.dalverix.rpc.thrift.DalveRixFriend;
import net.dalverix.rpc.thrift.ResultCode;

public interface PutContactsListener {
    /**
     * Passes back a DalveRixFriend list together with the result of putting the contacts.
     */
    public void OnPutContactsComplete(ResultCode resultCode, String msg,
            List<DalveRixFriend> friendList);

}
