/*
 * Tests MediaPlaybackService together with the MediaLibraryActivity screens. A fresh service
 * controller is created before each test and destroyed after it. Robolectric only records the
 * service intents that screens send, so deliver feeds those recorded intents into that controller,
 * and press chains a click, settle, deliver and settle. State is read back through the static
 * MediaPlaybackService.snapshot and queueSnapshot. The durations registered with ShadowMediaPlayer
 * decide when a track ends as idleFor advances the main looper.
 */
package vip.thatiam.rfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackTest {
    private Application app;
    private ServiceController<MediaPlaybackService> service;
    /**
     * The number is raised before every command, so each startCommand call receives a new start
     * id.
     */
    private int startId;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MediaPlaybackService.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void nowPlayingShowsAndRefreshesTheSnapshot() {
        playQueue("a.mp3", "b.mp3");
        MediaLibraryActivity activity = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        // The now-playing text lists the name, the state and the position in the queue, one per
        // line.
        assertTrue(text(activity, "rfsNowPlaying").contains("a.mp3\nPLAYING\nTrack 1 of 2"));
        command(MediaPlaybackService.ACTION_NEXT);
        // Advances the looper 600 ms so that the screen's refresh of the snapshot runs after the
        // service has moved to the next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(text(activity, "rfsNowPlaying").contains("b.mp3\nPLAYING\nTrack 2 of 2"));
    }

    @Test
    public void transportControlsReachTheService() {
        playQueue("a.mp3", "b.mp3");
        MediaLibraryActivity activity = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        // The pause control toggles, so the second press resumes playback.
        press(activity, "rfsPlaybackPause");
        assertEquals("PAUSED", MediaPlaybackService.snapshot().state());
        press(activity, "rfsPlaybackPause");
        assertEquals("PLAYING", MediaPlaybackService.snapshot().state());
        press(activity, "rfsPlaybackNext");
        assertEquals(1, MediaPlaybackService.snapshot().queueIndex());
        press(activity, "rfsPlaybackPrevious");
        assertEquals(0, MediaPlaybackService.snapshot().queueIndex());
        SeekBar seek = (SeekBar) view(activity, "rfsPlaybackSeek");
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(seek).getOnSeekBarChangeListener();
        // The seek is sent only when tracking stops. Progress 30 comes out as about 30 seconds
        // into the 60-second track; after 1.1 more seconds of play, the position is about 31,000
        // ms, checked to within 1,000.
        seeking.onStartTrackingTouch(seek);
        seek.setProgress(30);
        seeking.onStopTrackingTouch(seek);
        deliver();
        // Right after delivery, before the looper advances, the detail still reads SEEKING.
        assertEquals("SEEKING", MediaPlaybackService.snapshot().detail());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100));
        assertEquals(31_000, MediaPlaybackService.snapshot().positionMillis(), 1_000);
        SeekBar volume = (SeekBar) view(activity, "rfsPlaybackVolume");
        volume.setProgress(40);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        deliver();
        assertEquals(40, MediaPlaybackService.snapshot().volumePercent());
        // This control has no tag, so press finds it by its button text instead.
        press(activity, "Repeat current file");
        assertTrue(MediaPlaybackService.snapshot().repeating());
        press(activity, "rfsPlaybackRandom");
        assertTrue(MediaPlaybackService.queueSnapshot().randomNext());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        press(activity, "rfsPlaybackRandom");
        assertFalse(MediaPlaybackService.queueSnapshot().randomNext());
    }

    @Test
    public void aSavedPlaylistPlaysAndAdvancesOnCompletion() throws Exception {
        // Both items last 1 second, so idling 1.1 seconds lets a.mp3 finish and moves playback on
        // to b.mp3 at queue index 1.
        store().create("Mix", List.of(item("a.mp3", 1_000), item("b.mp3", 1_000)));
        MediaLibraryActivity activity = openScreen(MediaLibraryActivity.SCREEN_PLAYLISTS);
        tapRow(activity, 0);
        press(activity, "rfsPlaylistPlay");
        assertEquals("a.mp3", MediaPlaybackService.snapshot().name());
        assertEquals("PLAYING", MediaPlaybackService.snapshot().state());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100));
        assertEquals("b.mp3", MediaPlaybackService.snapshot().name());
        assertEquals(1, MediaPlaybackService.snapshot().queueIndex());
    }

    @Test
    public void theLiveQueueIsEditedAndAChangedQueueRefusesTheEdit() {
        playQueue("a.mp3", "b.mp3", "c.mp3");
        MediaLibraryActivity activity = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        press(activity, "rfsOpenQueue");
        tapRow(activity, 0);
        // Moving the selected first row puts a.mp3 last; removing the row at index 2 then drops it
        // again.
        press(activity, "rfsMediaMove3");
        assertEquals(List.of("b.mp3", "c.mp3", "a.mp3"), queueNames());
        tapRow(activity, 2);
        press(activity, "rfsQueueRemove");
        assertEquals(List.of("b.mp3", "c.mp3"), queueNames());
        tapRow(activity, 1);
        press(activity, "rfsQueuePlayItem");
        assertEquals("c.mp3", MediaPlaybackService.snapshot().name());

        tapRow(activity, 0);
        // This move is sent straight to the service with the current revision, so it succeeds and
        // changes the queue behind the screen. The screen then disables removal and reports that
        // the queue changed.
        Intent move = new Intent(app, MediaPlaybackService.class).setAction(MediaPlaybackService.ACTION_MOVE_ITEM)
                .putExtra(MediaPlaybackService.EXTRA_EXPECTED_REVISION, MediaPlaybackService.queueSnapshot().revision())
                .putExtra(MediaPlaybackService.EXTRA_INDEX, 0).putExtra(MediaPlaybackService.EXTRA_TO_INDEX, 1);
        service.withIntent(move).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(view(activity, "rfsQueueRemove").isEnabled());
        assertTrue(text(activity, "rfsMediaStatus").contains("The queue changed."));
    }

    @Test
    public void pickedAudioDocumentsJoinTheDraftAndTheQueue() throws Exception {
        File root = TestStorage.mountTemporary();
        Robolectric.buildContentProvider(SharedFileProvider.class).create("vip.thatiam.rfs.files");
        FileRepository files = FileRepository.forApplication(app);
        Uri song = files.uriFor(TestStorage.write(root, "song.mp3", "audio"));
        Uri notes = files.uriFor(TestStorage.write(root, "notes.txt", "text"));
        MediaLibraryActivity activity = openScreen(MediaLibraryActivity.SCREEN_EDITOR);
        // notes.txt is picked along with the song but rejected as not audio, so only one file
        // joins the draft.
        pick(activity, "rfsPlaylistAdd", song, notes);
        assertTrue(text(activity, "rfsMediaStatus").contains(
                "1 audio file(s) selected. 1 not added: Not a recognized audio file."));
        // substring(3) drops the "1. " number prefix that playlist rows carry.
        assertEquals("song.mp3", rowLabel(activity, 0).substring(3));

        // Registers a duration for the provider URI so that the queued song can be prepared; the
        // queue screen then adds it to the empty queue and starts playback.
        addMedia(song.toString(), 1_000);
        activity = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        press(activity, "rfsOpenQueue");
        pick(activity, "rfsQueueAdd", song);
        deliver();
        assertEquals(List.of("song.mp3"), queueNames());
        assertEquals("PLAYING", MediaPlaybackService.snapshot().state());
    }

    @Test
    public void savedPlaylistsAreCreatedEditedCopiedAndDeleted() throws Exception {
        playQueue("a.mp3", "b.mp3");
        MediaLibraryActivity activity = openScreen(MediaLibraryActivity.SCREEN_PLAYLISTS);
        press(activity, "rfsNewPlaylist");
        press(activity, "rfsPlaylistAddCurrent");
        ((EditText) view(activity, "rfsPlaylistName")).setText("Mine");
        press(activity, "rfsPlaylistSave");
        MediaPlaylistStore.Summary saved = store().list().playlists().get(0);
        assertEquals(new MediaPlaylistStore.Summary(saved.id(), "Mine", 1, 1), saved);

        tapRow(activity, 0);
        press(activity, "rfsPlaylistDuplicate");
        tapRow(activity, 1);
        press(activity, "rfsMediaMove0");
        tapRow(activity, 0);
        press(activity, "rfsPlaylistRemove");
        ((EditText) view(activity, "rfsPlaylistName")).setText("Renamed");
        press(activity, "rfsPlaylistSave");
        assertEquals(List.of(new MediaPlaylistStore.Summary(saved.id(), "Renamed", 1, 2)),
                store().list().playlists());

        // Save copy writes a second playlist. Rewriting that copy directly through the store then
        // makes the next save from the screen report a conflict that keeps the edits, and the list
        // still holds exactly two playlists.
        press(activity, "rfsPlaylistSaveCopy");
        List<MediaPlaylistStore.Summary> both = store().list().playlists();
        assertEquals(2, both.size());
        String copy = both.get(0).id().equals(saved.id()) ? both.get(1).id() : both.get(0).id();
        store().save(copy, 1, "Elsewhere", List.of(item("b.mp3", 1_000)));
        tapRow(activity, 0);
        press(activity, "rfsPlaylistDuplicate");
        press(activity, "rfsPlaylistSave");
        assertTrue(text(activity, "rfsMediaStatus").contains("Your edits are still here."));
        assertEquals(2, ((ListView) view(activity, "rfsMediaList")).getAdapter().getCount());

        press(activity, "rfsMediaBack");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestStorage.settle();
        tapRow(activity, 0);
        press(activity, "rfsPlaylistDelete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestStorage.settle();
        assertEquals(1, store().list().playlists().size());
    }

    @Test
    public void theLiveQueueIsSavedAsAPlaylist() throws Exception {
        playQueue("a.mp3", "b.mp3");
        MediaLibraryActivity activity = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        press(activity, "rfsSaveQueue");
        press(activity, "rfsPlaylistSave");
        MediaPlaylistStore.Summary saved = store().list().playlists().get(0);
        // The playlist saved from the live queue holds the same items, in the same order, as the
        // queue.
        assertEquals(MediaPlaybackService.queueSnapshot().items(), store().load(saved.id()).items());
    }

    @Test
    public void anOutsideFileIsOfferedToTheNextDraft() {
        // EXTRA_ADD_URI offers an outside file. The screen asks which playlist should get it, and
        // a new playlist starts with it as row "1. x.flac".
        Intent intent = new Intent(app, MediaLibraryActivity.class)
                .putExtra(MediaLibraryActivity.EXTRA_ADD_URI, "content://media.test/audio/x.flac");
        MediaLibraryActivity activity = Robolectric.buildActivity(MediaLibraryActivity.class, intent).setup().get();
        TestStorage.settle();
        assertTrue(String.join("\n", MainActivityTest.texts(activity.getWindow().getDecorView()))
                .contains("Add x.flac: choose a playlist"));
        press(activity, "rfsNewPlaylist");
        assertEquals("1. x.flac", rowLabel(activity, 0));
    }

    @Test
    public void notificationActionsAndFocusLossActOnPlayback() throws Exception {
        playQueue("a.mp3", "b.mp3");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("a.mp3", notification.extras.getString(Notification.EXTRA_TITLE));
        // Per the assertion that follows, the notification's third action advances to the next
        // track; its saved intent is delivered to the service by hand.
        Intent next = shadowOf(notification.actions[2].actionIntent).getSavedIntent();
        service.withIntent(next).startCommand(0, ++startId);
        idle();
        assertEquals("b.mp3", MediaPlaybackService.snapshot().name());

        // A transient loss of audio focus pauses playback and shows the reason in the detail;
        // regaining focus resumes it.
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(MediaPlaybackService.snapshot().detail().contains("PAUSED FOR AUDIO FOCUS"));
        service.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("PLAYING", MediaPlaybackService.snapshot().state());
    }

    @Test
    public void systemBackLeavesASubScreenAndAsksBeforeDroppingEdits() {
        ShadowApplication.setEnableOnBackInvokedCallback(true); // the manifest's enableOnBackInvokedCallback
        MediaLibraryActivity activity = Robolectric.buildActivity(MediaLibraryActivity.class).setup().get();
        press(activity, "rfsOpenPlaylists");
        // From a sub-screen, Back returns to the now-playing screen. With unsaved edits, Back
        // instead shows a save prompt and leaves the editor in place.
        MainActivityTest.systemBack(activity);
        TestStorage.settle();
        assertTrue(view(activity, "rfsNowPlaying") != null);
        press(activity, "rfsOpenPlaylists");
        press(activity, "rfsNewPlaylist");
        ((EditText) view(activity, "rfsPlaylistName")).setText("Unsaved");
        MainActivityTest.systemBack(activity);
        assertEquals("Save playlist changes?", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(view(activity, "rfsPlaylistName") != null);
    }

    @Test
    public void theSessionSurvivesRotationAndSavedStateRestore() {
        ActivityController<MediaLibraryActivity> controller = Robolectric.buildActivity(MediaLibraryActivity.class,
                new Intent(app, MediaLibraryActivity.class).putExtra(MediaLibraryActivity.EXTRA_ADD_URI,
                        "content://media.test/audio/x.flac")).setup();
        TestStorage.settle();
        press(controller.get(), "rfsNewPlaylist");
        ((EditText) view(controller.get(), "rfsPlaylistName")).setText("Draft");
        // recreate covers rotation. The saved bundle is then restored into a separately built
        // activity, and both must keep the draft name and its first row.
        controller.recreate();
        assertEquals("Draft", ((EditText) view(controller.get(), "rfsPlaylistName")).getText().toString());
        assertEquals("1. x.flac", rowLabel(controller.get(), 0));

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        MediaLibraryActivity restored = Robolectric.buildActivity(MediaLibraryActivity.class)
                .setup(state).get();
        assertEquals("Draft", ((EditText) view(restored, "rfsPlaylistName")).getText().toString());
        assertEquals("1. x.flac", rowLabel(restored, 0));
        press(restored, "rfsMediaBack");
        // The restored draft still counts as unsaved, so Back prompts instead of leaving.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unusedGrantsArePrunedAndUsedOnesKept() throws Exception {
        Uri used = Uri.parse("content://media.test/document/used.mp3");
        Uri unused = Uri.parse("content://media.test/document/unused.mp3");
        // The owner object keys a lease. While the lease is open, pruning releases nothing. After
        // closeLease, only the grant that no stored playlist uses is released, and the persisted
        // permissions keep the used URI alone.
        Object owner = new Object();
        MediaPlaylistAccess.acquire(app, used, owner);
        MediaPlaylistAccess.acquire(app, unused, owner);
        store().create("Keep", List.of(new MediaPlaybackQueue.Item(used.toString(), "used.mp3")));
        assertEquals(0, MediaPlaylistAccess.pruneUnused(app, store(), java.util.Set.of()).released());
        MediaPlaylistAccess.closeLease(owner);
        MediaPlaylistAccess.Cleanup cleanup = MediaPlaylistAccess.pruneUnused(app, store(), java.util.Set.of());
        assertEquals(1, cleanup.released());
        List<String> kept = new ArrayList<>();
        app.getContentResolver().getPersistedUriPermissions().forEach(p -> kept.add(p.getUri().toString()));
        assertEquals(List.of(used.toString()), kept);
    }

    // ----- Harness -----

    private MediaPlaylistStore store() {
        // Each call builds a new store over the same playlists directory, so every assertion reads
        // what is currently on disk.
        return new MediaPlaylistStore(new File(app.getFilesDir(), "playlists"));
    }

    /**
     * Registers the item's duration for its URI before returning it, so the shadow MediaPlayer can
     * prepare it when it is played.
     */
    private MediaPlaybackQueue.Item item(String name, int millis) {
        String uri = "content://media.test/audio/" + name;
        addMedia(uri, millis);
        return new MediaPlaybackQueue.Item(uri, name);
    }

    private void addMedia(String uri, int millis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /**
     * Each track lasts 60 seconds, far longer than any single idle in these tests (at most 1.1
     * seconds), so tracks never finish on their own here.
     */
    private void playQueue(String... names) {
        ArrayList<String> uris = new ArrayList<>(), labels = new ArrayList<>();
        for (String name : names) {
            uris.add(item(name, 60_000).uri());
            labels.add(name);
        }
        service.withIntent(new Intent(app, MediaPlaybackService.class)
                .setAction(MediaPlaybackService.ACTION_PLAY_QUEUE)
                .putStringArrayListExtra(MediaPlaybackService.EXTRA_QUEUE_URIS, uris)
                .putStringArrayListExtra(MediaPlaybackService.EXTRA_QUEUE_NAMES, labels))
                .startCommand(0, ++startId);
        idle();
    }

    private void command(String action) {
        service.withIntent(new Intent(app, MediaPlaybackService.class).setAction(action)).startCommand(0, ++startId);
        idle();
    }

    /** Hands every service intent the screens sent to the service. */
    private void deliver() {
        // Drains every recorded start request in order until none is left, giving each its own
        // start id.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            service.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private static void idle() {
        // Runs only work due within 10 ms; tests that need the screens' delayed refresh advance
        // the looper 600 ms themselves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private MediaLibraryActivity openScreen(String screen) {
        MediaLibraryActivity activity = Robolectric.buildActivity(MediaLibraryActivity.class,
                new Intent(app, MediaLibraryActivity.class).putExtra(MediaLibraryActivity.EXTRA_SCREEN, screen))
                .setup().get();
        TestStorage.settle();
        return activity;
    }

    private void pick(MediaLibraryActivity activity, String button, Uri... uris) {
        press(activity, button);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // At least one URI is required, since the first one starts the ClipData and the rest are
        // appended after it.
        ClipData clip = ClipData.newRawUri("audio", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent result = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        TestStorage.settle();
    }

    private void press(MediaLibraryActivity activity, String tag) {
        // Looks up the tag first, then falls back to a button whose text matches. Settling both
        // before and after delivery lets the screen's reply to the service's new state run.
        View target = view(activity, tag);
        if (target == null) {
            for (View candidate : MainActivityTest.views(activity.getWindow().getDecorView()))
                if (candidate instanceof Button button && button.getText().toString().equals(tag)) target = button;
        }
        target.performClick();
        TestStorage.settle();
        deliver();
        TestStorage.settle();
    }

    private void tapRow(MediaLibraryActivity activity, int position) {
        // Idles 600 ms first so that the list reflects the latest snapshot before the row is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ListView list = (ListView) view(activity, "rfsMediaList");
        list.performItemClick(null, position, position);
        TestStorage.settle();
    }

    private static String rowLabel(MediaLibraryActivity activity, int position) {
        ListView list = (ListView) view(activity, "rfsMediaList");
        return MainActivityTest.rowLabel(list, position);
    }

    private static View view(Activity activity, String tag) {
        // findViewWithTag returns null when no view carries the tag; press relies on that to fall
        // back to matching by text.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static String text(Activity activity, String tag) {
        return ((TextView) view(activity, tag)).getText().toString();
    }

    private static List<String> queueNames() {
        List<String> names = new ArrayList<>();
        for (MediaPlaybackQueue.Item item : MediaPlaybackService.queueSnapshot().items()) names.add(item.name());
        return names;
    }
}
