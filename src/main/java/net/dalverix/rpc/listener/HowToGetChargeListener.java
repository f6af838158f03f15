/*
 * Callback delivering a ResultCode, a message and a list of GetChargeWay options.
 */
package net.dalverix.rpc.listener;

import java.util.List;

import net.dalverix.rpc.thrift.GetChargeWay;
import net.dalverix.rpc.thrift.ResultCode;

public interface HowToGetChargeListener {
    public void OnHowToGetChargeComplete(ResultCode resultCode, String msg,
            List<GetChargeWay> listGetChargeWay);
}
