package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.CreateUserState;

public interface CreateUserListener {
    /**
     * The result is a CreateUserState rather than a ResultCode, followed by the user id, the auth
     * code and the active number.
     */
    public void OnCreateUserComplete(CreateUserState resultCode, String userID,
            String authCode, String activeNumber);
}
