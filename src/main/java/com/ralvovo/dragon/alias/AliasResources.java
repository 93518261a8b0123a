/*
 * Holds the alias name pools as static arrays, always read with English resources whatever the
 * device locale is. loadEnglishNames switches the resource configuration to "en", reads the four
 * arrays and then restores the previous locale. A static flag makes the switch run once per
 * process.
 */
package com.ralvovo.dragon.alias;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.ralvovo.wwalarmdragon.R;

import java.util.Locale;

public class AliasResources
{

	public static String[] opuNames;
	public static String[] smartplugNames;
	public static String[] doorOpenerNames;
	public static String[] doorLockerNames;

	/**
	 * Set before loading, so every later call returns immediately.
	 */
	private static Boolean localized = false;

	public static void loadEnglishNames(Activity activity)
	{
		if (localized)
		{
			return;
		}

		localized = true;

		// Save the default locale
		Resources res = activity.getResources();
		Configuration config = res.getConfiguration();
		Locale defaultLocale = config.locale;

		// Change the default locale to English
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// setLocale exists from API 17 on; older versions assign the locale field directly.
			config.setLocale(new Locale("en"));
		} else
		{
			config.locale = new Locale("en");
		}
		res.updateConfiguration(config, null);
		loadNameArrays(res);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			config.setLocale(defaultLocale);
		} else
		{
			config.locale = defaultLocale;
		}
		// Restores the saved locale so the rest of the app keeps showing localized strings.
		res.updateConfiguration(config, null);
	}

	/**
	 * Each array is read only while still null, so once loaded it is kept for the life of the
	 * process.
	 */
	private static void loadNameArrays(Resources res)
	{
		if (opuNames == null)
		{
			opuNames = res.getStringArray(R.array.echo_opu_name);
		}

		if (smartplugNames == null)
		{
			smartplugNames = res.getStringArray(R.array.echo_smartplug_name);
		}

		if (doorOpenerNames == null)
		{
			doorOpenerNames = res.getStringArray(R.array.echo_door_opener_name);
		}

		if (doorLockerNames == null)
		{
			doorLockerNames = res.getStringArray(R.array.echo_door_locker_name);
		}
	}

	/**
	 * Implemented by AliasActivity, which stores each alias it receives as its current choice.
	 */
	public interface AliasListener
	{
		public void onAliasChanged(String alias);
	}
}
