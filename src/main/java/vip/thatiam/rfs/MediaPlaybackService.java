/*
 * Runs local media playback as an Android service whose commands arrive as start intents, as
 * MediaSession callbacks and as audio-focus changes, all handled on the main looper.
 * onStartCommand drops requests whose request generation or queue revision no longer matches, then
 * dispatches to queue operations. Those operations replace the immutable queue list, keep the
 * navigator and queueIndex in step, take a new queue revision and open items through
 * startQueueItem. Each MediaPlayer is tied to a playbackGeneration value, so listeners and posted
 * starts from a replaced player do nothing. Every state change goes through publishSnapshot into a
 * static volatile QueueSnapshot for other readers, and is mirrored to the media session and
 * notification. The service stops itself once it has neither a player nor a queue.
 */
package vip.thatiam.rfs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/** Foreground, wake-locked MediaPlayer service for explicit local-media playback. */
public final class MediaPlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Intent action strings that onStartCommand dispatches on; notification buttons send
     * ACTION_PREVIOUS, ACTION_PAUSE or ACTION_RESUME, ACTION_NEXT and ACTION_STOP back to this
     * service.
     */
    public static final String ACTION_PLAY = "vip.thatiam.rfs.media.PLAY";
    public static final String ACTION_PLAY_QUEUE = "vip.thatiam.rfs.media.PLAY_QUEUE";
    public static final String ACTION_APPEND_QUEUE = "vip.thatiam.rfs.media.APPEND_QUEUE";
    public static final String ACTION_PLAY_INDEX = "vip.thatiam.rfs.media.PLAY_INDEX";
    public static final String ACTION_REMOVE_INDEX = "vip.thatiam.rfs.media.REMOVE_INDEX";
    public static final String ACTION_MOVE_ITEM = "vip.thatiam.rfs.media.MOVE_ITEM";
    public static final String ACTION_PAUSE = "vip.thatiam.rfs.media.PAUSE";
    public static final String ACTION_RESUME = "vip.thatiam.rfs.media.RESUME";
    public static final String ACTION_STOP = "vip.thatiam.rfs.media.STOP";
    public static final String ACTION_NEXT = "vip.thatiam.rfs.media.NEXT";
    public static final String ACTION_PREVIOUS = "vip.thatiam.rfs.media.PREVIOUS";
    public static final String ACTION_SEEK = "vip.thatiam.rfs.media.SEEK";
    public static final String ACTION_VOLUME = "vip.thatiam.rfs.media.VOLUME";
    public static final String ACTION_REPEAT = "vip.thatiam.rfs.media.REPEAT";
    public static final String ACTION_RANDOM = "vip.thatiam.rfs.media.RANDOM";
    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_VALUE = "value";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_TO_INDEX = "to_index";
    public static final String EXTRA_QUEUE_URIS = "queue_uris";
    public static final String EXTRA_QUEUE_NAMES = "queue_names";
    public static final String EXTRA_QUEUE_OMITTED = "queue_omitted";
    public static final String EXTRA_QUEUE_NOTE = "queue_note";
    /**
     * When present, the value is passed to MediaPlaybackRequests.isCurrent, and an intent whose
     * generation is no longer current is dropped before any other check.
     */
    public static final String EXTRA_REQUEST_GENERATION = "request_generation";
    /**
     * Compared with queueRevision. Notification actions carry it, and the item commands (play
     * index, remove, move) are refused without it.
     */
    public static final String EXTRA_EXPECTED_REVISION = "expected_revision";

    /**
     * commandQueue accepts at most this many URIs from one intent and counts every later URI as
     * omitted.
     */
    public static final int MAX_QUEUE_ITEMS = 512;
    public static final int MAX_QUEUE_PAYLOAD_CHARACTERS = 131072;

    private static final String CHANNEL_ID = "rfs_media";
    private static final int NOTIFICATION_ID = 300;
    /**
     * Preferences file holding the volume percent and the random-next flag. onCreate reads both,
     * and they are written whenever either is changed.
     */
    private static final String PREFS = "media_playback";
    private static final String PREF_VOLUME = "volume_percent";
    private static final String PREF_RANDOM = "random_next";

    /**
     * Immutable playback view. state is one of IDLE, PREPARING, PLAYING, PAUSED, STOPPED,
     * COMPLETED or ERROR; queueIndex is -1 when nothing is selected; detail carries the last
     * status or error text.
     */
    public record Snapshot(String state, String name, long positionMillis, long durationMillis,
                           int volumePercent, boolean repeating, int queueIndex, int queueCount,
                           String detail) {
    }

    public record QueueSnapshot(Snapshot playback, List<MediaPlaybackQueue.Item> items,
                                long revision, boolean randomNext, String note) {
        /**
         * The items are copied into an unmodifiable list, so a published snapshot never shares a
         * mutable list with its caller. The note is stripped and cut to the same 512-character
         * bound the service uses.
         */
        public QueueSnapshot {
            items = List.copyOf(items);
            note = boundedQueueNote(note);
        }

        /**
         * Shorthand that publishes random-next as off and an empty note.
         */
        public QueueSnapshot(Snapshot playback, List<MediaPlaybackQueue.Item> items,
                             long revision) {
            this(playback, items, revision, false, "");
        }

        /**
         * Shorthand with an explicit random-next flag and an empty note.
         */
        public QueueSnapshot(Snapshot playback, List<MediaPlaybackQueue.Item> items,
                             long revision, boolean randomNext) {
            this(playback, items, revision, randomNext, "");
        }
    }

    /**
     * Latest state published by any service instance; volatile so other threads see each new
     * immutable snapshot whole. Its initial revision of 0 means no instance has published yet,
     * which the preferred* methods use to fall back to stored preferences.
     */
    private static volatile QueueSnapshot liveSnapshot = new QueueSnapshot(
            new Snapshot("IDLE", "None", 0L, 0L, 100, false, -1, 0, "NO SELECTION"),
            List.of(),
            0L);
    /**
     * Process-wide revision counter. Because it is not reset per instance, a revision taken by a
     * new service can never equal one taken before it, so old session queue ids and notification
     * intents cannot match.
     */
    private static final AtomicLong QUEUE_REVISIONS = new AtomicLong();

    public static Snapshot snapshot() {
        return liveSnapshot.playback();
    }

    public static QueueSnapshot queueSnapshot() {
        return liveSnapshot;
    }

    /**
     * Once a service has published (revision above 0), its live flag wins even after it is
     * destroyed; before that the stored preference is read, defaulting to false.
     */
    public static boolean preferredRandomNext(Context context) {
        QueueSnapshot live = liveSnapshot;
        if (live.revision() > 0L) return live.randomNext();
        return SafePreferences.booleanValue(
                context.getSharedPreferences(PREFS, MODE_PRIVATE), PREF_RANDOM, false);
    }

    /**
     * Same source rule as preferredRandomNext. The stored value is clamped to 0..100, so a stored
     * 150 reads as 100 and -3 reads as 0.
     */
    public static int preferredVolume(Context context) {
        QueueSnapshot live = liveSnapshot;
        if (live.revision() > 0L) return live.playback().volumePercent();
        return Math.max(0, Math.min(100, SafePreferences.intValue(
                context.getSharedPreferences(PREFS, MODE_PRIVATE), PREF_VOLUME, 100)));
    }

    /**
     * Main-looper handler. Snapshot ticks, audio-focus callbacks, session callbacks and posted
     * queue starts all run on it, so the service fields are touched from one thread and are not
     * locked.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private MediaSession mediaSession;
    private MediaPlayer player;
    /**
     * Last playback snapshot this instance published. updateSnapshot and the pending-start checks
     * read its state as the previous state.
     */
    private Snapshot snapshot = liveSnapshot.playback();
    /**
     * True while focus is currently granted. A transient or permanent loss clears it, and
     * ensureAudioFocus requests again only when it is false.
     */
    private boolean audioFocusHeld;
    /**
     * Set once a focus request is granted and cleared only by abandonAudioFocus. It decides
     * whether focus must be abandoned and whether focus changes are acted on at all.
     */
    private boolean audioFocusRequested;
    /**
     * True only from the current player's prepared callback until releasePlayer; every position,
     * duration, seek, start and volume call checks it first.
     */
    private boolean prepared;
    /**
     * Whether the current item should be playing. The prepared listener starts playback only if it
     * is true, and it chooses PREPARING over PAUSED while no prepared player exists.
     */
    private boolean playWhenReady;
    /**
     * Set on a transient focus loss while playback was wanted, so the next AUDIOFOCUS_GAIN
     * restarts playback. Every explicit command clears it.
     */
    private boolean resumeAfterFocusGain;
    private boolean repeating;
    /**
     * Set only by stopPlayback, so onDestroy can tell a commanded stop from the system ending the
     * service.
     */
    private boolean explicitlyStopped;
    private boolean destroyed;
    private String sourceName = "None";
    private int volumePercent = 100;
    /**
     * Incremented whenever the current player is replaced, abandoned or handed to a transition.
     * Listeners and posted starts carry the value current when they were created and act only
     * while it still matches.
     */
    private long playbackGeneration;
    /**
     * Value taken from QUEUE_REVISIONS at the last change to the queue, selection or random mode.
     * It is encoded into session queue ids and stamped on notification intents.
     */
    private long queueRevision;
    /**
     * Revision last sent to the media session queue; -1 forces the first updateMediaSession to
     * publish the queue.
     */
    private long publishedSessionQueueRevision = -1L;
    private boolean randomNext;
    private String queueNote = "";
    /**
     * Chooses the next and previous positions, including random order. After removals and moves
     * queueIndex is re-read from navigator.currentIndex so the two stay equal.
     */
    private final MediaQueueNavigator navigator = new MediaQueueNavigator();
    /**
     * Always an unmodifiable list that is replaced whole, so a published QueueSnapshot can hold it
     * while the service changes the queue.
     */
    private List<MediaPlaybackQueue.Item> queue = List.of();
    private int queueIndex = -1;

    /**
     * Strips the note and keeps at most 512 chars. If char 511 is a high surrogate, the cut is
     * made at 511 so a surrogate pair is not split; a 600-char note with a high surrogate at index
     * 511 becomes 511 chars. Null becomes "".
     */
    private static String boundedQueueNote(String source) {
        if (source == null) return "";
        String value = source.strip();
        if (value.length() <= 512) {
            return value;
        }
        int end = Character.isHighSurrogate(value.charAt(511)) ? 511 : 512;
        return value.substring(0, end);
    }

    /**
     * Pairs the playback snapshot with the current queue, revision, random flag and note. Queue
     * fields must be updated before this call, or readers get a snapshot mixing old queue and new
     * playback.
     */
    private void publishSnapshot(Snapshot next) {
        snapshot = next;
        liveSnapshot = new QueueSnapshot(next, queue, queueRevision, randomNext, queueNote);
    }

    /**
     * Takes a fresh global revision. Callers use it for any change that alters queue contents, the
     * selected index or random mode, which also invalidates session queue ids and notification
     * intents.
     */
    private void queueChanged() {
        queueRevision = QUEUE_REVISIONS.incrementAndGet();
    }

    /**
     * Refreshes position once a second. It reschedules itself only while playing, so a pause or a
     * finished item ends the ticking; it keeps the previous detail text.
     */
    private final Runnable snapshotTick = new Runnable() {
        @Override public void run() {
            MediaPlayer active = player;
            if (active == null || !prepared) return;
            boolean playing = safeIsPlaying();
            publishSnapshot(new Snapshot(playing ? "PLAYING" : "PAUSED", sourceName,
                    safePosition(), safeDuration(), volumePercent, repeating,
                    queueIndex, queue.size(),
                    snapshot.detail()));
            if (playing) handler.postDelayed(this, 1000L);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // Takes a revision before the first publish, so liveSnapshot's revision is above 0 from
        // here on and the preferred* readers use live values.
        queueChanged();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        // A stored volume outside 0..100 is clamped, e.g. 120 becomes 100.
        volumePercent = Math.max(0, Math.min(100,
                SafePreferences.intValue(preferences, PREF_VOLUME, 100)));
        randomNext = SafePreferences.booleanValue(preferences, PREF_RANDOM, false);
        // The navigator starts over an empty queue with the stored random mode.
        navigator.reset(0, randomNext);
        repeating = false;
        AudioAttributes attributes = playbackAttributes();
        // Delayed gain is disabled, so requestAudioFocus answers granted or failed at once; focus
        // changes arrive on the main handler.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setAcceptsDelayedFocusGain(false)
                .setOnAudioFocusChangeListener(this, handler)
                .build();
        createNotificationChannel();
        mediaSession = new MediaSession(this, "RFS media");
        // Session callbacks run on the main handler. Transport actions cancel outstanding request
        // generations, so an intent stamped with an older generation that arrives afterwards is
        // dropped rather than overriding the control.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() {
                MediaPlaybackRequests.cancel();
                resume();
            }

            @Override public void onPause() {
                MediaPlaybackRequests.cancel();
                pause();
            }

            @Override public void onStop() {
                MediaPlaybackRequests.cancel();
                stopPlayback("Stopped by media control.");
            }

            @Override public void onSkipToNext() {
                MediaPlaybackRequests.cancel();
                next();
            }

            @Override public void onSkipToPrevious() {
                MediaPlaybackRequests.cancel();
                previous();
            }

            // Seeking leaves request generations alone, since it does not change which item is
            // requested.
            @Override public void onSeekTo(long position) {
                seekTo(position);
            }

            // The id packs the index in the low 10 bits and the revision above them (see
            // sessionQueueId). For revision 5 and index 3 the id is 5123; 5123 & 1023 is 3 and
            // 5123 >>> 10 is 5. An id from another revision is ignored.
            @Override public void onSkipToQueueItem(long id) {
                int index = (int) (id & 1023L);
                if (id >>> 10 != queueRevision || index >= queue.size()) {
                    return;
                }
                MediaPlaybackRequests.cancel();
                playIndex(index);
            }
        }, handler);
        mediaSession.setActive(true);
        mediaSession.setSessionActivity(playerScreenIntent());
        // Initial IDLE state with the restored volume, published before the session state so both
        // agree.
        publishSnapshot(new Snapshot("IDLE", "None", 0L, 0L,
                volumePercent, false, -1, 0, "NO SELECTION"));
        updateMediaSession("IDLE");
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // After onDestroy the service refuses further commands.
        if (destroyed) return START_NOT_STICKY;
        // An intent without an action carries no command; the service is not restarted for it.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        try {
            // A generation-stamped intent that is no longer current is dropped, and the service
            // stops only if it was idle, so a playing queue is untouched.
            boolean hasRequestGeneration =
                    intent.hasExtra(EXTRA_REQUEST_GENERATION);
            if (hasRequestGeneration
                    && !MediaPlaybackRequests.isCurrent(
                            intent.getLongExtra(EXTRA_REQUEST_GENERATION, -1L))) {
                if (player == null && queue.isEmpty()) {
                    stopSelf(startId);
                }
                return START_NOT_STICKY;
            }
            // The revision check applies to any action that carries the extra. An intent built
            // against an earlier queue is refused with a message, because its index or button may
            // now point at different media.
            if (intent.hasExtra(EXTRA_EXPECTED_REVISION)
                    && intent.getLongExtra(EXTRA_EXPECTED_REVISION, -1L)
                    != queueRevision) {
                rejectPlaybackCommand("QUEUE CHANGED; SELECT THE ITEM AGAIN");
                if (player == null && queue.isEmpty()) {
                    stopSelf(startId);
                }
                return START_NOT_STICKY;
            }
            // Unstamped commands that change what is playing cancel outstanding generation-stamped
            // requests, so a later-arriving older request cannot replace this one.
            if (!hasRequestGeneration
                    && changesPlaybackRequest(intent.getAction())) {
                MediaPlaybackRequests.cancel();
            }
            switch (intent.getAction()) {
                case ACTION_PLAY -> play(intent);
                case ACTION_PLAY_QUEUE -> playQueue(intent);
                case ACTION_APPEND_QUEUE -> appendQueue(intent);
                case ACTION_PLAY_INDEX -> {
                    // Item commands need the revision extra and an index inside the current queue;
                    // otherwise they are refused.
                    if (validItemCommand(intent)) {
                        playIndex(intent.getIntExtra(EXTRA_INDEX, -1));
                    }
                }
                case ACTION_REMOVE_INDEX -> {
                    if (validItemCommand(intent)) {
                        removeIndex(intent.getIntExtra(EXTRA_INDEX, -1));
                    }
                }
                case ACTION_MOVE_ITEM -> {
                    if (validItemCommand(intent)) {
                        moveItem(intent.getIntExtra(EXTRA_INDEX, -1),
                                intent.getIntExtra(EXTRA_TO_INDEX, -1));
                    }
                }
                case ACTION_PAUSE -> pause();
                case ACTION_RESUME -> resume();
                case ACTION_STOP -> stopPlayback("Stopped by command.");
                case ACTION_NEXT -> next();
                case ACTION_PREVIOUS -> previous();
                // The value is whole seconds; seek converts it to milliseconds.
                case ACTION_SEEK -> seek(intent.getIntExtra(EXTRA_VALUE, 0));
                case ACTION_VOLUME -> setPlayerVolume(intent.getIntExtra(EXTRA_VALUE, 100));
                // Only the value 1 turns repeat on; anything else, including a missing extra,
                // turns it off.
                case ACTION_REPEAT -> setRepeat(intent.getIntExtra(EXTRA_VALUE, 0) == 1);
                case ACTION_RANDOM -> setRandomNext(intent.getIntExtra(EXTRA_VALUE, 0) == 1);
                default -> rejectPlaybackCommand("Unknown media service action.");
            }
        } catch (RuntimeException fault) {
            // A failing command is reported through the snapshot instead of
            // crashing the service; the queue is kept.
            rejectPlaybackCommand("MEDIA COMMAND FAILED: " + safeMessage(fault));
        }
        // Ends the service after any command that leaves neither a player nor a queue, including
        // refused ones.
        if (player == null && queue.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * Seek, volume, repeat, random, remove and move are not listed, so those commands do not
     * cancel request generations.
     */
    private static boolean changesPlaybackRequest(String action) {
        return ACTION_PLAY.equals(action)
                || ACTION_PLAY_QUEUE.equals(action)
                || ACTION_APPEND_QUEUE.equals(action)
                || ACTION_PAUSE.equals(action)
                || ACTION_RESUME.equals(action)
                || ACTION_STOP.equals(action)
                || ACTION_NEXT.equals(action)
                || ACTION_PREVIOUS.equals(action)
                || ACTION_PLAY_INDEX.equals(action);
    }

    /**
     * Range is checked against the queue at the time of the command; the revision value itself was
     * compared earlier in onStartCommand, so here only its presence is required.
     */
    private boolean validItemCommand(Intent intent) {
        int index = intent.getIntExtra(EXTRA_INDEX, -1);
        if (!intent.hasExtra(EXTRA_EXPECTED_REVISION)
                || index < 0 || index >= queue.size()) {
            rejectPlaybackCommand("QUEUE ITEM IS NO LONGER AVAILABLE");
            return false;
        }
        return true;
    }

    /**
     * A single item goes through the same preserveOrder limits as a queue. It is refused if that
     * leaves nothing or the URI is not local; on success a one-item queue starts with no
     * omissions.
     */
    private void play(Intent intent) {
        MediaPlaybackQueue.Item requested = new MediaPlaybackQueue.Item(
                intent.getStringExtra(EXTRA_URI), intent.getStringExtra(EXTRA_NAME));
        MediaPlaybackQueue.Bounded bounded =
                MediaPlaybackQueue.preserveOrder(List.of(requested));
        if (bounded.items().isEmpty() || !isLocalMediaUri(requested.uri())) {
            rejectPlaybackCommand("NO VALID LOCAL MEDIA URI");
            return;
        }
        beginQueue(bounded.items(), 0, "");
    }

    /**
     * Builds a queue from parallel URI and name lists. Non-local URIs and any past MAX_QUEUE_ITEMS
     * are counted as omitted; a name is paired by position and is null when missing. Counts from
     * here, from preserveOrder and from the sender (negative read as 0) are summed as a long and
     * capped at Integer.MAX_VALUE.
     */
    private MediaPlaybackQueue.Bounded commandQueue(Intent intent) {
        ArrayList<String> uris = intent.getStringArrayListExtra(EXTRA_QUEUE_URIS);
        ArrayList<String> names = intent.getStringArrayListExtra(EXTRA_QUEUE_NAMES);
        List<MediaPlaybackQueue.Item> pending = new ArrayList<>();
        int omitted = 0;
        if (uris != null) {
            for (int index = 0; index < uris.size(); index++) {
                String uri = uris.get(index);
                if (pending.size() >= MAX_QUEUE_ITEMS || !isLocalMediaUri(uri)) {
                    omitted++;
                    continue;
                }
                String name = names != null && index < names.size()
                        ? names.get(index) : null;
                pending.add(new MediaPlaybackQueue.Item(uri, name));
            }
        }
        MediaPlaybackQueue.Bounded bounded =
                MediaPlaybackQueue.preserveOrder(pending);
        long totalOmitted = (long) omitted + bounded.omitted()
                + Math.max(0, intent.getIntExtra(EXTRA_QUEUE_OMITTED, 0));
        return new MediaPlaybackQueue.Bounded(bounded.items(),
                (int) Math.min(Integer.MAX_VALUE, totalOmitted),
                bounded.payloadCharacters());
    }

    /** Accepts only content, file and android.resource URIs. */
    static boolean isLocalMediaUri(String value) {
        if (value == null || value.isBlank()) return false;
        // The string is stripped before parsing, so leading spaces do not hide the scheme.
        String scheme = Uri.parse(value.strip()).getScheme();
        return "content".equals(scheme) || "file".equals(scheme)
                || "android.resource".equals(scheme);
    }

    /**
     * Replaces the whole queue; the sender's note, if any, takes precedence over the generated
     * omission note.
     */
    private void playQueue(Intent intent) {
        MediaPlaybackQueue.Bounded bounded = commandQueue(intent);
        if (bounded.items().isEmpty()) {
            rejectPlaybackCommand("NO VALID LOCAL MEDIA IN QUEUE");
            return;
        }
        beginQueue(bounded.items(), bounded.omitted(),
                intent.getStringExtra(EXTRA_QUEUE_NOTE));
    }

    /**
     * Adds to the queue, or starts a new one when no queue exists or nothing is loaded or pending.
     */
    private void appendQueue(Intent intent) {
        MediaPlaybackQueue.Bounded bounded = commandQueue(intent);
        if (bounded.items().isEmpty()) {
            rejectPlaybackCommand("NO VALID LOCAL MEDIA TO ADD");
            return;
        }
        // A pending item is one with no player yet in PREPARING or PAUSED; in that case the queue
        // is kept and extended rather than restarted.
        if (queue.isEmpty()
                || (player == null
                && !"PREPARING".equals(snapshot.state())
                && !"PAUSED".equals(snapshot.state()))) {
            beginQueue(bounded.items(), bounded.omitted(),
                    intent.getStringExtra(EXTRA_QUEUE_NOTE));
            return;
        }
        List<MediaPlaybackQueue.Item> combined = new ArrayList<>(queue);
        combined.addAll(bounded.items());
        // The limits are applied again to the combined list, so some new items may be dropped. If
        // the queue had 500 items and merged holds 512, added is 12.
        MediaPlaybackQueue.Bounded merged =
                MediaPlaybackQueue.preserveOrder(combined);
        int added = merged.items().size() - queue.size();
        if (added == 0) {
            rejectPlaybackCommand("QUEUE FULL; NO ITEMS ADDED");
            return;
        }
        queue = merged.items();
        // The navigator is told only the count, so it extends its order past the existing items.
        navigator.append(added);
        queueChanged();
        long omitted = (long) bounded.omitted() + merged.omitted();
        if (omitted > 0L) {
            // Omission text is appended to any existing note and cut again to 512 chars.
            queueNote = boundedQueueNote(queueNote + (queueNote.isEmpty() ? "" : " ")
                    + omitted + " items omitted while adding to this queue.");
        }
        updateSnapshot("ADDED " + added + " TO QUEUE"
                + (omitted == 0L ? "" : " | " + omitted + " OMITTED"));
        publishNotification();
    }

    /**
     * Selecting an item turns repeat off and opens it to play, after the navigator moves to it so
     * next and previous count from there.
     */
    private void playIndex(int index) {
        if (index < 0 || index >= queue.size()) {
            rejectPlaybackCommand("QUEUE ITEM IS NO LONGER AVAILABLE");
            return;
        }
        if (!ensureAudioFocus()) {
            rejectPlaybackCommand("AUDIO FOCUS REFUSED");
            return;
        }
        repeating = false;
        resumeAfterFocusGain = false;
        playWhenReady = true;
        navigator.select(index);
        startQueueItem(index, "PLAYING SELECTED QUEUE ITEM");
    }

    /**
     * The index was range-checked by validItemCommand. restartAfterRemoval is read before anything
     * changes: it is true when an item is waiting for a posted start, which this change would
     * otherwise cancel.
     */
    private void removeIndex(int index) {
        boolean removedCurrent = index == queueIndex;
        boolean restartAfterRemoval = player == null
                && ("PREPARING".equals(snapshot.state())
                || "PAUSED".equals(snapshot.state()));
        List<MediaPlaybackQueue.Item> updated = new ArrayList<>(queue);
        updated.remove(index);
        // The navigator returns the index to open when the current item goes away, or a negative
        // value when none is left.
        int replacement = navigator.remove(index);
        queue = List.copyOf(updated);
        queueChanged();
        // Removing the playing item invalidates its player's callbacks via the generation, then
        // either opens the replacement or ends the queue and the service.
        if (removedCurrent) {
            playbackGeneration++;
            releasePlayer();
            repeating = false;
            if (replacement < 0) {
                queueIndex = -1;
                playWhenReady = false;
                resumeAfterFocusGain = false;
                publishSnapshot(snapshot("COMPLETED", 0L, 0L,
                        "CURRENT ITEM REMOVED; END OF QUEUE"));
                updateMediaSession("COMPLETED");
                abandonAudioFocus();
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                return;
            }
            startQueueItem(replacement, "CURRENT ITEM REMOVED; OPENING NEXT");
            return;
        }
        // A removal before the current item shifts it down by one, so the index is re-read from
        // the navigator.
        queueIndex = navigator.currentIndex();
        updateSnapshot("ITEM REMOVED FROM QUEUE");
        publishNotification();
        // A pending posted start checks queueIndex and generation, so after the shift it would do
        // nothing; a new start is posted with a fresh generation.
        if (restartAfterRemoval) {
            long generation = ++playbackGeneration;
            postClaimedQueueStart(generation, queueIndex, "OPENING NEXT");
        }
    }

    /**
     * from was range-checked by validItemCommand; only the destination is checked here.
     */
    private void moveItem(int from, int to) {
        if (to < 0 || to >= queue.size()) {
            rejectPlaybackCommand("QUEUE MOVE DESTINATION IS NO LONGER AVAILABLE");
            return;
        }
        // A move onto itself changes nothing and takes no new revision.
        if (from == to) return;
        boolean restartAfterMove = player == null
                && ("PREPARING".equals(snapshot.state())
                || "PAUSED".equals(snapshot.state()));
        List<MediaPlaybackQueue.Item> updated = new ArrayList<>(queue);
        MediaPlaybackQueue.Item item = updated.remove(from);
        updated.add(to, item);
        queue = List.copyOf(updated);
        // The navigator moves its own record of the item in step, and queueIndex follows the item
        // that was current.
        navigator.move(from, to);
        queueIndex = navigator.currentIndex();
        queueChanged();
        updateSnapshot("QUEUE ORDER CHANGED");
        publishNotification();
        if (restartAfterMove) {
            long generation = ++playbackGeneration;
            postClaimedQueueStart(generation, queueIndex, "OPENING NEXT");
        }
    }

    /**
     * Starts a new queue at item 0. The generation bump and release come first, so callbacks from
     * the previous player cannot act on the new queue.
     */
    private void beginQueue(List<MediaPlaybackQueue.Item> requested, int omitted,
                            String note) {
        explicitlyStopped = false;
        resumeAfterFocusGain = false;
        playWhenReady = true;
        repeating = false;
        playbackGeneration++;
        releasePlayer();
        queue = List.copyOf(requested);
        navigator.reset(queue.size(), randomNext);
        queueIndex = 0;
        queueChanged();
        int clampedOmitted = Math.max(0, omitted);
        queueNote = boundedQueueNote(note);
        // With no sender note, omissions are reported with a generated note; e.g. 3 omitted gives
        // "3 items omitted from this queue (invalid or queue limit).".
        if (clampedOmitted > 0 && queueNote.isEmpty()) {
            queueNote = clampedOmitted
                    + " items omitted from this queue (invalid or queue limit).";
        }
        // On refusal the new queue is discarded, but the first item's name is kept so the ERROR
        // snapshot shows what was refused.
        if (!ensureAudioFocus()) {
            sourceName = queue.get(0).name();
            queue = List.of();
            navigator.reset(0, randomNext);
            queueIndex = -1;
            playWhenReady = false;
            queueChanged();
            publishSnapshot(snapshot("ERROR", 0L, 0L, "AUDIO FOCUS REFUSED"));
            updateMediaSession("ERROR");
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        startQueueItem(0, clampedOmitted == 0 ? "OPENING MEDIA"
                : "OPENING MEDIA | " + clampedOmitted + " OMITTED");
    }

    /**
     * Requests focus only when it is not already held. Only GRANTED counts; a missing AudioManager
     * or a thrown exception counts as refusal.
     */
    private boolean ensureAudioFocus() {
        if (audioFocusHeld) return true;
        try {
            int result = audioManager == null ? AudioManager.AUDIOFOCUS_REQUEST_FAILED
                    : audioManager.requestAudioFocus(focusRequest);
            audioFocusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (audioFocusHeld) audioFocusRequested = true;
        } catch (RuntimeException ignored) {
            audioFocusHeld = false;
        }
        return audioFocusHeld;
    }

    /**
     * Opens one queue item. The player is created and its listeners attached before the
     * notification goes up and before preparation starts, so no callback can arrive unhandled.
     */
    private void startQueueItem(int index, String detail) {
        if (index < 0 || index >= queue.size()) {
            finishQueueError("QUEUE INDEX OUT OF RANGE");
            return;
        }
        // Every listener captures this generation; a later replace, stop or transition makes them
        // all do nothing.
        long generation = ++playbackGeneration;
        releasePlayer();
        queueIndex = index;
        queueChanged();
        MediaPlaybackQueue.Item item = queue.get(index);
        sourceName = item.name();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(playbackAttributes());
            // A partial wake lock is held while the player plays, keeping the CPU running with the
            // screen off.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        } catch (RuntimeException fault) {
            handleQueueItemFailure(generation,
                    "DECODER CREATION FAILED: " + safeMessage(fault));
            return;
        }

        player.setOnPreparedListener(mediaPlayer -> {
            if (!isCurrentPlayer(generation, mediaPlayer)) return;
            prepared = true;
            try {
                mediaPlayer.setLooping(repeating);
                applyVolume();
                // Playback starts only if it is still wanted and focus is still held; a pause or
                // focus loss during preparation leaves the item PAUSED.
                if (playWhenReady && audioFocusHeld) {
                    mediaPlayer.start();
                    updateSnapshot("PLAYING");
                    scheduleSnapshotTick();
                } else {
                    updateSnapshot("PAUSED");
                }
                publishNotification();
            } catch (RuntimeException fault) {
                handleQueueItemFailure(generation,
                        "DECODER START FAILED: " + safeMessage(fault));
            }
        });
        // While repeating, the player loops, so completion is ignored.
        player.setOnCompletionListener(mediaPlayer -> {
            if (!isCurrentPlayer(generation, mediaPlayer) || repeating) return;
            completeQueueItem(generation);
        });
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
            if (isCurrentPlayer(generation, mediaPlayer)) {
                handleQueueItemFailure(generation, "DECODER ERROR " + what + "/" + extra);
            }
            return true;
        });

        // Published before startForeground so the notification it builds shows this item and
        // state.
        publishSnapshot(snapshot(playWhenReady ? "PREPARING" : "PAUSED",
                0L, 0L, detail));
        updateMediaSession(snapshot.state());
        try {
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (RuntimeException fault) {
            finishQueueError("Android refused the foreground media service: "
                    + safeMessage(fault));
            return;
        }
        try {
            // prepareAsync returns at once; success or failure arrives through the listeners
            // above.
            player.setDataSource(this, Uri.parse(item.uri()));
            player.prepareAsync();
        } catch (IOException | RuntimeException fault) {
            handleQueueItemFailure(generation,
                    "MEDIA UNAVAILABLE: " + safeMessage(fault));
        }
    }

    /**
     * Matching needs the same generation and the same player instance, and the service must not be
     * destroyed.
     */
    private boolean isCurrentPlayer(long generation, MediaPlayer candidate) {
        return !destroyed && generation == playbackGeneration && player == candidate;
    }

    /**
     * Advances after an item ends. Duration is read before releasePlayer because it reads 0 once
     * the player is gone, and it serves as the final position in the COMPLETED snapshot.
     */
    private void completeQueueItem(long generation) {
        long transitionGeneration = claimQueueTransition(generation);
        if (transitionGeneration < 0L) return;
        long completedPosition = safeDuration();
        int next = navigator.next();
        releasePlayer();
        if (next >= 0) {
            selectQueuedItem(next);
            publishSnapshot(snapshot(playWhenReady ? "PREPARING" : "PAUSED",
                    0L, 0L, "OPENING NEXT"));
            updateMediaSession(snapshot.state());
            publishNotification();
            // The next item is opened in a posted task rather than inside this MediaPlayer
            // callback; the task re-checks the claimed generation and selection first.
            postClaimedQueueStart(transitionGeneration, next, "OPENING NEXT");
            return;
        }
        repeating = false;
        playWhenReady = false;
        resumeAfterFocusGain = false;
        queueChanged();
        // End of queue: the queue stays listed but nothing is selected to continue, focus is given
        // up and the service stops.
        publishSnapshot(snapshot("COMPLETED", completedPosition, completedPosition,
                "QUEUE COMPLETE"));
        updateMediaSession("COMPLETED");
        abandonAudioFocus();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Marks the current item as failed in the navigator and moves on; if nothing follows, the
     * whole queue ends with this failure as an ERROR.
     */
    private void handleQueueItemFailure(long generation, String failure) {
        long transitionGeneration = claimQueueTransition(generation);
        if (transitionGeneration < 0L) return;
        navigator.failedCurrent();
        int next = navigator.next();
        releasePlayer();
        if (next < 0) {
            finishQueueError(failure);
            return;
        }
        repeating = false;
        selectQueuedItem(next);
        publishSnapshot(snapshot(playWhenReady ? "PREPARING" : "PAUSED", 0L, 0L,
                "SKIPPED: " + failure));
        updateMediaSession(snapshot.state());
        publishNotification();
        postClaimedQueueStart(transitionGeneration, next,
                "OPENING NEXT | PREVIOUS SKIPPED");
    }

    /**
     * Only one transition per generation: a player at generation 7 with playbackGeneration 7 gets
     * 8, and a second claim with 7 then gets -1. Callers pass the new value to
     * postClaimedQueueStart.
     */
    private long claimQueueTransition(long generation) {
        if (generation != playbackGeneration) return -1L;
        return ++playbackGeneration;
    }

    /**
     * Throws on an out-of-range index rather than selecting nothing.
     */
    private void selectQueuedItem(int index) {
        if (index < 0 || index >= queue.size()) {
            throw new IllegalArgumentException(
                    "Queue index out of range: " + index);
        }
        queueIndex = index;
        queueChanged();
        sourceName = queue.get(index).name();
    }

    /**
     * Runs later on the main handler. It is skipped if the service was destroyed, another
     * transition or command changed the generation, a player already exists, or the selection
     * moved.
     */
    private void postClaimedQueueStart(long generation, int index, String detail) {
        handler.post(() -> {
            if (destroyed || generation != playbackGeneration
                    || player != null || queueIndex != index
                    || index >= queue.size()) {
                return;
            }
            startQueueItem(index, detail);
        });
    }

    /**
     * Ends playback with an error. The queue list is kept in the snapshot, but the player, focus
     * and foreground state are dropped and the service stops.
     */
    private void finishQueueError(String failure) {
        playbackGeneration++;
        releasePlayer();
        repeating = false;
        playWhenReady = false;
        resumeAfterFocusGain = false;
        queueChanged();
        publishSnapshot(snapshot("ERROR", 0L, 0L, failure));
        updateMediaSession("ERROR");
        abandonAudioFocus();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * A refused command changes only the detail text; the notification is refreshed only while a
     * player exists.
     */
    private void rejectPlaybackCommand(String detail) {
        updateSnapshot(detail);
        if (player != null) publishNotification();
    }

    /**
     * Both checks lead to the same end-of-queue message: hasNext first, then a negative result
     * from next.
     */
    private void next() {
        if (!navigator.hasNext()) {
            updateSnapshot(queue.isEmpty() ? "NO QUEUE" : "END OF QUEUE");
            if (player != null) publishNotification();
            return;
        }
        int next = navigator.next();
        if (next < 0) {
            updateSnapshot(queue.isEmpty() ? "NO QUEUE" : "END OF QUEUE");
            if (player != null) publishNotification();
            return;
        }
        if (!ensureAudioFocus()) {
            finishQueueError("AUDIO FOCUS REFUSED");
            return;
        }
        repeating = false;
        resumeAfterFocusGain = false;
        playWhenReady = true;
        startQueueItem(next, "NEXT");
    }

    /**
     * Prefers the navigator's previous item. With none, a prepared player seeks back to 0; an item
     * with no player is reopened; with no queue only the message changes.
     */
    private void previous() {
        int previous = navigator.previous();
        if (previous >= 0) {
            if (!ensureAudioFocus()) {
                finishQueueError("AUDIO FOCUS REFUSED");
                return;
            }
            repeating = false;
            resumeAfterFocusGain = false;
            playWhenReady = true;
            startQueueItem(previous, "PREVIOUS");
            return;
        }
        if (!queue.isEmpty() && queueIndex >= 0 && player != null && prepared) {
            try {
                player.seekTo(0L, MediaPlayer.SEEK_CLOSEST);
                updateSnapshot("START OF QUEUE");
                publishNotification();
            } catch (RuntimeException fault) {
                // A failed seek is treated as a failed item, skipping onward rather than stopping
                // the queue.
                handleQueueItemFailure(playbackGeneration,
                        "SEEK FAILED: " + safeMessage(fault));
            }
            return;
        }
        if (!queue.isEmpty() && queueIndex >= 0) {
            if (!ensureAudioFocus()) {
                finishQueueError("AUDIO FOCUS REFUSED");
                return;
            }
            playWhenReady = true;
            resumeAfterFocusGain = false;
            startQueueItem(queueIndex, "RESTARTING");
            return;
        }
        updateSnapshot("NO QUEUE");
    }

    /**
     * The intent flags are cleared before the empty check, so an item still preparing opens
     * paused.
     */
    private void pause() {
        playWhenReady = false;
        resumeAfterFocusGain = false;
        if (queue.isEmpty()) {
            updateSnapshot("NO QUEUE");
            return;
        }
        try {
            if (player != null && prepared && safeIsPlaying()) player.pause();
            stopSnapshotTick();
            updateSnapshot("PAUSED");
            publishNotification();
        } catch (RuntimeException fault) {
            failPlayback("PAUSE FAILED: " + safeMessage(fault));
        }
    }

    /**
     * Focus is secured first. With no prepared player, setting playWhenReady is enough: the
     * prepared listener starts playback later.
     */
    private void resume() {
        if (queue.isEmpty()) {
            updateSnapshot("NO QUEUE");
            return;
        }
        if (!ensureAudioFocus()) {
            updateSnapshot("AUDIO FOCUS REFUSED");
            return;
        }
        playWhenReady = true;
        resumeAfterFocusGain = false;
        if (player == null || !prepared) {
            updateSnapshot("WAITING FOR MEDIA");
            return;
        }
        try {
            player.start();
            updateSnapshot("PLAYING");
            scheduleSnapshotTick();
            publishNotification();
        } catch (RuntimeException fault) {
            failPlayback("RESUME FAILED: " + safeMessage(fault));
        }
    }

    /**
     * Seconds to milliseconds in long arithmetic, e.g. 90 becomes 90000.
     */
    private void seek(int seconds) {
        seekTo(seconds * 1000L);
    }

    /**
     * The target is clamped to 0..duration. A request of 500000 with duration 240000 seeks to
     * 240000; with duration 0 (unknown) only the lower bound applies.
     */
    private void seekTo(long requested) {
        if (player == null || !prepared) {
            updateSnapshot("NOT READY TO SEEK");
            return;
        }
        long duration = safeDuration();
        long target = Math.max(0L, requested);
        if (duration > 0L) target = Math.min(target, duration);
        try {
            player.seekTo(target, MediaPlayer.SEEK_CLOSEST);
            updateSnapshot("SEEKING");
            publishNotification();
        } catch (RuntimeException fault) {
            failPlayback("SEEK FAILED: " + safeMessage(fault));
        }
    }

    /**
     * Clamps, stores and applies at once, e.g. -5 becomes 0. Without a prepared player,
     * applyVolume does nothing and the prepared listener applies the stored value later.
     */
    private void setPlayerVolume(int percent) {
        volumePercent = Math.max(0, Math.min(100, percent));
        getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit().putInt(PREF_VOLUME, volumePercent).apply();
        applyVolume();
        updateSnapshot("VOLUME " + volumePercent);
        if (player != null) publishNotification();
    }

    /**
     * The flag also governs items not yet prepared: the prepared listener copies it into
     * setLooping, and the completion listener ignores completion while it is set.
     */
    private void setRepeat(boolean enabled) {
        repeating = enabled;
        if (player != null && prepared) {
            try {
                player.setLooping(enabled);
            } catch (RuntimeException fault) {
                failPlayback("REPEAT CHANGE FAILED: " + safeMessage(fault));
                return;
            }
        }
        updateSnapshot(enabled ? "REPEAT CURRENT ON" : "REPEAT CURRENT OFF");
        if (player != null) publishNotification();
    }

    /**
     * Takes a new revision, so the session queue and notification intents are rebuilt after the
     * mode change.
     */
    private void setRandomNext(boolean enabled) {
        randomNext = enabled;
        navigator.setRandomNext(enabled);
        getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit().putBoolean(PREF_RANDOM, randomNext).apply();
        queueChanged();
        updateSnapshot(enabled ? "RANDOM NEXT ON" : "RANDOM NEXT OFF");
        if (player != null) publishNotification();
    }

    /**
     * Position and duration are read before releasePlayer, which would make both read 0. Unlike
     * error endings, the queue is cleared.
     */
    private void stopPlayback(String detail) {
        explicitlyStopped = true;
        playWhenReady = false;
        resumeAfterFocusGain = false;
        long position = safePosition();
        long duration = safeDuration();
        playbackGeneration++;
        releasePlayer();
        abandonAudioFocus();
        queue = List.of();
        queueNote = "";
        navigator.reset(0, randomNext);
        queueIndex = -1;
        queueChanged();
        repeating = false;
        publishSnapshot(snapshot("STOPPED", position, duration, detail));
        updateMediaSession("STOPPED");
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Linear scale for both channels, e.g. 50 becomes 0.5f.
     */
    private void applyVolume() {
        if (player == null || !prepared) return;
        float value = volumePercent / 100f;
        try {
            player.setVolume(value, value);
        } catch (RuntimeException ignored) { }
    }

    /**
     * prepared and player are cleared before reset and release, so anything those calls trigger
     * sees no current player. Each call is guarded separately so a failing reset still reaches
     * release.
     */
    private void releasePlayer() {
        prepared = false;
        stopSnapshotTick();
        MediaPlayer current = player;
        player = null;
        if (current == null) return;
        try {
            current.reset();
        } catch (RuntimeException ignored) { }
        try {
            current.release();
        } catch (RuntimeException ignored) { }
    }

    /**
     * Removing first keeps at most one tick pending.
     */
    private void scheduleSnapshotTick() {
        handler.removeCallbacks(snapshotTick);
        handler.postDelayed(snapshotTick, 1000L);
    }

    private void stopSnapshotTick() {
        handler.removeCallbacks(snapshotTick);
    }

    /**
     * Error ending used when a control call on the current player throws; position and duration
     * are captured before release for the ERROR snapshot.
     */
    private void failPlayback(String detail) {
        long position = safePosition();
        long duration = safeDuration();
        playbackGeneration++;
        releasePlayer();
        repeating = false;
        playWhenReady = false;
        resumeAfterFocusGain = false;
        queueChanged();
        publishSnapshot(snapshot("ERROR", position, duration, detail));
        updateMediaSession("ERROR");
        abandonAudioFocus();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Abandons only when a granted request is on record, and clears both flags in every case.
     */
    private void abandonAudioFocus() {
        if (audioFocusRequested && audioManager != null && focusRequest != null) {
            try {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } catch (RuntimeException ignored) { }
        }
        audioFocusHeld = false;
        audioFocusRequested = false;
    }

    /**
     * Focus events are ignored once destroyed, with no queue, or when no request is on record.
     */
    @Override public void onAudioFocusChange(int focusChange) {
        if (destroyed || queue.isEmpty() || !audioFocusRequested) return;
        // On gain, playback restarts only if an earlier transient loss recorded that it was
        // wanted.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocusHeld = true;
            if (!resumeAfterFocusGain || queue.isEmpty()) return;
            resumeAfterFocusGain = false;
            playWhenReady = true;
            if (player == null || !prepared) {
                updateSnapshot("WAITING FOR MEDIA");
                return;
            }
            try {
                player.start();
                updateSnapshot("PLAYING");
                scheduleSnapshotTick();
                publishNotification();
            } catch (RuntimeException fault) {
                failPlayback("FOCUS RESUME FAILED: " + safeMessage(fault));
            }
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            audioFocusHeld = false;
            boolean transientLoss = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            // Transient losses, ducking included, pause and remember whether playback was wanted,
            // also across repeated losses. A permanent loss pauses without resuming later.
            resumeAfterFocusGain = transientLoss && (playWhenReady || resumeAfterFocusGain);
            playWhenReady = false;
            if (queue.isEmpty()) return;
            try {
                if (player != null && prepared && safeIsPlaying()) player.pause();
                stopSnapshotTick();
                updateSnapshot(transientLoss ? "PAUSED FOR AUDIO FOCUS"
                        : "PAUSED | AUDIO FOCUS LOST");
                publishNotification();
            } catch (RuntimeException fault) {
                failPlayback("FOCUS PAUSE FAILED: " + safeMessage(fault));
            }
        }
    }

    /**
     * Derives state from the player. Without a player, a pending PREPARING or PAUSED follows
     * playWhenReady, e.g. a pending PAUSED item becomes PREPARING once resume sets playWhenReady.
     */
    private void updateSnapshot(String detail) {
        String state;
        if (player == null) {
            // Without a player, a pending PREPARING/PAUSED state follows
            // playWhenReady; any other state is kept.
            state = ("PREPARING".equals(snapshot.state())
                    || "PAUSED".equals(snapshot.state())) && !queue.isEmpty()
                    ? (playWhenReady ? "PREPARING" : "PAUSED")
                    : snapshot.state();
        } else if (prepared) state = safeIsPlaying() ? "PLAYING" : "PAUSED";
        else state = playWhenReady ? "PREPARING" : "PAUSED";
        publishSnapshot(snapshot(state, safePosition(), safeDuration(),
                detail == null ? snapshot.detail() : detail));
        updateMediaSession(state);
    }

    /**
     * Builds a snapshot from the current fields; negative times become 0 and a null detail becomes
     * "".
     */
    private Snapshot snapshot(String state, long positionMillis,
                              long durationMillis, String detail) {
        return new Snapshot(state, sourceName, Math.max(0L, positionMillis),
                Math.max(0L, durationMillis), volumePercent, repeating,
                queueIndex, queue.size(), detail == null ? "" : detail);
    }

    /**
     * Returns 0 when there is no prepared player or the player is in a state that rejects the
     * call.
     */
    private long safePosition() {
        try {
            return player == null || !prepared ? 0L : player.getCurrentPosition();
        } catch (IllegalStateException ignored) {
            return 0L;
        }
    }

    private long safeDuration() {
        try {
            // A negative duration, which MediaPlayer reports when length is unknown, becomes 0.
            return player == null || !prepared ? 0L : Math.max(0, player.getDuration());
        } catch (IllegalStateException ignored) {
            return 0L;
        }
    }

    /**
     * False whenever no prepared player exists or the query throws.
     */
    private boolean safeIsPlaying() {
        try {
            return player != null && prepared && player.isPlaying();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private AudioAttributes playbackAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Mirrors the snapshot to the media session.
     */
    private void updateMediaSession(String state) {
        if (mediaSession == null) return;
        Snapshot current = snapshot;
        int playbackState = switch (state) {
            case "PLAYING" -> PlaybackState.STATE_PLAYING;
            case "PAUSED" -> PlaybackState.STATE_PAUSED;
            case "PREPARING" -> PlaybackState.STATE_BUFFERING;
            case "STOPPED", "COMPLETED" -> PlaybackState.STATE_STOPPED;
            case "ERROR" -> PlaybackState.STATE_ERROR;
            default -> PlaybackState.STATE_NONE;
        };
        long actions = 0L;
        // Transport actions are offered only while a queue has a player or a pending item; seeking
        // requires a prepared player, and skip buttons follow the navigator.
        if (!queue.isEmpty()
                && (player != null || "PREPARING".equals(state)
                || "PAUSED".equals(state))) {
            actions = PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_SKIP_TO_QUEUE_ITEM;
            if (prepared) {
                actions |= PlaybackState.ACTION_SEEK_TO;
            }
            if (navigator.hasPrevious()) actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
            if (navigator.hasNext()) actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        }
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setState(playbackState, current.positionMillis(),
                        playbackState == PlaybackState.STATE_PLAYING ? 1f : 0f)
                .setActions(actions)
                .setActiveQueueItemId(queueIndex < 0 ? -1L
                        : sessionQueueId(queueIndex))
                .build());
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, sourceName)
                .putLong(MediaMetadata.METADATA_KEY_DURATION,
                        current.durationMillis());
        if (queueIndex >= 0 && !queue.isEmpty()) {
            metadata.putLong(
                            MediaMetadata.METADATA_KEY_TRACK_NUMBER,
                            queueIndex + 1L)
                    .putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS,
                            queue.size());
        }
        mediaSession.setMetadata(metadata.build());

        // The whole queue is sent only when the revision changed since the last send, and its ids
        // carry that revision for onSkipToQueueItem to check.
        if (publishedSessionQueueRevision != queueRevision) {
            List<MediaSession.QueueItem> sessionQueue =
                    new ArrayList<>(queue.size());
            for (int index = 0; index < queue.size(); index++) {
                MediaPlaybackQueue.Item item = queue.get(index);
                sessionQueue.add(new MediaSession.QueueItem(
                        new MediaDescription.Builder()
                                .setMediaId(item.uri())
                                .setTitle(item.name())
                                .setMediaUri(Uri.parse(item.uri()))
                                .build(), sessionQueueId(index)));
            }
            mediaSession.setQueue(sessionQueue);
            mediaSession.setQueueTitle("RFS playback queue");
            publishedSessionQueueRevision = queueRevision;
        }
    }

    /**
     * Index in the low 10 bits, which holds up to 1023 and so covers MAX_QUEUE_ITEMS; revision in
     * the bits above. Index 3 at revision 5 gives 3 | 5120 = 5123.
     */
    private long sessionQueueId(int index) {
        return index | (queueRevision << 10);
    }

    /**
     * Low importance with no sound, so status updates appear quietly.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "RFS media playback", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Status for RFS background media playback");
        channel.setSound(null, null);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /**
     * Content text combines state, times and position, e.g. "PLAYING  1:05 / 3:20  2/5"; the
     * position part appears only for a queue of more than one item.
     */
    private Notification buildNotification() {
        Snapshot current = snapshot;
        String text = current.state() + "  " + formatTime(current.positionMillis())
                + " / " + formatTime(current.durationMillis());
        if (current.queueCount() > 1 && current.queueIndex() >= 0) {
            text += "  " + (current.queueIndex() + 1)
                    + "/" + current.queueCount();
        }
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(current.name())
                .setContentText(text)
                .setContentIntent(playerScreenIntent())
                .setDeleteIntent(transportIntent(ACTION_STOP, 4))
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_previous, "Previous",
                        transportIntent(ACTION_PREVIOUS, 1)).build())
                .addAction(new Notification.Action.Builder(
                        playWhenReady ? android.R.drawable.ic_media_pause
                                : android.R.drawable.ic_media_play,
                        playWhenReady ? "Pause" : "Play",
                        transportIntent(playWhenReady ? ACTION_PAUSE : ACTION_RESUME, 2))
                        .build())
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_next, "Next",
                        transportIntent(ACTION_NEXT, 3))
                        .build())
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel, "Stop",
                        transportIntent(ACTION_STOP, 4))
                        .build())
                .setCategory(Notification.CATEGORY_TRANSPORT)
                // Media controls can contain names and queue position; keep them private.
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOngoing("PLAYING".equals(current.state()) || "PREPARING".equals(current.state()))
                .setOnlyAlertOnce(true);
        // Compact view shows actions 0, 1 and 2: previous, play/pause and next.
        Notification.MediaStyle style = new Notification.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);
        return builder.setStyle(style).build();
    }

    /**
     * Opens the player screen by class name within this package; SINGLE_TOP reuses an instance
     * already on top.
     */
    private PendingIntent playerScreenIntent() {
        Intent intent = new Intent()
                .setClassName(this, getPackageName() + ".MediaLibraryActivity")
                .putExtra(MediaLibraryActivity.EXTRA_SCREEN, MediaLibraryActivity.SCREEN_CURRENT)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 30, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Each action has its own request code, so the PendingIntents do not replace one another;
     * FLAG_UPDATE_CURRENT refreshes the extras with the current revision on every rebuild.
     */
    private PendingIntent transportIntent(String action, int requestCode) {
        Intent intent = new Intent(this, MediaPlaybackService.class)
                .setAction(action)
                // Stamp the queue revision the notification was built against,
                // so an action from a stale notification is rejected.
                .putExtra(EXTRA_EXPECTED_REVISION, queueRevision);
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A refused notification is only recorded in the snapshot detail; playback continues and the
     * media session is not updated.
     */
    private void publishNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        try {
            manager.notify(NOTIFICATION_ID, buildNotification());
        } catch (RuntimeException fault) {
            Snapshot current = snapshot;
            publishSnapshot(new Snapshot(current.state(), current.name(),
                    current.positionMillis(), current.durationMillis(),
                    current.volumePercent(), current.repeating(),
                    current.queueIndex(), current.queueCount(),
                    "Playback continues; Android refused the media notification: "
                            + safeMessage(fault)));
        }
    }

    /**
     * Whole minutes and zero-padded seconds, e.g. 125000 ms gives "2:05".
     */
    private static String formatTime(long milliseconds) {
        long seconds = Math.max(0L, milliseconds / 1000L);
        return (seconds / 60L) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60L);
    }

    /**
     * Falls back to the exception's simple class name when its message is null or blank.
     */
    private static String safeMessage(Throwable fault) {
        String message = fault.getMessage();
        return message == null || message.isBlank()
                ? fault.getClass().getSimpleName() : message;
    }

    /**
     * unexpectedSystemDestroy is read before the queue and player are cleared. Removing all
     * handler callbacks drops pending ticks and posted queue starts.
     */
    @Override public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        boolean unexpectedSystemDestroy = (player != null || !queue.isEmpty()) && !explicitlyStopped;
        playbackGeneration++;
        playWhenReady = false;
        resumeAfterFocusGain = false;
        repeating = false;
        releasePlayer();
        abandonAudioFocus();
        queue = List.of();
        queueNote = "";
        navigator.reset(0, randomNext);
        queueIndex = -1;
        queueChanged();
        String finalState = snapshot.state();
        String finalDetail = snapshot.detail();
        // COMPLETED and ERROR endings keep their own state and detail; any other ending with an
        // active queue is reported as stopped by Android.
        if (unexpectedSystemDestroy && !"COMPLETED".equals(finalState)
                && !"ERROR".equals(finalState)) {
            finalState = "STOPPED";
            finalDetail = "SERVICE STOPPED BY ANDROID";
        }
        publishSnapshot(snapshot(finalState,
                snapshot.positionMillis(), snapshot.durationMillis(), finalDetail));
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }
    /**
     * Control is only through start intents and the media session; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
