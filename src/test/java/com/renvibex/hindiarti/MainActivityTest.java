/*
 * Runs MainActivity under Robolectric against a local MusicServer serving stubs/media. Through the
 * toolbar menu, the drawer and phone-call states, it checks the screens, icons, titles, playback
 * and stored preferences that follow. Each test first calls launch, which waits out the background
 * download, so the music files are present unless a test removes them. setUp points mediaurl at
 * the server, makes every track last two seconds, resets the shared static player and deletes the
 * downloaded files. A second launch within one test checks what the preferences carry over.
 */
package com.renvibex.hindiarti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvibex.hindiarti.fragments.ArtiBookFragment;
import com.renvibex.hindiarti.fragments.DonateFragment;
import com.renvibex.hindiarti.fragments.DownloadStatusFragment;
import com.renvibex.hindiarti.fragments.PrefsFragment;
import com.renvibex.hindiarti.fragments.SettingsActivity;
import com.renvibex.hindiarti.fragments.SettingsActivity2;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mediaserver.MusicServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Relative to the working directory, so the tests must run from the project root.
     */
    private static final File MEDIA = new File("stubs/media");
    private MusicServer server;
    private SharedPreferences prefs;
    private String[] music;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which baseUrl then reports.
        server = new MusicServer(MEDIA, 0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit, not apply, so the URL is stored before the activity reads it.
        prefs.edit().putString("mediaurl", server.baseUrl()).commit();
        // The device's decoder: every track lasts two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // MainActivity.mp is static and outlives each activity, so a track from an earlier test
        // would still be loaded.
        MainActivity.mp.reset();
        music = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.god_arti_music);
        // MEDIA_PATH is joined to each name by plain concatenation, so it must end in a separator.
        for (String name : music) {
            new File(MainActivity.MEDIA_PATH + name).delete();
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launches as the launcher does and lets the background download finish. */
    private static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown fires only after
        // any task the launch queued there, such as the download, has finished. idle then delivers
        // the results posted to the main looper.
        CountDownLatch downloaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown);
        // If the executor has not drained within thirty seconds, the test fails.
        assertTrue(downloaded.await(30, TimeUnit.SECONDS));
        idle();
        return activity;
    }

    /** Answers every request with the start of a body, then drops the connection. */
    private static ServerSocket cutOffServer() throws IOException {
        // Loopback only, on a free port; a backlog of 0 means the default.
        ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Closing the socket from the test makes accept throw; the exception is swallowed and
            // the loop then ends.
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    // A single read consumes the request, assumed to fit in 4096 bytes; its
                    // content is ignored.
                    client.getInputStream().read(new byte[4096]);
                    // The headers promise a chunked body, but after one chunk header and 1024
                    // bytes of data the connection closes without the final chunk, so every
                    // download from here breaks off partway.
                    client.getOutputStream().write(
                            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
                    client.getOutputStream().write(new byte[1024]);
                } catch (IOException e) {
                }
            }
        }).start();
        return socket;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer's open or close animation run to its end. */
    private static void settle(Activity activity) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // 120 steps of 16 ms advance the looper clock by 1920 ms; computeScroll is called in each
        // step because that is where DrawerLayout moves its settling drawer.
        for (int i = 0; i < 120; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        idle();
    }

    private static Menu menu(Activity activity) {
        // The support action bar is a Toolbar with appcompat's action_bar id, so its Menu holds
        // the items the activity added.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** A tap on the menu item, through the action bar's own menu. */
    private static void tap(Activity activity, int id) {
        // Goes through the menu's own dispatch rather than calling the activity directly; idle
        // then runs whatever the handler posted.
        menu(activity).performIdentifierAction(id, 0);
        idle();
    }

    private static int icon(Activity activity, int id) {
        // Icons are compared by the drawable resource they were created from.
        return shadowOf(menu(activity).findItem(id).getIcon()).getCreatedFromResId();
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String rowText(ListView list, int position) {
        // A fresh row with no convertView reflects the adapter's current item without depending on
        // the list's own laid-out children.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textViewName)).getText().toString();
    }

    private static void chooseGod(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(drawer);
        settle(activity);
        // Position doubles as the id; the drawer was opened and settled first, and the second
        // settle lets the closing animation finish before the checks.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        settle(activity);
    }

    private static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private static String[] names(Activity activity) {
        return activity.getResources().getStringArray(R.array.god_names);
    }

    private String playing() {
        // null unless the shared player is playing; otherwise the shadow's data source as a
        // string, to compare with track(position).
        return MainActivity.mp.isPlaying() ? shadowOf(MainActivity.mp).getDataSource().toString() : null;
    }

    private DataSource track(int position) {
        // The path MainActivity is expected to play for a god: MEDIA_PATH plus that god's
        // god_arti_music entry.
        return DataSource.toDataSource(MainActivity.MEDIA_PATH + music[position]);
    }

    @Test
    public void startShowsEveryGodTheBookAndTheStartMenu() throws Exception {
        MainActivity activity = launch();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Three gods are in the drawer, and row 1 shows its name in Hindi, the language in use
        // before any is chosen.
        assertEquals(3, drawer.getAdapter().getCount());
        assertEquals("शिव", rowText(drawer, 1));
        assertTrue(screen(activity) instanceof ArtiBookFragment);
        // Picture mode is the first-launch default, and the launch has created the music folder.
        assertTrue(activity.findViewById(R.id.godImage).isShown());
        assertNotNull(menu(activity).findItem(R.id.action_play));
        assertTrue(new File(MainActivity.MEDIA_PATH).isDirectory());
    }

    @Test
    public void choosingAGodShowsItClosesTheDrawerAndIsKept() throws Exception {
        MainActivity activity = launch();
        chooseGod(activity, 2);
        ImageView picture = (ImageView) activity.findViewById(R.id.godImage);
        assertTrue(picture.isShown());
        // The picture's content description is titles[2], which is expected to be the god_names
        // entry.
        assertEquals(names(activity)[2], picture.getContentDescription());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(
                activity.findViewById(R.id.left_drawer)));
        // The choice is saved as "selected", and a second launch must show the same god.
        assertEquals(2, prefs.getInt("selected", 0));

        MainActivity again = launch();
        assertEquals(names(again)[2], again.findViewById(R.id.godImage).getContentDescription());
    }

    @Test
    public void pictureOrTextSwitchesTheBookAndIsKept() throws Exception {
        MainActivity activity = launch();
        chooseGod(activity, 1);
        // Tapping the toggle on god 1 shows the god_arti text in the text_font typeface, offers
        // the picture icon and stores "book".
        tap(activity, R.id.action_bookorphoto);
        TextView text = (TextView) activity.findViewById(R.id.godText);
        assertTrue(text.isShown());
        assertFalse(activity.findViewById(R.id.godImage).isShown());
        assertEquals(activity.getResources().getStringArray(R.array.god_arti)[1], text.getText().toString());
        assertNotNull(text.getTypeface());
        assertEquals(R.drawable.ic_action_picture, icon(activity, R.id.action_bookorphoto));
        assertEquals("book", prefs.getString("bookPref", null));

        // A relaunch restores book mode from bookPref; one more tap returns to the picture, the
        // book icon and "photo".
        MainActivity again = launch();
        assertTrue(again.findViewById(R.id.godText).isShown());
        assertEquals(R.drawable.ic_action_picture, icon(again, R.id.action_bookorphoto));
        tap(again, R.id.action_bookorphoto);
        assertTrue(again.findViewById(R.id.godImage).isShown());
        assertEquals(R.drawable.ic_action_book, icon(again, R.id.action_bookorphoto));
        assertEquals("photo", prefs.getString("bookPref", null));
    }

    @Test
    public void homeFromAnotherScreenBringsBackTheBookAndTheStartMenu() throws Exception {
        MainActivity activity = launch();
        tap(activity, R.id.action_donate);
        // The donate screen's menu lacks play; Up must bring back the book screen and its play
        // item.
        assertNull(menu(activity).findItem(R.id.action_play));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // settle runs out any drawer animation the Up button starts.
        settle(activity);
        assertTrue(screen(activity) instanceof ArtiBookFragment);
        assertNotNull(menu(activity).findItem(R.id.action_play));
    }

    @Test
    public void playShowsTheGodAndStopRestoresTheApp() throws Exception {
        MainActivity activity = launch();
        // With nothing chosen, play starts god 0's track, puts its name in the title and turns the
        // button into stop. A second tap stops playback and restores the app name and the play
        // icon.
        tap(activity, R.id.action_play);
        assertEquals(track(0).toString(), playing());
        assertEquals(names(activity)[0], title(activity));
        assertEquals(R.drawable.ic_action_stop, icon(activity, R.id.action_play));

        tap(activity, R.id.action_play);
        assertNull(playing());
        assertEquals(activity.getString(R.string.app_name), title(activity));
        assertEquals(R.drawable.ic_action_play, icon(activity, R.id.action_play));
    }

    @Test
    public void playWithTheFileMissingOpensTheDownloadStatus() throws Exception {
        MainActivity activity = launch();
        // Removed after launch, so the finished download can't bring it back; play must then open
        // the download status instead.
        new File(MainActivity.MEDIA_PATH + music[0]).delete();
        tap(activity, R.id.action_play);
        assertNull(playing());
        assertTrue(screen(activity) instanceof DownloadStatusFragment);
    }

    @Test
    public void repeatPlaysTheNextGodWrappingToTheFirstThenStops() throws Exception {
        MainActivity activity = launch();
        chooseGod(activity, 2);
        // Repeat goes from 0 to 1 with the repeat2 icon. God 2's two-second track ends within 2100
        // ms, and play wraps to god 0, with the title and picture moving along with it.
        tap(activity, R.id.action_repeat);
        assertEquals(1, prefs.getInt("isrepeat", 0));
        assertEquals(R.drawable.ic_action_repeat2, icon(activity, R.id.action_repeat));
        tap(activity, R.id.action_play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(track(0).toString(), playing());
        assertEquals(names(activity)[0], title(activity));
        assertEquals(names(activity)[0], activity.findViewById(R.id.godImage).getContentDescription());

        // A second tap sets repeat to 2 with the first icon again, and the next track end stops
        // play and restores the app name.
        tap(activity, R.id.action_repeat);
        assertEquals(2, prefs.getInt("isrepeat", 0));
        assertEquals(R.drawable.ic_action_repeat, icon(activity, R.id.action_repeat));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNull(playing());
        assertEquals(activity.getString(R.string.app_name), title(activity));
    }

    @Test
    public void aTrackEndingWithRepeatNeverSetStopsAndResetsTheState() throws Exception {
        MainActivity activity = launch();
        tap(activity, R.id.action_play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNull(playing());
        assertEquals(activity.getString(R.string.app_name), title(activity));
        assertEquals(R.drawable.ic_action_play, icon(activity, R.id.action_play));
        // getBoolean's default of true makes the check fail if isplaying was never written.
        assertEquals(2, prefs.getInt("playmode", 0));
        assertFalse(prefs.getBoolean("isplaying", true));
    }

    @Test
    public void aCallPausesTheMusicAndItGoesOnAfter() throws Exception {
        MainActivity activity = launch();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        tap(activity, R.id.action_play);
        // Ringing pauses the shared player and idle resumes it. Once a tap has stopped play, a
        // call that is answered and ended must not start it again.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        idle();
        assertNull(playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "5550100");
        idle();
        assertEquals(track(0).toString(), playing());

        tap(activity, R.id.action_play);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "5550100");
        idle();
        assertNull(playing());
    }

    @Test
    public void playbackStateIsShownAgainAfterLeavingAndRelaunching() throws Exception {
        MainActivity activity = launch();
        chooseGod(activity, 1);
        tap(activity, R.id.action_repeat);
        tap(activity, R.id.action_play);
        // onPause is called by hand, as leaving the app would, before the relaunch must show the
        // stop icon, the repeat icon and god 1's title.
        activity.onPause();

        MainActivity again = launch();
        assertEquals(R.drawable.ic_action_stop, icon(again, R.id.action_play));
        assertEquals(R.drawable.ic_action_repeat2, icon(again, R.id.action_repeat));
        assertEquals(names(again)[1], title(again));
    }

    @Test
    public void firstLaunchDownloadsEveryMissingFile() throws Exception {
        launch();
        for (String name : music) {
            // Each downloaded file must equal the server's copy byte for byte, and downloadstatus
            // then reads 1.
            assertArrayEquals(Files.readAllBytes(new File(MEDIA, name).toPath()),
                    Files.readAllBytes(new File(MainActivity.MEDIA_PATH + name).toPath()));
        }
        assertEquals(1, prefs.getInt("downloadstatus", 0));
    }

    @Test
    public void aLaunchWithoutTheServerTriesAgainLater() throws Exception {
        // First there is no server, then one that cuts the body off. After each, music[0] must not
        // exist, so no partial file may stay, and downloadstatus stays 0.
        server.stop();
        launch();
        assertFalse(new File(MainActivity.MEDIA_PATH + music[0]).exists());
        assertEquals(0, prefs.getInt("downloadstatus", 0));

        try (ServerSocket cutOff = cutOffServer()) {
            // The cut-off server is closed by the try block once its launch is done.
            prefs.edit().putString("mediaurl", "http://127.0.0.1:" + cutOff.getLocalPort() + "/media/").commit();
            launch();
        }
        assertFalse(new File(MainActivity.MEDIA_PATH + music[0]).exists());
        assertEquals(0, prefs.getInt("downloadstatus", 0));

        // A new server is needed because the first was stopped; its port can differ, so mediaurl
        // is written again.
        server = new MusicServer(MEDIA, 0);
        prefs.edit().putString("mediaurl", server.baseUrl()).commit();
        launch();
        assertTrue(new File(MainActivity.MEDIA_PATH + music[0]).exists());
        assertEquals(1, prefs.getInt("downloadstatus", 0));
    }

    @Test
    public void downloadStatusListsEveryGodFromTheFilesPresent() throws Exception {
        MainActivity activity = launch();
        File missing = new File(MainActivity.MEDIA_PATH + music[1]);
        // Deleted after the download, so the status must follow the files present now rather than
        // what the download did.
        missing.delete();
        tap(activity, R.id.action_download);
        ListView list = (ListView) activity.findViewById(R.id.downloadList);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.downloadcomplete), rowText(list, 0));
        assertEquals(activity.getString(R.string.downloadnotcomplete), rowText(list, 1));
        // The download screen shows four menu items, settings among them.
        assertEquals(4, menu(activity).size());
        assertNotNull(menu(activity).findItem(R.id.action_settings));

        // The file arrives; the screen asked for again shows it.
        Files.copy(new File(MEDIA, music[1]).toPath(), missing.toPath());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(activity);
        tap(activity, R.id.action_download);
        list = (ListView) activity.findViewById(R.id.downloadList);
        assertEquals(activity.getString(R.string.downloadcomplete), rowText(list, 1));
    }

    @Test
    public void aLanguageChosenInSettingsRelaunchesTheAppInIt() throws Exception {
        MainActivity activity = launch();
        // The settings tap must start SettingsActivity2 for a result. The test builds that
        // activity from the same intent and sets the ListPreference, which stores languagePref.
        tap(activity, R.id.action_settings);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity2.class.getName(), request.intent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SettingsActivity2.class, request.intent).setup().get();
        PrefsFragment prefsFragment = (PrefsFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ListPreference language = (ListPreference) prefsFragment.findPreference("languagePref");
        assertArrayEquals(new CharSequence[] {"hi", "ma", "en"}, language.getEntryValues());
        language.setValue("ma");

        // Even a cancelled result must make the activity start a fresh MainActivity, which then
        // shows the drawer and title in Marathi.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        MainActivity marathi = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        idle();
        assertEquals("गणपती", rowText((ListView) marathi.findViewById(R.id.left_drawer), 0));
        assertEquals("मराठी आरती", title(marathi));

        // The older settings screen must load the same languagePref key.
        Activity older = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(((SettingsActivity) older).findPreference("languagePref"));
    }

    @Test
    public void donateShowsItsScreenUnderTheDownloadMenu() throws Exception {
        MainActivity activity = launch();
        tap(activity, R.id.action_donate);
        assertTrue(screen(activity) instanceof DonateFragment);
        // The donate screen shares the download screen's four-item menu, without play.
        assertEquals(4, menu(activity).size());
        assertNull(menu(activity).findItem(R.id.action_play));
    }

    @Test
    public void moreAppsOpensTheStorePage() throws Exception {
        MainActivity activity = launch();
        tap(activity, R.id.action_more);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the action and a developer-page path are checked, not the full link.
        assertTrue(view.getDataString().contains("apps/developer"));
    }

    @Test
    public void shareSendsTheTextAndTheSubject() throws Exception {
        MainActivity activity = launch();
        tap(activity, R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent is wrapped in a chooser, and its text must carry the app's package
        // name.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.sharemenu), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.renvibex.hindiarti"));
    }
}
