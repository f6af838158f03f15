/*
 * Getter and setter contract for a user profile handled by the RPC layer, including the raw head
 * image bytes.
 */
package net.dalverix.rpc;

/**
 * A user's profile: number, name, email, signature, device token, head image and flags.
 */
public interface UserInfo {
    String getNumber();

    String getUserName();

    String getEmail();

    String getSignature();

    String getDeviceToken();

    /**
     * The image length is kept as its own value, beside the bytes.
     */
    long getImageDataLen();

    byte[] getHeadImageData();

    boolean getAllowOfflineRequest();

    /**
     * Blocked can only be read through this interface; no setter is declared.
     */
    boolean getBlocked();

    void setNumber(String num);

    void setUserName(String name);

    void setEmail(String email);

    void setSignature(String signature);

    void setDeviceToken(String device_token);

    void setImageDataLen(long len);

    void setHeadImageData(byte[] imgData);

    void setAllowOfflineRequest(boolean allow_off_line_req);
}
