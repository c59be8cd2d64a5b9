/*
 * Persists the app's state in one private SharedPreferences file. Notifications, registrations,
 * per-registration extras and the dead, favorite and survey id lists are each kept as a JSON
 * string that every call re-parses and rewrites whole. New notes arrive through addNotification,
 * either singly with a system alert or in bulk from syncNotifications without one. Each addition
 * tidies the list, drops duplicate ids, keeps the list sorted newest first, updates the survey
 * counters and raises a dirty flag. Tidying moves expired, surplus or deleted notes onto the dead
 * list, which later syncs check before re-adding anything. Registration data merges server lists
 * with local ones and feeds logo lookup and circular cropping, and notification changes are
 * announced to listeners through the instance's Handler.
 */
package com.galnolor.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.galnolor.App;
import com.galnolor.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods marked synchronized lock on the instance, so the read-modify-write of a stored JSON
 * string in one of them cannot interleave with another synchronized method on the same Datastore.
 * Nested calls, such as addNotification calling setPref, re-enter the same lock.
 */
public class Datastore
{
	/**
	 * Name of the private preferences file opened in the constructor; every key below is stored in
	 * that one file.
	 */
	public static final String PREF_KEY = "galnolor_prefs";
	public static final String REGISTRATIONS_KEY = "registrations_key";
	public static final String REGISTRATIONS_DIRTY_KEY = "registrations_dirty_key";
	public static final String NOTIFICATIONS_KEY = "notifications_key";
	public static final String DEAD_NOTIFICATIONS_KEY = "dead_notifications_key";
	public static final String FAVORITE_NOTIFICATIONS_KEY = "favorite_notifications_key";
	public static final String CONFIG_KEY = "config_key";
	public static final String AUTO_LOGIN_DONE_KEY = "auto_login_done";
	public static final String C2DM_ID_KEY = "c2dm_id";
	/**
	 * Read with a default of true, and a true value lets adjustSound attach a sound to alerts.
	 */
	public static final String SOUND_ENABLED_KEY = "sound_disabled";
	public static final String QUIET_TIME_ENABLED_KEY = "quiet_time_enabled";
	/**
	 * Quiet-time start and end are stored as HH:mm strings and parsed by isQuietTimeInEffect.
	 */
	public static final String QUIET_TIME_START_KEY = "quiet_time_start";
	public static final String QUIET_TIME_END_KEY = "quiet_time_end";
	/**
	 * Holds the server timestamp string saved by syncNotifications after a successful poll.
	 */
	public static final String LAST_NOTIFICATIONS_SYNC_TIMESTAMP_KEY = "last_notify_sync";
	public static final String LAST_SYNC_KEY = "last_sync";
	public static final String LAST_NOTIFY_ID_KEY = "last_notify_id";
	public static final String BKG_SYNC_KEY = "bkg_sync";
	public static final String BKG_REG_LIST_KEY = "bkg_reg_list";
	public static final String BKG_LAST_NOTIFY_SYNC_KEY = "bkg_last_notify_sync";
	public static final String LOCATION_DISABLED_KEY = "location_disabled";
	public static final String REGISTRATION_EXTRAS_KEY = "registration_extras_key";
	public static final String SURVEY_NOTIFICATIONS_KEY = "survey_notifications";
	public static final String NOTES_PANEL_RUN_KEY = "notes_panel_run";
	
	
	
	
	/**
	 * 3600000 ms is one hour.
	 */
	public static final long LAST_NOTIFY_SYNC_OFFSET = 3600000;
	
	/**
	 * Set to true after every change that syncNotifications, addNotification, tidyNotifications or
	 * setNotificationRead writes to the stored notification list.
	 */
	public static final String NOTIFY_DIRTY_KEY = "notify_dirty_key";
	/**
	 * NOTIFY_TIMESTAMP_VAL and the keys after it name fields of a stored notification.
	 * NOTIFY_SYNC_TIMESTAMP_VAL instead names the timestamp field of a raw server message, read
	 * both at its top level and as an object on each raw note.
	 */
	public static final String NOTIFY_TIMESTAMP_VAL = "ar_timestamp";
	public static final String NOTIFY_SYNC_TIMESTAMP_VAL = "timestamp";
	public static final String NOTIFY_WEBREG_VAL = "ar_webreg";
	/**
	 * Note ids are read as longs by most methods, stored as a string by convertNotification and
	 * compared as text by contains. JSONObject's getLong and optLong parse numeric strings, so
	 * both forms work.
	 */
	public static final String NOTIFY_ID_VAL = "ar_note";
	public static final String NOTIFY_APP_KEY_KEY = "ar_app_key";
	public static final String NOTIFY_APP_NAME_VAL = "ar_app_name";
	public static final String NOTIFY_SOUND_VAL = "sound";
	public static final String NOTIFY_WELCOME_KEY = "welcome";
	public static final String NOTIFY_ALERT_VAL = "alert";
	public static final String NOTIFY_URL_VAL = "url";
	public static final String NOTIFY_INFO_KEY = "info";
	public static final String NOTIFY_BODY_TEXT_VAL = "body";
	public static final String NOTIFY_READ_KEY = "read";
	public static final String NOTIFY_COLOR_KEY = "color";
	public static final String NOTIFY_IMAGE_URL_VAL = "imageURL";
	
	/**
	 * Field names of a registration object. hasLogo, enabled and appKey drive logo lookup, enabled
	 * filtering and matching by key.
	 */
	public static final String HAS_LOGO_VAL = "hasLogo";
	public static final String ENABLED_VAL = "enabled";
	public static final String APP_KEY_VAL = "appKey";
	public static final String APP_NAME_VAL = "appName";
	public static final String SOUNDS_ENABLED_VAL = "sounds_enabled";
	public static final String REG_VAL_LOCATION_MODE = "location_mode";
	public static final String TAGS_EDITABLE_VAL = "tags_editable";
	public static final String AVAILABLE_TAGS_VAL = "available_tags";
	/**
	 * Field names of a registration-extras entry. Each entry is keyed by appKey and holds the
	 * enabled and from-URL tag lists, the alert counter and the last survey time.
	 */
	public static final String ENABLED_TAGS_VAL = "enabledTags";
	public static final String TAGS_FROM_URLS_VAL = "tagsFromURLs";
	public static final String EXTRA_ALERT_COUNT_VAL = "alertCount";
	public static final String EXTRA_LAST_SURVEY_TIME = "lastSurveyTime";
	
	
	/**
	 * Static, so listeners are shared by every Datastore instance. Adding, removing and iterating
	 * all lock this Vector.
	 */
	private static Vector<NotificationChangeListener> mNotificationChangeListeners = new Vector<NotificationChangeListener>();
	
	private static final String REGISTRATIONS = "registrations";
	private static final String NOTIFICATIONS = "notifications";
	/**
	 * Empty shapes used when a key has never been written. The dead, favorites and survey lists
	 * reuse the notifications shape and keep their arrays under the notifications key.
	 */
	private static final String DEFAULT_REGISTRATIONS = "{\"registrations\":[]}";
	private static final String DEFAULT_NOTIFICATIONS = "{\"notifications\":[]}";
	private static final String DEFAULT_REGISTRATION_EXTRAS = "[]";
	private static final String DEFAULT_SOUND_NAME = "default";
	private static final long MONTH_MILLIS = 1000L * 60L * 60L * 24L * 31L; //message expiration duration - 31 days
	private static final long WEEK_MILLIS = 1000L * 60L * 60L * 24L * 7; //minimum interval between surveys - 7 days
	
	/**
	 * Alert count per registration at which determineIfNewNoteGetsSurvey starts offering surveys.
	 */
	private static final int MAX_NOTIFICATIONS_UNTIL_SURVEYS = 20;
	/**
	 * Upper bound on kept notes in tidyNotifications; putOnDeadList also uses it to decide how far
	 * to trim the dead list.
	 */
	private static final int MAX_NOTIFICATIONS = 50; //purge threshold
	
	/**
	 * Logo caches keyed by appKey: decoded files and circle-cropped versions. Each entry is built
	 * on its first request and returned directly afterwards.
	 */
	private HashMap<String, BitmapDrawable> mCroppedLogos = new HashMap<String, BitmapDrawable>();
	private HashMap<String, BitmapDrawable> mRawLogos = new HashMap<String, BitmapDrawable>();
	/**
	 * Mask bitmaps decoded on the first crop and reused for every later one.
	 */
	private Bitmap mCircleMask = null;
	private Bitmap mMaskCircleOuter = null;
	
	/**
	 * Dead-list length at which putOnDeadList trims old entries before appending.
	 */
	private int MAX_DEAD = 200;
	
	private SharedPreferences mPrefs;
	/**
	 * Bound in the constructor to the constructing thread's Looper; toasts and listener callbacks
	 * run on that thread.
	 */
	private Handler mHandler;
	
	public Datastore()
	{
		// Handler() needs a Looper on the current thread, so the constructor must run on such a
		// thread, for example the main thread.
		mPrefs = App.getApp().getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
		mHandler = new Handler();
	}
	
	public synchronized String getPrefString(String PrefKey)
	{
		// Returns null for a missing key; readers such as getNotifications treat null and empty
		// text the same way.
		return mPrefs.getString(PrefKey, null);
	}
	
	public synchronized boolean getPrefBoolean(String PrefKey, boolean defaultValue)
	{
		return mPrefs.getBoolean(PrefKey, defaultValue);
	}
	
	public synchronized int getPrefInt(String PrefKey)
	{
		// Missing keys read as 0 here and in getPrefLong.
		return mPrefs.getInt(PrefKey, 0);
	}
	
