/*
 * Holds a friend's id, image path and name, plus a checked flag that starts false.
 */
package com.fm.model;

public class FriendItem {

    public int id;
    public String imageUri;
    public String name;
    // Ticked in the add-chat list.
    public boolean checked;

    public FriendItem(int id, String imageUri, String name) {
        this.id = id;
        this.imageUri = imageUri;
        this.name = name;
    }
}
