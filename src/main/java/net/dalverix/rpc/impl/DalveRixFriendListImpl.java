/*
 * Wraps a native list handle supplied by the caller and answers getSize by passing that handle to
 * native code.
 */
package net.dalverix.rpc.impl;

import net.dalverix.rpc.DalveRixFriendList;

class DalveRixFriendListImpl implements DalveRixFriendList {

    protected final long nativePtr;

    public DalveRixFriendListImpl(long nativePtr) {
        this.nativePtr = nativePtr;
    }

    public int getSize() {
        return getSize(nativePtr);
    }

    private native int getSize(long nativePtr);

    private native String getFriendNumberAtIndex(long nativePtr, int index);

    private native int getFriendStatusAtIndex(long nativePtr, int index);

}
