/*
 * Exercises the browser's long-press and toolbar actions on a small temporary tree: note.txt,
 * picture.png, song.mp3 and an empty Folder. Before each test, start registers SharedFileProvider
 * under the app's authority, clears the search file index held by MainActivity.SEARCH and launches
 * the activity. answer fills and confirms the newest text dialog, status returns all visible text,
 * and the two read overloads open file and content URIs alike through the content resolver. That
 * lets the tests check the provider URIs sent out by share, view and playback the same way they
 * check local files.
 */
package vip.thatiam.rfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    private Application app;
    private File root;
    /**
     * The controller is kept so that tests can pause and resume the activity, not just reach it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = TestStorage.mountTemporary();
        TestStorage.write(root, "note.txt", "hello");
        TestStorage.write(root, "picture.png", "png");
        TestStorage.write(root, "song.mp3", "tune");
        new File(root, "Folder").mkdirs();
        // Registers the provider under the authority the app's share, view and play URIs use, so
        // that read can open those URIs here.
        Robolectric.buildContentProvider(SharedFileProvider.class).create("vip.thatiam.rfs.files");
        // MainActivity.SEARCH is reached through the class rather than an activity instance, so
        // the index is reset here to keep file lists from another test's tree out of the searches.
        MainActivity.SEARCH.invalidateFiles();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestStorage.settle();
    }

    /**
     * Fills the first EditText of the latest dialog, presses its positive button, then lets the
     * resulting work finish.
     */
    private void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) MainActivityTest.find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestStorage.settle();
    }

    private String status() {
        return MainActivityTest.screenText(activity);
    }

    @Test
    public void copyThenPasteInAnotherFolder() throws Exception {
        MainActivityTest.act(activity, "note.txt", "Copy");
        MainActivityTest.tap(activity, "Folder/");
        MainActivityTest.click(activity, "Paste here");
        assertEquals("hello", Files.readString(new File(root, "Folder/note.txt").toPath()));
        assertTrue(new File(root, "note.txt").exists());
        // The copy leaves the source in place, and the listing shown after the paste has note.txt
        // in its first row.
        assertEquals("note.txt", MainActivityTest.rowLabel(MainActivityTest.list(activity), 0));
    }

    @Test
    public void moveThenPasteInAnotherFolder() {
        MainActivityTest.act(activity, "note.txt", "Move");
        MainActivityTest.tap(activity, "Folder/");
        MainActivityTest.click(activity, "Paste here");
        assertTrue(new File(root, "Folder/note.txt").exists());
        assertFalse(new File(root, "note.txt").exists());
    }

    @Test
    public void renameToATakenNameIsRefused() {
        MainActivityTest.act(activity, "note.txt", "Rename");
        // Renaming onto an existing name must not overwrite it: song.mp3 keeps its content "tune",
        // note.txt stays, and the status mentions "exists". A free name then succeeds.
        answer("song.mp3");
        assertTrue(new File(root, "note.txt").exists());
        assertEquals("tune", read(new File(root, "song.mp3")));
        assertTrue(status(), status().contains("exists"));
        MainActivityTest.act(activity, "note.txt", "Rename");
        answer("renamed.txt");
        assertTrue(new File(root, "renamed.txt").exists());
    }

    @Test
    public void deleteAfterConfirmation() {
        MainActivityTest.act(activity, "Folder/", "Delete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Delete asks first, and the confirmation title names the entry with its trailing slash
        // removed.
        assertEquals("Delete Folder?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestStorage.settle();
        assertFalse(new File(root, "Folder").exists());
        assertTrue(status().contains("Deleted Folder."));
    }

    @Test
    public void toClipboardThenClear() {
        MainActivityTest.act(activity, "note.txt", "To clipboard");
        MainActivityTest.click(activity, "Clipboard");
        AlertDialog clip = (AlertDialog) ShadowDialog.getLatestDialog();
        // "hello" is 5 bytes, so a single copied item reports 1 item and 5 bytes. The neutral
        // button followed by the confirming positive button empties the "RFS Clipboard" folder
        // under the root but leaves the original file.
        assertTrue(shadowOf(clip).getMessage().toString().startsWith("1 items, 5 bytes"));
        clip.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestStorage.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestStorage.settle();
        assertEquals(0, new File(root, "RFS Clipboard").list().length);
        assertTrue(new File(root, "note.txt").exists());
    }

    @Test
    public void searchFindsACopyMadeThroughTheApp() {
        MainActivityTest.click(activity, "Search");
        answer("note");
        // Before any copy is made, the query "note" matches exactly one entry.
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
        MainActivityTest.act(activity, "note.txt", "Copy");
        MainActivityTest.tap(activity, "Folder/");
        MainActivityTest.click(activity, "Paste here");
        MainActivityTest.click(activity, "Back");
        MainActivityTest.click(activity, "Search");
        // With two words, "folder note" matches only Folder/note.txt, which shows that the copy
        // made through the app reached the index without a reset. Choosing that result opens its
        // folder.
        answer("folder note");
        AlertDialog found = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, found.getListView().getAdapter().getCount());
        shadowOf(found).clickOnItem(0);
        TestStorage.settle();
        assertEquals("/Folder", MainActivityTest.title(activity));
    }

    @Test
    public void searchAfterAResumeFindsWhatAnotherAppSaved() throws Exception {
        MainActivityTest.click(activity, "Search");
        // The first search runs before the file exists. The file is then written straight to disk,
        // outside the app, and only the pause and resume in between let the second search find it.
        answer("annual report 2024");
        TestStorage.write(root, "Download/annual report 2024.txt", "figures");
        controller.pause().resume();
        MainActivityTest.click(activity, "Search");
        answer("annual report 2024");
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }

    @Test
    public void aDocumentTreeIsAddedAndListed() {
        // The positive button of the Folders dialog starts the document-tree picker. The result
        // grants read and persistable access but not write access, so the listed entry shows the
        // tree's authority marked read only.
        MainActivityTest.click(activity, "Folders");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestStorage.settle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertTrue(status().contains("Folder added."));
        MainActivityTest.click(activity, "Folders");
        AlertDialog folders = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("com.android.externalstorage.documents (read only)",
                folders.getListView().getAdapter().getItem(0));
    }

    @Test
    public void shareAndViewSendTheProviderUri() throws Exception {
        // Share wraps an ACTION_SEND intent in a chooser. The streamed URI must carry a read grant
        // and open to the file's content through the resolver.
        MainActivityTest.act(activity, "note.txt", "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("hello", read(shared));

        // A plain tap on an image sends ACTION_VIEW with the MIME type taken from the .png
        // extension, again with a read grant on the provider URI.
        MainActivityTest.tap(activity, "picture.png");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("png", read(view.getData()));
    }

    @Test
    public void anAudioFilePlaysThroughTheProviderAndJoinsAPlaylist() throws Exception {
        Uri song = FileRepository.forApplication(app).uriFor(new File(root, "song.mp3"));
        // Registers a 5-second duration for the provider URI so that the shadow MediaPlayer can
        // prepare it when the service plays it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, song), new ShadowMediaPlayer.MediaInfo(5_000, 0));
        // Tapping an audio file starts MediaPlaybackService with ACTION_PLAY and also opens
        // MediaLibraryActivity.
        MainActivityTest.tap(activity, "song.mp3");
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlaybackService.ACTION_PLAY, play.getAction());
        assertEquals("tune", read(Uri.parse(play.getStringExtra(MediaPlaybackService.EXTRA_URI))));
        assertEquals(MediaLibraryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Robolectric only records the started service, so the test builds it with the recorded
        // intent and delivers that command itself.
        Robolectric.buildService(MediaPlaybackService.class, play).create().startCommand(0, 1);
        TestStorage.settle();
        assertEquals("PLAYING", MediaPlaybackService.snapshot().state());
        assertEquals("song.mp3", MediaPlaybackService.snapshot().name());

        MainActivityTest.act(activity, "song.mp3", "Add to playlist");
        // The playlist prompt appears only when MediaLibraryActivity is built from the intent that
        // Add to playlist started.
        MediaLibraryActivity media = Robolectric.buildActivity(MediaLibraryActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        TestStorage.settle();
        assertTrue(MainActivityTest.screenText(media.getWindow().getDecorView())
                .contains("Add song.mp3: choose a playlist"));
    }

    private String read(File file) {
        return read(Uri.fromFile(file));
    }

    /**
     * Any failure while opening or reading becomes an AssertionError, so the calling test fails at
     * that point.
     */
    private String read(Uri uri) {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }
}
