/*
 * Keeps an in-memory list of contact groups, one DeviceGroup per unit uid, each holding
 * SensorDevice entries whose fields carry contact data: first name in agent, last name in message,
 * phone number in summary and description in detail. Incoming packets reach handle, which
 * dispatches on the group name either to a full list replace or to a single add, remove or rename.
 * It then notifies Observers with the packet, at once for lists and 1.5 seconds later for single
 * edits. requestPhoneList adds an empty group and sends GET_PHONE_LIST. Reads and edits of owners
 * go through the lock object, while observer notification runs outside it.
 */
package app.control;

import android.util.Log;

import com.ralvovo.model.DeviceGroup;
import com.ralvovo.model.Device;
import com.ralvovo.model.SensorDevice;

import app.listener.CommandHandler;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.field.KeyValueItem;
import app.proto.packet.Packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class ContactManager extends Observable implements CommandHandler
{
	/**
	 * Lazily created singleton shared by the packet handler and the public getters.
	 */
	private static ContactManager instance = null;
	
	public static ContactManager getInstance()
	{
		if( null == instance )
			instance = new ContactManager();
		return instance;
	}
	
	private String tag = ContactManager.class.getSimpleName();
	
	/**
	 * Groups are identified by getName(), which holds the unit uid. parsePhoneList replaces
	 * entries and then filters the list to the units DeviceManager currently returns.
	 */
	private ArrayList<DeviceGroup> owners = new ArrayList<DeviceGroup>();
	
	/**
	 * Set only while parsing a HOTLINE_LIST packet, under the lock; getHotlineUid reads it without
	 * the lock.
	 */
	private String hotlineUid;
	
	/**
	 * Guards owners for every method that reads or edits it. Java monitors are reentrant, so the
	 * nested path parsePhoneList to rebuildOwners to getOwners and clear does not block itself.
	 */
	private final Object lock = new Object();
	
	@Override
	public void handle(Packet packet)
	{
		try
		{
			String name = packet.getGroupName();
			// Packets with no group name are ignored; names are compared case-insensitively.
			if( null == name || name.length() == 0 )
				return;
			if( name.equalsIgnoreCase("PHONE_LIST") || name.equalsIgnoreCase("HOTLINE_LIST") )
			{
				parsePhoneList(packet);
				notifyChanged(packet);
			}
			else if( name.equalsIgnoreCase("ADD_CONTACT") )
			{
				addContact(packet);
				// Single edits are announced through notifyLater after 1500 ms, whereas full lists
				// are announced immediately.
				notifyLater(packet);
			}
			else if( name.equalsIgnoreCase("REMOVE_CONTACT") )
			{
				removeContact(packet);
				notifyLater(packet);
			}
			else if( name.equalsIgnoreCase("RENAME_CONTACT") )
			{
				renameContact(packet);
				notifyLater(packet);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Finds the contact by OPU_UID and CONTACT_ID and overwrites its names, phone number and
	 * description, returning after the first match. If OPU_UID or CONTACT_ID is absent, equals
	 * throws and the catch logs it, leaving the list unchanged.
	 */
	private void renameContact(Packet packet)
	{
		synchronized(lock)
		{
			try
			{
				String opuUid = packet.lookupValue("OPU_UID");
				String id = packet.lookupValue("CONTACT_ID");
				String first = packet.lookupValue("CONTACT_FIRST_NAME");
				String last = packet.lookupValue("CONTACT_LAST_NAME");
				String phoneNumber = packet.lookupValue("PHONE_NUM");
				String description = packet.lookupValue("DESCRIPTION");
				
				for( DeviceGroup owner : owners )
				{
					if( opuUid.equals(owner.getName()) )
					{
						for( SensorDevice contactInfo : owner.getDevices() )
						{
							if( id.equals(contactInfo.getSensor()) )
							{
								contactInfo.setAgent(first);
								contactInfo.setMessage(last);
								contactInfo.setSummary(phoneNumber);
								contactInfo.setDetail(description);
								return;
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the key/value items in order as a flat stream. OWNER starts a new group, OPU_UID names
	 * it, and each CONTACT_ID starts a contact that the following keys fill in until the next
	 * CONTACT_ID. Example: OWNER, OPU_UID=7, CONTACT_ID=a, PHONE_NUM=1, CONTACT_ID=b yields group
	 * 7 with contact a (summary 1) and contact b.
	 */
	private void parsePhoneList(Packet packet)
	{
		synchronized(lock)
		{
			try
			{
				ArrayList<SensorDevice> contacts = new ArrayList<SensorDevice>();
				List<KeyValueItem> children = packet.getKeyValues().getItems();
				
				DeviceGroup newOwner = null;
				SensorDevice tempContact = null;
				// Last OPU_UID seen. It is used below to find the group to replace, even when no
				// OWNER key created newOwner.
				String opuUid = "";
				
				for( KeyValueItem keyValue : children )
				{
					String key = keyValue.getKey();
					String value = keyValue.getValue();
					Log.i(tag, "Key/Value=" + key + "/" + value);
					if( key.equals("OWNER") )
					{
						newOwner = new DeviceGroup();
						newOwner.ignoreUpdate(value);
						continue;
					}
					if( key.equals("OPU_UID") )
					{
						if( newOwner != null )
							newOwner.setName(value);
						// Only the HOTLINE_LIST variant records the hotline uid; PHONE_LIST leaves
						// it unchanged.
						if( packet.getGroupName().equals("HOTLINE_LIST") )
							hotlineUid = value;
						opuUid = value;
						continue;
					}
					if( key.equals("CONTACT_ID") )
					{
						tempContact = new SensorDevice();
						tempContact.setSensor(value);
						// The contact is added to the list when it is created, so later keys
						// mutate the instance already held in contacts.
						contacts.add(tempContact);
						continue;
					}
					if( key.equals("CONTACT_FIRST_NAME") )
					{
						if( tempContact != null )
							tempContact.setAgent(value);
						continue;
					}
					if( key.equals("CONTACT_LAST_NAME") )
					{
						if( tempContact != null )
							tempContact.setMessage(value);
						continue;
					}
					if( key.equals("PHONE_NUM") )
					{
						if( tempContact != null )
							tempContact.setSummary(value);
						continue;
					}
					if( key.equals("WITH_COUNTRY_CODE") )
					{
						if( tempContact != null )
							tempContact.setTitle(value);
						continue;
					}
					if( key.equals("DESCRIPTION") )
					{
						if( tempContact != null )
							tempContact.setDetail(value);
						continue;
					}
					if( key.equals("IS_VALID") )
					{
						if( tempContact != null )
							tempContact.setEnabled((value != null && value.equals("1")) ? true : false);
						continue;
					}
					if( key.equals("TYPE") )
					{
						if( tempContact != null )
							tempContact.setId(value);
						continue;
					}
					if( key.equals("NOTIFY_BY") )
					{
						if( tempContact != null )
							tempContact.setLevel(Integer.valueOf(value));
						continue;
					}
					if( key.equals("ENABLE") )
					{
						if( tempContact != null )
							tempContact.setExtra(value);
						continue;
					}
				}
				
				// A packet without OWNER yields no group, so no group is added or replaced, though
				// rebuildOwners below still runs and may drop groups.
				if( newOwner != null )
					newOwner.setDevices(contacts);
				
				boolean exists = false;
				// A group with the same uid is removed and the new one appended. The loop breaks
				// right after changing the list, so iteration never continues over the modified
				// list.
				for( DeviceGroup deviceGroup : owners )
				{
					if( newOwner != null && deviceGroup.getName().equals(opuUid) )
					{
						exists = true;
						owners.remove(deviceGroup);
						// The label takes the unit's model from DeviceManager when one is known.
						Device opu = DeviceManager.getInstance().findOpuByUid(opuUid);
						if( opu != null && opu.getModel() != null )
							newOwner.setLabel(opu.getModel());
						owners.add(newOwner);
						break;
					}
				}
				
				if( !exists && newOwner != null )
				{
					Device opu = DeviceManager.getInstance().findOpuByUid(opuUid);
					if( opu != null && opu.getModel() != null )
						newOwner.setLabel(opu.getModel());
					owners.add(newOwner);
				}
				
				// rebuild the owners with filter check
				rebuildOwners();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rebuilds owners in the order of DeviceManager's filtered units, keeping only groups whose
	 * name equals a unit address. Groups for other units are dropped. It works from the snapshot
	 * returned by getOwners because clear empties the live list first, and it runs under the
	 * caller's lock.
	 */
	private void rebuildOwners()
	{
		ArrayList<Device> opus = DeviceManager.getInstance().getFilteredOpus();
		ArrayList<DeviceGroup> previous = getOwners();
		clear();
		for( Device opu : opus )
		{
			for( DeviceGroup deviceGroup : previous )
			{
				if( opu.getAddress().equals(deviceGroup.getName()) )
				{
					owners.add(deviceGroup);
					break;
				}
			}
		}
	}
	
	/**
	 * setChanged must come first, because Observable.notifyObservers does nothing unless the
	 * changed flag is set.
	 */
	public void notifyChanged(Packet packet)
	{
		setChanged();
		notifyObservers(packet);
	}
	
	/**
	 * Appends a contact built from the packet to the group named by OUID, unless that group
	 * already has a contact with the same CONTACT_ID. No group is created when none matches, so
	 * the add is dropped.
	 */
	private void addContact(Packet packet)
	{
		synchronized(lock)
		{
			try
			{
				String opuUid = packet.lookupValue("OUID");
				String type = packet.lookupValue("TYPE");
				String first = packet.lookupValue("CONTACT_FIRST_NAME");
				String last = packet.lookupValue("CONTACT_LAST_NAME");
				String id = packet.lookupValue("CONTACT_ID");
				String phoneNumber = packet.lookupValue("PHONE_NUM");
				String withCountryCode = packet.lookupValue("WITH_COUNTRY_CODE");
				String description = packet.lookupValue("DESCRIPTION");
				String notifyBy = packet.lookupValue("NOTIFY_BY");

				// A missing or non-numeric NOTIFY_BY throws here, before any change to the list.
				SensorDevice contact = new SensorDevice(type, id, first, last, phoneNumber, withCountryCode, description, Integer.valueOf(notifyBy));
				for( DeviceGroup owner : owners )
				{
					if( opuUid.equals(owner.getName()) )
					{
						ArrayList<SensorDevice> devices = owner.getDevices();
						boolean existed = false;
						for( SensorDevice device : devices )
						{
							if( device.getSensor().equals(id) )
							{
								existed = true;
								Log.i(tag, "ContactInfo(" + id + ") already existed");
								break;
							}
						}
						if( !existed )
							devices.add(contact);
						break;
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs notifyChanged once, 1500 ms later, on a new Timer thread, then cancels the timer so
	 * that thread ends. Observers are therefore called off the caller's thread.
	 */
	private void notifyLater(final Packet packet)
	{
		final Timer timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					notifyChanged(packet);
				}
				finally
				{
					timer.cancel();
				}
			}
		}, 1500);
	}
	
	/**
	 * Visits every group named by OUID and removes the contact with CONTACT_ID; if several
	 * contacts share that id, the last one found is removed. When none matches, sd stays null and
	 * ArrayList.remove(null) leaves the list unchanged.
	 */
	public void removeContact(Packet packet)
	{
		synchronized(lock)
		{
			try
			{
				String opuUid = packet.lookupValue("OUID");
				
				String contactId = packet.lookupValue("CONTACT_ID");
				
				for( DeviceGroup owner : owners )
				{
					if( opuUid.equals(owner.getName()) )
					{
						SensorDevice sd = null;
						ArrayList<SensorDevice> devices = owner.getDevices();
						for( SensorDevice device : devices )
						{
							if( contactId.equals(device.getSensor()) )
								sd = device;
						}
						devices.remove(sd);
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes sure a group exists for the uid, labelled with the unit model when known, then sends
	 * GET_PHONE_LIST addressed to that uid. The two try blocks are separate, so a failure while
	 * creating the group still lets the request go out.
	 */
	public void requestPhoneList(String deviceUid)
	{
		synchronized(lock)
		{
			try
			{
				DeviceGroup owner = findOwner(deviceUid);
				if( owner == null )
				{
					owner = new DeviceGroup();
					owner.setName(deviceUid);
					Device opu = DeviceManager.getInstance().findOpuByUid(owner.getName());
					if( opu != null && opu.getModel() != null )
						owner.setLabel(opu.getModel());
					owners.add(owner);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				Packet packet = AppSession.createConnection(1, ServiceCategory.MANAGEMENT, CommandType.PUSH_TO_ONE_IMMED);
				packet.setGroupName("GET_PHONE_LIST");
				packet.addKeyValue("OPU_UID", deviceUid);
				MessageSender.getInstance().sendMessage(packet);
				Log.i(tag, "send GET_PHONE_LIST--->");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void clear()
	{
		synchronized(lock)
		{
			try
			{
				owners.clear();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the live group rather than a copy, so callers see later edits to its devices.
	 * Returns null when no group matches, or when opuUid is null (the exception is caught).
	 */
	public DeviceGroup findOwner(String opuUid)
	{
		synchronized(lock)
		{
			try
			{
				for( DeviceGroup owner : owners )
				{
					if( opuUid.equals(owner.getName()) )
						return owner;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public ArrayList<DeviceGroup> getOwners()
	{
		synchronized(lock)
		{
			try
			{
				// Shallow clone: the list object is new but holds the same DeviceGroup instances.
				return (ArrayList<DeviceGroup>) owners.clone();
			}
			catch(Exception e)
			{
			}
		}
		return null;
	}

	public String getHotlineUid()
	{
		return hotlineUid;
	}

	/**
	 * Sends an add request through ContactCommands only when hasContact finds no match, and
	 * reports whether it sent one. It does not change owners itself.
	 */
	public boolean addContactIfAbsent(String opuUid, String type, String first, String last, String id, String summary, String title,
			int level)
	{
		if( !hasContact(opuUid, last, summary) )
		{
			ContactCommands.getInstance().addContact(opuUid, type, first, last, id, summary, title, level);
			return true;
		}
		return false;
	}

	/**
	 * True when a contact in a group named opuUid has both summary and id equal to the arguments.
	 * A stored contact with a null summary or id makes equals throw to the caller, since nothing
	 * here catches it.
	 */
	private boolean hasContact(String opuUid, String summary, String id)
	{
		synchronized(lock)
		{
			for( DeviceGroup owner : owners )
			{
				if( !owner.getName().equals(opuUid) )
					continue;
				for( SensorDevice sensor : owner.getDevices() )
				{
					if( sensor.getSummary().equals(summary) && sensor.getId().equals(id) )
						return true;
				}
			}
		}

		return false;
	}
}
