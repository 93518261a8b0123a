// Stand-in for the thermostat vendor's cloud client (com.firebase.client, the legacy Firebase client the
// vendor SDK rides on), which no registry serves here. Called members only, written from the app's callers.
package com.firebase.client;

/** Why a write failed. */
public class FirebaseError {
    private final String message;

    public FirebaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FirebaseError: " + message;
    }
}
