// Stand-in for the thermostat vendor's Android SDK (com.nestlabs.sdk) and its cloud, which no registry
// serves. Called members only, written from the app's callers; NestAPI holds the cloud's state in memory.
package com.nestlabs.sdk;

/** An access token and its lifetime in seconds. */
public class NestToken {
    private final String token;
    private final long expiresIn;

    public NestToken(String token, long expiresIn) {
        this.token = token;
        this.expiresIn = expiresIn;
    }

    public String getToken() {
        return token;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