	public synchronized long getPrefLong(String PrefKey)
	{
		return mPrefs.getLong(PrefKey, 0);		
	}

	public synchronized void setPref(String key, String value)
	{
		// commit writes synchronously, so the value is on disk when this returns. Each setter
		// commits one key, so an update that touches several keys is not atomic.
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putString(key, value);
		ed.commit();
	}

	public synchronized void setPref(String key, boolean value)
	{
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putBoolean(key, value);
		ed.commit();
	}
	
	public synchronized void setPref(String key, int value)
	{
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt(key, value);
		ed.commit();
	}
	
	public synchronized void setPref(String key, long value)
	{
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putLong(key, value);
		ed.commit();
	}
	
	public synchronized String getValue(String json, String key)
	{
		// Returns null when json does not parse or lacks the key; the failure is logged along with
		// the full json text.
		String val = null;
		
		try
		{
			JSONObject j = new JSONObject(json);
			val = j.getString(key);
		} catch (Exception x){
			Log.e(App.PACKAGE_NAME + ".Datastore.getValue", 
					"Problem getting value from json = " + json + "\n\n", x);	
		}		
		return val;
	}
	
	//return the global identifier for an alert
	public long getNotificationID(int index)
	{
		// Looks up the note at index in the newest-first list. An out-of-range index yields a null
		// note whose getLong throws, and the catch turns that into 0.
		long l =0;
		
		JSONObject n = getNotificationAt(index); 
		
		try
		{
			l = n.getLong(NOTIFY_ID_VAL);
		} catch (Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.getNotificationID", "Error fetching id", x);
		}
		
		return l;
	}
	
	public long getNotificationID(JSONObject n)
	{
		// Returns 0 when the note has no numeric id.
		long l =0;
		
		try
		{
			l = n.getLong(NOTIFY_ID_VAL);
		} catch (Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.getNotificationID", "Error fetching id", x);
		}
		
		return l;
	}
	
	public static int getSafeID(long l)
	{
		// Folds ids above Integer.MAX_VALUE into int range for NotificationManager, which takes
		// int ids. For example, 2147483650 becomes 3. Ids at or below the limit are cast
		// unchanged. postAlert and clearSystemNotification both use this mapping, so the ids they
		// pass match.
		if(l > Integer.MAX_VALUE)
			return (int) (l - Integer.MAX_VALUE);
		else 
			return (int) l;
	}
	
	public synchronized int getNotificationCount() 
	{
		JSONObject journal;
		JSONArray reg;	
		int result = 0;
		
		// getNotifications never returns null, so a missing array only reaches the catch and the
		// count stays 0.
		journal = getNotifications();
		
		try
		{
			reg = journal.getJSONArray(NOTIFICATIONS);
			result = reg.length();
		} catch(Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.getNotificationCount", "PROBLEM GETTING NOTIFICATION COUNT", x);
		}
		
		return result;
	}

	public synchronized int getNotificationsUnreadCount()
	{
		int result = 0;
		
		// Each getNotificationAt call below re-parses the stored string, so this loop costs one
		// full parse per note.
		int count = getNotificationCount();
		
		try
		{
			for (int i = 0; i < count; i++)
			{
				// A note counts as unread until its read key is true.
				if (!getNotificationAt(i).optBoolean(NOTIFY_READ_KEY, false)) result++;
			}
		} 
		catch (Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.getNotificationReadCount", "PROBLEM GETTING NOTIFICATION READ COUNT", x);
		}
		
		return result;
	}
	//sync adds the notification to the list without posting a system alert
	public synchronized void addNotification(String n, boolean sync)
	{
		// The note is checked for a duplicate id, then placed so the list stays sorted by
		// ar_timestamp, newest first. The outer notifications object is read before tidying, but
		// its array is replaced wholesale below, so the stale copy never reaches storage.
		JSONObject notifications = getNotifications();
		
		try
		{
			// Tidying first drops expired and surplus notes onto the dead list, so the duplicate
			// check and the insertion both work on the trimmed list.
			JSONArray list = tidyNotifications(false);
			
			JSONObject j = new JSONObject(n);
			JSONObject current;
			
			long id = j.optLong(NOTIFY_ID_VAL);
			boolean welcome = j.optBoolean(NOTIFY_WELCOME_KEY);
			
			for(int i = 0; i < list.length(); i++)
			{
				JSONObject oldN = list.getJSONObject(i);
				long oldID = oldN.optLong(NOTIFY_ID_VAL);
				
				// A duplicate id returns straight out of the method, so nothing is stored, no
				// alert fires and listeners are not told.
				if(id == oldID) return;							
			}
			
			Vector<JSONObject> v = new Vector<JSONObject>();
			boolean inserted = false;
			
			// An empty list needs no timestamp comparison, so the new note is simply the only
			// entry.
			if(list.length() == 0) v.add(j);
			else
			{
				for(int i=0; i<list.length(); i++)
				{
					current = list.getJSONObject(i);
					if(current != null) v.add(current);
				}
			
				// The new note must carry a numeric ar_timestamp; without one getLong throws and
				// the whole add is abandoned in the catch.
				long newTime = j.getLong(NOTIFY_TIMESTAMP_VAL);
				
				for(int i=0; i<list.length(); i++)
				{
					current = v.get(i);
					
					// Inserts before the first strictly older note. Example: existing timestamps
					// 300, 200, 100 and a new 250 give index 1, so the list becomes 300, 250, 200,
					// 100. A new 200 lands at index 2, after the existing 200, because equal times
					// do not trigger the insert.
					if(newTime > current.getLong(NOTIFY_TIMESTAMP_VAL))
					{
						v.insertElementAt(j, i);
						inserted = true;
						break;
					}					
				}
				
				// Older than every existing note, so it goes at the end.
				if(!inserted) v.add(j);
			}
			
			JSONArray newlist = new JSONArray();
			
			for(int i=0; i<v.size(); i++)
				newlist.put(v.get(i));
			
			notifications.put(NOTIFICATIONS, newlist);
			setPref(NOTIFICATIONS_KEY, notifications.toString());
			
			//set this registration as one that should display surveys?
			if(!welcome)
			{
				// Welcome notes skip survey counting. Every other note bumps its registration's
				// alert count and may be put on the survey list.
				boolean shouldHavePoll = determineIfNewNoteGetsSurvey(j);
				if(shouldHavePoll) changeSurveyList(id, true);
			}
			
			// Raised on every successful add, after the list itself has been saved.
			setPref(NOTIFY_DIRTY_KEY, true);
			
			//don't alert unless this is actually a new notification
			if(!welcome && !sync)
				postAlert(j, id);
			
		} catch (Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.addNotification", "PROBLEM ADDING NEW NOTIFICATION", x);
		}
		
		// Reached on success and after a caught failure alike, but not on the duplicate return
		// above.
		updateNotificationChangeListeners();
	}
		
	/**
	 * Rebuilds the list, keeping notes newer than 31 days, at most MAX_NOTIFICATIONS of them, that
	 * are not on the dead list, plus every favorite. Dropped notes go onto the dead list and lose
	 * any system notification. Without force, the stored array is returned untouched when nothing
	 * can need removal. If the stored data cannot be read, the method returns null.
	 */
	public JSONArray tidyNotifications(boolean force)
	{
		JSONObject notifications = getNotifications();
		
		JSONArray newlist = new JSONArray();
		
		long currentTimeMillis = System.currentTimeMillis();
		
		try
		{
			long month_ago = (currentTimeMillis - MONTH_MILLIS);
			
			JSONArray list = notifications.getJSONArray(NOTIFICATIONS);
			
			if(list.length() == 0) return list;
			
			// addNotification keeps the list newest first, so the last entry is the oldest. If it
			// is within the month and the count is within the limit, no note can fail the age or
			// size test. Notes already on the dead list are removed here only when force is set,
			// as in deleteNotification.
			JSONObject lastAlert = list.getJSONObject(list.length() - 1);
			long lastTimeMillis = lastAlert.getLong(NOTIFY_TIMESTAMP_VAL);
			
			//no old alerts - this call didn't need to fire
			if(!force && lastTimeMillis >= month_ago && list.length() <= MAX_NOTIFICATIONS) return list;
			
			//notifications that were recently removed and shouldn't be added again.
			JSONArray deadList = getDeadList().getJSONArray(NOTIFICATIONS);
			
			for(int i = 0; i<list.length(); i++)
			{
				JSONObject n = list.getJSONObject(i);
				
				long msgtime = n.getLong(NOTIFY_TIMESTAMP_VAL);
				long msgid = n.getLong(NOTIFY_ID_VAL);
				
				//check on total size of the list
				if( msgtime >= month_ago && newlist.length() < MAX_NOTIFICATIONS && !contains(n, deadList) || isOnFavoritesList(msgid))
				{
					newlist.put(n);
					continue;
				} else
				{
					// Dead-listing the dropped note keeps syncNotifications from re-adding it on a
					// later poll.
					putOnDeadList(n);
					
					Long id = n.getLong(NOTIFY_ID_VAL);
					
					//delete system notification if one is up
					clearSystemNotification(id);
				}	
			}
			
			notifications.put(NOTIFICATIONS, newlist);
			setPref(NOTIFICATIONS_KEY, notifications.toString());		
			
			setPref(NOTIFY_DIRTY_KEY, true);
			
		} catch (Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.tidyNotifications", "PROBLEM TIDYING NOTIFICATIONS", x);
			// Callers receive null when tidying failed and must be ready for it.
			newlist=null;
		}
		
		return newlist;
	}
	
