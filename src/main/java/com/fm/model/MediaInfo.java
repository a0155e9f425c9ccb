/*
 * Fields are filled directly by ImageLoader.queryMediaInfo; the class has no constructor.
 */
package com.fm.model;

/**
 * Size in kilobytes and pixel dimensions of an image from the MediaStore.
 */
public class MediaInfo {

    public int size;
    public int width;
    public int height;
}
