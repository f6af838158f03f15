/*
 * Immutable summary of one conversation. It holds the number, name, last message, date and search
 * section, plus an int type and a read flag, all set once.
 */
package net.dalverix.bean;

public class ChatMessage {
  public final String number;
  public final String name;
  public final String lastMsg;
  public final String date;
  public final String searchSection;
  public final int type;
  public final int isreaded;

  public ChatMessage(String number, String name, String lastMsg, String date, String searchSection, int type, int isreaded) {
    this.number = number;
    this.name = name;
    this.lastMsg = lastMsg;
    this.date = date;
    this.searchSection = searchSection;
    this.type = type;
    this.isreaded = isreaded;
  }
}
