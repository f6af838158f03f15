/*
 * Pairs a number with its FriendState, and both are fixed at construction.
 */
package net.dalverix.bean;

import net.dalverix.rpc.thrift.FriendState;

public class Friend {
  public final String number;
  public final FriendState status;
  public Friend(String number, FriendState status) {
    this.number = number;
    this.status = status;
  }
}
