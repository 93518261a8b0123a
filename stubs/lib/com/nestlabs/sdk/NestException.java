// Stand-in for the thermostat vendor's Android SDK (com.nestlabs.sdk) and its cloud, which no registry
// serves. Called members only, written from the app's callers; NestAPI holds the cloud's state in memory.
package com.nestlabs.sdk;

public class NestException extends Exception {
    public NestException(String message) {
        super(message);
    }
}
