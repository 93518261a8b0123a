package com.ralvovo.nettouch;

/**
 * One member of a NetTouch meeting. The type is the role the server reports: 1 or 2 desktop
 * sharing (1 presenting), 4 or 8 webcam (4 presenting), or after a status change the role value
 * 16384 (desktop) or 8192 (webcam) with the presenter flag beside it.
 */
public class NettouchUser {
    private static final int ROLE_WEBCAM = 8192;

    private final String uname;
    private final int uid;
    private int type;
    private boolean presenter;
    private boolean me;

    public NettouchUser(String uname, int uid, int type) {
        this.uname = uname;
        this.uid = uid;
        this.type = type;
        this.presenter = type == 1 || type == 4;
    }

    public String getUname() {
        return uname;
    }

    public int getUid() {
        return uid;
    }

    public int getType() {
        return type;
    }

    public void changeType(int roleType, boolean isPresenter) {
        this.type = roleType;
        this.presenter = isPresenter;
    }

    public boolean isPresenter() {
        return presenter;
    }

    public boolean isVideo() {
        return type == ROLE_WEBCAM || type == 4 || type == 8;
    }

    public boolean isMe() {
        return me;
    }

    public void setIsMe() {
        me = true;
    }

    public boolean equals(String uname, int uid) {
        return this.uid == uid && this.uname != null && this.uname.equals(uname);
    }

    public boolean equals(NettouchUser other) {
        return other != null && equals(other.uname, other.uid);
    }

    public String toSting() {
        return uname + "(" + uid + ") type=" + type + (presenter ? " presenter" : "") + (me ? " me" : "");
    }
}
