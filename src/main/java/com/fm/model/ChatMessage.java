/*
 * Plain data holder for one chat screen row. Rows read from the database use the full constructor;
 * rows built in code take only a type.
 */
package com.fm.model;

/**
 * One row of the chat screen, read from FameContract.Chat (chat = text, chat_type = type,
 * writer = sender, circle_image = circleImage).
 */
public class ChatMessage {

    public int chatId;
    public int chatListId;
    public String text;
    public int type;
    public int sender;
    public String noReadMembers;
    public long time;
    public boolean circleImage;

    public ChatMessage(int chatId, int chatListId, String text, int type, int sender,
                       String noReadMembers, long time, boolean circleImage) {
        this.chatId = chatId;
        this.chatListId = chatListId;
        this.text = text;
        this.type = type;
        this.sender = sender;
        this.noReadMembers = noReadMembers;
        this.time = time;
        this.circleImage = circleImage;
    }

    /**
     * A row without a database entry, such as the header row (type 1004).
     */
    public ChatMessage(int type) {
        this.type = type;
        // Empty rather than null, so readers of text get "" for these rows.
        this.text = "";
    }

    /**
     * Sender -1 is the user.
     */
    public boolean isMine() {
        // Any other sender counts as not mine, including the default 0 left by the type-only
        // constructor.
        return sender == -1;
    }
}
