/*
 * A single test that brings the app up the way MainActivityTest's launch does, with three-second
 * tracks, and stops the server once the download has drained. It then prints the action bar title,
 * each drawer row, the content fragment's class, the god text or a note that the picture shows,
 * every menu title and the music folder's files. Last, it draws the window's decor view into a
 * PNG.
 */
package com.renvibex.hindiarti;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mediaserver.MusicServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start: Robolectric is the device here. This does the host's part only (the music
 * server stand-in, the device's decoder, the launcher's start) and prints what the screen shows.
 * Run it with `mvn test -Dtest=StartApp`; the screenshot goes to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Serves stubs/media on a free loopback port; mediaurl is committed before the activity is
        // built, so its download uses that port.
        MusicServer server = new MusicServer(new File("stubs/media"), 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mediaurl", server.baseUrl()).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CountDownLatch downloaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown);
        // The await's result is ignored, so a download still running after 30 seconds doesn't fail
        // the run; the printout then shows whatever had arrived.
        downloaded.await(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();

        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            System.out.println("drawer row: " + ((TextView) row.findViewById(R.id.textViewName)).getText());
        }
        System.out.println("content: " + activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame).getClass().getSimpleName());
        TextView text = (TextView) activity.findViewById(R.id.godText);
        // isShown is false in picture mode, where the text's scroll view is GONE.
        System.out.println("text: " + (text.isShown() ? text.getText() : "(picture shown)"));
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
        // File.list gives null when the folder is absent, and that prints as "null".
        System.out.println("music folder: " + java.util.Arrays.toString(new File(MainActivity.MEDIA_PATH).list()));

        View decor = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on setup having laid the
        // window out; NATIVE graphics mode makes draw produce real pixels.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The target folder must already exist, since FileOutputStream does not create folders.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
