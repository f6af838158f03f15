/*
 * Callback delivering a ResultCode, a message and the DalveRixFriend list of changed friends.
 */
package net.dalverix.rpc.listener;

import java.util.List;

import net.dalverix.rpc.thrift.DalveRixFriend;
import net.dalverix.rpc.thrift.ResultCode;

public interface GetFriendChangeListListener {
    public void OnGetfriendChangeListComplete(ResultCode resultCode,
            String msg, List<DalveRixFriend> friend);

}