	//pare down raw message from poll and add the ones that aren't already on our list.
	public synchronized void syncNotifications(String raw)
	{
		// Expects the raw poll body to hold a notifications array and a top-level timestamp
		// string. Each raw note is converted to the stored format and added without a system
		// alert, unless its id is already stored or on the dead list.
		try
		{
			//parse the raw message
			
			JSONObject notifications = new JSONObject(raw);
			
			//List of notifications from fetch (needs to be cleaned to normal AR messages)
			JSONArray list = notifications.getJSONArray(NOTIFICATIONS);
			
			//current ar messages
			JSONArray currentlist = getNotifications().getJSONArray(NOTIFICATIONS);
			
			// The current and dead lists are read once before the loop. Notes added during the
			// loop are not in currentlist, but addNotification's own id check catches repeats
			// within one batch.
			JSONArray deadlist = getDeadList().getJSONArray(NOTIFICATIONS);
			
			//go through notifications array
			for(int i=0; i<list.length(); i++)
			{
				JSONObject oldFormatJSON = list.getJSONObject(i);
				
				// convertNotification returns null for a note that it could not convert whole.
				JSONObject n = convertNotification(oldFormatJSON);
				
				if(n == null || contains(n, currentlist) || contains(n, deadlist)) 
					continue; //this attempt as already been posted and read once
				
				addNotification(n.toString(), true);				
			}
			
			// Saved only after every raw note was handled. A missing timestamp throws after the
			// notes were already added, which leaves the last sync time unchanged.
			String timestamp = notifications.getString(NOTIFY_SYNC_TIMESTAMP_VAL);
			
			setPref(LAST_NOTIFICATIONS_SYNC_TIMESTAMP_KEY, timestamp);
			
		} catch (Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.syncNotifications", "PROBLEM SYNCING NOTIFICATIONS", x);
		}
	}
	
	/**
	 * Never returns null: missing or empty storage yields the empty default, and unparseable text
	 * yields a bare object with no array.
	 */
	public synchronized JSONObject getNotifications() 
	{
		String n = getPrefString(NOTIFICATIONS_KEY);
		
		if (n == null || n.length() == 0) n = DEFAULT_NOTIFICATIONS;
		JSONObject j;

		try
		{
			j = new JSONObject(n);
		} catch (Exception e)
		{
			j = new JSONObject();
			Log.e(App.PACKAGE_NAME + ".Datastore.getNotifications", "PROBLEM GETTING NOTIFICATIONS");
		}

		return j;
	}
	
	/**
	 * Same fallback as getNotifications, but returns the array itself, or an empty one when the
	 * object lacks it.
	 */
	public synchronized JSONArray getNotificationsArray()
	{
		JSONArray result = null;
		

		String n = getPrefString(NOTIFICATIONS_KEY);
		
		if (n == null || n.length() == 0) n = DEFAULT_NOTIFICATIONS;
		JSONObject j;

		try
		{
			j = new JSONObject(n);
		} catch (Exception e)
		{
			j = new JSONObject();
			Log.e(App.PACKAGE_NAME + ".Datastore.getNotifications", "PROBLEM GETTING NOTIFICATIONS");
		}

		try
		{
			result = j.getJSONArray(NOTIFICATIONS);
		} catch (Exception e)
		{
			result = new JSONArray();
			Log.e(App.PACKAGE_NAME + ".Datastore.getNotifications", "PROBLEM GETTING NOTIFICATIONS");
		}
		
		return result;
	}
	
	/**
	 * Changes only the first note with the given id. Marking it read also cancels its system
	 * notification; marking it unread leaves any shown notification alone. The list is saved and
	 * listeners are told even when no note matched.
	 */
	public synchronized void setNotificationRead(long id, boolean read)
	{
		JSONObject notifications = getNotifications();
		
		try
		{
			JSONArray list = notifications.getJSONArray(NOTIFICATIONS);
			
			for(int i = 0; i<list.length(); i++)
			{
				JSONObject n = list.getJSONObject(i);
				long currentID = n.getLong(NOTIFY_ID_VAL);
				
				if(currentID == id)
				{
					n.put(NOTIFY_READ_KEY, read);
					// n is already the array's element, so put(i, n) writes the same object back.
					list.put(i, n);
						
					if(read) clearSystemNotification(id);
						
					break;
				}
			}
			
			notifications.put(NOTIFICATIONS, list);			
			setPref(NOTIFICATIONS_KEY, notifications.toString());
			
			setPref(NOTIFY_DIRTY_KEY, true);
			
		} catch (Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.getReg(int index)", "PROBLEM ADDING NEW NOTIFICATION", x);
		}
		
		updateNotificationChangeListeners();
	}
	
	/**
	 * The steps run in this order because tidyNotifications(true) drops a note only when it is
	 * dead-listed and not a favorite. Taking the id off the favorites first is what lets a
	 * favorited note be deleted. The survey entry is cleared as well, so the id leaves every side
	 * list.
	 */
	public synchronized void deleteNotification(long id)
	{
		//delete system notification if one is up
		clearSystemNotification(id);
		
		//put on dead list
		putOnDeadList(getNotification(id));
		
		changeFavoritesList(id, false);
		changeSurveyList(id, false);
		
		//clear out
		tidyNotifications(true);
		
		updateNotificationChangeListeners();
	}
	
	/**
	 * Returns null for an out-of-range index; indexes follow the newest-first order.
	 */
	public synchronized JSONObject getNotificationAt(int index)
	{
		JSONObject notifications = getNotifications();
		JSONArray n = null;
		JSONObject j = null;

		try
		{
			n = notifications.getJSONArray(NOTIFICATIONS);
			j = n.getJSONObject(index);
		} catch (Exception e)
		{

			Log.e(App.PACKAGE_NAME + ".Datastore.getReg(int index)", "PROBLEM GETTING NOTIFICATION AT INDEX" + index);
		}

		return j;
	}
	
	/**
	 * Linear scan by id that returns null when no note matches or the stored data is unreadable.
	 */
	public synchronized JSONObject getNotification(long id)
	{
		JSONObject notifications = getNotifications();
		JSONArray n = null;
		
		try
		{
			n = notifications.getJSONArray(NOTIFICATIONS);

			for (int i = 0; i < n.length(); i++)
			{
				JSONObject j = n.getJSONObject(i);

				if (j.getLong(NOTIFY_ID_VAL) == id) return j;
			}
		} catch (Exception e)
		{

			Log.e(App.PACKAGE_NAME + ".Datastore.getReg(int index)", "PROBLEM GETTING NOTIFICATION, ID = " + id);
		}

		return null;
	}
	
	/**
	 * getString converts non-string values to text. The result is null when the key is missing or
	 * n is null.
	 */
	public synchronized String getNotificationValue(JSONObject n, String key)
	{
		String s = null;
		try
		{
			s = n.getString(key);
		} catch (Exception e)
		{
		}

		return s;
	}
	
	/**
	 * Returns 0 for a missing or non-numeric value.
	 */
	public synchronized long getNotificationValueLong(JSONObject n, String key)
	{
		long l=0;
		
		try
		{
			return n.getLong(key);
		} catch(Exception x)
		{/*suppress*/}
		
		return l;
	}
	
	public synchronized String getNotificationValue(int index, String key)
	{
		JSONObject n = getNotificationAt(index);

		if (n != null) return getNotificationValue(n, key);
		else return null;
	}
	
	/**
	 * Size of the stored registrations array, or 0 when the object has none.
	 */
	public synchronized int getRegistrationCount()
	{
		JSONObject registrations;
		JSONArray reg;
		int result = 0;

		registrations = getRegistrations();

		try
		{
			reg = registrations.getJSONArray(REGISTRATIONS);
			result = reg.length();
		} catch (Exception e)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.getRegistrationCount", "PROBLEM GETTING REGESTRATION COUNT" );
		}

