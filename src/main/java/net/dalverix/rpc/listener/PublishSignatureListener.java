/*
 * Completion callback for publishing a signature, giving a ResultCode and a message.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.ResultCode;

public interface PublishSignatureListener {
    void OnPublishSignatureComplete(ResultCode resultCode, String msg);

}
