/*
 * Completion callback for adding a friend, carrying only an RPCResult.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.RPCResult;

public interface AddFriendListener {
    public void OnAddFriendComplete(RPCResult resultCode);

}
