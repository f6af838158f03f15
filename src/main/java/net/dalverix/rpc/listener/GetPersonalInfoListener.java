/*
 * Callback passing an RPCResult plus each personal-info field separately, with the image as a
 * ByteBuffer and the signature as a Signature.
 */
package net.dalverix.rpc.listener;

import java.nio.ByteBuffer;

import net.dalverix.rpc.thrift.RPCResult;
import net.dalverix.rpc.thrift.Signature;

public interface GetPersonalInfoListener {

    public void OnGetPersonalInfoComplete(RPCResult resultCode,
            boolean allowOffReq, String email, ByteBuffer imgData,
            String id, String nickName, String phoneNumber, Signature signature);
}
