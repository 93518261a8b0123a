package com.ralvovo.dragon.core.config;

/**
 * How often the watch sends GEM_KEEPALIVE, in milliseconds: often while the phone is logged in,
 * less often while it is not. Both stay under the phone's WearTimeouts.KEEP_ALIVE_TIMEOUT (20 s),
 * after which the phone ends the watch session.
 */
public class KeepAliveInterval {
    public static final int LOGGED_IN = 5000;
    public static final int LOGGED_OUT = 15000;
}
