/*
 * Robolectric tests that drive the real MainActivity, Ringtones fragment and PlayerScreen against
 * a RingtoneServer serving a temporary folder, then check their fields, toasts, intents, downloads
 * and notifications. Before each test a fresh server starts on a free port, Global.url is pointed
 * at it and the shared Global.ringtones is emptied, so no test sees another's list. Media playback
 * timing is scripted through ShadowMediaPlayer and advanced by idling the main looper.
 */
package com.talrano.tamil.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.RingtoneServer;

@RunWith(RobolectricTestRunner.class)
public class RingtonesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        // b.mp3 is written before a.mp3, so the a-then-b order asserted later cannot come from
        // write order alone.
        Files.write(new File(folder.getRoot(), "b.mp3").toPath(), new byte[]{2});
        Files.write(new File(folder.getRoot(), "a.mp3").toPath(), new byte[]{1});
        // Port 0 lets the system choose a free port; the URL below is built from the port actually
        // bound.
        server = RingtoneServer.start(0, folder.getRoot());
        Global.url = "http://localhost:" + server.getAddress().getPort() + "/";
        // The list is static and survives between tests in the same process. A non-empty list
        // makes start skip the fetch, as loadedListIsNotFetchedAgain shows.
        Global.ringtones.clear();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * setup runs the activity through create, start and resume, so the fragment transaction has
     * committed. The cast holds because MainActivity put a Ringtones into android.R.id.content.
     */
    private Ringtones start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (Ringtones) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private List<String> rows(Ringtones ringtones) {
        // Robolectric lays out no list rows by itself; populateItems builds the child views from
        // the adapter so getChildAt has rows to read.
        shadowOf(ringtones.recycler).populateItems();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ringtones.recycler.getChildCount(); i++) {
            names.add(((TextView) ringtones.recycler.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void startShowsTheServersRingtonesInOrder() {
        Ringtones ringtones = start();

        // The expected order matches the server's sorted listing, and the progress bar must be
        // hidden once loading ends.
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), rows(ringtones));
        assertEquals(View.GONE, ringtones.progress_linear.getVisibility());
    }

    @Test
    public void offlineShowsNoInternetAndRetryLoadsOnceOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is saved so it can be restored after the offline start. A null
        // active network is exactly the case Global.isNetworkavailable reports as offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Ringtones ringtones = start();
        assertEquals(View.VISIBLE, ringtones.no_internet.getVisibility());
        assertEquals(0, ringtones.recycler.getCount());

        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network restored, retry must hide the offline view and load the same two rows.
        ringtones.retry.performClick();

        assertEquals(View.GONE, ringtones.no_internet.getVisibility());
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), rows(ringtones));
    }

    @Test
    public void loadedListIsNotFetchedAgain() {
        // kept.mp3 is not in the server's folder, so a single kept.mp3 row proves start used the
        // existing list instead of fetching a.mp3 and b.mp3.
        Model_ringtones kept = new Model_ringtones();
        kept.setName("kept.mp3");
        Global.ringtones.add(kept);

        assertEquals(Arrays.asList("kept.mp3"), rows(start()));
    }

    @Test
    public void unreachableServerShowsRetryInsteadOfProgress() {
        // Stopping the server first makes the fetch fail although the device reports a network.
        // The test expects the retry view, with no progress bar and no rows.
        server.stop(0);

        Ringtones ringtones = start();

        assertEquals(View.GONE, ringtones.progress_linear.getVisibility());
        assertEquals(View.VISIBLE, ringtones.no_internet.getVisibility());
        assertEquals(0, ringtones.recycler.getCount());
    }

    private PlayerScreen playRow(int position) {
        Ringtones ringtones = start();
        rows(ringtones);
        // The arguments are the row view, its position and its id, which equals the position here.
        ringtones.recycler.performItemClick(ringtones.recycler.getChildAt(position), position, position);
        Intent started = shadowOf(ringtones.getActivity()).getNextStartedActivity();
        assertEquals(PlayerScreen.class.getName(), started.getComponent().getClassName());
        // The player is built from the very Intent the fragment started, so whatever that Intent
        // carries reaches PlayerScreen.
        return Robolectric.buildActivity(PlayerScreen.class, started).setup().get();
    }

    @Test
    public void rowClickPlaysThatRingtoneAndCompletionClosesTheScreen() {
        // Row 1 is b.mp3. Its stream is given a 1000 ms duration and a 200 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Global.url + "b.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 200));

        PlayerScreen screen = playRow(1);
        // Before the 200 ms preparation delay passes, the dialog is up and nothing plays.
        assertTrue(screen.dialog.isShowing());
        assertFalse(screen.mediaPlayer.isPlaying());
        // Advancing the main looper's clock by 200 ms completes preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals("b.mp3", Ringtones.song);
        assertEquals("b.mp3", screen.name_song.getText().toString());
        assertFalse(screen.dialog.isShowing());
        assertTrue(screen.mediaPlayer.isPlaying());
        assertTrue(screen.mediaController.isShowing());

        // Another 1000 ms reaches the end of the 1000 ms track. Completion must release the
        // player, leaving the field null, and finish the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertNull(screen.mediaPlayer);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backButtonReleasesThePlayerAndClosesTheScreen() {
        // A preparation delay of 0 means the stream is ready as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Global.url + "a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayerScreen screen = playRow(0);

        screen.backButton.performClick();

        assertNull(screen.mediaPlayer);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void streamThatCannotOpenKeepsTheScreenOpen() {
        // Setting the data source for a.mp3 now throws an IOException. The screen must stay open
        // with a player that is not playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Global.url + "a.mp3"), new IOException("unreachable"));

        PlayerScreen screen = playRow(0);

        assertFalse(screen.mediaPlayer.isPlaying());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void downloadQueuesTheRingtoneOnceAllowedAndItsCompletionNotifies() {
        Ringtones ringtones = start();
        rows(ringtones);
        ringtones.recycler.getChildAt(0).findViewById(R.id.download_btn).performClick();
        // Without WRITE_EXTERNAL_STORAGE granted, the click must queue nothing.
        assertTrue(ringtones.list.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ringtones.recycler.getChildAt(0).findViewById(R.id.download_btn).performClick();

        assertEquals("Downloading", ShadowToast.getTextOfLatestToast());
        // The first queued download id is recorded in ringtones.list; the shadow DownloadManager
        // hands back the request under that id.
        long id = ringtones.list.get(0);
        DownloadManager.Request request = shadowOf(ringtones.downloadManager).getRequest(id);
        assertEquals(Global.url + "a.mp3", shadowOf(request).getUri().toString());
        // The file must land at Downloads/Ringtones/<name> in public external storage.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Ringtones/a.mp3"),
                new File(shadowOf(request).getDestination().getPath()));

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // id + 1 matches no queued download. Idling delivers the broadcast, and no notification
        // with id 455 may appear.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(455));

        // The matching id must post notification 455, titled with the ringtone's name.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Notification done = shadowOf(notifications).getNotification(455);
        assertEquals("a.mp3", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Download completed", done.extras.getString(Notification.EXTRA_TEXT));
    }

    private void answerPermission(int result) {
        Ringtones ringtones = start();
        // Starting the screen must already have asked for WRITE_EXTERNAL_STORAGE as the first
        // requested permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(ringtones.getActivity()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The answer goes back through the activity with the same request code, and the test then
        // expects the matching toast.
        ringtones.getActivity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
    }

    @Test
    public void storagePermissionAnswerToastsGrantedOrDenied() {
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals("external storage permission granted", ShadowToast.getTextOfLatestToast());

        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("external storage permission denied", ShadowToast.getTextOfLatestToast());

        // Even when a rationale should be shown, a granted answer must still give the granted
        // toast.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals("external storage permission granted", ShadowToast.getTextOfLatestToast());
    }
}
