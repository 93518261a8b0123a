/*
 * Shows a settings screen whose server lists, SSL choice, bitrate and network switches are built
 * from release properties and stored preferences. Each time it resumes, it rebuilds every list
 * before listening for preference changes. Edits then flow through onSharedPreferenceChanged,
 * which refreshes summaries and passes the switch states to DeviceAccessPolicy and FpsCounter. The
 * two switches enable_stun and enable_upnp exclude each other. Leaving with Back sends the user to
 * login or phone verification, depending on an intent extra read at creation and on each new
 * intent.
 */
package com.ralvovo.dragon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;

import com.ralvovo.utils.DeviceAccessPolicy;
import com.ralvovo.utils.FpsCounter;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.wwalarmdragon.R;

import java.util.Map;
import java.util.TreeMap;

public class OGConfigurationActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Starts true but is overwritten whenever the intent carries any extras, so it stays true only
	 * when the intent has no extras at all.
	 */
	private boolean fromLogin = true;

	/**
	 * The handler is unregistered around its own preference writes, and loading happens before
	 * registration, so that setValue and setChecked calls made by this class do not re-enter
	 * onSharedPreferenceChanged.
	 */
	private void setListenerEnabled(boolean isEnabled) {
		if ( isEnabled )
		{
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		else
		{
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	private void readIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// With a bundle present but no "FromLogin" key, the result is false, not the
				// field's initial true; for example, extras holding only "AutoSignIn" route Back
				// to phone verification.
				fromLogin = extras.getBoolean("FromLogin", false);
				extras.remove("FromLogin");
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        Intent intent = new Intent();
        // The CLEAR_TOP flag set below brings an existing instance of the target to the front and
        // drops the activities above it, instead of stacking a new copy.
        if (fromLogin) {
	        intent.setClass(this, OGLoginActivity.class);
	        intent.putExtra("AutoSignIn", false);
        } else {
        	intent.setClass(this, OGPhoneVerifyActivity.class);
        }
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
        finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure while inflating the preference XML or reading extras is printed and
		// swallowed, leaving the screen partly built.
		try {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.configurations);
			readIntentExtras();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// setIntent must come before readIntentExtras, since that method reads getIntent().
		setIntent(newIntent);
		readIntentExtras();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The listener is dropped while paused, so preference edits made elsewhere during that
		// time do not reach the handlers below.
		setListenerEnabled(false);
		PreferenceManager.getDefaultSharedPreferences(this).edit().apply();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Lists are filled first and the listener registered after, so the values that
		// loadPreferenceLists persists through setValue do not fire the change handlers.
		loadPreferenceLists();
		setListenerEnabled(true);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key)
	{
		// Each branch pauses the listener while it touches the screen and resumes it afterwards;
		// any exception, including a missing or mistyped preference, is printed and ignored.
		try {
			if (key.equals("c4miserver")) 
			{
				setListenerEnabled(false);
				ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
				if (pref != null) {
					pref.setSummary(sp.getString(key, ""));
				}
				setListenerEnabled(true);
			} 
			else if (key.equals("c4mislave")) 
			{
				setListenerEnabled(false);
				ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
				if (pref != null) {
					pref.setSummary(sp.getString(key, ""));
				}
				setListenerEnabled(true);
			} 
			else if (key.equals("c4miweb")) 
			{
				setListenerEnabled(false);
				ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
				if (pref != null) {
					pref.setSummary(sp.getString(key, ""));
				}
				setListenerEnabled(true);
			} 
			else if (key.equals("c4mi_webstore")) 
			{
				setListenerEnabled(false);
				ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
				if (pref != null) {
					pref.setSummary(sp.getString(key, ""));
				}
				setListenerEnabled(true);
			} 
			else if (key.equals("c4miapi")) 
			{
				setListenerEnabled(false);
				ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
				if (pref != null) {
					pref.setSummary(sp.getString(key, ""));
				}
				setListenerEnabled(true);
			} 
			else if (key.equals("c4mi_device")) 
			{
				setListenerEnabled(false);
				ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
				if (pref != null) {
					pref.setSummary(sp.getString(key, ""));
				}
				setListenerEnabled(true);
			} 
			else if (key.equals("c4missl")) 
			{
				setListenerEnabled(false);
				ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
				if (pref != null) {
					// The stored value is shown as the summary without checking it against the SSL
					// value array; the default is "0".
					String v = sp.getString(key, "0");
					Log.i("Config", "onChanged ssl=" + v);
					pref.setSummary(v + "");
				}
				setListenerEnabled(true);
			} 
			else if (key.equals("video_encode_bitrate")) 
			{
				setListenerEnabled(false);
				updateBitrateSummary(sp, key);
				setListenerEnabled(true);
			} 
			else if (key.equals("video_statistics")) 
			{
				setListenerEnabled(false);
				SwitchPreference pref = (SwitchPreference) getPreferenceScreen().findPreference(key);
				if (pref != null) {
					boolean isChecked = sp.getBoolean(key, false);
					FpsCounter.setDebugEnabled(isChecked);
				}
				setListenerEnabled(true);
			} 
			else if (key.equals("enable_stun")) 
			{
				setListenerEnabled(false);
				boolean isChecked = false;
				SwitchPreference pref = (SwitchPreference) getPreferenceScreen().findPreference(key);
				if (pref != null) {
					// This switch reads a default of true, while enable_upnp below reads false and
					// enable_relay reads true.
					isChecked = sp.getBoolean(key, true);
					DeviceAccessPolicy.INSTANCE.setP2pEnabled(isChecked);
				}
				// The listener is re-registered before the other switch is unchecked, so that
				// setChecked(false) re-enters this handler. For example, turning STUN on unchecks
				// enable_upnp, whose branch then calls setPushEnabled(false); because isChecked is
				// false there, the toggling stops.
				setListenerEnabled(true);
				
				if ( isChecked )
				{
					SwitchPreference upnpPref = (SwitchPreference) getPreferenceScreen().findPreference("enable_upnp");
					if ( upnpPref.isChecked() )
						upnpPref.setChecked(false);
				}
			}
			else if (key.equals("enable_upnp")) 
			{
				setListenerEnabled(false);
				boolean isChecked = false;
				SwitchPreference pref = (SwitchPreference) getPreferenceScreen().findPreference(key);
				if (pref != null) {
					isChecked = sp.getBoolean(key, false);
					DeviceAccessPolicy.INSTANCE.setPushEnabled(isChecked);
					// An extra boolean flag is written as true on every change of this switch,
					// whether it is turned on or off.
					sp.edit().putBoolean("upnp_closed_201804",true).apply();
					
				}
				setListenerEnabled(true);
				
				if ( isChecked )
				{
					SwitchPreference stunPref = (SwitchPreference) getPreferenceScreen().findPreference("enable_stun");
					if ( stunPref.isChecked() )
						stunPref.setChecked(false);
				}
			}
			else if (key.equals("enable_relay")) 
			{
				setListenerEnabled(false);
				SwitchPreference pref = (SwitchPreference) getPreferenceScreen().findPreference(key);
				if (pref != null) {
					boolean isChecked = sp.getBoolean(key, true);
					DeviceAccessPolicy.INSTANCE.setAlarmEnabled(isChecked);
				}
				setListenerEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * For each server list: the keys of the properties map become the entry names and each
	 * ServerEntry address becomes the entry value, in the same index order. The selected value is
	 * then chosen. In production it is always the host from RelengProperties. Otherwise the stored
	 * preference is kept only if it matches one of the addresses.
	 */
	private void loadPreferenceLists() {
		try {
			SharedPreferences sp =
					PreferenceManager.getDefaultSharedPreferences(this);

			boolean isProduction = false;
			RelengProperties prop = RelengProperties.getInstance();
			// One flag decides both which value each list shows and, further down, whether the
			// first four server lists are disabled.
			isProduction = prop.isProduction();

			String[] nameList = null;
			String[] urlList  = null;

			ListPreference serverList =
					(ListPreference) getPreferenceScreen().findPreference("c4miserver");

			if (serverList != null) {
				Log.i("Config", "find serverList");

				Map<String, RelengProperties.ServerEntry> entries = prop.getControlServers();
				nameList = new String[entries.size()];
				urlList = new String[entries.size()];
				int i = 0;

				for (Map.Entry<String, RelengProperties.ServerEntry> e : entries.entrySet()) {
					nameList[i] = e.getKey();
					urlList[i++] = e.getValue().address;
				}

				serverList.setEntries(nameList);
				serverList.setEntryValues(urlList);

				Log.i("Config", "nameList size=" + nameList.length + "; urlList size=" + urlList.length);

				// The production branch sets no summary, so the summary comes from the preference
				// XML or an earlier run of this method.
				if (isProduction) {
					serverList.setValue(prop.getControlHost());
				} else {
					String v = sp.getString("c4miserver", prop.getControlHost());
					// The match ignores case, and the stored string is kept as stored. For
					// example, a stored "HOST.A" against the address "host.a" is kept as "HOST.A".
					// A stored value that no longer appears in the list falls back to the
					// properties host.
					if (containsIgnoreCase(urlList, v)) {
						serverList.setValue(v);
						serverList.setSummary(v);
					} else {
						serverList.setValue(prop.getControlHost());
						serverList.setSummary(prop.getControlHost());
					}
				}
			}
			
			serverList =
					(ListPreference) getPreferenceScreen().findPreference("c4mislave");

			if (serverList != null) {
				Log.i("Config", "find slaveList");

				Map<String, RelengProperties.ServerEntry> entries = prop.getSlaveServers();
				nameList = new String[entries.size()];
				urlList = new String[entries.size()];
				int i = 0;

				for (Map.Entry<String, RelengProperties.ServerEntry> e : entries.entrySet()) {
					nameList[i] = e.getKey();
					urlList[i++] = e.getValue().address;
				}

				serverList.setEntries(nameList);
				serverList.setEntryValues(urlList);

				Log.i("Config", "nameList size=" + nameList.length + "; urlList size=" + urlList.length);

				if (isProduction) {
					serverList.setValue(prop.getSlaveHost());
				} else {
					String v = sp.getString("c4mislave", prop.getSlaveHost());
					if (containsIgnoreCase(urlList, v)) {
						serverList.setValue(v);
						serverList.setSummary(v);
					} else {
						serverList.setValue(prop.getSlaveHost());
						serverList.setSummary(prop.getSlaveHost());
					}
				}
			}
			
			serverList =
					(ListPreference) getPreferenceScreen().findPreference("c4miweb");

			if (serverList != null) {
				Log.i("Config", "find webList");

				Map<String, RelengProperties.ServerEntry> entries = prop.getWebServers();
				nameList = new String[entries.size()];
				urlList = new String[entries.size()];
				int i = 0;

				for (Map.Entry<String, RelengProperties.ServerEntry> e : entries.entrySet()) {
					nameList[i] = e.getKey();
					urlList[i++] = e.getValue().address;
				}

				serverList.setEntries(nameList);
				serverList.setEntryValues(urlList);

				if (isProduction) {
					serverList.setValue(prop.getWebHost());
				} else {
					String v = sp.getString("c4miweb", prop.getWebHost());

					if (containsIgnoreCase(urlList, v)) {
						serverList.setValue(v);
						serverList.setSummary(v);
					} else {
						serverList.setValue(prop.getWebHost());
						serverList.setSummary(prop.getWebHost());
					}
				}
			}
			
			serverList =
					(ListPreference) getPreferenceScreen().findPreference("c4mi_webstore");

			// Unlike the other lists, whose order follows the iteration order of the returned map,
			// this one is copied into a TreeMap, so names and their addresses appear in ascending
			// key order.
			if (serverList != null) {
				// TreeMap keeps the store server names sorted
				TreeMap<String, RelengProperties.ServerEntry> sortedList =
						new TreeMap<String, RelengProperties.ServerEntry>(prop.getWebstoreServers());

				nameList = new String[sortedList.size()];
				urlList = new String[sortedList.size()];

				int i = 0;
				for (Map.Entry<String, RelengProperties.ServerEntry> e : sortedList.entrySet()) {
					nameList[i] = e.getKey();
					urlList[i++] = e.getValue().address;
				}

				serverList.setEntries(nameList);
				serverList.setEntryValues(urlList);

				if (isProduction) {
					serverList.setValue(prop.getWebstoreHost());
				} else {
					String v = sp.getString("c4mi_webstore", prop.getWebstoreHost());

					if (containsIgnoreCase(urlList, v)) {
						serverList.setValue(v);
						serverList.setSummary(v);
					} else {
						serverList.setValue(prop.getWebstoreHost());
						serverList.setSummary(prop.getWebstoreHost());
					}
				}
			}
			
			serverList =
					(ListPreference) getPreferenceScreen().findPreference("c4miapi");

			if (serverList != null) {
				Log.i("Config", "find apiList");

				Map<String, RelengProperties.ServerEntry> entries = prop.getApiServers();
				nameList = new String[entries.size()];
				urlList = new String[entries.size()];
				int i = 0;

				for (Map.Entry<String, RelengProperties.ServerEntry> e : entries.entrySet()) {
					nameList[i] = e.getKey();
					urlList[i++] = e.getValue().address;
				}

				serverList.setEntries(nameList);
				serverList.setEntryValues(urlList);

				if (isProduction) {
					serverList.setValue(prop.getApiHost());
				} else {
					String v = sp.getString("c4miapi", prop.getApiHost());
					if (containsIgnoreCase(urlList, v)) {
						serverList.setValue(v);
						serverList.setSummary(v);
					} else {
						serverList.setValue(prop.getApiHost());
						serverList.setSummary(prop.getApiHost());
					}
				}
			}
			
			serverList =
					(ListPreference) getPreferenceScreen().findPreference("c4mi_device");

			if (serverList != null) {
				Map<String, RelengProperties.ServerEntry> entries = prop.getDeviceServers();
				nameList = new String[entries.size()];
				urlList = new String[entries.size()];
				int i = 0;

				for (Map.Entry<String, RelengProperties.ServerEntry> e : entries.entrySet()) {
					nameList[i] = e.getKey();
					urlList[i++] = e.getValue().address;
				}

				serverList.setEntries(nameList);
				serverList.setEntryValues(urlList);

				// The fallback for the device list is the webstore host name, not a value specific
				// to the device list; it is compared against the device server addresses like the
				// others.
				String defaultId = prop.getWebstoreHostName();
				if (isProduction) {
					serverList.setValue(defaultId);
				} else {
					String v = sp.getString("c4mi_device", defaultId);
					if (containsIgnoreCase(urlList, v)) {
						serverList.setValue(v);
						serverList.setSummary(v);
					} else {
						serverList.setValue(defaultId);
						serverList.setSummary(defaultId);
					}
				}
			}
			
			serverList =
					(ListPreference) getPreferenceScreen().findPreference("c4missl");

			if (serverList != null) {
				Log.i("Config", "find sslList");

				serverList.setEntries(R.array.ssl_name_array);
				serverList.setEntryValues(R.array.ssl_value_array);

				if (isProduction) {
					serverList.setValue("0");
				} else {
					// In non-production the stored value is set directly without the
					// containsIgnoreCase check that the server lists use.
					String v = sp.getString("c4missl", "0");
					serverList.setValue(v);
					serverList.setSummary(v);
				}
			}
			
			updateBitrateSummary(sp, "video_encode_bitrate");

			// Only the server, slave, web and webstore lists are locked in production; the api,
			// device and SSL lists have forced values but stay editable.
			if ( isProduction )
			{
				serverList =
						(ListPreference) getPreferenceScreen().findPreference("c4miserver");
				if (serverList != null) {
					serverList.setEnabled(false);
				}

				serverList =
						(ListPreference) getPreferenceScreen().findPreference("c4mislave");
				if (serverList != null) {
					serverList.setEnabled(false);
				}

				serverList =
						(ListPreference) getPreferenceScreen().findPreference("c4miweb");
				if (serverList != null) {
					serverList.setEnabled(false);
				}

				serverList =
						(ListPreference) getPreferenceScreen().findPreference("c4mi_webstore");
				if (serverList != null) {
					serverList.setEnabled(false);
				}
			}

			Preference pref = getPreferenceScreen().findPreference("version");
			if ( pref != null )
			{
				pref.setSummary(prop.getFullVersion());
			}
			pref = getPreferenceScreen().findPreference("revision");
			if ( pref != null )
			{
				pref.setSummary(prop.getRevision());
			}
			pref = getPreferenceScreen().findPreference("buildid");
			if ( pref != null )
			{
				pref.setSummary(prop.getBuildId());
			}

			// reset is called only after every read from prop above is done.
			prop.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false for an empty array, and for a null v, since equalsIgnoreCase(null) is false.
	 */
	private boolean containsIgnoreCase(String[] list, String v) {
		for (String s : list) {
			if (s.equalsIgnoreCase(v)) {
				return true;
			}
		}
		return false;
	}

	private void updateBitrateSummary(SharedPreferences sp, String key) {
		ListPreference pref = (ListPreference) getPreferenceScreen().findPreference(key);
		if (pref != null) {
			// With no stored value, the summary reads "96000 bps".
			String v = sp.getString(key, "96000");
			pref.setSummary(v + " bps");
		}
	}

	@Override
	public boolean onPreferenceClick(Preference pref)
	{
		// Reports every click as handled without acting on it.
		return true;
	}
}
