/*
 * Applies a login reply packet to shared session state and then notifies every registered
 * ResultListener. handleLoginResponse stores the login state derived from COUNT, the token and the
 * BIZ_SERVICE flag before branching on STATUS. A status of "0" marks the session logged in and
 * calls onLoggedIn on each listener; any other status is passed to onConnectionError as a number.
 */
package app.listener;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.innovateCda.model.CdaRepositoryImpl;
import com.ralvovo.utils.FileUtils;

import app.control.AppSession;
import app.control.ResultListener;
import app.proto.packet.Packet;

import java.util.Map;

public class LoginResponseHandler {
    private Map<String, ResultListener> listeners;

    public LoginResponseHandler(Map<String, ResultListener> listeners) {
        this.listeners = listeners;
    }

    /**
     * Every listener in the map gets the same numeric code; the map keys play no part.
     */
    private void notifyError(int code) {
        for (ResultListener currentListener : this.listeners.values()) {
            currentListener.onConnectionError(code);
        }
    }

    /**
     * The session is marked logged in before the listeners run, so they already see the new state
     * inside onLoggedIn.
     */
    private void onLoginSucceeded() {
        OGApplication.getInstance().getSessionManager().setLoggedIn(true);

        for (ResultListener currentListener : this.listeners.values()) {
            currentListener.onLoggedIn();
        }
    }

    public void handleLoginResponse(Packet packet) {
        try {
            boolean bizServiceEnabled = false;
            String status = packet.lookupValue("STATUS");
            String count = packet.lookupValue("COUNT");
            String bizService = packet.lookupValue("BIZ_SERVICE");

            OGApplication application = OGApplication.getInstance();

            // Only a COUNT of exactly "0" gives loginState 1; a missing, empty or different value
            // gives 0, and that state then drives setFirstCda.
            if (FileUtils.hasText(count) && count.equals(String.valueOf(0))) {
                application.getSessionManager().loginState = 1;
            } else {
                application.getSessionManager().loginState = 0;
            }

            CdaRepositoryImpl.CdaPreferences.setFirstCda(application, application.getSessionManager().loginState == 1);

            // Token access through SessionManager
            OGApplication.getInstance().getSessionManager().sessionToken = packet.lookupValue("TOKEN");

            String K_SERVICE_FLAG = "1";
            // The flag is true only for BIZ_SERVICE exactly "1". Any other value, including an absent
            // one, gives false.
            bizServiceEnabled = FileUtils.hasText(bizService) && bizService.equals(K_SERVICE_FLAG) ? true : bizServiceEnabled;
            AppSession.bizServiceEnabled = bizServiceEnabled;

            // The token and flags above are stored before this branch, so they are updated even
            // when the reply reports an error.
            if (status.equals(String.valueOf(0))) {
                String uid = packet.lookupValue("UID");
                // UID access through SessionManager
                OGApplication.getInstance().getSessionManager().currentUsername = uid;
                log("RecvCmd::login success UID=" + uid + " count=" + count + " biz=" + bizService);
                onLoginSucceeded();
            } else {
                log("RecvCmd::login error " + status);
                // A non-numeric STATUS makes parseInt throw; the catch below swallows the
                // exception, so no listener hears about that failure.
                notifyError(Integer.parseInt(status));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void log(String msg) {
        System.out.println(msg);
    }
}
