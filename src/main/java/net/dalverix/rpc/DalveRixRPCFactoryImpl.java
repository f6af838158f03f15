/*
 * Builds the native-backed DalveRixPRCImpl for a listener; the static block loads dalverix_rpc-jni
 * when the class initializes, before any instance exists.
 */
package net.dalverix.rpc;

import android.util.Log;

import net.dalverix.rpc.impl.DalveRixPRCImpl;

public class DalveRixRPCFactoryImpl extends DalveRixRPCFactory {
    @Override
    public DalveRixRPC createPhoneCore(DalveRixRPCListener listener) {
        return new DalveRixPRCImpl(listener);
    }

    static {
        Log.d("*DalveRixRPC*", "Loading dalverix_rpc-jni...");
        System.loadLibrary("dalverix_rpc-jni");
    }
}
