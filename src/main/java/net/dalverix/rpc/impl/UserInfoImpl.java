/*
 * Java face of a native user record: each getter and setter forwards to a JNI method with the
 * stored handle, so no field values live in Java. The handle either comes from the caller or is
 * allocated by newUserInfoImpl, and create_by_java records which of the two happened, so finalize
 * releases only the records this class allocated itself.
 */
package net.dalverix.rpc.impl;

import net.dalverix.rpc.UserInfo;

public class UserInfoImpl implements UserInfo {
    /**
     * Address of the native record, fixed for the whole life of this object.
     */
    protected final long nativePtr;
    /**
     * True only after the no-argument constructor; it decides who owns the native record.
     */
    protected final boolean create_by_java;

    /**
     * Wraps a record owned elsewhere, so finalize will not release it.
     */
    public UserInfoImpl(long nativePtr) {
        this.nativePtr = nativePtr;
        create_by_java = false;
    }

    public UserInfoImpl() {
        // Allocates a fresh native record that this object owns.
        nativePtr = newUserInfoImpl();
        create_by_java = true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Handles passed in by a caller belong to native code, so only self-allocated records are
        // freed here, which keeps a borrowed record from being released twice.
        if (create_by_java) {
            finalize(nativePtr);
        }
    }

    @Override
    public String getNumber() {
        return getNumber(nativePtr);
    }

    @Override
    public String getUserName() {
        return getUserName(nativePtr);
    }

    @Override
    public String getEmail() {
        return getEmail(nativePtr);
    }

    @Override
    public String getSignature() {
        return getSignature(nativePtr);
    }

    @Override
    public String getDeviceToken() {
        return getDeviceToken(nativePtr);
    }

    @Override
    public long getImageDataLen() {
        // The native method returns an int, which is widened to long here, so the value always
        // fits in the int range.
        return getImageDataLen(nativePtr);
    }

    @Override
    public byte[] getHeadImageData() {
        return getHeadImageData(nativePtr);
    }

    @Override
    public boolean getAllowOfflineRequest() {
        return getAllowOfflineRequest(nativePtr);
    }

    @Override
    public boolean getBlocked() {
        return getBlocked(nativePtr);
    }

    @Override
    public void setNumber(String num) {
        setNumber(nativePtr, num);
    }

    @Override
    public void setUserName(String name) {
        setUserName(nativePtr, name);

    }

    @Override
    public void setEmail(String email) {
        setEmail(nativePtr, email);

    }

    @Override
    public void setSignature(String signature) {
        setSignature(nativePtr, signature);

    }

    @Override
    public void setDeviceToken(String device_token) {
        setDeviceToken(nativePtr, device_token);

    }

    @Override
    public void setImageDataLen(long len) {
        setImageDataLen(nativePtr, len);

    }

    @Override
    public void setHeadImageData(byte[] imgData) {
        setHeadImageData(nativePtr, imgData);

    }

    @Override
    public void setAllowOfflineRequest(boolean allow_off_line_req) {
        setAllowOfflineRequest(nativePtr, allow_off_line_req);

    }

    private native void setEmail(long nativePtr, String email);

    private native void setSignature(long nativePtr, String signature);

    private native void setDeviceToken(long nativePtr, String deviceToken);

    private native void setImageDataLen(long nativePtr, long len);

    private native void setHeadImageData(long nativePtr, byte[] imgData);

    private native void setAllowOfflineRequest(long nativePtr,
            boolean allowOfflineRequest);

    private native boolean getBlocked(long nativePtr);

    private native void setBlocked(long nativePtr, boolean blocked);

    /**
     * Releases the native record; it is reached only from finalize for owned records.
     */
    private native void finalize(long nativePtr);

    /**
     * Returns the handle of a newly allocated native record.
     */
    private native long newUserInfoImpl();

    private native void setNumber(long nativePtr, String number);

    private native void setUserName(long nativePtr, String userName);

    private native String getNumber(long nativePtr);

    private native String getUserName(long nativePtr);

    private native String getEmail(long nativePtr);

    private native String getSignature(long nativePtr);

    private native String getDeviceToken(long nativePtr);

    private native int getImageDataLen(long nativePtr);

    private native byte[] getHeadImageData(long nativePtr);

    private native boolean getAllowOfflineRequest(long nativePtr);

}
