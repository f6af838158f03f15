/*
 * Two overloaded completion callbacks: one passes a single string, the other passes a ResultCode,
 * a message and the link.
 */
package net.dalverix.rpc.listener;

import net.dalverix.rpc.thrift.ResultCode;

public interface BuildRecommendLinkListener {
    public void OnBuildRecommendLinkComplete(String resultCode);

    public void OnBuildRecommendLinkComplete(ResultCode resultCode,
            String msg, String Link);

}
