/*
 * Lets the user pick an alias for a room (type "opu") or for one of its devices from a fixed name
 * pool. onCreate reads the type, OPU_UID and SENSOR_UID extras and gathers the aliases already in
 * use. onResume finds the room and, if needed, the device, then gives an AliasListAdapter the name
 * pool, the used set and this activity as its AliasListener. The check action validates the chosen
 * alias with isAliasTaken and hands it to the subclass's saveAlias. While resumed the activity
 * observes DeviceManager and closes when the update is acknowledged.
 */
package com.ralvovo.dragon.alias;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionItem;
import com.ralvovo.dragon.adapter.AliasListAdapter;
import com.ralvovo.model.SiteTree;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import app.control.AppSession;
import app.control.DeviceManager;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

public abstract class AliasActivity extends BaseActivity implements AliasResources.AliasListener, Observer
{

	private static final String TAG = ControlPagerActivity.class.getSimpleName();
	// Views
	private TextView descriptionView;
	private ActionBar actionBar;
	private ListView aliasList;

	/**
	 * Latest choice reported through onAliasChanged; null means nothing was picked, and the check
	 * action then just closes the screen.
	 */
	private String alias = null;
	private String opuUid = null;
	private String sensorUid = null;
	private String sensorType;
	/**
	 * Filled once in onCreate by loadUsedAliases and handed to the adapter in every onResume.
	 */
	private HashSet<String> usedAliases = new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setOnActionBarListener(new ActionListener());
		actionBar.addItemOfType(ActionItem.ActionType.Check, R.id.action_bar_check);

		descriptionView = (TextView) findViewById(R.id.description);
		aliasList = (ListView) findViewById(R.id.alias_list);

		// The type selects both the name pool and which existing aliases count as used; "opu"
		// means the room itself is being named.
		Intent intent = getIntent();
		sensorType = intent.getStringExtra("type");
		opuUid = intent.getStringExtra("OPU_UID");
		sensorUid = intent.getStringExtra("SENSOR_UID");

		// Depends on sensorType, so it must run after the extras are read.
		loadUsedAliases();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		DeviceManager.getInstance().deleteObserver(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Added here and removed in onPause, so update only runs while the screen is in front.
		DeviceManager.getInstance().addObserver(this);

		// Without a type no adapter is set and the list stays empty.
		if ((sensorType == null) || (sensorType.isEmpty()))
		{
			return;
		}

		// Subclasses return -1 when they have no description for the type, leaving the layout's
		// text in place.
		int id = getTitleResId(sensorType);
		if (id != -1)
		{
			descriptionView.setText(id);
		}

		SiteTree site = getAssistantConfig();
		SiteTree.SiteRoom opu = null;

		// The first room whose id equals opuUid wins.
		if ((site.getRooms() != null) && (site.getRooms().size() > 0))
		{
			ArrayList<SiteTree.SiteRoom> rooms = site.getRooms();
			for (int ii = 0; ii < rooms.size(); ii++)
			{
				SiteTree.SiteRoom room = rooms.get(ii);
				if (opuUid.equals(room.getRoomId()))
				{
					opu = room;
					break;
				}
			}
		}

		// Without a matching room no adapter or title is set; the error is logged only when the
		// device is not connected.
		if (opu == null)
		{
			if (!AppSession.isDeviceConnected())
			{
				Log.e(TAG, "OPU is null");
			}
			return;
		}

		SiteTree.SiteDevice sensor = null;

		// For "opu", or when no sensor id was passed, sensor stays null, the adapter works on the
		// room and the title shows the room name.
		if ((sensorUid != null) && (!sensorUid.isEmpty()))
		{
			if (!"opu".equals(sensorType))
			{
				ArrayList<SiteTree.SiteDevice> sensors = opu.getDevices();
				for (int jj = 0; jj < sensors.size(); jj++)
				{
					SiteTree.SiteDevice s = sensors.get(jj);
					if (sensorUid.equals(s.getSensorId()))
					{
						sensor = s;
						break;
					}
				}
			}
		}

		// Null for unknown types; the pools also stay null until AliasResources.loadEnglishNames
		// has run.
		String[] namePool = getTypeNames(sensorType);

		AliasListAdapter adapter = new AliasListAdapter(this, opu, sensor, namePool, usedAliases);

		adapter.setListener(this);
		aliasList.setAdapter(adapter);
		actionBar.setTitle((sensor == null) ? opu.getRoomName() : sensor.getSensorName());
	}