		return result;
	}
	
	/**
	 * Empty input is ignored, so a blank string never overwrites stored registrations. Every save
	 * also starts App's asynchronous image load.
	 */
	private synchronized void setRegistrations(String rawData)
	{
		if (rawData == null || rawData.length() <= 0) return;

		setPref(REGISTRATIONS_KEY, rawData);

		App.getApp().loadAllImagesAsync(null);
	}
	
	/**
	 * Merges by appKey. Every registration from the server list comes first, in server order,
	 * followed by local registrations whose appKey the server did not send. Example: server A and
	 * B with local B and C gives A, the server's B, then C.
	 */
	public synchronized void syncRegistrations(String raw)
	{
		if (raw == null) return;
		if (raw.length() == 0) return;
		
		try{
			JSONObject obj = new JSONObject(raw);
			JSONArray messageRegList = obj.getJSONArray(REGISTRATIONS);

			JSONObject registrations = getRegistrations();
			JSONArray regList = registrations.getJSONArray(REGISTRATIONS);
			JSONArray newList = new JSONArray();
			int i, j;
			
			for (i = 0; i < messageRegList.length(); i++) {
				JSONObject messageReg = messageRegList.getJSONObject(i);
				newList.put(messageReg);
			}
			
			for (i = 0; i < regList.length(); i++) {
				JSONObject oldReg = regList.getJSONObject(i);
				String appKey = oldReg.getString(APP_KEY_VAL);
				boolean foundReg = false;
				for (j = 0; j < messageRegList.length(); j++) {
					JSONObject messageReg = messageRegList.getJSONObject(j);					
					String currentAppKey = messageReg.getString(APP_KEY_VAL);
					if (appKey.equals(currentAppKey)) {
						foundReg = true;
						break;
					}
				}
				if (!foundReg) {
					// If our existing registration isn't in the list from the poll, don't get rid of it
					newList.put(oldReg);
				}
			}
			
			registrations.put(REGISTRATIONS, newList);
			setRegistrations(registrations.toString());
		} catch (JSONException e) {
			// A malformed payload, or any registration without an appKey, leaves the stored
			// registrations unchanged.
			Log.d(App.PACKAGE_NAME + ".Datastore.syncRegistrations", "JSON exception: " + e);
		}

	}
	
	public synchronized JSONObject getRegistrations()
	{
		String r = getPrefString(REGISTRATIONS_KEY);

		if (r == null || r.length() == 0) r = DEFAULT_REGISTRATIONS;
		JSONObject j = null;

		try
		{
			j = new JSONObject(r);
		} catch (Exception e)
		{
			j = new JSONObject();
			Log.e(App.PACKAGE_NAME + ".Datastore.getRegistrations", "PROBLEM GETTING REGISTRATIONS");
		}

		return j;
	}
	
	/**
	 * Collects the appKeys of enabled registrations. An entry without a boolean enabled value
	 * throws, which ends the scan with only the keys gathered before it.
	 */
	public synchronized List<String> getEnabledRegistrations()
	{
		List<String> appKeys = new ArrayList<String>();
		try
		{
			JSONObject registrations = getRegistrations();
			JSONArray registrationArray = registrations.getJSONArray(REGISTRATIONS);
			for (int i=0; i<registrationArray.length(); i++) {
				JSONObject j = registrationArray.getJSONObject(i);
				boolean enabled= j.getBoolean(ENABLED_VAL);
				if (!enabled)
					continue;
				String appKey = j.getString(APP_KEY_VAL);
				appKeys.add(appKey);
			}
		} catch (Exception e) {
		}
		
		return appKeys;
	}

	/**
	 * Indexes follow stored order, which updateRegistration changes by moving an updated entry to
	 * the end.
	 */
	public synchronized JSONObject getReg(int index)
	{
		JSONObject registrations = getRegistrations();
		JSONArray reg = null;
		JSONObject j = null;

		try
		{
			reg = registrations.getJSONArray(REGISTRATIONS);
			j = reg.getJSONObject(index);
		} catch (Exception e)
		{

			Log.e(App.PACKAGE_NAME + ".Datastore.getReg(int index)", "PROBLEM GETTING REG AT INDEX" + index);
		}

		return j;
	}
	
	/**
	 * Returns the first registration whose appKey equals the argument, or null.
	 */
	public synchronized JSONObject getReg(String appKey)
	{
		JSONObject registrations = getRegistrations();
		JSONArray reg = null;
		
		try
		{
			reg = registrations.getJSONArray(REGISTRATIONS);

			for (int i = 0; i < reg.length(); i++)
			{
				JSONObject j = reg.getJSONObject(i);

				if (j.getString(APP_KEY_VAL).equals(appKey)) return j;
			}
		} catch (Exception e)
		{

			Log.e(App.PACKAGE_NAME + ".Datastore.getReg(int index)", "PROBLEM GETTING REG, APPKEY=" + appKey);
		}

		return null;
	}
	
	public synchronized String getRegValue(JSONObject reg, String key)
	{
		String val = null;
		try
		{
			val = reg.getString(key);
		} catch (Exception e)
		{
		}

		return val;
	}
	
	/**
	 * er is returned when the key is missing or not a boolean.
	 */
	public synchronized boolean getRegBooleanValue(JSONObject reg, String key, boolean er)
	{
		boolean val = er;
		try
		{
			val = reg.getBoolean(key);
		} catch (Exception e)
		{
		}

		return val;
	}
	
	public synchronized String getRegValue(int index, String key)
	{
		JSONObject reg = getReg(index);

		if (reg != null) return getRegValue(reg, key);
		else return null;
	}
	
	public synchronized String getRegImagePath(int index)
	{
		JSONObject reg = getReg(index);

		return getRegImagePath(reg);
	}

	/**
	 * hasLogo is compared as text, so a JSON boolean true and the string "true" both match. The
	 * logo file name is the appKey followed by _img.
	 */
	public synchronized String getRegImagePath(JSONObject reg)
	{
		String result = null;
		if (reg != null)
		{
			String hasLogo = getRegValue(reg, HAS_LOGO_VAL);
			if (hasLogo != null && hasLogo.equals("true"))
				result = getRegValue(reg, APP_KEY_VAL) + "_img";
		}

		return result;
	}

	public synchronized boolean checkRegImage(int index)
	{
		JSONObject reg = getReg(index);

		return checkRegImage(reg);
	}

	/**
	 * True only when hasLogo says so and the file already exists in the app's files directory, so
	 * a logo not yet downloaded reads as absent.
	 */
	public synchronized boolean checkRegImage(JSONObject reg)
	{
		boolean result = false;

		//if it's got an image, check that the file exists
		if (reg != null)
		{
			String hasLogo = getRegValue(reg, HAS_LOGO_VAL);
			if (hasLogo != null && hasLogo.equals("true"))
			{
				File f = new File(App.getApp().getApplicationContext().getFilesDir(), getRegImagePath(reg));
				result = f.exists();
			}
		}

		return result;
	}

	public synchronized File getRegImage(int index)
	{
		return getRegImage(getReg(index));
	}
	
	public synchronized File getRegImage(JSONObject reg)
	{
		if (checkRegImage(reg))
		{

			File f = new File(App.getApp().getApplicationContext().getFilesDir(), getRegImagePath(reg));

			return f;
		} else return null;
	}
	
	/**
	 * Decodes the logo once per appKey and caches it. When no file exists nothing is cached, so a
	 * later call checks again.
	 */
	public synchronized BitmapDrawable getRegImageRaw(JSONObject reg) {
		
		String appKey = getRegValue(reg, APP_KEY_VAL);
		BitmapDrawable result = mRawLogos.get(appKey);
		if (result == null) {
			if (checkRegImage(reg)) {
				File file = new File(App.getApp().getApplicationContext().getFilesDir(), getRegImagePath(reg));
				result = (BitmapDrawable)BitmapDrawable.createFromPath(file.getPath());
				mRawLogos.put(appKey, result);
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a circular version of the registration's logo, or of the placeholder, and caches it
	 * per appKey. Unlike getRegImageRaw, a result is always produced and cached once this branch
	 * runs.
	 */
	public synchronized BitmapDrawable getRegImageCropped(JSONObject reg) {
		
		String appKey = getRegValue(reg, APP_KEY_VAL);
		BitmapDrawable result = mCroppedLogos.get(appKey);
		if (result == null) {
			BitmapDrawable d = null;
			if (checkRegImage(reg)) {
				File file = new File(App.getApp().getApplicationContext().getFilesDir(), getRegImagePath(reg));
				d = (BitmapDrawable)BitmapDrawable.createFromPath(file.getPath());
			}
			// With no logo file, or one that does not decode, the placeholder drawable is cropped
			// instead, and that result is cached under the same key.
			if (d == null) d = (BitmapDrawable)App.getApp().getResources().getDrawable(R.drawable.image_place_holder);
			
			Bitmap bitmap = d.getBitmap();
			
			int h = d.getIntrinsicHeight();
			int w = d.getIntrinsicWidth();
			int min = Math.min(h, w);
			
			// Scales up so both sides reach at least 100 px, keeping the aspect ratio by integer
			// division. Example: w 50, h 80 becomes w 62, h 100, then w 100, h 161.
			if(min < 100)
			{
				if(h< 100)
				{
					w = w * 100 / h;
					h = 100;
				}
				
				if(w<100)
				{
					h = h * 100 / w;
					w = 100;
				}
				// filter false selects nearest-neighbour scaling.
				bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
				d = new BitmapDrawable(bitmap);
			}
			
			// Output matches the possibly scaled bitmap size and starts fully transparent.
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.RED);
			final Rect frameRect = new Rect(0, 0, output.getWidth(), output.getHeight());
			final RectF rectF = new RectF(frameRect);

			if (mCircleMask == null) {
				mCircleMask = BitmapFactory.decodeResource(App.getApp().getResources(), R.drawable.account_photo_mask_small); 
			}
			// The small circle mask is drawn unscaled at the top-left and decides which pixels
			// remain.
			canvas.drawBitmap(mCircleMask, 0, 0, paint);

			// SRC_IN keeps the logo only where the mask already has alpha, which clips it to the
			// circle.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			final Rect frameRect2 = new Rect(0,0, bitmap.getWidth(), bitmap.getHeight());
			paint.setColor(Color.RED);
			canvas.drawBitmap(bitmap, frameRect2, frameRect2, paint);
			
			if (mMaskCircleOuter == null) {
				mMaskCircleOuter = BitmapFactory.decodeResource(App.getApp().getResources(), R.drawable.account_photo_mask_outline);
			}
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.FILL);
			final Rect dstRect = new Rect(0, 0, output.getWidth(), output.getHeight());
			// The outline is scaled to the full output and drawn with a fresh Paint, so it blends
			// normally instead of through SRC_IN.
			canvas.drawBitmap(mMaskCircleOuter, frameRect, dstRect, new Paint());

			BitmapDrawable new_result = new BitmapDrawable(output);
			
			mCroppedLogos.put(appKey, new_result);
			result = new_result;
		}
		
		return result;
	}
	
	/**
	 * Reads the value as text and compares it to true, ignoring case. def stands in when the key
	 * is missing and must then be non-null.
	 */
	public synchronized boolean getRegBoolean(JSONObject reg, String key, String def)
	{
		boolean result = false;

		String val = getRegValue(reg, key);
		
		if (val == null) val = def;
				
		result = val.equalsIgnoreCase("true");

		return result;
	}
	
	/**
	 * Works on a copy made through toString, so the caller's object keeps its old enabled value.
	 */
	public void setRegistrationEnabled(JSONObject reg, boolean enabled)
	{
		JSONObject newRegistration;
		try {
			newRegistration = new JSONObject(reg.toString());
			newRegistration.put(ENABLED_VAL, enabled);
			updateRegistration(newRegistration);
		} catch (JSONException e) {
			Log.d(App.PACKAGE_NAME + ".Datastore.setRegistrationEnabled", "JSON exception: " + e);
		}
	}
	
	/**
	 * Replaces the entry with the same appKey by filtering it out and appending the new one, so
	 * the registration moves to the end of the list. A new appKey is simply appended.
	 */
	public synchronized void updateRegistration(JSONObject newRegistration)
	{
		try {
			String appKey = newRegistration.getString(APP_KEY_VAL);

			JSONObject registrationsObject = getRegistrations();
			JSONArray registrations = registrationsObject.getJSONArray(REGISTRATIONS);
			JSONArray newList = new JSONArray();
			for (int i=0; i<registrations.length(); i++) {
				JSONObject j = registrations.getJSONObject(i);
				if (!j.getString(APP_KEY_VAL).equals(appKey)) {
					newList.put(j);
				}
			}
			newList.put(newRegistration);
			registrationsObject.put(REGISTRATIONS, newList);
			setRegistrations(registrationsObject.toString());
		} catch (JSONException e) {
			Log.e(App.PACKAGE_NAME + ".Datastore.updateRegistration", "JSON error in registrations: " + e);
		}

	}
	
	/**
	 * Scans the whole list instead of stopping at the first match.
	 */
	public synchronized boolean isOnFavoritesList(long notifyId)
	{
		boolean found = false;
		try
		{
			JSONObject journal = getFavoritesList();
			JSONArray reg = journal.getJSONArray(NOTIFICATIONS);
			
			for(int i = 0; i < reg.length(); i++)
			{
				long id = reg.getLong(i);
				
				if(notifyId == id) found = true;
			}
			
		} catch(Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.isOnFavoritesList", "PROBLEM ADDING TO FAVORITES LIST", x);
		}

		return found;
	}
	
	/**
	 * Removes every copy of the id, then appends it once when onList is true, so repeated calls
	 * never duplicate it.
	 */
	public synchronized void changeFavoritesList(long notifyId, boolean onList)
	{
		try
		{
			JSONObject journal = getFavoritesList();
			JSONArray reg = journal.getJSONArray(NOTIFICATIONS);
			
			JSONArray newreg = new JSONArray();
			
			for(int i = 0; i < reg.length(); i++)
			{
				long id = reg.getLong(i);
				
				if(notifyId != id)
					newreg.put(id);
			}
			
			if(onList) newreg.put(notifyId);
			
			journal.put(NOTIFICATIONS, newreg);
			
			setPref(FAVORITE_NOTIFICATIONS_KEY, journal.toString());
						
		} catch(Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.changeFavoritesList", "PROBLEM ADDING TO FAVORITES LIST", x);
		}

	}
	
	//check whether a notification is on the list of notifications that will prompt our survey
	public synchronized boolean isOnSurveyList(long notifyId)
	{
		// Like isOnFavoritesList, scans the whole survey list and returns false when it cannot be
		// read.
		boolean found = false;
		
		try
		{
			JSONObject journal = getSurveyList();
			JSONArray reg = journal.getJSONArray(NOTIFICATIONS);
			
			for(int i=0; i<reg.length(); i++)
			{
				long id = reg.getLong(i);
				
				if(notifyId == id) found = true;
			}
		} catch (Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.isOnSurveyList", "PROBLEM CHECKING SURVEY LIST", x);
		}
		
		return found;
	}
	
	public synchronized void changeSurveyList(long notifyId, boolean onList)
	{
		try
		{
			// Same rewrite pattern as changeFavoritesList: drop all copies of the id, then append
			// it once when onList is true.
			JSONObject journal = getSurveyList();
			JSONArray reg = journal.getJSONArray(NOTIFICATIONS);
			
			JSONArray newreg = new JSONArray();
			
			for(int i = 0; i<reg.length(); i++)
			{
				long id = reg.getLong(i);
				
				if(notifyId != id)
					newreg.put(id);
			}
			
			if(onList) newreg.put(notifyId);
			
			journal.put(NOTIFICATIONS, newreg);
			
			setPref(SURVEY_NOTIFICATIONS_KEY, journal.toString());
			
		} catch(Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.changeSurveyList", "PROBLEM ADDING TO SURVEY LIST", x);
		}
	}
	
	public synchronized void updateRegistrationTags(JSONObject newRegistration, String tagMode, List<String> tags)
	{
		// A null tagMode counts as add, and add with an empty tag list does nothing. Any mode
		// other than add, set, remove or clear also does nothing.
		if (tagMode == null || tagMode.equalsIgnoreCase("add")) {
			if (tags.size() > 0) {
				updateRegistrationTagsAdd(newRegistration, tags);
			}
		}
		
		if (tagMode != null && tagMode.equalsIgnoreCase("set")) {
			updateRegistrationTagsSet(newRegistration, tags);
		}
		
		if (tagMode != null && tagMode.equalsIgnoreCase("remove")) {
			updateRegistrationTagsRemove(newRegistration, tags);
		}
		
		if (tagMode != null && tagMode.equalsIgnoreCase("clear")) {
			updateRegistrationTagsClear(newRegistration);
		}
	}
	
	//add tags from URL to registration
	public void updateRegistrationTagsAdd(JSONObject newRegistration, List<String> tags)
	{
		// Merges the given tags with the stored ones for this appKey: new tags first, then old
		// ones not already present, in both the enabled and from-URL lists. Example: stored a, b
		// plus new b, c gives b, c, a. For a disabled registration, its extras entry is left out
		// of the rewritten list, and no new entry is created.
		JSONArray newEnabledList, newTagsInUrlList;
		
		try {
			String appKey = newRegistration.getString(APP_KEY_VAL);
			boolean enabled = newRegistration.getBoolean(ENABLED_VAL);
			
			JSONArray extrasList = getRegistrationExtrasList();
			JSONArray newExtrasList = new JSONArray();
			
			newEnabledList = new JSONArray();
			newTagsInUrlList = new JSONArray();
			
			for (String tag : tags) {
				newEnabledList.put(tag);
				newTagsInUrlList.put(tag);
			}
			
			boolean found = false;

			for (int i=0; i<extrasList.length(); i++) {
				JSONObject extra = extrasList.getJSONObject(i);
				if (extra.getString(APP_KEY_VAL).equals(appKey)) {
					found = true;
					if (enabled) {
						int i2;
						
						//old set of tags
						JSONArray oldEnabledList = extra.optJSONArray(ENABLED_TAGS_VAL);
						if (oldEnabledList != null) {
							
							//push the old tags onto the current set if they aren't already there.
							for (i2=0; i2<oldEnabledList.length(); i2++) {
								String tag = oldEnabledList.getString(i2);
								boolean found2 = false;
								for (int i3=0; i3<newEnabledList.length(); i3++) {
									String t = newEnabledList.getString(i3);
									if (t.equals(tag)) {
										found2 = true;
									}
								}
								if (!found2) {
									newEnabledList.put(tag);
								}
							}
						}
						
						// An empty merged list leaves the stored value in place.
						if (newEnabledList.length() > 0) {
							extra.put(ENABLED_TAGS_VAL, newEnabledList);
						}
						
						JSONArray oldTagsInUrlList = extra.optJSONArray(TAGS_FROM_URLS_VAL);
						
						if (oldTagsInUrlList != null) {
							for (i2=0; i2<oldTagsInUrlList.length(); i2++) {
								String tag = oldTagsInUrlList.getString(i2);
								boolean found2 = false;
								for (int i3=0; i3<newTagsInUrlList.length(); i3++) {
									String t = newTagsInUrlList.getString(i3);
									if (t.equals(tag)) {
										found2 = true;
									}
								}
								if (!found2) {
									newTagsInUrlList.put(tag);
								}
							}
						}
							
						if (newTagsInUrlList.length() > 0) {
							extra.put(TAGS_FROM_URLS_VAL, newTagsInUrlList);
						}
						
						newExtrasList.put(extra);
					}					
				} else {
					newExtrasList.put(extra);
				}
			}
			if (enabled && !found) {
				JSONObject newExtra = new JSONObject();
				newExtra.put(APP_KEY_VAL, appKey);
				newExtra.put(ENABLED_TAGS_VAL, newEnabledList);
				newExtra.put(TAGS_FROM_URLS_VAL, newTagsInUrlList);
				newExtrasList.put(newExtra);
			}
			setRegistrationExtrasList(newExtrasList.toString());
		} catch (JSONException e) {
			Log.d(App.PACKAGE_NAME + ".Datastore.updateRegistrationTags", "JSON Exception setting tags: " + e);
		}		
	}
	
	//set tags a registration displays 
	public void updateRegistrationTagsSet(JSONObject newRegistration, List<String> tags)
	{
		// Replaces both tag lists with exactly the given tags. As with add, a disabled
		// registration's entry is dropped from the saved list.
		JSONArray newEnabledList, newTagsInUrlList;
		
		try {
			String appKey = newRegistration.getString(APP_KEY_VAL);
			boolean enabled = newRegistration.getBoolean(ENABLED_VAL);
			
			JSONArray extrasList = getRegistrationExtrasList();
			JSONArray newExtrasList = new JSONArray();
			
			newEnabledList = new JSONArray();
			newTagsInUrlList = new JSONArray();
			
			for (String tag : tags) {
				newEnabledList.put(tag);
				newTagsInUrlList.put(tag);
			}
			
			boolean found = false;

			for (int i=0; i<extrasList.length(); i++) {
				JSONObject extra = extrasList.getJSONObject(i);
				if (extra.getString(APP_KEY_VAL).equals(appKey)) {
					found = true;
					if (enabled) {
						extra.put(ENABLED_TAGS_VAL, newEnabledList);
						extra.put(TAGS_FROM_URLS_VAL, newTagsInUrlList);
						newExtrasList.put(extra);
					}					
				} else {
					newExtrasList.put(extra);
				}
			}
			if (enabled && !found) {
				JSONObject newExtra = new JSONObject();
				newExtra.put(APP_KEY_VAL, appKey);
				newExtra.put(ENABLED_TAGS_VAL, newEnabledList);
				newExtra.put(TAGS_FROM_URLS_VAL, newTagsInUrlList);
				newExtrasList.put(newExtra);
			}
			setRegistrationExtrasList(newExtrasList.toString());
		} catch (JSONException e) {
			Log.d(App.PACKAGE_NAME + ".Datastore.updateRegistrationTags", "JSON Exception setting tags: " + e);
		}		
	}
	
	//remove tags associated with the current url (if they were present) from view
	public void updateRegistrationTagsRemove(JSONObject newRegistration, List<String> tags)
	{
		// Keeps only stored tags absent from tags, in both lists. Example: stored a, b, c minus b
		// leaves a, c. When no entry existed, the new one starts with empty lists.
		JSONArray newEnabledList, newTagsInUrlList;
		
		try {
			String appKey = newRegistration.getString(APP_KEY_VAL);
			boolean enabled = newRegistration.getBoolean(ENABLED_VAL);
			
			JSONArray extrasList = getRegistrationExtrasList();
			JSONArray newExtrasList = new JSONArray();
			
			newEnabledList = new JSONArray();
			newTagsInUrlList = new JSONArray();
			
			boolean found = false;

			for (int i=0; i<extrasList.length(); i++) {
				JSONObject extra = extrasList.getJSONObject(i);
				if (extra.getString(APP_KEY_VAL).equals(appKey)) {
					found = true;
					if (enabled) {
						int i2;
						
						//old set of tags
						JSONArray oldEnabledList = extra.optJSONArray(ENABLED_TAGS_VAL);
						if (oldEnabledList != null) {
							
							//keep the old tags that aren't being removed
							for (i2=0; i2<oldEnabledList.length(); i2++) {
								String tag = oldEnabledList.getString(i2);
								boolean found2 = false;
								for (String exclude : tags) {
									if (exclude.equals(tag)) {
										found2 = true;
									}
								}
								if (!found2) {
									newEnabledList.put(tag);
								}
							}
						}
						
						extra.put(ENABLED_TAGS_VAL, newEnabledList);
						
						JSONArray oldTagsInUrlList = extra.optJSONArray(TAGS_FROM_URLS_VAL);
						
						if (oldTagsInUrlList != null) {
							for (i2=0; i2<oldTagsInUrlList.length(); i2++) {
								String tag = oldTagsInUrlList.getString(i2);
								boolean found2 = false;
								for (String exclude : tags) {
									if (exclude.equals(tag)) {
										found2 = true;
									}
								}
								if (!found2) {
									newTagsInUrlList.put(tag);
								}
							}
						}
							
						extra.put(TAGS_FROM_URLS_VAL, newTagsInUrlList);
						
						newExtrasList.put(extra);
					}					
				} else {
					newExtrasList.put(extra);
				}
			}
			if (enabled && !found) {
				JSONObject newExtra = new JSONObject();
				newExtra.put(APP_KEY_VAL, appKey);
				newExtra.put(ENABLED_TAGS_VAL, newEnabledList);
				newExtra.put(TAGS_FROM_URLS_VAL, newTagsInUrlList);
				newExtrasList.put(newExtra);
			}
			setRegistrationExtrasList(newExtrasList.toString());
		} catch (JSONException e) {
			Log.d(App.PACKAGE_NAME + ".Datastore.updateRegistrationTags", "JSON Exception setting tags: " + e);
		}		
	}
	
	//remove all associated tags with this registration
	public void updateRegistrationTagsClear(JSONObject newRegistration)
	{
		// Drops every entry for this appKey, then adds back one with empty tag lists only if the
		// registration is enabled. The rebuilt entry no longer has the old alertCount or
		// lastSurveyTime.
		JSONArray newEnabledList, newTagsInUrlList;
		
		try {
			String appKey = newRegistration.getString(APP_KEY_VAL);
			boolean enabled = newRegistration.getBoolean(ENABLED_VAL);
			
			JSONArray extrasList = getRegistrationExtrasList();
			JSONArray newExtrasList = new JSONArray();
			
			newEnabledList = new JSONArray();
			newTagsInUrlList = new JSONArray();
						
			for (int i=0; i<extrasList.length(); i++) {
				JSONObject extra = extrasList.getJSONObject(i);
				if (!extra.getString(APP_KEY_VAL).equals(appKey)) {					
					newExtrasList.put(extra);
				}
			}
			
			if (enabled) {
				JSONObject newExtra = new JSONObject();
				newExtra.put(APP_KEY_VAL, appKey);
				newExtra.put(ENABLED_TAGS_VAL, newEnabledList);
				newExtra.put(TAGS_FROM_URLS_VAL, newTagsInUrlList);
				newExtrasList.put(newExtra);
			}
			setRegistrationExtrasList(newExtrasList.toString());
		} catch (JSONException e) {
			Log.d(App.PACKAGE_NAME + ".Datastore.updateRegistrationTags", "JSON Exception setting tags: " + e);
		}
	}
	
	//return all tags for this registration to be visible
	public List<String> getEnabledRegistrationTags(String appKey)
	{
		// Returns null when the appKey has no extras entry or the entry has no enabled tag list.
		// An empty list means the entry exists but has no tags.
		List<String> tags = null;
		
		try {
			JSONArray extrasList = getRegistrationExtrasList();
			
			for (int i=0; i<extrasList.length(); i++) {
				JSONObject extra = extrasList.getJSONObject(i);				
								
				if (extra.getString(APP_KEY_VAL).equals(appKey)) {
					JSONArray enabledList = extra.optJSONArray(ENABLED_TAGS_VAL);
					if (enabledList != null) {
						tags = new ArrayList<String>(enabledList.length());
						for (int i2=0; i2<enabledList.length(); i2++) {
							tags.add(enabledList.getString(i2));
						}
					}
					break;
				}
			}
		} catch (JSONException e) {
			Log.d(App.PACKAGE_NAME + ".Datastore.getEnabledRegistrationTags", "JSON Exception getting tags: " + e);
		}
		
		return tags;
	}
	
	/**
	 * The duplicate check and the add share the Vector's lock, so a listener is registered at most
	 * once and called once per change.
	 */
	public void addNotificationChangeListener(NotificationChangeListener listener) {
		synchronized (mNotificationChangeListeners) {
			if (!mNotificationChangeListeners.contains(listener)) mNotificationChangeListeners.add(listener);
		}
	}
	
	public void removeNotificationChangeListener(NotificationChangeListener listener) {
		mNotificationChangeListeners.remove(listener);
	}
	
	/*
	 * MISCELLANEOUS
	 */
	
	//fetch a string-formatted time since now
	public String getTimeAgo(String time)
	{
		// Parses a decimal milliseconds string; unparseable input gives an empty string.
		String s = "";
		long t;

		try
		{
			t = Long.parseLong(time);
			s= getTimeAgo(t);
		} catch (Exception x)
		{
			Log.e("com.galnolor.Datastore.getTimeAgo", "Bad Time String: "
					+ time);

		}

		return s;
	}

	public String getTimeAgo(long time)
	{
		String s = "";

		try
		{
			Date d = new Date(time);
			s = getTimeAgo(d);
		} catch (Exception x)
		{
			Log.e("com.galnolor.Datastore.getTimeAgo", "Bad Time Value: "
					+ time);
		}

		return s;
	}

	/**
	 * Buckets the age in 24-hour days: under 1 day in hours, under 7 in days, under 30 in weeks,
	 * under 360 in 30-day months, otherwise 365-day years. Example: 10 days ago gives 1 week with
	 * the singular string, and 45 days gives 1 month. A future time gives a negative difference
	 * and falls into the hours branch.
	 */
	public String getTimeAgo(Date d)
	{
		String s = "";

		if (d == null) return s;

		long now = System.currentTimeMillis();
		long then = d.getTime();

		long diff = now - then;

		//time since is in hours and days
		if (diff < 86400000)
		{
			long hours = diff / 3600000;
			String nonPlural = App.getApp().getResources().getString(R.string.client_time_1_hourago);
			String plural = App.getApp().getResources().getString(R.string.client_time_hoursago);
			s = String.format( (hours == 1) ? nonPlural : plural, hours + "");
		} else if (diff < 86400000 * 7)
		{
			long days = diff / 86400000;
			String nonPlural = App.getApp().getResources().getString(R.string.client_time_1_dayago);
			String plural = App.getApp().getResources().getString(R.string.client_time_daysago);
			s = String.format( (days == 1) ? nonPlural : plural, days + "");
		} else if (diff < 86400000L * 30)
		{
			long weeks = diff / 86400000 / 7;
			String nonPlural = App.getApp().getResources().getString(R.string.client_time_1_weekago);
			String plural = App.getApp().getResources().getString(R.string.client_time_weeksago);
			s = String.format( (weeks == 1) ? nonPlural : plural, weeks + "");
		} else if (diff < 86400000L * 360)
		{
			long months = diff / (86400000L * 30);

			String nonPlural = App.getApp().getResources().getString(R.string.client_time_1_monthago);
			String plural = App.getApp().getResources().getString(R.string.client_time_monthsago);
			s = String.format( (months == 1) ? nonPlural : plural, months + "");
		} else
		{
			long years = diff / (86400000L * 365);

			String nonPlural = App.getApp().getResources().getString(R.string.client_time_1_yearago);
			String plural = App.getApp().getResources().getString(R.string.client_time_yearsago);
			s = String.format( (years == 1) ? nonPlural : plural, years + "");
		}

		return s;
	}

	/*
	 * PRIVATE METHODS
	 */
	
	private synchronized void clearSystemNotification(long id)
	{
		// Cancels by the same folded int id that postAlert posts with, so the two match for any
		// note id.
		NotificationManager nm;
		nm = (NotificationManager)App.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(getSafeID(id));
	}
	
	private synchronized JSONObject getDeadList()
	{
		// Missing or empty storage yields the empty notifications shape.
		String d = getPrefString(DEAD_NOTIFICATIONS_KEY);
		
		JSONObject j;
		
		if(d==null || d.length() == 0) d = DEFAULT_NOTIFICATIONS;
		
		try
		{
			j = new JSONObject(d);
		} catch(Exception x)
		{
			j = new JSONObject();
			Log.e(App.PACKAGE_NAME + ".Datastore.getDeadList", "PROBLEM GETTING DEAD LIST", x);
		}
		
		return j;
	}
	
	//keep list of deleted messages
	private synchronized void putOnDeadList(JSONObject n)
	{
		// Appends n as the newest entry. Once the list holds MAX_DEAD entries, only the entries
		// from index rl - 150 on are kept first. Example: at 200 entries, indices 50 to 199 are
		// kept and n is appended, leaving 151. Unreadable old entries are skipped during the trim.
		try
		{
			JSONObject journal = getDeadList();
			JSONArray reg = journal.getJSONArray(NOTIFICATIONS);
			
			int rl = reg.length();
			int rlOffHead = 0;
			
			JSONArray list = new JSONArray();
			
			//not too many at front of list
			if(rl >= MAX_DEAD)
			{
				rlOffHead = rl-MAX_DEAD + (MAX_NOTIFICATIONS);
				for(int i=rlOffHead; i<rl; i++)
				{
					try
					{
						JSONObject o = reg.getJSONObject(i);
						list.put(o);
					} catch(JSONException x)
					{
						Log.e(App.PACKAGE_NAME + ".Datastore.putOnDeadList", "Skipping invalid old entry");
					}
				}
			} else list = reg;
			
			list.put(n);
			
			journal.put(NOTIFICATIONS, list);
			
			setPref(DEAD_NOTIFICATIONS_KEY, journal.toString());
			
		} catch(Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.putOnDeadList", "PROBLEM ADDING TO DEAD LIST", x);
		}
	}
	
	private synchronized JSONObject getFavoritesList()
	{
		String f = getPrefString(FAVORITE_NOTIFICATIONS_KEY);
		
		if(f == null || f.length() == 0) f = DEFAULT_NOTIFICATIONS;
		
		JSONObject j = null;
		
		try
		{
			j = new JSONObject(f);
		} catch(Exception x)
		{
			j = new JSONObject();
			Log.e(App.PACKAGE_NAME + ".Datastore.getFavoritesList", "PROBLEM GETTING FAVORITES LIST", x);
		}
		
		return j;
	}
	
	private synchronized JSONObject getSurveyList()
	{
		String s = getPrefString(SURVEY_NOTIFICATIONS_KEY);
		
		if(s == null || s.length() == 0) s = DEFAULT_NOTIFICATIONS;
		
		JSONObject j = null;
		
		try
		{
			j = new JSONObject(s);
		} catch(Exception x)
		{
			j = new JSONObject();
			Log.e(App.PACKAGE_NAME + ".Datastore.getSurveyList", "PROBLEM GETTING SURVEY LIST", x);
		}
		
		return j;
	}
	
	private synchronized JSONArray getRegistrationExtrasList()
	{
		// Missing storage falls back to an empty array.
		String extrasString = getPrefString(REGISTRATION_EXTRAS_KEY);

		if (extrasString == null || extrasString.length() == 0)
			extrasString = DEFAULT_REGISTRATION_EXTRAS;

		JSONArray extrasList = null;

		try {
		    extrasList = new JSONArray(extrasString);
		} catch (JSONException e) {
			Log.d(App.PACKAGE_NAME + ".Datastore.getRegistrationExtrasList", "JSON exception: " + e);
		}
		
		// Null when the stored text is not a JSON array.
		return extrasList;
	}
	
	private synchronized void setRegistrationExtrasList(String newExtras)
	{
		// Blank input is ignored, so stored extras are never replaced by an empty string.
		if (newExtras == null || newExtras.length() <= 0) return;
		setPref(REGISTRATION_EXTRAS_KEY, newExtras);
	}
	
	private synchronized JSONObject getRegistrationExtras(String appKey)
	{
		JSONArray extrasList = getRegistrationExtrasList();
		
		try
		{
			for (int i=0; i<extrasList.length(); i++) {
				JSONObject extra = extrasList.getJSONObject(i);
				if (extra.getString(APP_KEY_VAL).equals(appKey)) {
					return extra;
				}
			}
		} 
		catch(JSONException e)
		{
			Log.d(App.PACKAGE_NAME + ".Datastore.getRegTagsEnabled", "JSON Exception getting tags: " + e);
		}
		
		return null;
	}
	
	//look for an object in an array
	private boolean contains(JSONObject n, JSONArray list)
	{
		// Matches on the id compared as text. A note without an id is never found, and unreadable
		// list entries are skipped.
		String curVal;
		String searchVal;
		
		try
		{
			searchVal = n.getString(NOTIFY_ID_VAL);
			for(int i=0; i<list.length(); i++)
			{
				try
				{
					JSONObject current = list.getJSONObject(i);
				
					curVal = current.getString(NOTIFY_ID_VAL);
					
					if(searchVal.equals(curVal)) 
						return true;
				} catch(JSONException e)
				{
					Log.e(App.PACKAGE_NAME + ".Datastore.contains",  "List index " + i + " unreadable");
				}
			}
		} catch(Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.contains", "PROBLEM EXAMINING CONTENTS OF NOTIFICATION ARRAY", x);
		}
		
		return false;
	}
	
	private JSONObject convertNotification(JSONObject oldFormatJSON)
	{
		// Maps a raw server note to the stored format. The time comes from timestamp.time, and
		// alert from the inner json string. url is taken from the outer object when present, while
		// info and ar_webreg are taken from the inner object when present. The id, app name and
		// app key come from the outer object. A false info becomes open. Any missing required
		// field makes the result null.
		JSONObject j = new JSONObject();
		
		//copy over needed values (from which ever json object they're stored in in the original message)
		try
		{
			j.put(NOTIFY_TIMESTAMP_VAL, oldFormatJSON.getJSONObject(NOTIFY_SYNC_TIMESTAMP_VAL).get("time"));
			String d = oldFormatJSON.getString("json");
			JSONObject i = new JSONObject(d);
			j.put(NOTIFY_ALERT_VAL, i.getString(NOTIFY_ALERT_VAL));
			
			if(oldFormatJSON.has(NOTIFY_URL_VAL))
			{
				String u = oldFormatJSON.getString(NOTIFY_URL_VAL);
				j.put(NOTIFY_URL_VAL, u);
			}
			else
			{
				String u = i.getString(NOTIFY_URL_VAL);
				j.put(NOTIFY_URL_VAL, u);
			}
			
			String info;
			if(i.has(NOTIFY_INFO_KEY)) info = i.getString(NOTIFY_INFO_KEY);
			else info = oldFormatJSON.getString(NOTIFY_INFO_KEY);
			
			if(info.equals("false")) info = "open";
			j.put(NOTIFY_INFO_KEY, info);
			
			String webreg;
			if(i.has(NOTIFY_WEBREG_VAL)) webreg = i.getString(NOTIFY_WEBREG_VAL);
			else webreg = oldFormatJSON.getString(NOTIFY_WEBREG_VAL);
			j.put(NOTIFY_WEBREG_VAL, webreg);
			
			j.put(NOTIFY_ID_VAL, oldFormatJSON.getString("id"));
			
			j.put(NOTIFY_APP_NAME_VAL, oldFormatJSON.getString(APP_NAME_VAL));
			j.put(NOTIFY_APP_KEY_KEY, oldFormatJSON.getString(APP_KEY_VAL));

		} catch(Exception x)
		{
			Log.e(App.PACKAGE_NAME + ".Datastore.convertNotification", "PROBLEM CONVERTING NOTIFICATION", x);
			j = null;
		}
		
		return j;
	}
	
	//check if we've crossed the threshold to get an AR survey
	private boolean determineIfNewNoteGetsSurvey(JSONObject note) {
		// Counts alerts per appKey in the registration extras, up to
		// MAX_NOTIFICATIONS_UNTIL_SURVEYS. Once the cap is reached, a survey is offered at most
		// once per 7 days and its time is recorded. Example: an entry at 19 rises to 20, and
		// lastSurveyTime defaults to 0, so a survey is offered and the current time is saved. The
		// next note within a week gets none.
		boolean shouldHavePoll = false;
		try {
			String appKey = note.getString(NOTIFY_APP_KEY_KEY);
			
			JSONArray extrasList = getRegistrationExtrasList();
			boolean found = false;
			JSONArray newExtrasList = new JSONArray();
			boolean notesUpdated = false;
			
			for (int i=0; i<extrasList.length(); i++) {
				JSONObject extra = extrasList.getJSONObject(i);
				if (extra.getString(APP_KEY_VAL).equals(appKey)) {
					found = true;
					int alertCount = extra.optInt(EXTRA_ALERT_COUNT_VAL, 0);
					
					if(alertCount < MAX_NOTIFICATIONS_UNTIL_SURVEYS)
					{
						alertCount++;
						extra.put(EXTRA_ALERT_COUNT_VAL, alertCount);
						notesUpdated = true;
					}
					
					if (alertCount >= MAX_NOTIFICATIONS_UNTIL_SURVEYS)
					{
						long now = System.currentTimeMillis();
						// elapsedTime is the moment one week ago, and a last survey before it
						// qualifies.
						long elapsedTime = now - WEEK_MILLIS;
						long lastSurveyTimestamp = extra.optLong(EXTRA_LAST_SURVEY_TIME, 0);
						
						if (lastSurveyTimestamp < elapsedTime) {
							//last survey was over a week ago, ask one now
							shouldHavePoll = true;
							extra.put(EXTRA_LAST_SURVEY_TIME, now);
							notesUpdated = true;
						}
					}
				} 
				newExtrasList.put(extra);
			}
			
			//if this is the first time we've seen a registration, create its data
			if (!found) {
				notesUpdated = true;
				
				JSONObject newExtra = new JSONObject();
				newExtra.put(APP_KEY_VAL, appKey);
				// A registration seen for the first time starts at 1, so that note never gets a
				// survey.
				newExtra.put(EXTRA_ALERT_COUNT_VAL, 1);
				newExtrasList.put(newExtra);
			}
			
			// If we've updated something, then save new information
			if (notesUpdated) 
				setRegistrationExtrasList(newExtrasList.toString());
		} catch (JSONException e) {
			Log.d(App.PACKAGE_NAME + ".Datastore.determineIfNewNoteGetsSurvey", "JSON Exception setting count: " + e);
		}
		return shouldHavePoll;
	}
	
	//fire system notification
	private void postAlert(JSONObject j, long id)
	{
		// Builds a system notification from the note's app name, alert text, url and timestamp.
		// Any missing field throws, and no alert is shown. Tapping and dismissing both start
		// AlertListener with the note id and an action extra.
		if(j==null) return;
				
		try
		{
			NotificationManager nm = (NotificationManager)App.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
			
			Context context = App.getApp().getApplicationContext();
			
			final String alertTitle = j.getString(NOTIFY_APP_NAME_VAL);
			final String msg = j.getString(NOTIFY_ALERT_VAL);
			String url = j.getString(NOTIFY_URL_VAL);
			long when = j.getLong(NOTIFY_TIMESTAMP_VAL);
			String sound = null;
			if (j.has(NOTIFY_SOUND_VAL)) {
				sound = j.getString(NOTIFY_SOUND_VAL);
			}

			Notification n = new Notification(R.drawable.notify_icon, alertTitle, when);
			n.defaults |= Notification.DEFAULT_LIGHTS;
			adjustSound(sound, n, j.getString(NOTIFY_APP_KEY_KEY));

			// Tapping the notification is handled by AlertListener
			Intent intent = new Intent(context, AlertListener.class);
			// The data URI keeps each note's intent distinct, since PendingIntent matching ignores
			// extras. All alerts use request code 0 and flags 0, so without the URI they would
			// share one PendingIntent carrying the first id's extras.
			intent.setData(Uri.parse("unique_id://" + id));
			intent.putExtra(AlertListener.ACTION_TYPE_EXTRA, AlertListener.ACTION_ACTIVATE);
			intent.putExtra(AlertListener.ALERT_ID_EXTRA, id);

			PendingIntent p = PendingIntent.getService(context, 0, intent, 0);
			
			n.setLatestEventInfo(context, alertTitle, msg, p);
			
			Intent deleteIntent = new Intent(context, AlertListener.class);
			// A different scheme keeps the clear intent distinct from the activate intent for the
			// same id.
			deleteIntent.setData(Uri.parse("unique_clear_id://" + id));
			deleteIntent.putExtra(AlertListener.ACTION_TYPE_EXTRA, AlertListener.ACTION_CLEAR);
			deleteIntent.putExtra(AlertListener.ALERT_ID_EXTRA, id);
			
			n.deleteIntent = PendingIntent.getService(context, 0, deleteIntent, 0);
			
			nm.notify(getSafeID(id), n);
			
			// Posted through the Handler, so the toast is shown on the Handler's thread even when
			// this runs on another one.
			mHandler.post(new Runnable()
			{
				public void run()
				{
					Toast t = Toast.makeText(App.getApp().getApplicationContext(), alertTitle + "\n" + msg, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			});
		} catch(Exception x)
		{
			Log.e(App.PACKAGE_NAME + "\n\n\n\n **** sendAlert ****", "exception firing alert\n\n\n\n", x);
		}
	}
	
	/**
	 * The user sound setting or quiet time silences the alert, and an empty name also means no
	 * sound. An http value is used directly as a URI, while other names are looked up as raw
	 * resources, falling back to the default sound. The ringer check runs only when sound is still
	 * allowed; silent mode then clears the sound, and vibrate mode clears it and adds the default
	 * vibration.
	 */
	private void adjustSound(String notificationSound, Notification n, String appKey) {
		boolean enabled = App.getApp().getDatastore().getPrefBoolean(SOUND_ENABLED_KEY, true);
		boolean playSound = enabled;
		if (playSound) {
			if (isQuietTimeInEffect()) {
				playSound = false;
			}
		}
		
		if (!playSound) {
			n.sound = null;
		} else if (notificationSound == null || notificationSound.equals("")) {
			n.sound = null;
		} else {
			if (notificationSound.startsWith("http")) {
				Uri mediaPath = Uri.parse(notificationSound);
				
				Log.d(App.PACKAGE_NAME + ".Datastore.postAlert", "Playing sound " + notificationSound );
				
				n.sound = mediaPath;
			} else {
				String sound = notificationSound.toLowerCase();
				String packageName = App.getApp().getPackageName();
				
				// getIdentifier returns 0 when no raw resource has that name, which sends the code
				// to the default-sound branch.
				int soundResourceId = App.getApp().getResources().getIdentifier(sound, "raw", packageName);
				if (soundResourceId > 0) {	
					Uri mediaPath = Uri.parse("android.resource://" + packageName + "/" + soundResourceId);
					n.sound = mediaPath;

		     	} else {
		     		if (!sound.equals(DEFAULT_SOUND_NAME)) {
		     			Log.d(App.PACKAGE_NAME + ".Datastore.postAlert", "Unrecognized sound name requested: "  + sound);
		     		}
		     		n.defaults |= Notification.DEFAULT_SOUND;
		     	}
			}
		     
		     AudioManager am = (AudioManager)App.getApp().getSystemService(Context.AUDIO_SERVICE);

		     switch(am.getRingerMode())
		     {
		     	case AudioManager.RINGER_MODE_SILENT:
		     		//phone set to silent, shouldn't buzz or play sound
			     	n.sound = null;
			     	break;
		     	case AudioManager.RINGER_MODE_VIBRATE:
		     		//phone set to vibrate, should just buzz but not play sound
		     		n.sound = null;
		     		n.defaults |= Notification.DEFAULT_VIBRATE;
		     		break;
		     	default:
		     		Log.i("Datastore.adjustSound", "Ringer on, sound enabled");
		     		break;
		     }
		}
	}
	
	/**
	 * Both ends and the current time are parsed as HH:mm on the same epoch day, so comparing
	 * millis compares times of day. When start is after end, the window crosses midnight: with
	 * 22:00 to 07:00, both 23:30 and 06:00 are quiet but 12:00 is not. Both ends are inclusive,
	 * and a missing start or end means not quiet.
	 */
	private boolean isQuietTimeInEffect() {
		boolean result = false;
		
		boolean quietTimeEnabled = App.getApp().getDatastore().getPrefBoolean(QUIET_TIME_ENABLED_KEY, false);
		if (quietTimeEnabled) {
			String sqStart = App.getApp().getDatastore().getPrefString(QUIET_TIME_START_KEY);
			String sqEnd = App.getApp().getDatastore().getPrefString(QUIET_TIME_END_KEY);
			if (sqStart != null && sqEnd != null) {
				try {
					Date d = new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
					String nowStr = sdf.format(d);
					Date nowDate = sdf.parse(nowStr);
					long now = nowDate.getTime();
					
					Date d1 = sdf.parse(sqStart);
					long start = d1.getTime();
					
					Date d2 = sdf.parse(sqEnd);
					long end = d2.getTime();
					
					if (start <= end) {
						if (now >= start && now <= end) {
							result = true;
						}
					} else {
						if (now >= start || now <= end) {
							result = true;
						}
					}
				}
				catch (Exception e) {
					Log.e("Datastore.isQuietTimeInEffect", e.getMessage());
					e.printStackTrace();
					//treat unreadable quiet time settings as quiet
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Always posts, so listeners run later on the Handler's thread, not inside the synchronized
	 * method that made the change. Iterating under the Vector's lock keeps adds and removes, which
	 * take the same lock, from changing the list mid-loop.
	 */
	private void updateNotificationChangeListeners() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				synchronized (mNotificationChangeListeners) {

					for (NotificationChangeListener n : mNotificationChangeListeners) {
						n.onNotificationChange();
					}
				}
			}
		});
	}
}
