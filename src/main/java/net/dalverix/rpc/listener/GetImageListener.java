/*
 * Callback giving a ResultCode, a message and the image as a String.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.ResultCode;

public interface GetImageListener {

    void OnGetImageListener(ResultCode resultCode, String msg, String image);
}
