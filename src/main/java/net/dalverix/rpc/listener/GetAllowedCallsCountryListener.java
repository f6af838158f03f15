/*
 * Callback delivering a ResultCode, a message and the list of AllowedCallCountry entries returned.
 */
package net.dalverix.rpc.listener;

import java.util.List;

import net.dalverix.rpc.thrift.AllowedCallCountry;
import net.dalverix.rpc.thrift.ResultCode;

public interface GetAllowedCallsCountryListener {

    void OnGetAllowedCallsCountryComplete(ResultCode resultCode, String msg,
            List<AllowedCallCountry> allowCountry);
}
