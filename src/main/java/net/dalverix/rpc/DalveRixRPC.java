package net.dalverix.rpc;

/**
 * The RPC core that DalveRixRPCFactory creates.
 */
public interface DalveRixRPC {
}
