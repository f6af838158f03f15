/*
 * Serializable UserInfo implementation that keeps profile data in public fields; each setter
 * writes one field and each getter reads it back.
 */
package net.dalverix.bean;

import java.io.Serializable;

import net.dalverix.rpc.UserInfo;

public class MoreUserMsg implements Serializable, UserInfo {
  private static final long serialVersionUID = 1L;
  public String number;
  public String username;
  public String email;
  public String signature;
  public String device_token;
  /**
   * Kept separately from imageData, and neither setImageDataLen nor setHeadImageData updates the
   * other.
   */
  public long len;
  public boolean allow_off_line_req;
  public byte[] imageData;

  public void setNumber(String number) {
    this.number = number;
  }
  
  
  public void setUserName(String username) {
    this.username = username;
  }
  
  public void setEmail(String email) {
    this.email = email;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public void setDeviceToken(String deviceToken) {
    this.device_token = deviceToken;
  }

  public void setImageDataLen(long len) {
    this.len = len;
  }

  /**
   * The array is stored as passed, without a copy, so later changes by the caller show through
   * getHeadImageData.
   */
  public void setHeadImageData(byte[] imageData) {
    this.imageData = imageData;
  }

  public void setAllowOfflineRequest(boolean allowOfflineRequest) {
    this.allow_off_line_req = allowOfflineRequest;
  }

  public String getNumber() {
    return number;
  }

  public String getUserName() {
    return username;
  }
  

  public String getEmail() {
    return email;
  }

  public String getSignature() {
    return signature;
  }

  public String getDeviceToken() {
    return device_token;
  }

  public long getImageDataLen() {
    return len;
  }

  public byte[] getHeadImageData() {
    return imageData;
  }

  public boolean getAllowOfflineRequest() {
    return allow_off_line_req;
  }

  /**
   * No field backs this, so every instance reports not blocked.
   */
  public boolean getBlocked() {
    return false;
  }
}
