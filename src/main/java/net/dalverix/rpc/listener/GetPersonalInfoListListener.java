/*
 * Callback giving an RPCResult and a list of PersonalInfo records.
 */
package net.dalverix.rpc.listener;

import java.util.List;

import net.dalverix.rpc.thrift.PersonalInfo;
import net.dalverix.rpc.thrift.RPCResult;

public interface GetPersonalInfoListListener {

    void OnGetPersonalInfoListComplete(RPCResult resultCode,
            List<PersonalInfo> persInfoList);
}
