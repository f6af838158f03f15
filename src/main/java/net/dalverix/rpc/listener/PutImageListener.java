/*
 * Callback giving a ResultCode, a message and a hash string for the image that was put.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.ResultCode;

public interface PutImageListener {
    void OnPutImageListener(ResultCode resultCode, String msg, String hashstr);

}
