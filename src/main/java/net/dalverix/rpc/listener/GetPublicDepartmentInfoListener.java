/*
 * Callback delivering a ResultCode, a message and a list of PublicDepartment records.
 */
package net.dalverix.rpc.listener;

import java.util.List;

import net.dalverix.rpc.thrift.PublicDepartment;
import net.dalverix.rpc.thrift.ResultCode;

public interface GetPublicDepartmentInfoListener {
    public void OnGetPublicDepartmentInfoComplete(ResultCode resultCode,
            String msg, List<PublicDepartment> listPublicDepartment);
}