	/**
	 * Room tags count as used for "opu"; for device types it is the sensor values of devices of
	 * the same kind. The type test ignores case, but the note passed on is fixed: "Meter Switch"
	 * and "Switch" both collect from devices noted "Switch". Any other type leaves the set empty,
	 * and empty tags are skipped.
	 */
	private void loadUsedAliases()
	{
		SiteTree site = getAssistantConfig();

		if ((site == null) || (sensorType == null))
		{
			return;
		}

		if (sensorType.equalsIgnoreCase("opu"))
		{
			ArrayList<SiteTree.SiteRoom> rooms = site.getRooms();
			for (int ii = 0; ii < rooms.size(); ii++)
			{
				SiteTree.SiteRoom room = rooms.get(ii);
				if (!room.getRoomTag().isEmpty())
				{
					usedAliases.add(room.getRoomTag());
				}
			}
		} else if (sensorType.equalsIgnoreCase("Switch"))
		{
			collectUsedAliases(site, "Switch");
		} else if (sensorType.equalsIgnoreCase("Meter Switch"))
		{
			collectUsedAliases(site, "Switch");
		} else if (sensorType.equalsIgnoreCase("DoorLock"))
		{
			collectUsedAliases(site, "DoorLock");
		} else if (sensorType.equalsIgnoreCase("Wifi Garage Opener"))
		{
			collectUsedAliases(site, "Wifi Garage Opener");
		}
	}

	/**
	 * Walks every room, fetches its devices through site.getDevicesByRoom and adds each non-empty
	 * sensor value whose note equals the type exactly, case included. Repeated values collapse
	 * into one set entry.
	 */
	private void collectUsedAliases(SiteTree site, String type)
	{
		ArrayList<SiteTree.SiteRoom> rooms = site.getRooms();
		for (int ii = 0; ii < rooms.size(); ii++)
		{
			SiteTree.SiteRoom room = rooms.get(ii);
			ArrayList<SiteTree.SiteDevice> devices = site.getDevicesByRoom(room.getRoomId());
			for (int jj = 0; jj < devices.size(); jj++)
			{
				SiteTree.SiteDevice device = devices.get(jj);
				if (device.getSensorNote().equals(type))
				{
					if (!device.getSensorValue().isEmpty())
					{
						usedAliases.add(device.getSensorValue());
					}
				}
			}
		}
	}

	/**
	 * Maps the type in two steps: first to a number, then to a pool. Unlike loadUsedAliases this
	 * string switch is case-sensitive, so "switch" gives null. Example: "Meter Switch" maps to 3,
	 * which shares smartplugNames with "Switch" (2). onResume only calls this with a non-empty
	 * type.
	 */
	private String[] getTypeNames(String sensorType)
	{
		int type = -1;
		String[] namePool = null;
		switch (sensorType)
		{
			case "opu":
				type = 0;
				break;

			case "Switch":
				type = 2;
				break;

			case "Wifi Garage Opener":
				type = 1;
				break;

			case "Meter Switch":
				type = 3;
				break;

			case "DoorLock":
				type = 4;
				break;

			default:
				type = -1;
				break;
		}

		switch (type)
		{
			case 0:
			{
				namePool = AliasResources.opuNames;
				break;
			}

			case 1:
			{
				namePool = AliasResources.doorOpenerNames;
				break;
			}

			case 2:
			case 3:
				namePool = AliasResources.smartplugNames;
				break;
			case 4:
				namePool = AliasResources.doorLockerNames;
				break;

			default:
				namePool = null;
				break;
		}

		return namePool;
	}

