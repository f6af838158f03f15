/*
 * Callback giving a ResultCode, a message and the fetched Signature.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.ResultCode;
import net.dalverix.rpc.thrift.Signature;

public interface GetSignatureListener {
    void OnGetSignatureListener(ResultCode resultCode, String msg,
            Signature signature);
}
