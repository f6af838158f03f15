/*
 * Abstract factory that builds the RPC core around the listener the core reports to.
 */
package net.dalverix.rpc;

/**
 * Creates the RPC core; DalveRixRPCFactoryImpl backs it with the native library.
 */
public abstract class DalveRixRPCFactory {
    public abstract DalveRixRPC createPhoneCore(DalveRixRPCListener listener);
}
