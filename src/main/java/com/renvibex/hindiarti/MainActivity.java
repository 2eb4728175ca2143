/*
 * Runs the main screen of an arti player. A navigation drawer lists gods from parallel resource
 * arrays, and one index is used across the names, images, texts and music file names. Picking an
 * entry shows a reused ArtiBookFragment in photo or book mode. Menu actions play or stop that
 * entry's music file from external storage through one static MediaPlayer, toggle repeat, and
 * switch to download-status, donate, settings or share. State is kept in the default
 * SharedPreferences, not the saved-instance Bundle: current track, play mode, playing flag,
 * repeat, selection, photo or book mode, and which content fragment is loaded. The options menu is
 * rebuilt from that stored state.
 */
package com.renvibex.hindiarti;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.util.LruCache;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvibex.hindiarti.adapters.DrawerItemCustomAdapter;
import com.renvibex.hindiarti.fragments.ArtiBookFragment;
import com.renvibex.hindiarti.fragments.DonateFragment;
import com.renvibex.hindiarti.fragments.DownloadStatusFragment;
import com.renvibex.hindiarti.fragments.PrefsFragment;
import com.renvibex.hindiarti.fragments.SettingsActivity;
import com.renvibex.hindiarti.fragments.SettingsActivity2;
import com.renvibex.hindiarti.helpers.BitmapResLoader;
import com.renvibex.hindiarti.helpers.DownloadFile;
import com.renvibex.hindiarti.helpers.ObjectDrawerItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Most fields mirror a SharedPreferences entry. Handlers re-read the preference before acting, so
 * the stored value, not the field, is the one that counts.
 */
public class MainActivity extends ActionBarActivity
{

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Handles taps on the home icon to open and close the drawer. Opening the drawer also puts the
     * book fragment back into the content frame.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Key for the play mode: 1 after the play item starts a track, 2 after any stop. Readers
     * default to 2, so with nothing stored the player counts as stopped.
     */
    static final String PLAY_MODE = "playmode";
    /**
     * Key for the index of the track last started or advanced to by the completion listener.
     */
    static final String CURRENT = "current";
    /**
     * IS_REPEAT holds 1 (continue to the next track) or 2 (stop after the current track). Readers
     * pass different defaults: 0 in resume, 2 in loadMenusDetails, the repeat toggle and the
     * completion listener.
     */
    static final String IS_REPEAT = "isrepeat";
    /**
     * Drawer titles. Position i here matches image i, text i and music file i everywhere in this
     * class.
     */
    private String[] mNavigationDrawerItemTitles;
    /**
     * The same god_images array read as strings, which is only handed to the fragment. The
     * TypedArray below reads it again for resource ids.
     */
    private String[] mNavigationDrawerItemImages;
    TypedArray images;
    /**
     * Bare file names. Each is appended to MEDIA_PATH to find the local file.
     */
    private String[] artiMusic;
    /**
     * Arti text per entry, shown in book mode for the selected index.
     */
    private String[] godTexts;
    private DrawerItemCustomAdapter adapter;
    private DrawerItemCustomAdapter downloadAdapter;
    /**
     * Index of the playing track. Play copies it from selected, and the completion listener
     * advances it with wrap-around.
     */
    private int current = 0;
    private int isrepeat;
    private Bitmap bitmap;
    private Drawable icon;
    /**
     * Drawer position last chosen. Play starts from this index, not from current.
     */
    private int selected = 0;
    private boolean isphoto = true;
    private Locale myLocale;
    static final String LANGUAGE_PREF = "languagePref";
    /**
     * Key whose value is IS_PHOTO or IS_BOOK. Every reader compares it case-insensitively to
     * IS_PHOTO, so any other value means book mode.
     */
    static final String IS_PHOTO_OR_BOOK = "bookPref";
    static final String IS_PHOTO = "photo";
    private String isPhoto;
    List<String> songs = new ArrayList<String>();
    private PrefsFragment newPrefs;
    boolean ispaused = false;
    /**
     * Local copy of the PLAY_MODE value. The call listener re-reads the stored value rather than
     * trusting this field.
     */
    private int playMode;
    private String SELECTED = "selected";
    private String IS_BOOK = "book";
    private String LOG_TAG = "ArtiPlayer";
    /**
     * Key for whether audio is playing. loadMenusDetails reads it to choose the play or stop icon,
     * so every start and stop path writes it.
     */
    private String IS_PLAYING = "isplaying";
    private boolean isPlaying = false;
    /**
     * One item per title, built once in onCreate for the drawer list.
     */
    ObjectDrawerItem[] drawerItem;
    private ObjectDrawerItem[] downloadDrawerItem;
    private HashMap<String, String> songsList = new HashMap<String, String>();
    private SharedPreferences sprefs;
    private CharSequence mTitle;
    /**
     * Key naming the content shown: 1 for the book fragment, 2 for download status, 3 for donate.
     * Both menu callbacks default to 1, and only 1 inflates the start menu.
     */
    private String FRAGMENT_LOADED = "fragmentLoaded";
    /**
     * resume touches menu items only when this is not null.
     */
    public Menu menu;
    /**
     * The single fragment instance that every replace transaction reuses. It also holds the bitmap
     * memory cache.
     */
    ArtiBookFragment createFragment;
    /**
     * Bitmap cache sized in kilobytes. It is shared with createFragment so the cache is built once
     * per fragment instance.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * Evaluated once when the class loads. The trailing slash lets file names be appended
     * directly.
     */
    static final String MEDIA_PATH =
            Environment.getExternalStorageDirectory() + "/Music/HindiArtiMusic/";
    /**
     * Static, so the player outlives this activity. After changeLanguage restarts the screen, the
     * new instance finds the same player still playing.
     */
    static MediaPlayer mp = new MediaPlayer();

