package net.dalverix.rpc;

/**
 * Receives the events of a DalveRixRPC core.
 */
public interface DalveRixRPCListener {
}
