/*
 * Wraps the Nest SDK singleton for the app. A single lazily created instance passes listener
 * registration, away-mode changes and token revocation to NestAPI, while a private
 * preferences-backed store keeps the access token. The context that the packet handler and the
 * cookie clearing rely on is captured by getToken or logout, so one of those must run first.
 * Sign-out clears the stored token, tells the device layer, refreshes ability flags, and only then
 * revokes the token remotely.
 */
package com.ralvovo.dragon.device.item;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.nestlabs.sdk.Callback;
import com.nestlabs.sdk.NestAPI;
import com.nestlabs.sdk.NestException;
import com.nestlabs.sdk.NestListener;
import com.nestlabs.sdk.NestToken;
import com.ralvovo.utils.FileUtils;

import app.control.DeviceCommandSender;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.Observable;
import java.util.Observer;

/**
 * 
 * Class for keep tracking of nest device
 */
@Deprecated
public class NestModel {
	/**
	 * Created on the first getInstance call and reused afterwards; the constructor is private, so
	 * every caller shares this object.
	 */
	private static NestModel instance;

	/**
	 * Application context saved by getToken and logout; it is null until one of those runs.
	 */
	private Context context;
	private NestAPI nestApi;
	/**
	 * Receives the reloaded token after a backup packet saves or clears it; it is skipped when
	 * null.
	 */
	private TokenCallback tokenCallback;

	private NestModel() {
		// Handles token backup packets; this observer is never registered anywhere
		new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				Packet packet = (Packet) data;
				String command = packet.getGroupName();
				if (command.equals("BACKUP_TOKEN_ACK")) {
					FileUtils.handleAck(packet);
					if ("4".equals(packet.lookupValue("TYPE"))) {
						Log.i("NestModel", "Nest account saved (" + packet.lookupValue("STATUS") + ")");
					}
				} else if (command.equals("REMOVE_BACKUP_TOKEN_ACK")) {
					FileUtils.handleAck(packet);
					if ("4".equals(packet.lookupValue("TYPE"))) {
						Log.i("NestModel", "Nest account removed from server.");
					}
				} else if (command.equals("BACKUP_TOKEN")) {
					String type = packet.lookupValue("TYPE");
					String tokenValue = packet.lookupValue("TOKEN");
					Log.d("NestModel", "BACKUP_TOKEN: type=" + type);
					// For TYPE "4", a non-empty token is stored with a fixed expiration and a
					// missing or empty one wipes storage. The callback then gets whatever
					// loadToken returns, so it receives null after a wipe.
					if (type.equals("4")) {
						if (tokenValue != null && !tokenValue.isEmpty()) {
							NestToken nestToken = new NestToken(tokenValue, 315360000L);
							TokenStore.saveToken(NestModel.this.context, nestToken);
						} else {
							TokenStore.clearToken(NestModel.this.context);
						}
						if (NestModel.this.tokenCallback != null) {
							NestModel.this.tokenCallback.onToken(TokenStore.loadToken(NestModel.this.context));
						}
					}
				}
			}
		};
		nestApi = NestAPI.getInstance();
	}

	/**
	 * Persists the token in a private preferences file named after NestToken, under the keys
	 * "token" and "expiration"; apply() writes to disk asynchronously.
	 */
	private static class TokenStore {
		public static void saveToken(Context context, NestToken token) {
			getPreferences(context).edit()
					.putString("token", token.getToken())
					.putLong("expiration", token.getExpiresIn()).apply();
		}

		public static NestToken loadToken(Context context) {

			SharedPreferences preferences = getPreferences(context);
			String token = preferences.getString("token", null);
			long expiration = preferences.getLong("expiration", -1);
			// A missing key, or the values that clearToken writes, yields null, so a cleared store
			// reads as no token.
			if (token == null || expiration == -1) {
				return null;
			} else {
				return new NestToken(token, expiration);
			}
		}

		public static void clearToken(Context context) {
			getPreferences(context).edit().putString("token", null)
					.putLong("expiration", -1).apply();
		}

		private static SharedPreferences getPreferences(Context context) {
			return context.getSharedPreferences(
					NestToken.class.getSimpleName(), Context.MODE_PRIVATE);
		}
	}

	/** Returns the static instance of NestModel singleton */
	public static NestModel getInstance() {
		if (instance == null)
			instance = new NestModel();
		return instance;
	}

	/** Tries to load Nest token from peristence storage. Returns null if token doesn't exist */
	public NestToken getToken(Context context) {
		this.context = context.getApplicationContext();
		return TokenStore.loadToken(context);
	}

	/** Stop listening to Nest device's data. */
	public void removeThermostatListener(NestListener.ThermostatListener stat) {
		Log.v("NestModel", "removeDeviceListener");
		nestApi.removeListener(stat);
	}

	/** Start listening to Nest device's data. */
	public void addThermostatListener(NestListener.ThermostatListener stat) {
		Log.v("NestModel", "addDeviceListener");
		nestApi.addThermostatListener(stat);
	}

	/** Stop listening to Nest structure's data. */
	public void removeStructureListener(NestListener.StructureListener structure) {
		nestApi.removeListener(structure);
	}

	/** Start listening to Nest structure's data. */
	public void addStructureListener(NestListener.StructureListener stat) {
		nestApi.addStructureListener(stat);
	}

	/** Sign out user from application by clearing token */
	public void logout(Context context) {
		this.context = context.getApplicationContext();
		TokenStore.clearToken(context);
		// Sign-out is reported to the device layer even when no token was stored.
		DeviceCommandSender.getInstance().integrationSignout("4", "0");
	}

	/**
	 * Does nothing, and never calls callback, when no token is stored. Otherwise local sign-out
	 * and the ability-flag refresh happen before the remote revoke, so local state is already
	 * cleared whatever the callback later reports.
	 */
	public void revokeNestToken(Context context, Callback callback) {
		NestToken token = getToken(context);
		if (token != null) {
			getInstance().logout(context);
			getInstance().refreshSync();
			nestApi.revokeToken(token, callback);
		}
	}

	public void refreshSync() {
		DeviceManager.getInstance().refreshAbilityFlags();
	}

	/** Set home/away mode for a given structure. */
	public void setAwayMode(String structureID, String isHome) {
		if (structureID != null && !structureID.isEmpty() && isHome != null && !isHome.isEmpty()) {
			// Any other value falls back to "home", so "vacation" sends "home"; null or empty
			// arguments skip the call. Failures are only logged.
			final String away = (isHome.equals("home") || isHome.equals("away")) ? isHome : "home";
			nestApi.structures.setAway(structureID, away, new Callback() {
				@Override
				public void onSuccess() {
				}

				@Override
				public void onFailure(NestException error) {
					Log.e("NestModel", error.toString());
				}
			});
		}
	}

	public void setEnabled(boolean enabled) {

	}

	public void clearCookies() {
		String cookieString = CookieManager.getInstance().getCookie("");
		// API 21 and later clear cookies through CookieManager and flush. Older releases wrap the
		// removal in a CookieSyncManager built from the saved context, which must already be set.
		if (Build.VERSION.SDK_INT >= 21) {
			CookieManager.getInstance().removeAllCookie();
			CookieManager.getInstance().flush();
		} else {
			final CookieSyncManager sync = CookieSyncManager.createInstance(context);
			sync.startSync();
			final CookieManager manager = CookieManager.getInstance();
			manager.removeAllCookie();
			manager.removeSessionCookie();
			sync.stopSync();
			sync.sync();
		}
	}
}
