/*
 * Plain holder for one chat list row: its id, member ids, last message text and last time.
 */
package com.fm.model;

public class ChatItem {

    public int id;
    // Comma separated, e.g. "-1,2,3".
    public String memberIds;
    public String lastMessage;
    public long lastTime;

    public ChatItem(int id, String memberIds, String lastMessage, long lastTime) {
        this.id = id;
        this.memberIds = memberIds;
        this.lastMessage = lastMessage;
        this.lastTime = lastTime;
    }
}
