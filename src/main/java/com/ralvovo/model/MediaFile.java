/*
 * Describes a media file by its path and MIME type, and classifies it as JPEG or MP4 by an exact
 * match on the MIME type.
 */
package com.ralvovo.model;

import com.ralvovo.utils.FileUtils;

public class MediaFile {

    private String path;
    private String mimeType;

    public MediaFile(String path, String mimeType) {
        this.path = path;
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    /**
     * A null or empty type counts as neither format. The match is case-sensitive, so "IMAGE/JPEG"
     * returns false.
     */
    public boolean isJpeg() {
        if (FileUtils.isNullOrEmpty(mimeType)) {
            return false;
        }
        return mimeType.equals("image/jpeg");
    }

    public boolean isMp4() {
        if (FileUtils.isNullOrEmpty(mimeType)) {
            return false;
        }
        return mimeType.equals("video/mp4");
    }
}
