/*
 * Checks the rules behind media playback under Robolectric: trimming a queue by item count and
 * payload size, validating playlist items, telling stale playback requests from the current one,
 * classifying files by extension, and saving playlists with revision checks. Each test builds its
 * own inputs. The request test reads a shared static counter, so it asserts only ordering and
 * never exact values.
 */
package vip.thatiam.rfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    /**
     * The null name makes Item derive a name from the URI, so item(0) is named "0.mp3".
     */
    private static MediaPlaybackQueue.Item item(int index) {
        return new MediaPlaybackQueue.Item("content://media.test/audio/" + index + ".mp3", null);
    }

    @Test
    public void preserveOrderKeepsTheLongestPrefixWithinBothCaps() {
        List<MediaPlaybackQueue.Item> many = new ArrayList<>();
        // Three items past the count cap, so exactly three must be reported as omitted.
        for (int i = 0; i < MediaPlaybackService.MAX_QUEUE_ITEMS + 3; i++) many.add(item(i));
        MediaPlaybackQueue.Bounded bounded = MediaPlaybackQueue.preserveOrder(many);
        assertEquals(many.subList(0, MediaPlaybackService.MAX_QUEUE_ITEMS), bounded.items());
        assertEquals(3, bounded.omitted());
        assertEquals("0.mp3", bounded.items().get(0).name());

        // Each large item carries half the payload cap plus its URI prefix, so one fits and a
        // second would not. Item(2) still fits by count, yet it is omitted along with the second
        // large item: trimming keeps a prefix and never skips ahead.
        String big = "x".repeat(MediaPlaybackService.MAX_QUEUE_PAYLOAD_CHARACTERS / 2);
        MediaPlaybackQueue.Item large = new MediaPlaybackQueue.Item("content://media.test/" + big, "big");
        MediaPlaybackQueue.Bounded payload = MediaPlaybackQueue.preserveOrder(List.of(large, item(1), large, item(2)));
        assertEquals(List.of(large, item(1)), payload.items());
        assertEquals(2, payload.omitted());
        assertTrue(payload.payloadCharacters() <= MediaPlaybackService.MAX_QUEUE_PAYLOAD_CHARACTERS);
        // With neither a URI nor a name, the name falls back to "Audio".
        assertEquals("Audio", new MediaPlaybackQueue.Item(null, null).name());
    }

    @Test
    public void validateItemsRejectsWhatAQueueCannotHold() throws IOException {
        List<MediaPlaybackQueue.Item> fine = List.of(item(1),
                new MediaPlaybackQueue.Item("file:///sdcard/a.mp3", "a"));
        // Content and file URIs pass, and the same list comes back.
        assertEquals(fine, MediaPlaylistStore.validateItems(fine));
        // One https item rejects the whole list rather than being dropped from it.
        assertThrows(IOException.class, () -> MediaPlaylistStore.validateItems(
                List.of(item(1), new MediaPlaybackQueue.Item("https://example.invalid/a.mp3", "a"))));
        assertThrows(IOException.class, () -> MediaPlaylistStore.validateItems(
                List.of(new MediaPlaybackQueue.Item(" ", "a"))));
        List<MediaPlaybackQueue.Item> tooMany = new ArrayList<>();
        // The loop uses <=, so this list holds MAX_QUEUE_ITEMS + 1 items, one over the cap.
        for (int i = 0; i <= MediaPlaybackService.MAX_QUEUE_ITEMS; i++) tooMany.add(item(i));
        assertThrows(IOException.class, () -> MediaPlaylistStore.validateItems(tooMany));
    }

    @Test
    public void onlyTheLatestRequestGenerationIsCurrent() {
        // Each begin yields a larger positive generation and makes every earlier one stale.
        long first = MediaPlaybackRequests.begin();
        long second = MediaPlaybackRequests.begin();
        assertTrue(second > first && first > 0);
        assertFalse(MediaPlaybackRequests.isCurrent(first));
        assertTrue(MediaPlaybackRequests.isCurrent(second));
        assertFalse(MediaPlaybackRequests.isCurrent(-1));
        // Cancel makes even the latest generation stale without issuing a new one, and later
        // generations keep rising.
        MediaPlaybackRequests.cancel();
        assertFalse(MediaPlaybackRequests.isCurrent(second));
        assertTrue(MediaPlaybackRequests.begin() > second);
    }

    @Test
    public void theFormatPolicyDecidesByExtension() {
        assertEquals(MediaFormatPolicy.Kind.AUDIO, MediaFormatPolicy.classify("Song.FLAC", "audio/*"));
        assertFalse(MediaFormatPolicy.classify("notes.txt", "audio/*") == MediaFormatPolicy.Kind.AUDIO);
        assertFalse(MediaFormatPolicy.classify(null, "audio/*") == MediaFormatPolicy.Kind.AUDIO);
    }

    @Test
    public void storeRevisionsRefuseStaleWritesAndReportDamagedFiles() throws IOException {
        // A child of a fresh temporary directory, so the store starts with no playlists.
        File folder = new File(Files.createTempDirectory("rfs-playlists").toFile(), "playlists");
        MediaPlaylistStore store = new MediaPlaylistStore(folder);
        assertTrue(store.list().playlists().isEmpty());
        MediaPlaylistStore.Playlist created = store.create("", List.of(item(1)));
        // Save takes the revision the caller last saw and returns a higher one.
        MediaPlaylistStore.Playlist saved = store.save(created.id(), created.revision(), "B", List.of(item(2)));
        assertTrue(saved.revision() > created.revision());
        assertEquals(saved, store.load(created.id()));
        // The revision from create is stale after the save, so both save and delete with it must
        // fail.
        IOException stale = assertThrows(IOException.class,
                () -> store.save(created.id(), created.revision(), "C", List.of()));
        assertTrue(stale.getMessage().contains("changed elsewhere"));
        assertThrows(IOException.class, () -> store.delete(created.id(), created.revision()));
        // An id that climbs out of the folder is refused.
        assertThrows(IOException.class, () -> store.load("../escape"));

        // A file that is not valid JSON must show up as an issue in the listing without hiding the
        // good playlist, which is summarised as name "B", one item and the saved revision.
        Files.writeString(new File(folder, "00000000-dead.json").toPath(), "{not json");
        MediaPlaylistStore.Listing listing = store.list();
        assertEquals(List.of(new MediaPlaylistStore.Summary(created.id(), "B", 1, saved.revision())),
                listing.playlists());
        assertEquals(1, listing.issues().size());
        assertTrue(listing.issues().get(0).message().contains("damaged"));
        store.delete(created.id(), saved.revision());
        assertThrows(IOException.class, () -> store.load(created.id()));
    }
}
