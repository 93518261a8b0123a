package app.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralvovo.dragon.AppBuildType;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.utils.FpsCounter;
import com.ralvovo.utils.MathUtils;
import com.ralvovo.utils.RelengProperties;

import util.log.Logger;
import app.push.PushManager;

import java.util.StringTokenizer;

public class ServerConnector {

    private static ServerConnector instance = null;

    public static ServerConnector getInstance()
    {
        if (instance == null)
            instance = new ServerConnector();
        return instance;
    }

    private ServerConnector()
    {

    }

    public String getFcmToken(Context context)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String fcmToken = sharedPref.getString("FCM_TOKEN", "");

        if (fcmToken.isEmpty())
        {
            Logger.warn("Registration not found.");
            return "";
        }

        // Check if app was updated; if so, the stored token is not returned.
        String registeredVersion = sharedPref.getString("registered_app_version", "");
        String currentVersion = PushManager.getInstance().getRegistrationId(context);
        if (!registeredVersion.equals(currentVersion)) {
            Logger.warn("App version changed.");
            return "";
        }


        return fcmToken;
    }

    void connectAnonymously(Context context) {
        this.doConnect(context, "", "", true);
    }

    /**
     * Connect with the credentials stored in the preferences.
     */
    void connectWithSavedCredentials(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String uid = sharedPref.getString("uname", null);
        String pwd = sharedPref.getString("pwd", null);

        // Do not proceed if uid or pwd has no value.
        if (!FileUtils.hasText(uid) || !FileUtils.hasText(pwd))
            return;

        connectWithCredentials(context, uid, pwd);
    }

    void connect(Context context) {
        this.doConnect(context, null, null, false);
    }

    void connectWithCredentials(Context context, String uid, String pwd) {
        this.doConnect(context, uid, pwd, false);
    }

    private void doConnect(Context context, String uid, String pwd, boolean isAnonymous) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            // master control server, stored as "host:port"
            String savedAddress = sharedPref.getString("c4miserver", RelengProperties.getInstance().getMasterServer()).trim();
            String address = RelengProperties.getInstance().useDefaultServers()
                    ? RelengProperties.getInstance().getMasterServer().trim()
                    : savedAddress;
            StringTokenizer tokenizer = new StringTokenizer(address, ":");
            int tokenCount = tokenizer.countTokens();
            String slavePort = "443";
            String slaveHost = "control.host.example";
            String host;
            String port;
            if (tokenCount >= 2) {
                host = tokenizer.nextToken().trim();
                port = tokenizer.nextToken().trim();
            } else {
                port = "443";
                host = "control.host.example";
            }

            // slave control server
            String savedSlaveAddress = sharedPref.getString("c4mislave", RelengProperties.getInstance().getSlaveServer()).trim();
            String slaveAddress = RelengProperties.getInstance().useDefaultServers()
                    ? RelengProperties.getInstance().getSlaveServer().trim()
                    : savedSlaveAddress;
            StringTokenizer slaveTokenizer = new StringTokenizer(slaveAddress, ":");
            if (slaveTokenizer.countTokens() >= 2) {
                slaveHost = slaveTokenizer.nextToken().trim();
                slavePort = slaveTokenizer.nextToken().trim();
            }

            String statusCode = sharedPref.getString("c4missl", "0");
            if (RelengProperties.getInstance().useDefaultServers()) {
                AppSession.statusCode = 0;
            } else {
                AppSession.statusCode = Integer.parseInt(statusCode);
            }

            int networkType = MathUtils.getNetworkType(context);

            if (AppBuildType.SignUpConfig.isEnabled() && AppSession.pendingLogin) {
                Logger.info("connect to the Slave server:" + slaveHost + ",port:" + slavePort);

                MessageSender.getInstance().connect(slaveHost, Integer.parseInt(slavePort), uid, pwd, networkType, isAnonymous);
            } else {
                Logger.info("connect to the Master server:" + host + ",port:" + port);

                MessageSender.getInstance().connect(host, Integer.parseInt(port), uid, pwd, networkType, isAnonymous);
            }

            this.saveSettings(sharedPref, address, uid, pwd, isAnonymous);

            DeviceManager.getInstance().loadOpuList(context, uid);

            EventManager.getInstance().reset();

            // show statistics or not
            boolean showStatistics = sharedPref.getBoolean("video_statistics", false);
            FpsCounter.setDebugEnabled(showStatistics);
        } catch (Exception ex) {
            Logger.warn("Connect failed: " + ex);
        }
    }

    private void saveSettings(SharedPreferences sharedPref, String address, String uid, String pwd, boolean isAnonymous) {
        SharedPreferences.Editor editor = sharedPref.edit();

        // overwrite
        editor.putString("c4miserver", address);

        if (!isAnonymous && uid != null && pwd != null) {
            editor.putString("uname", uid);
            editor.putString("pwd", pwd);
        }

        editor.apply();
    }
}