	/**
	 * Called by DeviceManager for each notification, with data used as a Packet. Only
	 * UPDATE_DEVICE_ALIAS_ACK closes the screen; other groups are ignored.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		Packet packet = (Packet) data;
		if (packet.getGroupName().equals("UPDATE_DEVICE_ALIAS_ACK"))
		{
			FileUtils.ignoreLog(packet);
			finish();
		}
	}

	/**
	 * itemId -1 closes the screen at once; any other id is handled as the check action.
	 */
	class ActionListener implements ActionBar.OnActionBarListener
	{
		@Override
		public void onActionBarItemClick(int itemId)
		{
			if (itemId == -1)
			{
				finish();
			} else
			{
				// With no selection, or when isAliasTaken says true, the screen closes without
				// saving. saveAlias gets opuUid only for room aliases; for device aliases its
				// first argument is null and sensorUid names the target.
				if (alias != null)
				{
					if (!isAliasTaken()) {
						String opu;
						if ((sensorUid != null) && (!sensorUid.isEmpty()))
						{
							opu = null;
						} else
						{
							opu = opuUid;
						}

						saveAlias(opu, sensorUid, alias);
					} else
					{
						finish();
					}
				} else
				{
					finish();
				}
			}
		}
	}

	// Returns true when the chosen alias is already set on this device or is used by another one
	private boolean isAliasTaken()
	{

		// An empty alias is never reported as taken, so it reaches saveAlias.
		if (alias.isEmpty())
			return false;
		String value = null;
		int ii;
		SiteTree site = getAssistantConfig();
		// For devices, only devices in the same room whose note equals sensorType are compared.
		// For rooms, the tags of every room are compared.
		if (!"opu".equals(sensorType))
		{
			SiteTree.SiteRoom opu = null;
			ArrayList<SiteTree.SiteRoom> rooms = site.getRooms();
			for (ii = 0; ii < rooms.size(); ii++)
			{
				SiteTree.SiteRoom room = rooms.get(ii);
				if (opuUid.equals(room.getRoomId()))
				{
					opu = room;
					break;
				}
			}
			if (opu != null)
			{
				ArrayList<SiteTree.SiteDevice> sensors = opu.getDevices();
				for (ii = 0; ii < sensors.size(); ii++)
				{
					SiteTree.SiteDevice sensor = sensors.get(ii);
					if (sensor.getSensorNote().equals(sensorType))
					{
						value = sensor.getSensorValue();
						if ((value != null) && (alias.equals(value)))
						{
							// A match on this same device returns true without a toast, so the
							// check action closes with no save; a match on another device also
							// shows a toast naming it.
							if (sensorUid.equals(sensor.getSensorId()))
								return true;
							else
							{
								Toast.makeText(AliasActivity.this, alias + " is conflict with " + sensor.getSensorName(),
										Toast.LENGTH_SHORT).show();
								return true;
							}
						}
					}
				}
			}
		} else
		{
			ArrayList<SiteTree.SiteRoom> rooms = site.getRooms();
			for (ii = 0; ii < rooms.size(); ii++)
			{
				SiteTree.SiteRoom room = rooms.get(ii);
				value = room.getRoomTag();
				if ((value != null) && (alias.equals(value)))
				{
					if (opuUid.equals(room.getRoomId()))
						return true;
					else
					{
						Toast.makeText(AliasActivity.this, alias + " is conflict with " + room.getRoomName(),
								Toast.LENGTH_SHORT).show();
						return true;
					}
				}
			}
		}
		// Also reached when no room matches opuUid.
		return false;
	}

	@Override
	public void onAliasChanged(String newAlias)
	{
		alias = newAlias;
	}

	protected abstract int getLayoutId();

	protected abstract SiteTree getAssistantConfig();

	/**
	 * Receives a null room id for device aliases (see ActionListener); the alias may be empty.
	 */
	protected abstract void saveAlias(String opuUid, String sensorUid, String newAlais);

	/**
	 * Must return -1 when there is no description resource for the type.
	 */
	protected abstract int getTitleResId(String sensor);

}