    /**
     * Assigned in onCreate. Every listen call passes this same instance, which is what lets
     * LISTEN_NONE remove it again.
     */
    PhoneStateListener phoneStateListener;

    /**
     * Built from the files present on each call. Entry i pairs image i with the music file at
     * index i.
     */
    public DrawerItemCustomAdapter getDownloadStatus() {
            // Sized by the title count but filled only up to the music count, so any slot past
            // artiMusic.length stays null.
            downloadDrawerItem = new ObjectDrawerItem[mNavigationDrawerItemTitles.length];
            for (int i = 0; i < artiMusic.length; i++) {
                File f = new File(
                        MEDIA_PATH + artiMusic[i]);
                // Only the file's presence decides the label. A partially written file also counts
                // as complete.
                if (f.exists()) {
                    downloadDrawerItem[i] = new ObjectDrawerItem(
                            images.getResourceId(i, -1),
                            getResources().getString(R.string.downloadcomplete));
                } else {
                    downloadDrawerItem[i] = new ObjectDrawerItem(
                            images.getResourceId(i, -1),
                            getResources()
                                    .getString(R.string.downloadnotcomplete));
                }

            }

            // A fresh adapter replaces the field on every call, so the list reflects the files
            // present right now.
            downloadAdapter = new DrawerItemCustomAdapter(this,
                    R.layout.listview_item_row, downloadDrawerItem);
        return downloadAdapter;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.w(LOG_TAG, ">> onSaveInstanceState...");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w(LOG_TAG, ">> onPause...");
        // Saving the player's real state lets the next menu build show stop or play correctly. Any
        // exception leaves the stored flag unchanged.
        try {
            isPlaying = mp.isPlaying();
            SharedPreferences.Editor editor = sprefs.edit();
            editor.putBoolean(IS_PLAYING, isPlaying);
            editor.commit();
        } catch (Exception ex) {
        }
    }
    
    public void onResume() {
        super.onResume();
        Log.w(LOG_TAG, ">> onResume...");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.w(LOG_TAG, ">> onRestoreInstanceState...");
    }

