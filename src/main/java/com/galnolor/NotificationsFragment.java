/*
 * Shows the stored notifications in a list, either all of them or only those on the favorites
 * list, and keeps that list current while the fragment is resumed. onCreateView wires the buttons
 * and a NotifyListAdapter that rereads notifications from the Datastore each time updateData runs.
 * onResume may queue two welcome notifications on first run, reloads the list, and starts a
 * SyncRunnable thread. That thread polls a dirty preference every second and calls refreshData,
 * which posts the reload to the UI thread; onPause clears mSyncLoop to stop it. Long-pressing a
 * row enters select mode, where a button row selects all, deletes the selected ids or leaves the
 * mode, and mInSelectMode with the selection set drives row shading.
 */
package com.galnolor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnolor.data.Comms;
import com.galnolor.data.Datastore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment
{
  /**
   * Welcome notification templates: onResume adds the app name, the alert text and, for the first
   * one, a url, and queueWelcomeMessage adds a timestamp. The _TIME values are postDelayed delays
   * in milliseconds, so the first message appears after 0.5 s and the second 3 s after that.
   */
  private static final String FIRST_TIME_MESSAGE_1 = "{\"ar_note\":1,\"welcome\":true}";
  private static final long FIRST_TIME_MESSAGE_1_TIME = 500;

  private static final String FIRST_TIME_MESSAGE_2 = "{\"ar_note\":2,\"info\":true,\"welcome\":true}";
  private static final long FIRST_TIME_MESSAGE_2_TIME = 3500;

  /**
   * Set in onAttach from the host activity; the button handlers call it with no null check, so the
   * fragment must be attached before any click.
   */
  private NotificationsFragmentListener mNotificationsFragmentListener;

  private ListView mNotifyListView;
  private NotifyListAdapter mNotifyListAdapter;
  /**
   * Chooses the layout, whether the adapter filters to favorites, and whether long-press selection
   * is set up; read from the arguments in onCreateView.
   */
  private boolean mIsFavorites;

  private View mView;
  private LayoutInflater mInflater;
  private Typeface mTextTypeface;

  private RelativeLayout mButtonRow;

  /**
   * Volatile because the sync thread reads these while the UI thread rewrites them in onResume and
   * onPause; a thread keeps looping only while it is still the one stored here.
   */
  private volatile Thread mSyncThread;
  private volatile boolean mSyncLoop = true;
  /**
   * Milliseconds the sync loop has counted since its last refresh; reset to zero on each resume
   * and after each refresh.
   */
  private long mSyncForceTime = 0;

  private boolean mInSelectMode = false;
  /**
   * Datastore ids of the selected notifications; created lazily on the first selection or menu
   * tap, and emptied when select mode ends.
   */
  private HashSet<Long> mSelectedNoteIds;

  private Handler mFirstTimeHandler;

  // callback interface for communication with parent activity
  public interface NotificationsFragmentListener
  {
    public void onAccountClicked();
    public void onFavoritesClicked();
    public void onFavoritesBackClicked();
  }

  /**
   * Fragments need a public no-argument constructor so the framework can recreate them; the
   * favorites flag is restored from the arguments later, not here.
   */
  public NotificationsFragment()
  {
    super();
    mIsFavorites = false;
    mSyncLoop = true;
    mSyncForceTime = 0;
    mInSelectMode = false;
  }

  // factory method
  static NotificationsFragment newInstance(boolean favorites)
  {
    NotificationsFragment fragment = new NotificationsFragment();

    // set up fragment parameters (arguments)
    Bundle args = new Bundle();
    // Keeping the flag in the arguments bundle rather than a field lets it survive when the
    // framework recreates the fragment from saved state.
    args.putBoolean("isFavorites", favorites);
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * Called when fragment is attached to activity.
   */
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    // make sure parent activity implements communication interface
    try
    {
      // The cast is the check that the host supplies the callbacks; a failure is rethrown with a
      // message that names the activity.
      mNotificationsFragmentListener = (NotificationsFragmentListener) activity;
    }
    catch (ClassCastException ex)
    {
      throw new ClassCastException(activity.toString() +
                                   " must implement NotificationsFragmentListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    mInflater = inflater;
    // Arguments are read here rather than in the constructor because setArguments runs after
    // construction.
    if (getArguments() != null)
    {
      mIsFavorites = getArguments().getBoolean("isFavorites", false);
    }

    // The favorites view and the full view use different layouts, which is why each button lookup
    // below is null-checked.
    mView = inflater.inflate(mIsFavorites ? R.layout.favorites_fragment : R.layout.notifications_fragment, container, false);

    try
    {
      // If the font asset cannot be loaded, the exception is swallowed and mTextTypeface stays
      // null; every later setTypeface call is guarded, so text then keeps its default face.
      mTextTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/omnes-medium.ttf");
    }
    catch (RuntimeException ignored)
    {
    }

    // favorites button
    ImageButton favoritesButton = (ImageButton) mView.findViewById(R.id.favorites_button);
    if (favoritesButton != null)
    {
      favoritesButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
       {
         mNotificationsFragmentListener.onFavoritesClicked();
       }
      });
    }

    // back button on favorites view
    ImageButton backButton = (ImageButton) mView.findViewById(R.id.back_button);
    if (backButton != null)
    {
      backButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
       {
         mNotificationsFragmentListener.onFavoritesBackClicked();
       }
      });
    }

    // Holds the select-mode buttons; displayButtonRow and doneSelectMode toggle its visibility.
    mButtonRow = (RelativeLayout) mView.findViewById(R.id.notify_button_row);

    // done button
    ImageButton doneButton = (ImageButton) mView.findViewById(R.id.done_button);
    if (doneButton != null)
    {
      doneButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
       {
         doneSelectMode();
       }
      });
    }

    // select all button
    ImageButton selectAllButton = (ImageButton) mView.findViewById(R.id.select_all_button);
    if (selectAllButton != null)
    {
      selectAllButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
       {
         onSelectAllButton();
       }
      });
    }

    // delete button
    ImageButton deleteButton = (ImageButton) mView.findViewById(R.id.delete_button);
    if (deleteButton != null)
    {
      deleteButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
       {
         onDeleteButton();
       }
      });
    }

    mNotifyListView = (ListView) mView.findViewById(R.id.notify_list);
    mNotifyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
      {
        Datastore ds = App.getApp().getDatastore();
        JSONObject note = mNotifyListAdapter.getItem(pos);
        // the favorites list is filtered, so map the row back to its own notification
        long nID = (mIsFavorites && note != null) ? ds.getNotificationID(note) : ds.getNotificationID(pos);
        // Hands the resolved id to App.sendNotification, then reloads the adapter so any change
        // made to the stored note shows in the row.
        App.getApp().sendNotification(nID, false);
        mNotifyListAdapter.updateData();
      }
    });

    // Long-press selection is set up only for the full list, and the row position is passed
    // straight to getNotificationID(pos) with no mapping through a filtered list.
    if (!mIsFavorites)
    {
      mNotifyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
      {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
        {
          Datastore ds = App.getApp().getDatastore();
          long nID = ds.getNotificationID(pos);
          selectNote(nID);
          return true;
        }
      });
    }

    // The empty footer is added before setAdapter, because older platform versions accept footer
    // views only when they are added before an adapter is set.
    mNotifyListView.addFooterView(new View(getActivity()));

    mNotifyListAdapter = new NotifyListAdapter(getActivity(), mIsFavorites);
    mNotifyListView.setAdapter(mNotifyListAdapter);

    ImageButton accountButton = (ImageButton) mView.findViewById(R.id.account_button);
    if (accountButton != null)
    {
      accountButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
       {
         mNotificationsFragmentListener.onAccountClicked();
       }
      });
    }

    return mView;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // first-time content
    Datastore ds = App.getApp().getDatastore();
    // The welcome pair is queued only when the show_welcome_messages resource equals "yes" in any
    // case, the locale resource is "en", and the notes_panel_run preference is still false.
    boolean hasNotesPanelRun = ds.getPrefBoolean("notes_panel_run", false);
    String welcomeWanted = getResources().getString(R.string.show_welcome_messages);
    String locale = getResources().getString(R.string.locale);
    if (welcomeWanted.equalsIgnoreCase("yes") && locale.equals("en") && !hasNotesPanelRun)
    {
      // The handler is created on the UI thread, so both tasks run there, 500 ms and 3500 ms after
      // this resume.
      mFirstTimeHandler = new Handler();
      Runnable messageOneTask = new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            // Each task parses its template afresh, so the constant strings are never altered, and
            // getResources is only called inside run, once the delay has passed.
            JSONObject json = new JSONObject(FIRST_TIME_MESSAGE_1);
            String appName = getResources().getString(R.string.app_name);
            json.put("ar_app_name", appName);
            String message = getResources().getString(R.string.first_time_message_1);
            json.put("alert", message);
            String url = getResources().getString(R.string.first_time_message_1_url);
            json.put("url", url);
            queueWelcomeMessage(json);
          }
          catch (JSONException exception)
          {
            Log.e(App.PACKAGE_NAME + ".NotificationsFragment.welcome1", "Exception building welcome message", exception);
          }
        }
      };
      mFirstTimeHandler.postDelayed(messageOneTask, FIRST_TIME_MESSAGE_1_TIME);

      Runnable messageTwoTask = new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            JSONObject json = new JSONObject(FIRST_TIME_MESSAGE_2);
            String appName = getResources().getString(R.string.app_name);
            json.put("ar_app_name", appName);
            String message = getResources().getString(R.string.first_time_message_2);
            json.put("alert", message);
            queueWelcomeMessage(json);
          }
          catch (JSONException exception)
          {
            Log.e(App.PACKAGE_NAME + ".NotificationsFragment.welcome1", "Exception building welcome message", exception);
          }
        }
      };
      mFirstTimeHandler.postDelayed(messageTwoTask, FIRST_TIME_MESSAGE_2_TIME);

      // The preference is set as soon as the tasks are posted rather than when they run, so a
      // later resume never queues the pair again, even if the fragment pauses before the delays
      // elapse.
      ds.setPref("notes_panel_run", true);
    }

    // Reloads once immediately, then starts a fresh sync thread; assigning mSyncThread makes any
    // older thread that is still sleeping exit at its next check.
    refreshData();
    try
    {
      mSyncForceTime = 0;
      mSyncLoop = true;
      mSyncThread = new Thread(new SyncRunnable());
      mSyncThread.start();
    }
    catch (Exception x)
    {
      Log.e(App.PACKAGE_NAME + ".NotificationsFragment.onResume", "Exception starting sync thread", x);
    }
  }

  @Override
  public void onPause()
  {
    // Clearing the flag makes the loop stop after its current sleep; joining for up to one second,
    // about one sync cycle, gives the thread time to exit before the fragment finishes pausing.
    mSyncLoop = false;
    try
    {
      if (mSyncThread.isAlive()) mSyncThread.join(1000);
    }
    catch (Exception x)
    {
      Log.e(App.PACKAGE_NAME + ".NotificationsFragment.onPause", "Exception pausing sync thread", x);
    }
    super.onPause();
  }

  public void onMenuTapped()
  {
    // The selection set is created here as well as in selectNote, so the select-all and delete
    // buttons revealed by displayButtonRow have a set to work on.
    if (mSelectedNoteIds == null) mSelectedNoteIds = new HashSet<Long>();
    displayButtonRow();
  }

  /**
   * Clear the dirty flag and reload the list on the UI thread.
   */

  public void refreshData()
  {
    // Posting to the list view's message queue lets this be called from the sync thread. The dirty
    // flag is cleared before the reload, so a change flagged after that point sets it again and is
    // picked up on a later cycle rather than lost.
    Runnable r = new Runnable()
    {
      @Override
      public void run()
      {
        // isAdded skips the reload if the fragment was detached between posting and running.
        if (isAdded())
        {
          App.getApp().getDatastore().setPref("notify_dirty_key", false);
          mNotifyListAdapter.updateData();
        }
      }
    };
    mNotifyListView.post(r);
  }

  /**
   * Select the given note.
   * @param nID id of the note to select
   */

  private void selectNote(long nID)
  {
    if (mSelectedNoteIds == null) mSelectedNoteIds = new HashSet<Long>();
    // Adding to a HashSet makes a repeated long-press on the same note harmless; displayButtonRow
    // then redraws the rows so the selected shading appears.
    mSelectedNoteIds.add(nID);
    displayButtonRow();
  }

  private void displayButtonRow()
  {
    mButtonRow.setVisibility(View.VISIBLE);
    mInSelectMode = true;
    mNotifyListAdapter.updateData();
  }

  /**
   * Selects every stored notification, not just the visible rows; an entry that fails to read or
   * map to an id is skipped silently.
   */
  private void onSelectAllButton()
  {
    Datastore ds = App.getApp().getDatastore();
    JSONArray notifications = ds.getNotificationsArray();
    for (int i=0; i<notifications.length(); i++)
    {
      try
      {
        JSONObject json = notifications.getJSONObject(i);
        long id = ds.getNotificationID(json);
        mSelectedNoteIds.add(id);
      }
      catch (Exception ignored)
      {
      }
    }
    mNotifyListAdapter.updateData();
  }

  /**
   * Deletes each selected id through App, then empties the set and leaves select mode, which hides
   * the buttons and reloads the list.
   */
  private void onDeleteButton()
  {
    Iterator<Long> it = mSelectedNoteIds.iterator();
    while (it.hasNext())
    {
      long id = it.next();
      App.getApp().deleteNotification(id);
    }
    mSelectedNoteIds.clear();
    doneSelectMode();
  }

  private void doneSelectMode()
  {
    // The null check covers leaving select mode before any selection set was ever created.
    if (mSelectedNoteIds != null) mSelectedNoteIds.clear();
    mButtonRow.setVisibility(View.GONE);
    mInSelectMode = false;
    mNotifyListAdapter.updateData();
  }

  /**
   * Queue the given welcome message for later viewing.
   * @param jsonMessage the welcome message to queue
   */

  private void queueWelcomeMessage(JSONObject jsonMessage)
  {
    try
    {
      // add a timestamp of "now" to this message
      jsonMessage.put("ar_timestamp", System.currentTimeMillis());

      // queue the welcome message as a notification
      Datastore datastore = App.getApp().getDatastore();
      // The note is stored as its serialized string, so the timestamp has to be put before
      // toString is called.
      datastore.addNotification(jsonMessage.toString(), true);
    }
    catch (JSONException exception)
    {
      Log.e(App.PACKAGE_NAME + ".NotificationsFragment.queueWelcomeMessage", "Exception sending welcome message", exception);
    }
  }

  /**
   * Shows the empty-state layout when the adapter holds no rows; updateData calls it after each
   * reload.
   */
  private void showEmptyBackground(boolean show)
  {
    RelativeLayout emptyBkgLayout = (RelativeLayout) mView.findViewById(R.id.empty_bkg);
    if (emptyBkgLayout != null)
    {
      emptyBkgLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Notification list adapter.
   */
  @SuppressWarnings("ConstantConditions")
  private class NotifyListAdapter extends ArrayAdapter<JSONObject>
  {
    /**
     * Row views are kept by position, in an array that grows to the rows shown.
     */
    private View[] mChildViews = new View[100];
    /**
     * The JSON array currently shown, replaced as a whole on each updateData; getCount and getItem
     * read from it rather than from ArrayAdapter's own item list.
     */
    private JSONArray mNotifications;
    private boolean mIsFavorites;

    public NotifyListAdapter(Context c, boolean isFavorites)
    {
      super(c, R.layout.notify_row);
      mIsFavorites = isFavorites;
      mNotifications = obtainNotesList();
    }

    public void updateData()
    {
      // Rebuilds the array from the Datastore on every call, then notifies the list and toggles
      // the empty background; this touches views, so it must run on the UI thread.
      mNotifications = obtainNotesList();
      notifyDataSetChanged();
      showEmptyBackground(mNotifications.length() == 0);
    }

    private JSONArray obtainNotesList()
    {
      JSONArray notesList = App.getApp().getDatastore().getNotificationsArray();
      // In the favorites view, only notes whose ar_note value is on the favorites list are kept,
      // in stored order; for example, stored notes 7, 9 and 12 with only 9 on the list give a
      // one-item array.
      if (mIsFavorites)
      {
        // want to display only on-list notifications, so loop over them and make a filtered copy
        JSONArray fullList = notesList;
        notesList = new JSONArray();
        Datastore ds = App.getApp().getDatastore();
        // A JSONException ends the loop, and the notes copied so far are returned.
        try
        {
          for (int i=0; i<fullList.length(); i++)
          {
            JSONObject note = fullList.getJSONObject(i);
            long notifyId = ds.getNotificationValueLong(note, "ar_note");
            if (ds.isOnFavoritesList(notifyId))
            {
              notesList.put(note);
            }
          }
        }
        catch (JSONException e)
        {
          // ignore
        }
      }
      return notesList;
    }

    @Override
    public JSONObject getItem(int pos)
    {
      // Returns null for a position the array lacks instead of throwing.
      JSONObject result = null;
      try
      {
        result = mNotifications.getJSONObject(pos);
      }
      catch (Exception ignored)
      {
      }
      return result;
    }

    @Override
    public int getCount()
    {
      return mNotifications.length();
    }

    /**
     * Returns the last row bound at this position; rows are recycled, so one view can be stored at
     * several positions.
     */
    public View getChildView(int pos)
    {
      return mChildViews[pos];
    }

    /**
     * Binds one row from the note at pos, looking each field up in the Datastore by key.
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
      // the current data store, used to look up values
      Datastore ds = App.getApp().getDatastore();

      // A recycled row keeps every setting from its previous note, so each part below is set on
      // every branch, visibility included.
      RelativeLayout row;
      if (convertView != null)
      {
        row = (RelativeLayout) convertView;
      }
      else
      {
        row = (RelativeLayout) mInflater.inflate(R.layout.notify_row, mNotifyListView, false);
      }

      JSONObject n = getItem(pos);

      // notification title display
      TextView title = (TextView) row.findViewById(R.id.notify_title);
      if (mTextTypeface != null)
      {
        title.setTypeface(mTextTypeface);
      }
      title.setText(ds.getNotificationValue(n, "ar_app_name"));

      // notification favorite display
      long notifyId = ds.getNotificationValueLong(n, "ar_note");
      boolean isFavorite = ds.isOnFavoritesList(notifyId);
      ImageButton favoriteButton = (ImageButton) row.findViewById(R.id.note_favorite_button);
      // The click handler reads the position back from the tag, flips the note's favorites
      // membership and reloads, which also drops the row from the favorites view when it is
      // removed from the list.
      favoriteButton.setTag(new Integer(pos));
      favoriteButton.setImageResource(isFavorite ? R.drawable.favorite_on : R.drawable.favorite_off);
      favoriteButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Integer pos = (Integer) v.getTag();
          JSONObject note = getItem(pos);
          Datastore ds = App.getApp().getDatastore();
          long notifyId = ds.getNotificationValueLong(note, "ar_note");
          boolean isOnList = ds.isOnFavoritesList(notifyId);
          ds.changeFavoritesList(notifyId, !isOnList);
          updateData();
        }
      });

      // notification message display
      TextView msg = (TextView) row.findViewById(R.id.notify_message);
      msg.setText(ds.getNotificationValue(n, "alert"));
      if (mTextTypeface != null)
      {
        msg.setTypeface(mTextTypeface);
      }

      // notification logo display
      ImageView logoImg = (ImageView) row.findViewById(R.id.notify_logo);
      ds.getNotificationValue(n, "welcome");
      String appKey = ds.getNotificationValue(n, "ar_app_key");
      BitmapDrawable logo = ds.getRegImageRaw(ds.getReg(appKey));
      logoImg.setImageDrawable(logo);
      logoImg.setVisibility(logo != null ? View.VISIBLE : View.GONE);

      // notification info-only flag
      boolean isTextOnly;
      // Only the exact string "true" marks a note as info-only; null or any other value hides the
      // icon.
      String infoString = ds.getNotificationValue(n, "info");
      if (infoString == null)
      {
        isTextOnly = false;
      }
      else if (infoString.equals("true"))
      {
        isTextOnly = true;
      }
      else
      {
        isTextOnly = false;
      }
      ImageView textOnlyImage = (ImageView) row.findViewById(R.id.text_only);
      textOnlyImage.setVisibility(isTextOnly ? View.VISIBLE : View.GONE);

      // notification read flag
      String readString = ds.getNotificationValue(n, "read");
      // As with the info flag, only the exact string "true" counts as read.
      boolean isRead = (readString != null) && readString.equals("true");

      // notification time display
      TextView time = (TextView) row.findViewById(R.id.notify_time);
      String timeString = ds.getNotificationValue(n, "ar_timestamp");
      // The Datastore formats the raw timestamp relative to now, so the displayed ages advance
      // only when rows are rebound, for example on the sync loop's periodic refresh.
      time.setText(ds.getTimeAgo(timeString));

      // notification image display
      int notifyImageVisibility = View.GONE;
      int bodyTextVisibility = View.GONE;
      View notifyImageContainer = row.findViewById(R.id.notify_image_container);
      ImageViewPlus notifyImage = (ImageViewPlus) row.findViewById(R.id.notify_image);
      String imageURL = ds.getNotificationValue(n, "imageURL");
      TextView body = (TextView) row.findViewById(R.id.notify_body_text);
      String bodyText = ds.getNotificationValue(n, "body");
      // An image URL takes priority over body text: a note with both shows only the image, and a
      // note with neither hides both views.
      if (imageURL != null)
      {
        notifyImage.loadImage(imageURL);
        notifyImageVisibility = View.VISIBLE;
      }
      else if (bodyText != null)
      {
        body.setText(bodyText);
        if (mTextTypeface != null)
        {
          body.setTypeface(mTextTypeface);
        }
        bodyTextVisibility = View.VISIBLE;
      }
      notifyImageContainer.setVisibility(notifyImageVisibility);
      body.setVisibility(bodyTextVisibility);

      // notification cell color display
      View noteOverlay = row.findViewById(R.id.notify_overlay);
      Drawable rowBkg = null;
      // Select mode overrides read shading: there, selected rows get the selected background and
      // all others none, even if read; outside select mode, read rows are shaded and unread rows
      // cleared.
      if (mInSelectMode)
      {
        long id = ds.getNotificationID(n);
        if (mSelectedNoteIds.contains(id))
        {
          rowBkg = getResources().getDrawable(R.drawable.row_bkg_selected);
        }
      }
      else if (isRead)
      {
        rowBkg = getResources().getDrawable(R.drawable.row_bkg_read);
      }
      //noinspection deprecation
      noteOverlay.setBackgroundDrawable(rowBkg);
      favoriteButton.setBackgroundColor(0);

      // notification survey display
      boolean isSurvey = ds.isOnSurveyList(notifyId);
      LinearLayout surveyBlock = (LinearLayout) row.findViewById(R.id.notify_survey);
      surveyBlock.setVisibility(isSurvey ? View.VISIBLE : View.GONE);

      TextView surveyHeadline = (TextView) row.findViewById(R.id.notify_survey_headline);
      if (mTextTypeface != null)
      {
        surveyHeadline.setTypeface(mTextTypeface);
      }

      TextView surveyTellus = (TextView) row.findViewById(R.id.notify_survey_tellus);
      if (mTextTypeface != null)
      {
        surveyTellus.setTypeface(mTextTypeface);
      }

      TextView surveyLoveTitle = (TextView) row.findViewById(R.id.notify_survey_love_title);
      if (mTextTypeface != null)
      {
        surveyLoveTitle.setTypeface(mTextTypeface);
      }

      TextView surveyPushyTitle = (TextView) row.findViewById(R.id.notify_survey_pushy_title);
      if (mTextTypeface != null)
      {
        surveyPushyTitle.setTypeface(mTextTypeface);
      }

      // notification survey love button display
      LinearLayout loveButton = (LinearLayout) row.findViewById(R.id.notify_survey_love);
      loveButton.setTag(new Integer(pos));
      loveButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Integer pos = (Integer) v.getTag();
          JSONObject note = getItem(pos);
          sendSurveyResult(note, "LOVE_IT");
        }
      });

      // notification survey pushy button display
      LinearLayout pushyButton = (LinearLayout) row.findViewById(R.id.notify_survey_pushy);
      pushyButton.setTag(new Integer(pos));
      pushyButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Integer pos = (Integer) v.getTag();
          JSONObject note = getItem(pos);
          sendSurveyResult(note, "TOO_PUSHY");
        }
      });

      // Grows the view cache to 100 slots past the position; for example, binding position 100
      // with a 100-slot array copies it into 200 slots before storing.
      if (pos >= mChildViews.length) mChildViews = Arrays.copyOf(mChildViews, pos + 100);
      mChildViews[pos] = row;

      return row;
    }

    /**
     * Builds the survey path from the note's ar_note and ar_webreg values and the response code;
     * for example, note 12 with webreg W and LOVE_IT gives
     * api/device/survey/12/W?response=LOVE_IT.
     */
    private void sendSurveyResult(JSONObject note, String response)
    {
      // get values from this notification
      Datastore ds = App.getApp().getDatastore();
      String idString = ds.getNotificationValue(note, "ar_note");
      String webregString = ds.getNotificationValue(note, "ar_webreg");

      // construct target URL
      final String request = "api/device/survey/" + idString + "/" + webregString + "?response=" + response;

      // send the request in the background
      try
      {
        // The request runs on its own thread to keep network work off the UI thread, and its
        // result is not awaited.
        Thread thread = new Thread(new Runnable()
        {
          @Override
          public void run()
          {
            Comms.getComms().sendRequest(request);
          }
        });
        thread.start();
      }
      catch (Exception exception)
      {
        Log.e(App.PACKAGE_NAME + ".NotificationsFragment.Adapter", "Exception sending message", exception);
      }

      // take us off the survey list (and refresh the display)
      long notifyId = ds.getNotificationValueLong(note, "ar_note");
      // The note leaves the survey list right away, whether or not the request succeeds, and the
      // reload hides its survey block.
      ds.changeSurveyList(notifyId, false);
      updateData();
    }
  }

  /**
   * Runnable to check for datastore changes and force notification refreshes.
   */
  private class SyncRunnable implements Runnable
  {
    /**
     * Sleep length of each loop pass, and also the amount added to mSyncForceTime on each pass
     * that does not refresh.
     */
    private static final int SYNC_CYCLE = 1000; // milliseconds

    @Override
    public void run()
    {
      // a thread that a later resume has replaced ends as well
      while (mSyncLoop && mSyncThread == Thread.currentThread())
      {
        try
        {
          Thread.sleep(SYNC_CYCLE);
          // Rechecked after the sleep so that a thread stopped or replaced while asleep does no
          // further work.
          if (mSyncLoop && mSyncThread == Thread.currentThread())
          {
            // refresh list if notifications dirty flag is on, or if it's been a long time
            boolean dirty = App.getApp().getDatastore().getPrefBoolean("notify_dirty_key", false);
            // Forces a refresh after a long quiet spell: mSyncForceTime rises by 1000 on each
            // quiet pass and is tested before the addition, so it reaches 61000 after 61 passes
            // and the 62nd pass refreshes, about 62 seconds after the last refresh.
            if (dirty || (mSyncForceTime > 60000))
            {
              refreshData();
              mSyncForceTime = 0;
            }
            else
            {
              mSyncForceTime += SYNC_CYCLE;
            }
          }
        }
        catch (Exception x)
        {
          // Any exception, including an interrupt during the sleep, clears mSyncLoop and ends
          // polling until the next onResume.
          Log.e(App.PACKAGE_NAME + ".NotificationFragment.SyncRunnable", "Error in loop", x);
          mSyncLoop = false;
        }
      }
    }
  }
}
