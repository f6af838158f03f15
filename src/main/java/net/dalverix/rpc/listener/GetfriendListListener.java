/*
 * Callback delivering a ResultCode, a message and the DalveRixFriend list.
 */
package net.dalverix.rpc.listener;

import java.util.List;

import net.dalverix.rpc.thrift.DalveRixFriend;
import net.dalverix.rpc.thrift.ResultCode;

public interface GetfriendListListener {

    public void OnGetfriendListComplete(ResultCode resultCode, String msg,
            List<DalveRixFriend> friend);

}
