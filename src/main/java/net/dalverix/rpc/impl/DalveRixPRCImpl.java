/*
 * RPC core that only stores the listener given at creation, for subclasses to report events to.
 */
package net.dalverix.rpc.impl;

import net.dalverix.rpc.DalveRixRPC;
import net.dalverix.rpc.DalveRixRPCListener;

/**
 * RPC core that reports its events to the listener it was created with.
 */
public class DalveRixPRCImpl implements DalveRixRPC {

    protected final DalveRixRPCListener listener;

    public DalveRixPRCImpl(DalveRixRPCListener listener) {
        this.listener = listener;
    }
}
