/*
 * Two overloaded callbacks for package info: one passes only the PackageInfo, the other also
 * passes a ResultCode and a message.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.PackageInfo;
import net.dalverix.rpc.thrift.ResultCode;

public interface GetPackageInfoListener {
    public void OnGetPackageInfoComplete(PackageInfo packageInfo);

    public void OnGetPackageInfoComplete(ResultCode resultCode, String msg,
            PackageInfo packageInfo);
}
