package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.CreateUserState;

public interface CreateUserListener {
    /**
     * The result is a CreateUserState rather than a ResultCode, followed by three message strings.
     */
    public void OnCreateUserComplete(CreateUserState resultCode, String msg1,
            String msg2, String msg3);
}
