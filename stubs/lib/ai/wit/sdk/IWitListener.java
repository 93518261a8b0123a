// Stand-in for the Wit.ai Android SDK (ai.wit.sdk), which no registry serves: the listener side of
// a text-intent request, with the two callbacks the voice-control page implements.
package ai.wit.sdk;

import java.util.ArrayList;

public interface IWitListener {

    /** The id sent with the next request; null lets the service pick one. */
    String witGenerateMessageId();

    /** The service's outcomes for the text (each a JSON object as a map), or error when it failed. */
    void witDidGraspIntent(ArrayList<Object> outcomes, String messageId, Error error);
}