    /**
     * Reloads playback state from preferences and redraws the action bar and the menu icons. It
     * can fill the arrays itself, so it does not depend on onCreate having set them.
     */
    public void resume(Bundle savedInstanceState) {
        current = sprefs.getInt(CURRENT, 0);
        // The default here is 0, while other readers default to 2, so with nothing stored this
        // method shows the plain repeat icon.
        isrepeat = sprefs.getInt(IS_REPEAT, 0);
        playMode = sprefs.getInt(PLAY_MODE, 2);
        isPlaying = sprefs.getBoolean(IS_PLAYING, false);

        if (mNavigationDrawerItemTitles == null) {
            mNavigationDrawerItemTitles = getResources().getStringArray(
                    R.array.god_names);
        }
        if (images == null) {
            images = getResources().obtainTypedArray(R.array.god_images);
        }
        if (artiMusic == null) {
            artiMusic = getResources().getStringArray(R.array.god_arti_music);
        }

        // current must be a valid index into both images and titles. It is stored only by the play
        // and completion paths, which keep it in range of artiMusic.
        if (isPlaying) {
            bitmap = new BitmapResLoader().decodeBitmapFromResource(
                    Config.ARGB_8888, getResources(),
                    images.getResourceId(current, -1), 50, 50);
            icon = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setIcon(icon);
            getSupportActionBar().setTitle(mNavigationDrawerItemTitles[current]);
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.action_play);
                item.setIcon(R.drawable.ic_action_stop);
            }
        } else {
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.action_play);
                item.setIcon(R.drawable.ic_action_play);
            }
        }

        // Any non-zero stored value, 1 or 2, picks ic_action_repeat2 here.
        if (isrepeat == 0) {
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.action_repeat);
                item.setIcon(R.drawable.ic_action_repeat);
            }
        } else {
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.action_repeat);
                item.setIcon(R.drawable.ic_action_repeat2);
            }

        }
        
        // This block sets the play icon again from playMode and overrides the choice made from
        // isPlaying above. For example, isPlaying true with playMode 2 ends on the play icon.
        if (playMode == 1) {
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.action_play);
                item.setIcon(R.drawable.ic_action_stop);
            }
        } else {
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.action_play);
                item.setIcon(R.drawable.ic_action_play);
            }
        }
    }

    /**
     * Gives the fragment a cache, building one only when the fragment has none, so a fragment that
     * already has a cache keeps its bitmaps.
     */
    public void initializeMemoryCache() {
        if (createFragment == null) {
            createFragment = new ArtiBookFragment();
        }
        mMemoryCache = createFragment.getMemoryCache();
        if (mMemoryCache == null) {
            // maxMemory is in bytes, so dividing by 1024 gives kilobytes. For example, a 64 MB
            // heap gives 65536 KB and a cache of 8192 KB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 8;

            // sizeOf must return kilobytes to match cacheSize. For example, a 50x50 ARGB_8888
            // bitmap is 10000 bytes, which counts as 9 KB by integer division. A bitmap under 1024
            // bytes counts as 0.
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // The cache size will be measured in kilobytes rather than number
                    // of items.
                    int bitmapByteCount;
                    // getByteCount exists only from API 12. Earlier versions compute the same
                    // bytes as row bytes times height.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        bitmapByteCount = value.getByteCount();
                    } else {
                        bitmapByteCount = value.getRowBytes() * value.getHeight();
                    }
                    return bitmapByteCount / 1024;
                }
            };
            // Storing the cache on the fragment lets later calls reuse it instead of building
            // another.
            createFragment.setMemoryCache(mMemoryCache);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.w(LOG_TAG, ">> onCreate...");

        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read again by handlers before use. Setting it here only seeds the field.
        playMode = sprefs.getInt(PLAY_MODE, 2);

        // The locale must be applied before any string array is read, so that titles and texts
        // load in the chosen language. "hi" is the default.
        String language = sprefs.getString(LANGUAGE_PREF, "hi");
        setLocale(language);
        // Routed through the overridden setTitle, which needs the support action bar that
        // setContentView has already set up.
        mTitle = getResources().getString(R.string.app_name);
        setTitle(mTitle);
        // Initialize the string arrays
        mNavigationDrawerItemTitles = getResources().getStringArray(
                R.array.god_names);
        mNavigationDrawerItemImages = getResources().getStringArray(
                R.array.god_images);
        godTexts = getResources().getStringArray(R.array.god_arti);
        images = getResources().obtainTypedArray(R.array.god_images);
        artiMusic = getResources().getStringArray(R.array.god_arti_music);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // Each drawer row pairs image resource i with title i.
        drawerItem = new ObjectDrawerItem[mNavigationDrawerItemTitles.length];
        for (int i = 0; i < mNavigationDrawerItemTitles.length; i++) {
            drawerItem[i] = new ObjectDrawerItem(images.getResourceId(i, -1),
                    mNavigationDrawerItemTitles[i]);
        }
        adapter = new DrawerItemCustomAdapter(this,
                R.layout.listview_item_row, drawerItem);
        mDrawerList.setAdapter(adapter);

        // Get the ListView and set it's adapter, Set on item click listener.
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Add Drawer Toggle object to the DrawerLayout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The listener's callbacks run later, after createFragment has been assigned further down.
        mDrawerToggle = new ActionBarDrawerToggle(this, /* Host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open, /* "open drawer" description for accessibility */
                R.string.drawer_close /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

            }

            // Opening the drawer from the download or donate screen always swaps the book fragment
            // back in.
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                FragmentManager fragmentManager = getSupportFragmentManager();

                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, createFragment).commit();
                SharedPreferences.Editor editor = sprefs.edit();
                editor.putInt(FRAGMENT_LOADED, 1);
                editor.commit();
                // The menu rebuild reads FRAGMENT_LOADED, so the commit above must come first or
                // the wrong menu would inflate.
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Restores the last track, display mode and drawer selection from preferences.
        current = sprefs.getInt(CURRENT, 0);
        isPhoto = sprefs.getString(IS_PHOTO_OR_BOOK, IS_PHOTO);
        selected = sprefs.getInt(SELECTED, 0);

        // A new fragment each time the activity is created. initializeMemoryCache must follow so
        // the cache attaches to this instance.
        createFragment = new ArtiBookFragment();
        initializeMemoryCache();
        // Details are set before the fragment is added, so it first shows the stored selection in
        // the stored mode.
        createFragment.setDetails(selected, mNavigationDrawerItemTitles,
                mNavigationDrawerItemImages, isPhoto);
        FragmentManager fragmentManager = getSupportFragmentManager();

        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, createFragment).commit();
        // Marks the book fragment as loaded before the menu is invalidated, so the start menu is
        // inflated.
        SharedPreferences.Editor editor = sprefs.edit();
        editor.putInt(FRAGMENT_LOADED, 1);
        editor.commit();
        supportInvalidateOptionsMenu();
        // Creates the music folder so later existence checks and file writes have a folder to use.
        // The result of mkdirs is not checked.
        File dir = new File(MEDIA_PATH);
            if(!dir.exists()) {
                dir.mkdirs();
            }
        // Handed the folder, the application context and the full list of music file names through
        // execute.
        DownloadFile downloadFile = new DownloadFile();
        downloadFile.setDetails(MEDIA_PATH, getApplicationContext());
        downloadFile.execute(artiMusic);
            // Registered when playback starts, or below while the shared player still plays, and
            // removed whenever playback stops or fails and when this screen is destroyed. Ringing
            // and off-hook pause the player. Idle restarts it unless the stored play mode is 2, so
            // a user-stopped track is not revived after a call.
            phoneStateListener = 
                new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    // Pauses only if something is playing, so a ringing phone with the player idle
                    // changes nothing.
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        if (mp != null) {
                            isPlaying = mp.isPlaying();
                            if (mp.isPlaying()) {
                                mp.pause();
                                ispaused = true;
                                isPlaying = mp.isPlaying();//update isPlaying
                            }
                        }
                    } else if(state == TelephonyManager.CALL_STATE_IDLE) {
                        // ispaused is set on idle whether or not the player was paused.
                        ispaused = true;
                        // Re-read from preferences because a stop from the menu may have happened
                        // while the call was in progress.
                        playMode = sprefs.getInt(PLAY_MODE, 2);
                        if (playMode == 2) {
                            
                        } else {
                            // start continues from the paused position, then the action bar shows
                            // the current track again.
                            mp.start();
                            bitmap = new BitmapResLoader().decodeBitmapFromResource(
                                    Config.ARGB_8888, getResources(),
                                    images.getResourceId(current, -1), 50, 50);
                            icon = new BitmapDrawable(getResources(), bitmap);
                            getSupportActionBar().setIcon(icon);
                            getSupportActionBar().setTitle(mNavigationDrawerItemTitles[current]);
                        }
                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if (mp != null) {
                            isPlaying = mp.isPlaying();
                            if (mp.isPlaying()) {
                                mp.pause();
                                ispaused = true;
                            }
                            isPlaying = mp.isPlaying();//update isPlaying
                        }
                    }
                    // The super call comes after the state handling and does not affect it.
                    super.onCallStateChanged(state, incomingNumber);
                }           
        };           
            // A track still playing from an earlier screen goes on pausing for calls here.
            if (mp.isPlaying()) {
                TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if(mgr != null) {
                    mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
        // Runs when a track ends. The index always advances and wraps first, so with 5 tracks
        // index 4 becomes 0. What happens next is decided by the stored repeat value. A 1 plays
        // the next file if it exists, and otherwise stops. A 2, or no stored value, stops. Any
        // other value leaves the player finished and only refreshes the menu.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            
            @Override
            public void onCompletion(MediaPlayer player) {
                current += 1;
                if (current >= artiMusic.length) {
                    current = 0;
                }
                // Read only so the same value can be written back with the new index.
                playMode = sprefs.getInt(PLAY_MODE, 2);
                // The default of 2 makes an unset repeat preference stop at the end of the track.
                isrepeat = sprefs.getInt(IS_REPEAT, 2);
                if (isrepeat == 1) {
                    try {
                        // reset returns the finished player to the idle state, which setDataSource
                        // requires.
                        mp.reset();
                        File f = new File(MEDIA_PATH + artiMusic[current]);
                        if (f.exists()) {
                            mp.setDataSource(MEDIA_PATH + artiMusic[current]);
                            // prepare is synchronous, so the next track is ready before start
                            // runs.
                            mp.prepare();
                            mp.start();
                            bitmap = new BitmapResLoader().decodeBitmapFromResource(
                                    Config.ARGB_8888, getResources(),
                                    images.getResourceId(current, -1), 50, 50);
                            icon = new BitmapDrawable(getResources(), bitmap);
                            getSupportActionBar().setIcon(icon);
                            getSupportActionBar().setTitle(mNavigationDrawerItemTitles[current]);
                            // Persisting the new index and the playing flag lets the menu and
                            // resume show the track that is now playing.
                            SharedPreferences.Editor editor = sprefs.edit();
                            editor.putInt(PLAY_MODE, playMode);
                            editor.putInt(CURRENT, current);
                            editor.putBoolean(IS_PLAYING, true);
                            editor.commit();
                            // The fragment moves to the track that is now playing, as an image or
                            // as text depending on the stored mode.
                            isPhoto = sprefs.getString(IS_PHOTO_OR_BOOK, IS_PHOTO);
                            if (createFragment == null) {
                                createFragment = new ArtiBookFragment();
                                // Only a newly created fragment needs a cache attached. An
                                // existing one keeps its own.
                                initializeMemoryCache();
                            }
                            createFragment.setDetails(current, mNavigationDrawerItemTitles, mNavigationDrawerItemImages, isPhoto);
                            if (isPhoto.equalsIgnoreCase(IS_PHOTO)) {
                                createFragment.updateGodImage(current);
                            } else {
                                createFragment.updateGodText(current);
                            }
                            FragmentManager fragmentManager = getSupportFragmentManager();

                            fragmentManager.beginTransaction()
                                    .replace(R.id.content_frame, createFragment).commit();
                            // The same editor is committed again, now also carrying
                            // FRAGMENT_LOADED 1.
                            editor.putInt(FRAGMENT_LOADED, 1);
                            editor.commit();
                            supportInvalidateOptionsMenu();
                        } else {
                            // The index stored below is the advanced one, even though its file is
                            // missing.
                            mp.stop();
                            bitmap = new BitmapResLoader().decodeBitmapFromResource(
                                    Config.ARGB_8888, getResources(),
                                    R.drawable.ic_launcher, 50, 50);
                            icon = new BitmapDrawable( getResources(), bitmap );
                            getSupportActionBar().setIcon(icon);
                            getSupportActionBar().setTitle(R.string.app_name);
                            // Play mode 2 keeps the call listener's idle branch from restarting
                            // the stopped player.
                            playMode = 2;
                            SharedPreferences.Editor editor = sprefs.edit();
                            editor.putInt(PLAY_MODE, playMode);
                            editor.putInt(CURRENT, current);
                            editor.putBoolean(IS_PLAYING, false);
                            editor.commit();
                            TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            if(mgr != null) {
                                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                            }
                        }
                    } catch (IllegalStateException e) {
                    } catch (IOException e) {
                        // The next file can't be played, so playback ends as if it were absent.
                        getSupportActionBar().setIcon(R.drawable.ic_launcher);
                        getSupportActionBar().setTitle(R.string.app_name);
                        playMode = 2;
                        SharedPreferences.Editor editor = sprefs.edit();
                        editor.putInt(PLAY_MODE, playMode);
                        editor.putInt(CURRENT, current);
                        editor.putBoolean(IS_PLAYING, false);
                        editor.commit();
                        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if(mgr != null) {
                            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                        }
                    }
                } else if (isrepeat == 2) {
                    // The advanced index is stored, but the play item later starts from selected,
                    // not from this index.
                    mp.stop();
                    bitmap = new BitmapResLoader().decodeBitmapFromResource(
                            Config.ARGB_8888, getResources(),
                            R.drawable.ic_launcher, 50, 50);
                    icon = new BitmapDrawable( getResources(), bitmap );
                    getSupportActionBar().setIcon(icon);
                    getSupportActionBar().setTitle(R.string.app_name);
                    playMode = 2;
                    SharedPreferences.Editor editor = sprefs.edit();
                    editor.putInt(PLAY_MODE, playMode);
                    editor.putInt(CURRENT, current);
                    editor.putBoolean(IS_PLAYING, false);
                    editor.commit();
                    TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if(mgr != null) {
                        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                    }
                } 
                // Runs on every path so the menu picks up the new IS_PLAYING value through
                // loadMenusDetails.
                supportInvalidateOptionsMenu();
            }
        });                  
    }
    
    /**
     * Sets the action bar and menu icons from preferences only. The player itself is not queried,
     * so IS_PLAYING must be up to date when this runs.
     */
    public void loadMenusDetails(Menu menu) {
        if (sprefs == null) {
            sprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
        }
        playMode = sprefs.getInt(PLAY_MODE, 2);
        isPlaying = sprefs.getBoolean(IS_PLAYING, false);
        restoreActionBar();
        // The icon and title use the current field, which holds the track index set in onCreate or
        // advanced by the completion listener.
        if (isPlaying) {
            bitmap = new BitmapResLoader().decodeBitmapFromResource(
                    Config.ARGB_8888, getResources(),
                    images.getResourceId(current, -1), 50, 50);
            icon = new BitmapDrawable(getResources(), bitmap);
            getSupportActionBar().setIcon(icon);
            getSupportActionBar().setTitle(mNavigationDrawerItemTitles[current]);
            menu.findItem(R.id.action_play).setIcon(R.drawable.ic_action_stop);    
        } else {
            
                menu.findItem(R.id.action_play).setIcon(R.drawable.ic_action_play);
        }
        isPhoto = sprefs.getString(IS_PHOTO_OR_BOOK, IS_PHOTO);
        // The icon shows the mode a tap would switch to: the book icon while photos are shown, and
        // the picture icon in book mode.
        if (isPhoto.equalsIgnoreCase(IS_PHOTO)) {
            if (menu != null) {
              menu.findItem(R.id.action_bookorphoto).setIcon(R.drawable.ic_action_book);
            }
        } else {
            if (menu != null) {
              menu.findItem(R.id.action_bookorphoto).setIcon(R.drawable.ic_action_picture);
            }
        }
        // Only a stored 1 shows repeat2. Any other value, including the default 2, shows the plain
        // icon.
        isrepeat = sprefs.getInt(IS_REPEAT, 2);
        if (isrepeat == 1) {
            if (menu != null) {
                menu.findItem(R.id.action_repeat).setIcon(
                        R.drawable.ic_action_repeat2);
            }
        } else {
            if (menu != null) {
              menu.findItem(R.id.action_repeat).setIcon(R.drawable.ic_action_repeat);
            }
        }
    }

    /**
     * Runs on every menu rebuild. Only the book screen gets its icons refreshed, and other screens
     * get an up arrow on the home icon.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (sprefs == null) {
            sprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
        }
        // With no value stored yet, the default of 1 treats the screen as the book fragment.
        int fragment = sprefs.getInt(FRAGMENT_LOADED, 1);
        if (fragment == 1) {
            loadMenusDetails(menu);
        } else {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The stored fragment id chooses the menu resource: start for the book screen, and
     * downloadmenu for both the download and donate screens.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (sprefs == null) {
            sprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
        }
        int fragment = sprefs.getInt(FRAGMENT_LOADED, 1);
        if (fragment == 1) {
            getMenuInflater().inflate(R.menu.start, menu);
            loadMenusDetails(menu);
        } else {
            getMenuInflater().inflate(R.menu.downloadmenu, menu);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Standard navigation mode with the title and home button shown, which loadMenusDetails needs
     * before it sets the icon and title.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * The drawer toggle gets first chance so the home tap opens or closes the drawer. handled
     * becomes true only for the toggle and the donate, more, download and share items. All other
     * ids also go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // The toggle returns true for the home tap while its drawer indicator is active, and that
        // consumes the tap.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            handled = true;
        } else {
            // Each array and the preferences are reloaded if missing, so the branches below can
            // index them.
            if (sprefs == null) {
                sprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
            }
            if (mNavigationDrawerItemTitles == null) {
                mNavigationDrawerItemTitles = getResources().getStringArray(
                        R.array.god_names);
            }
            if (mNavigationDrawerItemImages == null) {
                mNavigationDrawerItemImages = getResources().getStringArray(
                        R.array.god_images);
            }
            if (godTexts == null) {
                godTexts = getResources().getStringArray(R.array.god_arti);
            }
            if (images == null) {
                images = getResources().obtainTypedArray(R.array.god_images);
            }
            if (artiMusic == null) {
                artiMusic = getResources().getStringArray(
                        R.array.god_arti_music);
            }
            // Taken from preferences, so it reflects the last stored drawer choice.
            selected = sprefs.getInt(SELECTED, 0);
            isPhoto = sprefs.getString(IS_PHOTO_OR_BOOK, IS_PHOTO);

            int id = item.getItemId();
            // A fragment created here gets its details at once, because the branches below call
            // update methods on it.
            if (createFragment == null) {
                createFragment = new ArtiBookFragment();
                initializeMemoryCache();
                createFragment.setDetails(selected,
                        mNavigationDrawerItemTitles, mNavigationDrawerItemImages,
                        isPhoto);
            }

            // noinspection SimplifiableIfStatement
            if (id == R.id.action_bookorphoto) {

                // Flips the stored mode first. The item icon then shows the mode a further tap
                // would return to.
                if (isPhoto.equalsIgnoreCase(IS_PHOTO)) {

                    isphoto = false;
                    SharedPreferences.Editor editor = sprefs.edit();
                    editor.putString(IS_PHOTO_OR_BOOK, IS_BOOK);
                    editor.commit();
                    item.setIcon(R.drawable.ic_action_picture);
                    String language = sprefs.getString(
                            LANGUAGE_PREF, "hi");
                    // Only the language codes "hi" and "ma" load the typeface named by text_font
                    // from assets. Other languages use the fragment's default text call.
                    if(language.equalsIgnoreCase("hi") || language.equalsIgnoreCase("ma")) {
                        AssetManager amr = getApplicationContext().getAssets();
                        Typeface fontHindi = Typeface.createFromAsset(amr,
                                getResources().getString(R.string.text_font));
                        // The text follows the drawer selection, not the playing track.
                        createFragment.updateGodText(godTexts[selected],
                                fontHindi);
                    } else {
                        createFragment.updateGodText(godTexts[selected]);
                    }
                } else {
                    isphoto = true;
                    item.setIcon(R.drawable.ic_action_book);
                    createFragment.updateGodImage(selected);
                    SharedPreferences.Editor editor = sprefs.edit();
                    editor.putString(IS_PHOTO_OR_BOOK, IS_PHOTO);
                    editor.commit();
                }
            }
            // After navigating up, the book fragment is reinstalled with the stored selection and
            // FRAGMENT_LOADED goes back to 1.
            if (id == android.R.id.home) {
                Log.w(LOG_TAG, "Home button is clicked");
                NavUtils.navigateUpFromSameTask(this);
                mDrawerLayout.closeDrawer(mDrawerList);
                if (createFragment == null) {
                    createFragment = new ArtiBookFragment();
                    initializeMemoryCache();
                }
                selected = sprefs.getInt(SELECTED, 0);
                createFragment.setDetails(selected,
                        mNavigationDrawerItemTitles, mNavigationDrawerItemImages,
                        isPhoto);
                FragmentManager fragmentManager = getSupportFragmentManager();
                
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, createFragment).commit();
                SharedPreferences.Editor editor = sprefs.edit();
                  editor.putInt(FRAGMENT_LOADED, 1);
                  editor.commit();
                supportInvalidateOptionsMenu();
            }
            if (id == R.id.action_play) {
                // Playback starts from the drawer selection, so choosing a new entry and pressing
                // play switches tracks.
                current = selected;
                if (!mp.isPlaying()) {
                    
                    // The listener is registered before the file checks so that a started track
                    // pauses for calls. Each path that plays nothing removes it again.
                    TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if(mgr != null) {
                        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                    // Wraps an index past the music list to the first track. For example, with 8
                    // music files, selection 9 plays track 0.
                    if (current >= artiMusic.length) {
                        current = 0;
                    }
                    File f = new File(MEDIA_PATH + artiMusic[current]);
                    if (f.exists()) {
                        try {
                            // reset puts the player back in the idle state whatever it last did,
                            // so setDataSource is allowed.
                            mp.reset();
                            mp.setDataSource(MEDIA_PATH + artiMusic[current]);
                            mp.prepare();
                            mp.start();
                            isPlaying = true;
                            bitmap = new BitmapResLoader().decodeBitmapFromResource(
                                    Config.ARGB_8888, getResources(),
                                    images.getResourceId(current, -1), 50, 50);
                            icon = new BitmapDrawable(getResources(), bitmap);
                            getSupportActionBar().setIcon(icon);
                            getSupportActionBar().setTitle(mNavigationDrawerItemTitles[current]);
                            item.setIcon(R.drawable.ic_action_stop);    
                            // Play mode 1 lets the call listener resume this track when a call
                            // ends.
                            playMode = 1;
                            SharedPreferences.Editor editor = sprefs.edit();
                            editor.putInt(PLAY_MODE, playMode);
                            editor.putInt(CURRENT, current);
                            editor.putBoolean(IS_PLAYING, isPlaying);
                            editor.commit();
                        } catch (IOException e) {
                            // Nothing plays, so there is no call to pause for.
                            if(mgr != null) {
                                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                            }
                            Toast.makeText(this, R.string.playfailed, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if(mgr != null) {
                            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                        }
                        try {
                            // With the file absent, the download status screen replaces the
                            // content, and FRAGMENT_LOADED 2 makes the menu rebuild use
                            // downloadmenu.
                            downloadAdapter = getDownloadStatus();
                            DownloadStatusFragment df = new DownloadStatusFragment();
                            df.setAdapter(downloadAdapter);
                            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, df)
                                    .commit();
                            SharedPreferences.Editor editor = sprefs.edit();
                            editor.putInt(FRAGMENT_LOADED, 2);
                            editor.commit();
                            supportInvalidateOptionsMenu();
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // Stopping leaves CURRENT as it was. Only the play mode and the playing flag
                    // are rewritten.
                    mp.pause();
                    mp.stop();
                    item.setIcon(R.drawable.ic_action_play);
                    bitmap = new BitmapResLoader().decodeBitmapFromResource(
                            Config.ARGB_8888, getResources(),
                            R.drawable.ic_launcher, 50, 50);
                    icon = new BitmapDrawable(getResources(), bitmap);
                    getSupportActionBar().setIcon(icon);
                    getSupportActionBar().setTitle(R.string.app_name);
                    // Play mode 2 stops the call listener from restarting the track, and the
                    // listener is removed just after.
                    playMode = 2;
                    SharedPreferences.Editor editor = sprefs.edit();
                    editor.putInt(PLAY_MODE, playMode);
                    editor.putBoolean(IS_PLAYING, false);
                    editor.commit();
                    TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if(mgr != null) {
                        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                    }
                }
            }
            // Toggles between 1 and 2. An unset value counts as 2 and becomes 1, and any other
            // stored value, such as 0, becomes 2.
            if (id == R.id.action_repeat) {
                isrepeat = sprefs.getInt(IS_REPEAT, 2);
                if (isrepeat == 2) {
                    item.setIcon(R.drawable.ic_action_repeat2);
                    isrepeat = 1;
                } else {
                    item.setIcon(R.drawable.ic_action_repeat);
                    isrepeat = 2;
                }
                SharedPreferences.Editor editor = sprefs.edit();
                editor.putInt(IS_REPEAT, isrepeat);
                editor.commit();
            }
            // Before API 11 SettingsActivity opens, otherwise SettingsActivity2. Request code 1 is
            // what onActivityResult checks.
            if (id == R.id.action_settings) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                final Intent settingsIntent = new Intent(getApplicationContext(),
                        SettingsActivity.class);
                startActivityForResult(settingsIntent, 1);
                } else {
                    final Intent settingsIntent = new Intent(getApplicationContext(),
                            SettingsActivity2.class);
                    startActivityForResult(settingsIntent, 1); 
                }
            }
            // FRAGMENT_LOADED 3 is not 1, so the rebuilt menu is downloadmenu with an up arrow.
            if (id == R.id.action_donate) {
                Fragment fragment = new DonateFragment();
                Toast.makeText(this, "Donate", Toast.LENGTH_SHORT).show();
                FragmentManager fragmentManager = getSupportFragmentManager();
                
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, fragment).commit();
                SharedPreferences.Editor editor = sprefs.edit();
                editor.putInt(FRAGMENT_LOADED, 3);
                editor.commit();
                supportInvalidateOptionsMenu();
            	handled = true;
            } else if (id == R.id.action_more) {
            	handled = true;
                Intent marketIntent = new Intent();
                marketIntent.setAction(Intent.ACTION_VIEW);
                marketIntent.setData(Uri
                        .parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
                startActivity(marketIntent);
            } else if (id == R.id.action_download) {
            	handled = true;
            	// Same screen the play item shows when the chosen file is missing.
            	downloadAdapter = getDownloadStatus();
                DownloadStatusFragment df = new DownloadStatusFragment();
                df.setAdapter(downloadAdapter);
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, df)
                        .commit();
                SharedPreferences.Editor editor = sprefs.edit();
                editor.putInt(FRAGMENT_LOADED, 2);
                editor.commit();
                supportInvalidateOptionsMenu();
            } else if (id == R.id.action_share) {
            	handled = true;
                // Plain-text share through a chooser. The clear-when-task-reset flag keeps the
                // share target out of this task when it is relaunched.
                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharemenu));
                share.putExtra(
                        Intent.EXTRA_TEXT,
                        "Check out this awesome app for playing arti in Hindi :).\n"
                                + " https://play.google.com/store/apps/details?id=com.renvibex.hindiarti");
                startActivity(Intent.createChooser(share, "Share"));
            }
        }
        // Unhandled ids, including play, repeat, book or photo and settings, still reach super
        // after being acted on here.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * syncState runs after any restore, so the toggle's indicator matches whether the drawer is
     * open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /**
     * The list position is used directly as the index into every parallel array.
     */
    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            selectItem(position);
            selected = position;
        }
    }

    /**
     * Shows the chosen entry in the book fragment, closes the drawer and stores the position as
     * SELECTED, which the play item reads later.
     */
    private void selectItem(int position) {
        if (sprefs == null) {
            sprefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
        }
        isPhoto = sprefs.getString(IS_PHOTO_OR_BOOK, IS_PHOTO);
        if (createFragment == null) {
            createFragment = new ArtiBookFragment();
            initializeMemoryCache();
        }
        // Details are set before the replace, so the fragment re-added to the frame shows the
        // chosen entry.
        createFragment.setDetails(position, mNavigationDrawerItemTitles,
                mNavigationDrawerItemImages, isPhoto);
        FragmentManager fragmentManager = getSupportFragmentManager();
        
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, createFragment).commit();
        SharedPreferences.Editor editor = sprefs.edit();
        // The editor is committed here for FRAGMENT_LOADED, and the same editor is committed again
        // at the end with SELECTED.
        editor.putInt(FRAGMENT_LOADED, 1);
        editor.commit();
        supportInvalidateOptionsMenu();

        // Uses the index-based update methods, while the menu's book toggle passes the text
        // itself.
        if (isPhoto.equalsIgnoreCase(IS_PHOTO)) {
            Log.w(LOG_TAG, "updating photo position: " + position);
            createFragment.updateGodImage(position);
        } else {
            Log.w(LOG_TAG, "updating book position: " + position);
            createFragment.updateGodText(position);
        }

        // update selected item, then close the drawer
        mDrawerList.setItemChecked(position, true);
        mDrawerList.setSelection(position);
        mDrawerLayout.closeDrawer(mDrawerList);
        selected = position;
        editor.putInt(SELECTED, selected);
        editor.commit();
    }

    /**
     * Routed to the support action bar so that every title set in this class shows in the
     * ActionBarActivity's bar.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * Changes the configuration of the app's resources in place. Only resources read afterwards
     * use the new language, which is why changeLanguage restarts the screen.
     */
    public void setLocale(String lang) {
        myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);

    }

    /**
     * The result code is not checked, so returning from settings by any means reapplies the stored
     * language and restarts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode==1)
        {
            setLocale(sprefs.getString(LANGUAGE_PREF, "hi"));
            changeLanguage();
        }
    }

    /**
     * CLEAR_TASK with NEW_TASK ends the current task and starts a fresh MainActivity, whose
     * onCreate reloads every array in the new locale. The static player keeps playing across the
     * restart.
     */
    public  void changeLanguage(){
        startActivity(new Intent(this,
                MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared player may play on, but this screen no longer reacts to calls.
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Installs an inflater factory that styles only views created under the internal icon-menu
     * item class name. A factory can be set once per inflater, hence the guarded call.
     */
    protected void setMenuBackground() {

        try {

        getLayoutInflater().setFactory( new LayoutInflater.Factory() {

        @Override
        public View onCreateView( String name, Context context, AttributeSet attrs ) {

        if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" ) ) {

        try {

            // The name is fully qualified, so no prefix is passed to createView.
            final View view = getLayoutInflater().createView( name, null, attrs );

            // The styling is posted to the main thread's queue, so it runs after createView has
            // returned the view.
            new Handler().post( new Runnable() {
                public void run () {
                // set the background drawable

                    view.setBackgroundResource( R.drawable.actionbarbackground);
                    ((TextView) view).setTextColor(Color.BLACK);
                    ((TextView) view).setTextSize(18);
                    }
                } );

                return view;
        } catch ( InflateException e ) {
        } catch ( ClassNotFoundException e ) {}
        }

        // Returning null makes the inflater create every other view in its default way.
        return null;
        }} );
        } catch ( IllegalArgumentException e ) {
          //Ignore; thrown when trying to call getLayoutInflater().setFactory()
         } catch ( Exception e ) {
         }
    }

}
