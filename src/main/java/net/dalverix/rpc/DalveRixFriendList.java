/*
 * Exposes only the size of a friend list.
 */
package net.dalverix.rpc;

public interface DalveRixFriendList {
    int getSize();
}
