/*
 * Drives a small media screen set (now playing, playback queue, queue item, saved playlists,
 * playlist editor and editor item) by rebuilding the whole view tree from a Session each time
 * state changes. The Session holds the navigation trail, the editable draft, picker progress and
 * status text. It survives rotation through onRetainNonConfigurationInstance and process
 * recreation through a Bundle. Store and picker work runs on one-thread executors, and results
 * come back through MAIN, where an operation generation discards stale ones. Playback controls
 * reach MediaPlaybackService only through service intents, and queue-sensitive actions carry the
 * queue revision the user saw so that a changed queue refuses them.
 */
package vip.thatiam.rfs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Small Android media-player interface for the playback queue and saved playlists. */
public final class MediaLibraryActivity extends Activity {
	/**
	 * Screen ids read from EXTRA_SCREEN. openIntent honours only the playlists and editor values,
	 * and onNewIntent reacts only to SCREEN_CURRENT.
	 */
	public static final String SCREEN_CURRENT = "currently_playing";
	public static final String SCREEN_PLAYLISTS = "playlists";
	public static final String SCREEN_EDITOR = "playlist_editor";
	public static final String EXTRA_SCREEN = "screen";
	public static final String EXTRA_ADD_URI = "add_uri";
	public static final String EXTRA_ADD_NAME = "add_name";
	/**
	 * These screens are reachable only by navigation. restore maps both item screens back to their
	 * parent screens because the selection they display is never written to the bundle.
	 */
	private static final String SCREEN_QUEUE = "playback_queue";
	private static final String SCREEN_QUEUE_ITEM = "queue_item";
	private static final String SCREEN_EDITOR_ITEM = "playlist_item";

	/**
	 * Pseudo-screen passed to transition to pop the trail. It is never stored in screen or trail.
	 */
	private static final String BACK = "back";
	/**
	 * Request code that onActivityResult matches before treating a result as the audio picker's
	 * answer.
	 */
	private static final int PICK_AUDIO = 70;
	/**
	 * Main-thread handler. It posts worker results back, schedules the picker timeout and drives
	 * the 500 ms playback refresh tick.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/** One worker serialises file IO and SAF work without user-visible locks. */
	static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
			new ArrayBlockingQueue<>(8), runnable -> {
				// Daemon threads never keep the process's JVM alive on their own. Combined with
				// allowCoreThreadTimeOut, the single thread exits after 30 idle seconds.
				Thread thread = new Thread(runnable, "RFS playlists");
				thread.setDaemon(true);
				return thread;
			});
	/** Separate worker for reading the documents returned by the picker. */
	static final ThreadPoolExecutor PICKER_WORKER = new ThreadPoolExecutor(1, 1, 30,
			TimeUnit.SECONDS, new ArrayBlockingQueue<>(2),
			runnable -> {
				// Same daemon setup as WORKER, so a slow document provider cannot block playlist
				// saves queued behind it.
				Thread thread = new Thread(runnable, "RFS playlist documents");
				thread.setDaemon(true);
				return thread;
			});
	static {
		// Lets each pool's only core thread die after the 30-second keep-alive. WORKER accepts one
		// running task plus eight queued, PICKER_WORKER one plus two; anything more throws
		// RejectedExecutionException, which run and pruneAccess catch.
		WORKER.allowCoreThreadTimeOut(true);
		PICKER_WORKER.allowCoreThreadTimeOut(true);
	}

	/** Complete editor/import state survives rotation and process recreation. */
	static final class Session {
		/** Weak so a process-owned session never pins a destroyed UI. */
		WeakReference<MediaLibraryActivity> owner = new WeakReference<>(null);
		/**
		 * Application context, so the session can outlive any one activity instance.
		 */
		final Context application;
		/**
		 * All saved playlists live under the app's private files directory in a "playlists"
		 * folder.
		 */
		final MediaPlaylistStore store;
		String screen = SCREEN_CURRENT;
		/**
		 * Back stack of earlier screens. transition and restore both cap it at 16 entries.
		 */
		final ArrayList<String> trail = new ArrayList<>();
		/**
		 * Status text shown under every screen, often prefixed by updateStatus with the draft
		 * summary.
		 */
		String message = "";
		/**
		 * An empty id means the draft has never been saved, and save then calls store.create
		 * instead of store.save.
		 */
		String draftId = "";
		String draftName = "";
		/**
		 * Name as last loaded or saved. The delete confirmation shows this, while draftName may
		 * hold unsaved typing.
		 */
		String savedName = "";
		List<MediaPlaybackQueue.Item> draft = List.of();
		/**
		 * Row index on the current list, or -1 for none. Item screens read it to know which entry
		 * they show.
		 */
		int selected = -1;
		/**
		 * Revision and item list captured when a queue row was opened. Queue item actions are
		 * allowed only while the live queue still has this revision.
		 */
		long selectedQueueRevision = -1;
		List<MediaPlaybackQueue.Item> selectedQueueItems = List.of();
		/**
		 * Picker results meant for the playback queue, held until a resumed activity can send them
		 * in flushPendingQueue.
		 */
		List<MediaPlaybackQueue.Item> pendingQueueAppend = List.of();
		String pendingQueueMessage = "";
		long pendingQueueRequestGeneration;
		/**
		 * URIs returned by the picker and still being read. They are included in the lease set
		 * until the read finishes or is abandoned.
		 */
		Set<String> pendingPickerUris = Set.of();
		/**
		 * Null means the playlists screen must reload from the store; save and delete reset it for
		 * that reason.
		 */
		MediaPlaylistStore.Listing listing;
		/**
		 * Revision handed back to store.save and store.delete. It is 0 for a draft that was never
		 * saved.
		 */
		long draftRevision;
		/**
		 * Incremented by every run and by cancelPicker. A worker result whose captured generation
		 * no longer matches is discarded.
		 */
		long operationGeneration;
		boolean dirty;
		/**
		 * True between launching the picker and onActivityResult. It disables buttons and blocks
		 * navigation, just as busy does.
		 */
		boolean pickerPending;
		boolean pickerForQueue;
		/**
		 * Only one run may be active. While this is set, run and refresh return without doing
		 * anything.
		 */
		boolean busy;
		/**
		 * True while resolve's read is in flight. It is the only busy state that the user can
		 * cancel.
		 */
		boolean resolvingPicker;
		/**
		 * Set when BACK pops an empty trail. The next render calls finish instead of drawing.
		 */
		boolean finishRequested;
		/**
		 * Track from an EXTRA_ADD_URI launch, waiting to be appended to whichever draft is opened
		 * next.
		 */
		MediaPlaybackQueue.Item pendingAdd;
		/** Increments when the visible item-selection meaning changes. */
		long editGeneration;
		/** Foreground-only cancellation for interactive picker open/read work. */
		CancellationSignal pickerCancellation;
		/**
		 * Playback request generation claimed for a queue import, or 0 for an editor import.
		 */
		long pickerRequestGeneration;
		/**
		 * Delayed task that calls cancelPicker(true) after 20 seconds. It is removed as soon as
		 * the read finishes or is cancelled.
		 */
		Runnable pickerTimeout;

		Session(@NonNull Context application) {
			this.application = application;
			store = new MediaPlaylistStore(new File(application.getFilesDir(), "playlists"));
		}

		/**
		 * Applies a launch intent. It picks the requested screen and, when a file is offered
		 * through EXTRA_ADD_URI, validates it into pendingAdd and switches to the playlists screen
		 * so the user can choose where it goes.
		 */
		@MainThread
		void openIntent(@Nullable Intent intent) {
			String requested = intent.getStringExtra(EXTRA_SCREEN);
			if (SCREEN_PLAYLISTS.equals(requested) || SCREEN_EDITOR.equals(requested)) screen = requested;
			String uri = intent.getStringExtra(EXTRA_ADD_URI);
			if (uri == null) return;
			try {
				// validateItems works on lists, so the single item is wrapped and its first
				// element taken. On rejection pendingAdd stays null and only the message changes.
				pendingAdd = MediaPlaylistStore.validateItems(
						List.of(new MediaPlaybackQueue.Item(uri, intent.getStringExtra(EXTRA_ADD_NAME)))).get(0);
				screen = SCREEN_PLAYLISTS;
			} catch (IOException | IllegalArgumentException error) {
				message = "Cannot add this file: " + failureMessage(error);
			}
		}

		/**
		 * Moves between screens with trail as a back stack. For example, going from playlists to
		 * the editor pushes playlists, and a later BACK pops it again. BACK on an empty trail sets
		 * finishRequested instead. Requesting the screen already shown leaves the trail alone but
		 * still clears the selection and re-renders.
		 */
		@MainThread
		void transition(@NonNull String requested) {
			// Item screens keep the selection because they display the selected row. Every other
			// destination, including BACK, clears it.
			if (!SCREEN_QUEUE_ITEM.equals(requested) && !SCREEN_EDITOR_ITEM.equals(requested))
				selected = -1;
			if (BACK.equals(requested)) {
				if (trail.isEmpty()) {
					finishRequested = true;
					notifyOwner();
					return;
				}
				screen = trail.remove(trail.size() - 1);
			} else if (!screen.equals(requested)) {
				// Drops the oldest entry so the trail never grows past 16.
				if (trail.size() >= 16) trail.remove(0);
				trail.add(screen);
				screen = requested;
			}
			// Outside the editor screens, a draft without unsaved changes is cleared.
			if (!SCREEN_EDITOR.equals(screen) && !SCREEN_EDITOR_ITEM.equals(screen) && !dirty) {
				draft = List.of();
				draftName = "";
				draftId = "";
				savedName = "";
				draftRevision = 0;
				// Called after clearing so the released draft URIs drop out of the lease set.
				syncLease();
			}
			// The playlists screen always reloads. refresh renders through run's notifyOwner, so
			// the else branch only renders the other screens.
			if (SCREEN_PLAYLISTS.equals(screen)) refresh();
			else notifyOwner();
		}

		/**
		 * Starts an unsaved draft, optionally seeded with items, as copyQueueToEditor does with
		 * the playback queue. A seeded draft is dirty at once; an empty one is not, so leaving it
		 * untouched asks nothing.
		 */
		@MainThread
		void newDraft(@NonNull List<MediaPlaybackQueue.Item> items) {
			draftId = "";
			draftRevision = 0;
			draftName = "";
			savedName = "";
			draft = List.copyOf(items);
			dirty = !items.isEmpty();
			selected = -1;
			editGeneration++;
			message = "Add tracks, name this playlist, then Save.";
			// Runs before the transition so the editor opens already holding the pending track,
			// with dirty set by appendPending.
			appendPending();
			transition(SCREEN_EDITOR);
			notifyOwner();
		}

		/**
		 * Merges the externally offered track into the draft by revalidating the whole list. On
		 * failure pendingAdd stays set and the draft is unchanged, so the next draft that opens
		 * retries the merge.
		 */
		void appendPending() {
			if (pendingAdd == null) return;
			List<MediaPlaybackQueue.Item> next = new ArrayList<>(draft);
			next.add(pendingAdd);
			try {
				draft = MediaPlaylistStore.validateItems(next);
				dirty = true;
				pendingAdd = null;
				editGeneration++;
			} catch (IOException | IllegalArgumentException error) {
				message = "Track not added: " + failureMessage(error);
			}
		}

		/**
		 * Loads playlist summaries in the background and builds the status text. For example, five
		 * valid files and two issues give "5 saved playlists." followed by "2 unreadable
		 * playlist(s): " and the first issue's message.
		 */
		@MainThread
		void refresh() {
			if (busy) return;
			run("Loading playlists...", store::list, result -> {
				listing = (MediaPlaylistStore.Listing) result;
				message = listing.playlists().isEmpty() ? "No saved playlists. Choose New playlist."
						: listing.playlists().size() + " saved playlists.";
				if (!listing.issues().isEmpty()) message += "\n" + listing.issues().size()
						+ " unreadable playlist(s): " + listing.issues().get(0).message()
						+ ". Valid playlists remain available.";
			});
		}

		/**
		 * Replaces the draft with a stored playlist on the main thread once the worker returns it.
		 * It keeps the stored revision for the later save or delete call, and clears dirty because
		 * the draft now matches the stored copy.
		 */
		@MainThread
		void load(@NonNull String id) {
			run("Opening playlist...", () -> store.load(id), result -> {
				MediaPlaylistStore.Playlist playlist = (MediaPlaylistStore.Playlist) result;
				draftId = playlist.id();
				draftName = playlist.name();
				savedName = playlist.name();
				draftRevision = playlist.revision();
				draft = playlist.items();
				dirty = false;
				editGeneration++;
				message = "Saved playlist. Editing does not alter the live playback queue.";
				// Appended after loading, so a pending external track lands in the chosen playlist
				// and marks it dirty.
				appendPending();
				transition(SCREEN_EDITOR);
			});
		}

		/**
		 * Appends to the draft and revalidates the whole list. On failure the draft is left as it
		 * was. An empty addition list, such as a picker result where every file was rejected, only
		 * updates the message and does not mark the draft dirty.
		 */
		@MainThread
		void addDraft(@NonNull List<MediaPlaybackQueue.Item> additions, @NonNull String description) {
			List<MediaPlaybackQueue.Item> next = new ArrayList<>(draft);
			next.addAll(additions);
			try {
				draft = MediaPlaylistStore.validateItems(next);
				if (!additions.isEmpty()) {
					dirty = true;
					editGeneration++;
				}
				message = description;
			} catch (IOException | IllegalArgumentException error) {
				message = "No entries added: " + failureMessage(error);
			}
			notifyOwner();
		}

		/**
		 * Applies an item-screen edit (move, duplicate or remove) as a complete new list. After a
		 * successful validation it returns to the editor so the change is visible.
		 */
		@MainThread
		void replaceDraft(@NonNull List<MediaPlaybackQueue.Item> items, int nextSelection,
				@NonNull String description) {
			try {
				draft = MediaPlaylistStore.validateItems(items);
				dirty = true;
				editGeneration++;
				message = description;
				if (SCREEN_EDITOR_ITEM.equals(screen)) transition(BACK);
				// Must come after transition(BACK), which resets selected to -1. This way the
				// editor highlights the moved or duplicated entry.
				selected = nextSelection;
			} catch (IOException | IllegalArgumentException error) {
				message = "Playlist unchanged: " + failureMessage(error);
			}
			notifyOwner();
		}

		/**
		 * Captures id, name, revision and items on the main thread before the work is queued, so
		 * edits made while the save runs do not leak into the write. asCopy forces an empty
		 * target, which makes the store create a new playlist. afterSave lets the unsaved-changes
		 * dialog continue to its requested screen only after the save succeeds; on failure the
		 * user stays in the editor.
		 */
		@MainThread
		void save(boolean asCopy, @Nullable String afterSave) {
			String target = asCopy ? "" : draftId;
			String name = draftName;
			long revision = draftRevision;
			List<MediaPlaybackQueue.Item> items = List.copyOf(draft);
			run("Saving playlist...", () -> target.isEmpty() ? store.create(name, items)
					: store.save(target, revision, name, items), result -> {
						MediaPlaylistStore.Playlist playlist = (MediaPlaylistStore.Playlist) result;
						draftId = playlist.id();
						draftName = playlist.name();
						savedName = playlist.name();
						draftRevision = playlist.revision();
						draft = playlist.items();
						dirty = false;
						message = "Saved \"" + playlist.name() + "\". Audio files are unchanged.";
						// Clearing the listing makes the playlists screen reload and show the new
						// name or count.
						listing = null;
						pruneAccess();
						if (afterSave != null) transition(afterSave);
					});
		}

		/**
		 * Deletes by id and revision, then shows the playlists screen directly and strips every
		 * editor entry from the trail, so BACK cannot reopen the deleted draft. refresh can run
		 * inside this callback because run clears busy before calling done.
		 */
		@MainThread
		void delete() {
			String id = draftId;
			long revision = draftRevision;
			run("Deleting saved playlist...", () -> {
				store.delete(id, revision);
				return Boolean.TRUE;
			}, ignored -> {
				draftId = "";
				draft = List.of();
				draftName = "";
				dirty = false;
				listing = null;
				syncLease();
				pruneAccess();
				screen = SCREEN_PLAYLISTS;
				trail.removeIf(SCREEN_EDITOR::equals);
				message = "Playlist deleted. Audio files are unchanged.";
				refresh();
			});
		}

		/**
		 * Reads picker results on PICKER_WORKER under a cancellable signal. Each URI must be a
		 * content URI, have an audio display name according to MediaFormatPolicy, arrive with
		 * FLAG_GRANT_READ_URI_PERMISSION and pass validation before MediaPlaylistAccess.acquire
		 * runs. A failing URI is counted, not fatal. For example, three URIs with one non-audio
		 * file give two items, rejected 1 and "Not a recognized audio file.".
		 */
		@MainThread
		void resolve(@NonNull List<Uri> uris, int flags) {
			boolean queueMode = pickerForQueue;
			// Queue imports claim a playback request generation up front. Editor imports use 0,
			// which cancelPicker reads as nothing to release.
			long requestGeneration = queueMode ? MediaPlaybackRequests.begin() : 0L;
			pickerRequestGeneration = requestGeneration;
			CancellationSignal signal = pickerCancellation = new CancellationSignal();
			java.util.HashSet<String> accepted = new java.util.HashSet<>();
			for (Uri uri : uris) if (uri != null) accepted.add(uri.toString());
			// Recorded before the read starts, so syncLease already reports these URIs while the
			// worker acquires access to them.
			pendingPickerUris = Set.copyOf(accepted);
			syncLease();
			run("Reading selected audio files...", () -> {
				ArrayList<MediaPlaybackQueue.Item> additions = new ArrayList<>();
				int rejected = 0;
				String firstProblem = "";
				for (Uri uri : uris) {
					// OperationCanceledException is a RuntimeException. Thrown here, outside the
					// per-URI try, it ends the whole read, and cancelPicker has already made that
					// result stale.
					signal.throwIfCanceled();
					try {
						if (uri == null || !"content".equals(uri.getScheme()))
							throw new IOException("The picker returned no document URI.");
						String name = null;
						try (Cursor cursor = application.getContentResolver().query(uri,
								new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null,
								signal)) {
							if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
						}
						// Falls back to the URI's last path segment when the provider reports no
						// usable display name.
						if (name == null || name.isBlank()) name = uri.getLastPathSegment();
						if (MediaFormatPolicy.classify(name, "audio/*") != MediaFormatPolicy.Kind.AUDIO)
							throw new IOException("Not a recognized audio file.");
						// flags come from the picker's result intent, not from the intent that
						// launched the picker.
						if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0)
							throw new IOException("The provider did not grant read access.");
						MediaPlaybackQueue.Item item = new MediaPlaybackQueue.Item(uri.toString(), name);
						MediaPlaylistStore.validateItems(List.of(item));
						// A cancellation thrown inside the try is counted as a rejection, but the
						// check at the next loop pass or after the loop still aborts the read.
						signal.throwIfCanceled();
						MediaPlaylistAccess.acquire(application, uri, this);
						signal.throwIfCanceled();
						additions.add(item);
					} catch (IOException | RuntimeException error) {
						rejected++;
						if (firstProblem.isEmpty()) firstProblem = failureMessage(error);
					}
				}
				signal.throwIfCanceled();
				return new Picked(List.copyOf(additions), rejected, firstProblem);
			}, result -> {
				Picked picked = (Picked) result;
				String description = picked.items().size() + " audio file(s) selected."
						+ (picked.rejected() == 0 ? "" : " " + picked.rejected()
								+ " not added: " + picked.problem());
				if (queueMode) {
					// Queue appends are sent once the activity is resumed.
					pendingQueueAppend = picked.items();
					pendingQueueMessage = description;
					pendingQueueRequestGeneration = requestGeneration;
					message = description;
				} else addDraft(picked.items(), description);
				// Picker URIs are cleared only after the items have moved into draft or
				// pendingQueueAppend, which syncLease covers, so the lease set never lacks them in
				// between.
				pendingPickerUris = Set.of();
				syncLease();
				pruneAccess();
			}, true);
		}

		/**
		 * Abandons an in-flight picker read. Bumping operationGeneration routes the worker's
		 * eventual result into run's stale branch, and busy is cleared immediately so the UI
		 * unlocks without waiting for a slow provider. timeout only selects the message text.
		 */
		@MainThread
		void cancelPicker(boolean timeout) {
			if (!resolvingPicker) return;
			operationGeneration++;
			resolvingPicker = false;
			busy = false;
			if (pickerCancellation != null) pickerCancellation.cancel();
			if (pickerTimeout != null) MAIN.removeCallbacks(pickerTimeout);
			// Release the playback request claimed by a cancelled queue import.
			if (pickerRequestGeneration > 0
					&& MediaPlaybackRequests.isCurrent(pickerRequestGeneration))
				MediaPlaybackRequests.cancel();
			pendingPickerUris = Set.of();
			message = timeout
					? "Reading the selected files timed out. The playlist is unchanged. Try another document provider."
					: "File selection cancelled. The playlist is unchanged.";
			syncLease();
			pruneAccess();
			notifyOwner();
		}

		/**
		 * Ordinary store work on WORKER, with no timeout and no cancel button.
		 */
		private void run(@NonNull String message, @NonNull Work work, @NonNull Done done) {
			run(message, work, done, false);
		}

		/**
		 * Runs work on a worker and delivers done on the main thread. Only one operation runs at a
		 * time; a call made while busy is ignored without any message. If operationGeneration has
		 * changed by the time the result posts, the result is dropped and only lease and prune
		 * housekeeping runs.
		 */
		private void run(@NonNull String message, @NonNull Work work, @NonNull Done done,
				boolean foregroundRead) {
			if (busy) return;
			final long generation = ++operationGeneration;
			busy = true;
			resolvingPicker = foregroundRead;
			this.message = message;
			// Renders the busy message and disabled buttons before the work starts.
			notifyOwner();
			if (foregroundRead) {
				// Cancel the picker read if the provider does not answer within 20 seconds.
				pickerTimeout = () -> {
					// Cancels only if this same read is still current, so a timeout left over from
					// an earlier read cannot cancel a later one.
					if (operationGeneration == generation) cancelPicker(true);
				};
				MAIN.postDelayed(pickerTimeout, 20_000L);
			}
			try {
				(foregroundRead ? PICKER_WORKER : WORKER).execute(() -> {
				Object result = null;
				String failure = null;
				try {
					result = work.run();
				} catch (IOException | RuntimeException error) {
					failure = failureMessage(error);
				}
				final String error = failure;
				final Object output = result;
				// Every session field is read and written only on the main thread; the worker
				// passes its outcome back through final copies.
				MAIN.post(() -> {
					if (operationGeneration != generation) {
						syncLease();
						pruneAccess();
						return;
					}
					if (foregroundRead && pickerTimeout != null) MAIN.removeCallbacks(pickerTimeout);
					busy = false;
					resolvingPicker = false;
					// busy is already false here, so done may start another run, as delete does
					// with refresh.
					if (error == null) done.accept(output);
					else {
						// Failure keeps the draft and leaves dirty unchanged, but drops the picker
						// URIs that were still being read.
						pendingPickerUris = Set.of();
						this.message = "Playlist operation failed: " + error
								+ " Your edits are still here.";
						syncLease();
						pruneAccess();
					}
					notifyOwner();
				});
				});
			} catch (RejectedExecutionException error) {
				// The executor's queue is full. Everything run set up is undone, so the user can
				// retry.
				if (foregroundRead && pickerTimeout != null) MAIN.removeCallbacks(pickerTimeout);
				pendingPickerUris = Set.of();
				busy = false;
				resolvingPicker = false;
				this.message = "Playlist work is busy. Try again shortly.";
				notifyOwner();
			}
		}

		/**
		 * Pushes session changes to the attached activity, if any, by re-rendering and trying to
		 * send deferred queue appends. During rotation there is no owner, and state waits in the
		 * session until onCreate renders it.
		 */
		void notifyOwner() {
			syncLease();
			MediaLibraryActivity activity = owner.get();
			if (activity != null && !activity.isDestroyed()) {
				activity.render();
				activity.flushPendingQueue();
			}
		}

		/**
		 * Recomputes every URI the session still refers to (draft, deferred queue append, picker
		 * URIs being read and pendingAdd) and hands the full set to MediaPlaylistAccess.setLease.
		 * It is rebuilt from scratch each time, so duplicates collapse.
		 */
		void syncLease() {
			HashSet<String> uris = new HashSet<>();
			for (MediaPlaybackQueue.Item item : draft) uris.add(item.uri());
			for (MediaPlaybackQueue.Item item : pendingQueueAppend) uris.add(item.uri());
			uris.addAll(pendingPickerUris);
			if (pendingAdd != null) uris.add(pendingAdd.uri());
			MediaPlaylistAccess.setLease(this, uris);
		}

		/** Releases unused read permissions in the background. */
		void pruneAccess() {
			try {
				// Runs on WORKER behind any queued store work, and never blocks the main thread.
				WORKER.execute(() -> {
					try {
						MediaPlaylistAccess.pruneUnused(application, store, Set.of());
					} catch (IOException | RuntimeException error) {
						// Deferred cleanup must never surface as an unexpected UI crash.
						Log.w("RFS", "Playlist read-permission cleanup deferred: "
								+ failureMessage(error));
					}
				});
			} catch (RejectedExecutionException ignored) {
				// Worker busy; this cleanup is skipped.
			}
		}

		/**
		 * Writes navigation, draft and picker flags. The selection, listing, pending queue appends
		 * and picker read state are not written, so after process recreation they start empty;
		 * busy is stored only so that restore can warn.
		 */
		void saveState(@NonNull Bundle bundle) {
			bundle.putString("media.screen", screen);
			bundle.putStringArrayList("media.trail", new ArrayList<>(trail));
			bundle.putString("media.id", draftId);
			bundle.putString("media.name", draftName);
			bundle.putString("media.savedName", savedName);
			bundle.putLong("media.revision", draftRevision);
			bundle.putBoolean("media.dirty", dirty);
			bundle.putBoolean("media.picker", pickerPending);
			bundle.putBoolean("media.pickerQueue", pickerForQueue);
			bundle.putBoolean("media.busy", busy);
			ArrayList<String> uris = new ArrayList<>(), names = new ArrayList<>();
			for (MediaPlaybackQueue.Item item : draft) {
				uris.add(item.uri());
				names.add(item.name());
			}
			bundle.putStringArrayList("media.uris", uris);
			bundle.putStringArrayList("media.names", names);
			if (pendingAdd != null) {
				bundle.putString("media.addUri", pendingAdd.uri());
				bundle.putString("media.addName", pendingAdd.name());
			}
		}

		/**
		 * Rebuilds the session from saveState's keys. The screen and trail entries are checked
		 * against the four top-level screens, and anything else falls back to SCREEN_CURRENT or is
		 * dropped. A draft list longer than 512 or with mismatched name and URI counts is refused,
		 * and any failure empties the draft but keeps the name and id fields.
		 */
		void restore(@NonNull Bundle bundle) {
			screen = bundle.getString("media.screen", SCREEN_CURRENT);
			if (SCREEN_QUEUE_ITEM.equals(screen)) screen = SCREEN_QUEUE;
			if (SCREEN_EDITOR_ITEM.equals(screen)) screen = SCREEN_EDITOR;
			if (!List.of(SCREEN_CURRENT, SCREEN_PLAYLISTS, SCREEN_QUEUE, SCREEN_EDITOR)
					.contains(screen)) screen = SCREEN_CURRENT;
			ArrayList<String> restoredTrail = bundle.getStringArrayList("media.trail");
			if (restoredTrail != null) for (String item : restoredTrail)
				if (trail.size() < 16 && List.of(SCREEN_CURRENT, SCREEN_PLAYLISTS, SCREEN_QUEUE,
							SCREEN_EDITOR).contains(item)) trail.add(item);
			draftId = bundle.getString("media.id", "");
			draftName = bundle.getString("media.name", "");
			// Falls back to the draft name when the bundle has no saved-name key.
			savedName = bundle.getString("media.savedName", draftName);
			draftRevision = bundle.getLong("media.revision", 0);
			dirty = bundle.getBoolean("media.dirty", false);
			// pickerPending is restored so that onActivityResult on the recreated activity still
			// accepts the picker's answer.
			pickerPending = bundle.getBoolean("media.picker", false);
			pickerForQueue = bundle.getBoolean("media.pickerQueue", false);
			try {
				ArrayList<String> uris = bundle.getStringArrayList("media.uris");
				ArrayList<String> names = bundle.getStringArrayList("media.names");
				ArrayList<MediaPlaybackQueue.Item> restored = new ArrayList<>();
				if (uris != null) {
					// The 512-entry cap matches the limit onActivityResult puts on a single picker
					// selection.
					if (uris.size() > 512 || names == null || names.size() != uris.size())
						throw new IOException("Invalid saved playlist draft.");
					for (int i = 0; i < uris.size(); i++)
						restored.add(new MediaPlaybackQueue.Item(uris.get(i), names.get(i)));
				}
				draft = MediaPlaylistStore.validateItems(restored);
				String addUri = bundle.getString("media.addUri");
				if (addUri != null) pendingAdd = MediaPlaylistStore.validateItems(List.of(
						new MediaPlaybackQueue.Item(addUri, bundle.getString("media.addName")))).get(0);
				// A playlist operation was still running when the state was saved.
				if (bundle.getBoolean("media.busy", false))
					message = "An operation was interrupted. Check saved playlists before retrying Save; your draft is retained.";
			} catch (IOException | RuntimeException error) {
				draft = List.of();
				message = "Saved draft could not be restored: " + failureMessage(error);
			}
		}

		/**
		 * Work returns a plain Object that each Done callback casts to the type it expects:
		 * Listing, Playlist, Boolean or Picked.
		 */
		@FunctionalInterface interface Work { Object run() throws IOException; }
		@FunctionalInterface interface Done { void accept(Object result); }
		private record Picked(List<MediaPlaybackQueue.Item> items, int rejected, String problem) {}
	}

	/**
	 * key holds a playlist id on the playlists screen and an index string in the editor and queue
	 * lists.
	 */
	private record Row(String label, String detail, String key) {}

	/** Foreground identity for a touch committed to a selected row or queue item. */
	private record Owner(String screen, int selected, long edits, long queueRevision) {}

	/**
	 * Builds a new row view for every position, ignoring convert. The row at session.selected is
	 * highlighted by swapping the foreground and background colours.
	 */
	private final class RowAdapter extends BaseAdapter {
		List<Row> rows = List.of();

		/**
		 * Copies the rows so later changes to the caller's list cannot affect what the list shows.
		 */
		void setRows(@NonNull List<Row> replacement) {
			rows = List.copyOf(replacement);
			notifyDataSetChanged();
		}

		@Override public int getCount() { return rows.size(); }
		@Override public Row getItem(int position) { return rows.get(position); }
		@Override public long getItemId(int position) { return position; }
		@Override public View getView(int position, View convert, android.view.ViewGroup parent) {
			LinearLayout row = column();
			row.setPadding(dp(12), dp(8), dp(12), dp(8));
			row.setMinimumHeight(dp(56));
			TextView label = text(rows.get(position).label(), 17);
			row.addView(label);
			TextView detail = text(rows.get(position).detail(), 12);
			detail.setMaxLines(2);
			detail.setEllipsize(TextUtils.TruncateAt.END);
			row.addView(detail);
			if (position == session.selected) {
				row.setBackgroundColor(foreground);
				label.setTextColor(background);
				detail.setTextColor(background);
			} else row.setBackgroundColor(background);
			return row;
		}
	}

	private Session session;
	private RfsNavigationListView list;
	private RowAdapter adapter;
	private EditText nameField;
	private TextView statusView, playbackView, timeView, volumeView;
	private SeekBar seekBar, volumeBar;
	private CheckBox repeatBox, randomBox;
	private Button pauseButton;
	private AlertDialog prompt;
	/**
	 * rendering is true while code fills widgets itself, so change listeners ignore those
	 * callbacks. seeking and volumeDragging stop refreshPlayback from moving a slider under the
	 * user's finger.
	 */
	private boolean resumed, rendering, seeking, volumeDragging;
	/**
	 * Queue revision captured when a seek drag began. The final seek is checked against it.
	 */
	private long seekingRevision;
	/**
	 * Long.MIN_VALUE never equals a real revision, so the first refreshPlayback after a render
	 * always rebuilds the queue rows.
	 */
	private long shownQueueRevision = Long.MIN_VALUE;
	private int foreground, background;
	/**
	 * Uses requestTransition, so the system back gesture gets the same busy checks and
	 * unsaved-changes prompt as the on-screen Back button.
	 */
	private final OnBackInvokedCallback backCallback = () -> requestTransition(BACK);
	/**
	 * Polls playback every 500 ms while resumed. onResume restarts the loop and onPause removes
	 * it, so only one loop is pending at a time.
	 */
	private final Runnable refreshTick = new Runnable() {
		@Override public void run() {
			if (resumed && !isFinishing()) {
				refreshPlayback();
				MAIN.postDelayed(this, 500);
			}
		}
	};

	/**
	 * Reuses the retained Session after a configuration change; otherwise it builds a new one from
	 * the saved bundle or, on a fresh start, from the launch intent. The owner is attached before
	 * render so that worker results finishing later reach this instance.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
				OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
		Object retained = getLastNonConfigurationInstance();
		if (retained instanceof Session live) session = live;
		else {
			session = new Session(getApplicationContext());
			if (savedInstanceState != null) session.restore(savedInstanceState);
			else session.openIntent(getIntent());
		}
		session.owner = new WeakReference<>(this);
		session.syncLease();
		render();
		// A restored or intent-opened playlists screen has no listing yet, so it is loaded here.
		if (SCREEN_PLAYLISTS.equals(session.screen) && session.listing == null) session.refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Sends queue appends that were deferred while the activity was not resumed.
		flushPendingQueue();
		// Removed before running so that a repeated onResume cannot leave two tick loops.
		MAIN.removeCallbacks(refreshTick);
		refreshTick.run();
	}

	/** Shows the currently playing screen when an intent asks for it. */
	@Override
	protected void onNewIntent(@Nullable Intent intent) {
		super.onNewIntent(intent);
		if (!SCREEN_CURRENT.equals(intent.getStringExtra(EXTRA_SCREEN))) return;
		// Otherwise it launches this activity again with SCREEN_CURRENT in the extras.
		if (SCREEN_CURRENT.equals(session.screen)) refreshPlayback();
		else startActivity(new Intent(this, MediaLibraryActivity.class)
				.putExtra(EXTRA_SCREEN, SCREEN_CURRENT));
	}

	@Override
	protected void onPause() {
		resumed = false;
		MAIN.removeCallbacks(refreshTick);
		super.onPause();
	}

	@Override
	public Object onRetainNonConfigurationInstance() { return session; }

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		session.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Detaches only if this instance is still the owner, because a recreated activity may already
	 * have taken over. Only a real finish, not a configuration change, cancels the picker read,
	 * closes the lease and prunes access.
	 */
	@Override
	protected void onDestroy() {
		MAIN.removeCallbacks(refreshTick);
		getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
		if (prompt != null) prompt.dismiss();
		if (session.owner.get() == this) session.owner.clear();
		if (isFinishing() && !isChangingConfigurations()) {
			session.cancelPicker(false);
			MediaPlaylistAccess.closeLease(session);
			session.pruneAccess();
		}
		super.onDestroy();
	}

	private boolean editing() {
		return SCREEN_EDITOR.equals(session.screen) || SCREEN_EDITOR_ITEM.equals(session.screen);
	}

	/**
	 * Navigation started by the user. A picker read in progress is cancelled first, while other
	 * busy states refuse with a message. Leaving the editor with unsaved changes opens a Save,
	 * Discard or Keep editing dialog. BACK from the editor item screen skips it because it only
	 * returns to the editor, where the draft is kept.
	 */
	private void requestTransition(@NonNull String requested) {
		if (session.resolvingPicker) session.cancelPicker(false);
		if (session.busy || session.pickerPending) {
			session.message = "Please wait for the current playlist operation.";
			updateStatus();
			return;
		}
		if (editing() && !(BACK.equals(requested) && SCREEN_EDITOR_ITEM.equals(session.screen)) && session.dirty) {
			// Repeated back presses while the dialog is open are ignored rather than stacking
			// dialogs.
			if (prompt != null && prompt.isShowing()) return;
			prompt = new AlertDialog.Builder(this)
					.setTitle("Save playlist changes?")
					.setMessage("Save the playlist, discard these edits, or keep editing. " +
							"Audio files are unchanged.")
					.setPositiveButton("Save", (dialog, which) -> session.save(false, requested))
					.setNeutralButton("Discard edits", (dialog, which) -> {
						// dirty is cleared first so the following transition also clears the draft
						// name, id and revision.
						session.dirty = false;
						session.draft = List.of();
						session.pendingAdd = null;
						session.syncLease();
						session.pruneAccess();
						session.transition(requested);
					})
					.setNegativeButton("Keep editing", null)
					.show();
			return;
		}
		session.transition(requested);
	}

	/**
	 * Rebuilds the whole content view for the current screen. View fields are nulled first, so
	 * refreshPlayback touches only widgets that belong to the screen just built.
	 */
	private void render() {
		if (isDestroyed() || isFinishing()) return;
		// The session cannot call finish itself because it holds no strong activity reference, so
		// it signals the activity through this flag.
		if (session.finishRequested) { finish(); return; }
		rendering = true;
		// Colours are resolved on every render so a day/night change is picked up when the
		// activity redraws.
		boolean night = (getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		foreground = getColor(night ? R.color.ink_dark : R.color.ink);
		background = getColor(night ? R.color.paper_dark : R.color.paper);
		playbackView = timeView = volumeView = null; seekBar = volumeBar = null; pauseButton = null;
		repeatBox = randomBox = null;
		list = null; adapter = null; nameField = null; shownQueueRevision = Long.MIN_VALUE;
		LinearLayout root = column();
		root.setBackgroundColor(background);
		TextView heading = text(title(), 22);
		heading.setTextColor(background);
		heading.setBackgroundColor(foreground);
		heading.setTypeface(null, android.graphics.Typeface.BOLD);
		heading.setGravity(Gravity.CENTER);
		heading.setPadding(dp(8), dp(10), dp(8), dp(10));
		root.addView(heading);

		if (SCREEN_CURRENT.equals(session.screen)) buildCurrent(root);
		else if (SCREEN_QUEUE.equals(session.screen)) buildQueue(root);
		else if (SCREEN_PLAYLISTS.equals(session.screen)) buildPlaylists(root);
		else if (SCREEN_EDITOR.equals(session.screen)) buildEditor(root);
		else buildItem(root, SCREEN_QUEUE_ITEM.equals(session.screen));

		setContentView(root);
		WindowInsetsPolicy.attach(this, root, 0, 0, 0, 0);
		rendering = false;
		// Fills in live playback values after the layout exists and after rendering has been
		// cleared.
		refreshPlayback();
	}

	private String title() {
		return switch (session.screen) {
			case SCREEN_CURRENT -> "Currently playing";
			case SCREEN_QUEUE -> "Playback queue";
			case SCREEN_PLAYLISTS -> "Playlists";
			case SCREEN_EDITOR -> "Playlist editor";
			case SCREEN_QUEUE_ITEM -> "Queue item";
			default -> "Playlist item";
		};
	}

	/**
	 * A height of 0 with weight 1 lets the scroll area take all the space below the heading.
	 */
	private LinearLayout scrollingBody(LinearLayout root) {
		ScrollView scroll = new ScrollView(this);
		LinearLayout body = column();
		body.setPadding(dp(12), dp(8), dp(12), dp(12));
		scroll.addView(body);
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		return body;
	}

	private void buildCurrent(LinearLayout root) {
		LinearLayout body = scrollingBody(root);
		playbackView = text("", 18);
		playbackView.setTag("rfsNowPlaying");
		body.addView(playbackView);
		timeView = text("", 16);
		timeView.setTag("rfsPlaybackTime");
		body.addView(timeView);
		seekBar = new SeekBar(this);
		seekBar.setTag("rfsPlaybackSeek");
		seekBar.setContentDescription("Playback position");
		seekBar.setMinHeight(dp(48));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// The revision is taken when the touch starts, so the release commits against the
			// queue the user began dragging over.
			@Override public void onStartTrackingTouch(SeekBar bar) {
				seeking = true;
				// Bind every intermediate drag value to the visibly selected queue item.
				seekingRevision = MediaPlaybackService.queueSnapshot().revision();
			}
			@Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
				if (user) {
					timeView.setText(time(progress * 1000L) + " / "
							+ time(MediaPlaybackService.snapshot().durationMillis()));
					// Preview while dragging, but commit on release only.
					if (!seeking) sendSeek(progress, MediaPlaybackService.queueSnapshot().revision());
				}
			}
			@Override public void onStopTrackingTouch(SeekBar bar) {
				seeking = false;
				// sendSeek drops the seek if the queue revision moved during the drag.
				sendSeek(bar.getProgress(), seekingRevision);
			}
		});
		body.addView(seekBar, new LinearLayout.LayoutParams(-1, dp(48)));
		button(body, "Previous", "rfsPlaybackPrevious",
				() -> command(MediaPlaybackService.ACTION_PREVIOUS, null));
		// The action is chosen from the service state at click time, not from the button label.
		pauseButton = button(body, "Play / pause", "rfsPlaybackPause",
				() -> command("PAUSED".equals(MediaPlaybackService.snapshot().state())
								? MediaPlaybackService.ACTION_RESUME : MediaPlaybackService.ACTION_PAUSE,
						null));
		button(body, "Next", "rfsPlaybackNext",
				() -> command(MediaPlaybackService.ACTION_NEXT, null));
		button(body, "Stop and clear queue", "rfsPlaybackStop",
				() -> command(MediaPlaybackService.ACTION_STOP, null));
		repeatBox = new CheckBox(this);
		repeatBox.setText("Repeat current file");
		repeatBox.setTextColor(foreground);
		repeatBox.setMinHeight(dp(48));
		// The rendering guard stops refreshPlayback's setChecked from echoing a command back to
		// the service.
		repeatBox.setOnCheckedChangeListener((button, checked) -> {
			if (!rendering) command(MediaPlaybackService.ACTION_REPEAT, checked ? 1 : 0);
		});
		body.addView(repeatBox);
		randomBox = new CheckBox(this);
		randomBox.setTag("rfsPlaybackRandom");
		randomBox.setText("Random next track");
		randomBox.setTextColor(foreground);
		randomBox.setMinHeight(dp(48));
		randomBox.setOnCheckedChangeListener((button, checked) -> {
			if (!rendering) command(MediaPlaybackService.ACTION_RANDOM, checked ? 1 : 0);
		});
		body.addView(randomBox);
		body.addView(text("Random plays each queued entry once per cycle. Previous follows playback history. The setting is remembered.", 14));
		volumeView = text("Player volume", 16);
		body.addView(volumeView);
		volumeBar = new SeekBar(this);
		volumeBar.setTag("rfsPlaybackVolume");
		volumeBar.setContentDescription("Player volume percent");
		// Volume runs from 0 to 100 percent and is sent as an integer extra.
		volumeBar.setMax(100);
		volumeBar.setMinHeight(dp(48));
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStartTrackingTouch(SeekBar bar) { volumeDragging = true; }
			@Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
				if (user) {
					volumeView.setText("Player volume: " + progress + "%");
					// As with seeking, a touch drag only updates the label, and the level is sent
					// on release.
					if (!volumeDragging) command(MediaPlaybackService.ACTION_VOLUME, progress);
				}
			}
			@Override public void onStopTrackingTouch(SeekBar bar) {
				volumeDragging = false;
				command(MediaPlaybackService.ACTION_VOLUME, bar.getProgress());
			}
		});
		body.addView(volumeBar, new LinearLayout.LayoutParams(-1, dp(48)));
		button(body, "Playback queue", "rfsOpenQueue", () -> session.transition(SCREEN_QUEUE));
		button(body, "Save queue as playlist", "rfsSaveQueue", this::copyQueueToEditor);
		button(body, "Playlists", "rfsOpenPlaylists", () -> session.transition(SCREEN_PLAYLISTS));
		addStatus(body);
		button(body, "Back", "rfsMediaBack", () -> requestTransition(BACK));
	}

	/**
	 * The rows start empty; refreshPlayback fills them because render reset shownQueueRevision.
	 */
	private void buildQueue(LinearLayout root) {
		TextView helper = text("Tap a track for its actions. Queue edits affect this playback session.", 14);
		helper.setPadding(dp(12), dp(6), dp(12), dp(6));
		root.addView(helper);
		buildList(root);
		LinearLayout footer = footer(root);
		button(footer, "Add audio files", "rfsQueueAdd", () -> pickAudio(true));
		button(footer, "Save queue as playlist", "rfsSaveQueue", this::copyQueueToEditor);
		button(footer, "Back", "rfsMediaBack", () -> requestTransition(BACK));
	}

	/**
	 * Until refresh completes, listing is null and the list shows no rows.
	 */
	private void buildPlaylists(LinearLayout root) {
		if (session.pendingAdd != null) {
			TextView header = text("Add " + session.pendingAdd.name() +
					": choose a playlist or create one, then Save.", 15);
			header.setPadding(dp(12), dp(6), dp(12), dp(6));
			root.addView(header);
		}
		buildList(root);
		List<Row> rows = new ArrayList<>();
		if (session.listing != null) for (MediaPlaylistStore.Summary summary : session.listing.playlists())
			rows.add(new Row(summary.name(), summary.itemCount() + " tracks", summary.id()));
		adapter.setRows(rows);
		LinearLayout footer = footer(root);
		button(footer, "New playlist", "rfsNewPlaylist", () -> session.newDraft(List.of()));
		button(footer, "Refresh playlists", "rfsRefreshPlaylists", () -> session.refresh());
		button(footer, "Currently playing", "rfsOpenCurrent",
				() -> requestTransition(SCREEN_CURRENT));
		button(footer, "Back", "rfsMediaBack", () -> requestTransition(BACK));
	}

	private void buildEditor(LinearLayout root) {
		LinearLayout header = column();
		header.setPadding(dp(12), dp(4), dp(12), 0);
		TextView label = text("Playlist name", 14);
		header.addView(label);
		nameField = new EditText(this);
		nameField.setId(android.view.View.generateViewId());
		label.setLabelFor(nameField.getId());
		nameField.setTag("rfsPlaylistName");
		nameField.setTextColor(foreground);
		nameField.setSingleLine(true);
		nameField.setFilters(new android.text.InputFilter[] {
				new android.text.InputFilter.LengthFilter(256) });
		nameField.setText(session.draftName);
		nameField.setMinHeight(dp(48));
		// Typing is blocked while an operation or picker is pending, so draftName cannot change
		// under a save in progress.
		nameField.setEnabled(!session.busy && !session.pickerPending);
		nameField.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Ignores text set by code and changes that leave the name equal, so only a real
				// edit marks the draft dirty.
				if (!rendering && !session.draftName.equals(s.toString())) {
					session.draftName = s.toString();
					session.dirty = true;
					updateStatus();
				}
			}
			@Override public void afterTextChanged(Editable s) {}
		});
		header.addView(nameField);
		header.addView(text("Tap a track to move, remove or duplicate its entry. Save keeps your chosen order.", 14));
		root.addView(header);
		buildList(root);
		List<Row> rows = new ArrayList<>();
		for (int i = 0; i < session.draft.size(); i++) {
			MediaPlaybackQueue.Item item = session.draft.get(i);
			// The key is the draft index as a string; the detail line shows the track's URI.
			rows.add(new Row((i + 1) + ". " + item.name(), item.uri(), Integer.toString(i)));
		}
		adapter.setRows(rows);
		LinearLayout footer = footer(root);
		button(footer, "Add audio files", "rfsPlaylistAdd", () -> pickAudio(false));
		button(footer, "Add currently playing file", "rfsPlaylistAddCurrent", () -> {
			MediaPlaybackService.QueueSnapshot queue = MediaPlaybackService.queueSnapshot();
			// Guards against a stopped or empty queue, where the index can be -1 or out of range.
			int index = queue.playback().queueIndex();
			if (index < 0 || index >= queue.items().size()) {
				session.message = "There is no current audio file to add.";
				updateStatus();
				return;
			}
			session.addDraft(List.of(queue.items().get(index)), "Added current file.");
		});
		button(footer, "Save playlist", "rfsPlaylistSave", () -> session.save(false, null));
		// Save-as-copy and delete are offered only for a draft that already exists in the store.
		if (!session.draftId.isEmpty())
			button(footer, "Save as new playlist", "rfsPlaylistSaveCopy", () -> session.save(true, null));
		button(footer, "Play this list", "rfsPlaylistPlay", this::playDraft);
		if (!session.draftId.isEmpty())
			button(footer, "Delete saved playlist", "rfsPlaylistDelete", this::confirmDelete);
		button(footer, "Back", "rfsMediaBack", () -> requestTransition(BACK));
	}

	/**
	 * The footer scrolls in its own weighted area, so a long status text cannot push the buttons
	 * off screen.
	 */
	private LinearLayout footer(LinearLayout root) {
		ScrollView scroll = new ScrollView(this);
		LinearLayout footer = column();
		footer.setPadding(dp(12), dp(4), dp(12), dp(4));
		addStatus(footer);
		scroll.addView(footer);
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		return footer;
	}

	/**
	 * Shows the selected entry from the queue snapshot taken on selection, or from the draft.
	 * Queue actions stay disabled unless the live queue revision still matches that snapshot.
	 */
	private void buildItem(LinearLayout root, boolean queueItem) {
		LinearLayout body = scrollingBody(root);
		List<MediaPlaybackQueue.Item> items = queueItem
				? session.selectedQueueItems : session.draft;
		int index = session.selected;
		// The selection can fall out of range after a restore or a queue change, so the item
		// screen degrades to a notice.
		if (index < 0 || index >= items.size()) {
			body.addView(text("This item is no longer selected.", 16));
		} else {
			MediaPlaybackQueue.Item item = items.get(index);
			body.addView(text((index + 1) + ". " + item.name(), 18));
			TextView uri = text(item.uri(), 14);
			uri.setTextIsSelectable(true);
			body.addView(uri);
			if (queueItem) {
				boolean current = session.selectedQueueRevision == MediaPlaybackService.queueSnapshot().revision();
				if (!current) body.addView(text("The queue changed. Go Back and select the track again.", 16));
				// Actions stay disabled while the queue differs from the selected snapshot.
				button(body, "Play this item", "rfsQueuePlayItem",
						() -> queueItemCommand(MediaPlaybackService.ACTION_PLAY_INDEX, index, -1)).setEnabled(current);
				itemMoveButtons(body, index, items.size(), true, current);
				button(body, "Remove from queue", "rfsQueueRemove",
						() -> queueItemCommand(MediaPlaybackService.ACTION_REMOVE_INDEX, index, -1)).setEnabled(current);
			} else {
				itemMoveButtons(body, index, items.size(), false, true);
				button(body, "Duplicate this entry", "rfsPlaylistDuplicate", () -> {
					List<MediaPlaybackQueue.Item> next = new ArrayList<>(session.draft);
					// The copy is inserted directly after the original and becomes the selection;
					// for example, duplicating entry 2 puts the copy at index 3.
					next.add(index + 1, item);
					session.replaceDraft(next, index + 1, "Duplicated playlist entry.");
				});
				button(body, "Remove from playlist", "rfsPlaylistRemove", () -> {
					List<MediaPlaybackQueue.Item> next = new ArrayList<>(session.draft);
					next.remove(index);
					// Selects the entry that slid into the same position, or the new last entry.
					// Removing the only entry gives -1, meaning no selection.
					session.replaceDraft(next, Math.min(index, next.size() - 1),
							"Removed entry. The audio file is unchanged.");
				});
			}
		}
		addStatus(body);
		button(body, "Back", "rfsMediaBack", () -> requestTransition(BACK));
	}

	/**
	 * Offers four moves. For index 0 in a list of 5, the targets are -1, 1, 0 and 4, so "Move
	 * earlier" (out of range) and "Move to first" (same index) are disabled.
	 */
	private void itemMoveButtons(LinearLayout parent, int index, int size, boolean queueItem, boolean enabledByRevision) {
		String[] labels = { "Move earlier", "Move later", "Move to first", "Move to last" };
		int[] targets = { index - 1, index + 1, 0, size - 1 };
		for (int i = 0; i < labels.length; i++) {
			int target = targets[i];
			button(parent, labels[i], "rfsMediaMove" + i, () -> {
				if (queueItem) {
					queueItemCommand(MediaPlaybackService.ACTION_MOVE_ITEM, index, target);
				} else {
					List<MediaPlaybackQueue.Item> next = new ArrayList<>(session.draft);
					// Removing before inserting turns this into a move. For example, moving index
					// 1 to last in a list of 4 leaves 3 items and then adds at index 3, the end.
					next.add(target, next.remove(index));
					session.replaceDraft(next, target, "Moved playlist entry.");
				}
			}).setEnabled(enabledByRevision && !session.busy && target >= 0 && target < size && target != index);
		}
	}

	private void buildList(LinearLayout root) {
		list = new RfsNavigationListView(this);
		list.setTag("rfsMediaList");
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		adapter = new RowAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, index, id) -> activateRow(index));
		// A long press selects the row and shows its full label and detail in a dialog without
		// opening it.
		list.setOnItemLongClickListener((parent, view, index, id) -> {
			if (index >= 0 && index < adapter.rows.size()) {
				session.selected = index;
				list.setItemChecked(index, true);
				list.invalidateViews();
				Row row = adapter.rows.get(index);
				new AlertDialog.Builder(this).setTitle(row.label()).setMessage(row.detail())
						.setPositiveButton("Close", null).show();
			}
			return true;
		});
		list.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int index, long id) {
				// Directional focus may move without a D-pad click; retain that position.
				if (!rendering && list.isFocused() && index >= 0 && index < adapter.getCount()
						&& session.selected != index) {
					session.selected = index;
					list.setItemChecked(index, true);
					list.invalidateViews();
				}
			}
			@Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
		});
		// The first supplier describes the current screen, selection, edit generation and, on the
		// queue screen only, the queue revision. The second reports whether input is allowed.
		list.configureNavigationGestures(
				() -> new Owner(session.screen, session.selected, session.editGeneration,
						SCREEN_QUEUE.equals(session.screen)
						? MediaPlaybackService.queueSnapshot().revision() : 0),
				() -> !session.busy && !session.pickerPending,
				command -> {
					switch (command) {
						case BACK -> requestTransition(BACK);
						case FORWARD -> activateRow(session.selected);
						// Pages by the list height minus 32 dp, but by at least 48 dp on very
						// short lists.
						case PAGE_UP -> list.smoothScrollBy(-Math.max(dp(48), list.getHeight() - dp(32)), 200);
						case PAGE_DOWN -> list.smoothScrollBy(Math.max(dp(48), list.getHeight() - dp(32)), 200);
						case TOP -> list.setSelection(0);
						case END -> list.setSelection(Math.max(0, adapter.getCount() - 1));
					}
				});
		root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
	}

	/**
	 * Opens the tapped row according to the screen: playlists load the stored list, editor rows
	 * open the item screen, and queue rows capture a snapshot first. Taps are ignored while busy
	 * or for out-of-range indices.
	 */
	private void activateRow(int index) {
		if (session.busy || session.pickerPending || index < 0 || adapter == null
				|| index >= adapter.rows.size()) return;
		session.selected = index;
		if (SCREEN_PLAYLISTS.equals(session.screen)) session.load(adapter.rows.get(index).key());
		else if (SCREEN_EDITOR.equals(session.screen)) session.transition(SCREEN_EDITOR_ITEM);
		else if (SCREEN_QUEUE.equals(session.screen)) {
				MediaPlaybackService.QueueSnapshot queue = MediaPlaybackService.queueSnapshot();
				if (shownQueueRevision != queue.revision()) {
					// The queue changed since it was shown; redraw instead of opening the item.
					refreshPlayback();
				} else {
				session.selectedQueueItems = queue.items();
				session.selectedQueueRevision = queue.revision();
				session.transition(SCREEN_QUEUE_ITEM);
			}
		}
	}

	private void addStatus(LinearLayout parent) {
		statusView = text("", 14);
		statusView.setTag("rfsMediaStatus");
		statusView.setPadding(0, dp(8), 0, dp(8));
		statusView.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
		parent.addView(statusView);
		// The cancel button exists only while a picker read is in flight, and it is rebuilt on
		// every render.
		if (session.resolvingPicker) {
			Button cancel = new Button(this);
			cancel.setText("Cancel file selection");
			cancel.setAllCaps(false);
			cancel.setTextColor(foreground);
			cancel.setMinHeight(dp(48));
			cancel.setTag("rfsPlaylistCancelSelection");
			cancel.setOnClickListener(ignored -> session.cancelPicker(false));
			parent.addView(cancel);
		}
		updateStatus();
	}

	/**
	 * In the editor, the message is prefixed with a summary such as "3 tracks | Unsaved changes"
	 * on its own line.
	 */
	private void updateStatus() {
		if (statusView == null) return;
		String state = editing() ? session.draft.size() + " tracks | "
				+ (session.dirty ? "Unsaved changes" : session.draftId.isEmpty() ? "New playlist" : "Saved")
				+ "\n" : "";
		statusView.setText(state + session.message);
	}

	/**
	 * Takes one queue snapshot and applies it to whichever widgets the current screen built.
	 * Screens without these widgets skip the now-playing section.
	 */
	private void refreshPlayback() {
		if (session == null) return;
		MediaPlaybackService.QueueSnapshot queue = MediaPlaybackService.queueSnapshot();
		MediaPlaybackService.Snapshot current = queue.playback();
		if (playbackView != null) {
			boolean empty = queue.items().isEmpty();
			playbackView.setText((empty ? "Nothing is playing" : current.name()) + "\n"
					+ current.state() + (!empty && current.queueIndex() >= 0
						? "\nTrack " + (current.queueIndex() + 1) + " of " + queue.items().size() : "")
					+ (current.detail().isBlank() ? "" : "\n" + current.detail())
					+ (queue.note().isBlank() ? "" : "\n" + queue.note()));
			if (!seeking) {
				timeView.setText(time(current.positionMillis()) + " / " + time(current.durationMillis()));
				// The seek bar works in whole seconds with a maximum of at least 1; for example,
				// 185000 ms gives a maximum of 185.
				seekBar.setMax((int) Math.min(Integer.MAX_VALUE, Math.max(1, current.durationMillis() / 1000)));
				seekBar.setProgress((int) Math.min(Integer.MAX_VALUE, current.positionMillis() / 1000));
			}
			boolean playbackOpen = "PLAYING".equals(current.state()) || "PAUSED".equals(current.state());
			seekBar.setEnabled(playbackOpen && current.durationMillis() > 0);
			pauseButton.setText("PAUSED".equals(current.state()) ? "Resume" : "Pause");
			pauseButton.setEnabled(playbackOpen || "PREPARING".equals(current.state()));
			// Suppresses the checkbox listeners while their checked state is set from the service.
			rendering = true;
			repeatBox.setChecked(current.repeating());
			repeatBox.setEnabled(!empty);
			randomBox.setChecked(MediaPlaybackService.preferredRandomNext(this));
			rendering = false;
			if (!volumeDragging) {
				int level = MediaPlaybackService.preferredVolume(this);
				volumeBar.setProgress(level);
				volumeView.setText("Player volume: " + level + "%");
			}
		}
		// Queue rows are rebuilt only when the revision changes, so the 500 ms tick does not reset
		// the user's selection.
		if (SCREEN_QUEUE.equals(session.screen) && adapter != null
				&& shownQueueRevision != queue.revision()) {
			List<Row> rows = new ArrayList<>();
			for (int i = 0; i < queue.items().size(); i++) {
				MediaPlaybackQueue.Item item = queue.items().get(i);
				rows.add(new Row((i == current.queueIndex() ? "Current: " : "")
						+ (i + 1) + ". " + item.name(),
						item.uri(), Integer.toString(i)));
			}
			shownQueueRevision = queue.revision();
			// The redrawn queue starts with no selection.
			session.selected = -1;
			adapter.setRows(rows);
		}
		// Comparing with shownQueueRevision makes this run once per new revision rather than on
		// every tick.
		if (SCREEN_QUEUE_ITEM.equals(session.screen)
				&& session.selectedQueueRevision != queue.revision()
				&& shownQueueRevision != queue.revision()) {
			// Disable every queue item action once the queue has changed.
			shownQueueRevision = queue.revision();
			for (String tag : List.of("rfsQueuePlayItem", "rfsQueueRemove",
					"rfsMediaMove0", "rfsMediaMove1", "rfsMediaMove2", "rfsMediaMove3")) {
				View view = findViewById(android.R.id.content).findViewWithTag(tag);
				if (view != null) view.setEnabled(false);
			}
			session.message = "The queue changed. Go Back and select the track again.";
			updateStatus();
		}
	}

	/**
	 * Fire-and-forget service command with an optional integer "value" extra.
	 */
	private void command(@NonNull String action, @Nullable Integer value) {
		Intent intent = new Intent(this, MediaPlaybackService.class).setAction(action);
		if (value != null) intent.putExtra(MediaPlaybackService.EXTRA_VALUE, value);
		send(intent, false);
	}

	/** Binds a slider commit to the exact queue revision that was being displayed. */
	private void sendSeek(int seconds, long expectedRevision) {
		// A mismatch means the queue changed since the revision was taken, so the seek is dropped
		// rather than applied to another track.
		if (expectedRevision != MediaPlaybackService.queueSnapshot().revision()) {
			session.message = "The track changed while seeking. No seek was sent.";
			updateStatus();
			refreshPlayback();
			return;
		}
		send(new Intent(this, MediaPlaybackService.class).setAction(MediaPlaybackService.ACTION_SEEK)
				.putExtra(MediaPlaybackService.EXTRA_VALUE, seconds)
				.putExtra(MediaPlaybackService.EXTRA_EXPECTED_REVISION, expectedRevision), false);
	}

	/**
	 * For the listed playback and transport actions, it attaches a request generation. An intent
	 * that already carries one is refused if a newer request has begun; otherwise a fresh
	 * generation is claimed. foreground chooses startForegroundService, which queue play and
	 * append use. It returns whether the intent was handed to the system.
	 */
	private boolean send(@NonNull Intent intent, boolean foreground) {
		String action = intent.getAction();
		if (List.of(MediaPlaybackService.ACTION_PLAY, MediaPlaybackService.ACTION_PLAY_QUEUE,
				MediaPlaybackService.ACTION_APPEND_QUEUE, MediaPlaybackService.ACTION_STOP,
				MediaPlaybackService.ACTION_PAUSE, MediaPlaybackService.ACTION_RESUME,
				MediaPlaybackService.ACTION_NEXT, MediaPlaybackService.ACTION_PREVIOUS,
				MediaPlaybackService.ACTION_PLAY_INDEX).contains(action)) {
			if (intent.hasExtra(MediaPlaybackService.EXTRA_REQUEST_GENERATION)) {
				if (!MediaPlaybackRequests.isCurrent(
						intent.getLongExtra(MediaPlaybackService.EXTRA_REQUEST_GENERATION, -1))) {
					session.message = "A newer playback request took priority. No audio command was sent.";
					updateStatus();
					return false;
				}
			} else intent.putExtra(MediaPlaybackService.EXTRA_REQUEST_GENERATION, MediaPlaybackRequests.begin());
		}
		try {
			// Starting the service can throw, for example when background starts are refused, so
			// failures become a status message.
			if (foreground) startForegroundService(intent);
			else startService(intent);
			session.message = "Command sent.";
		} catch (RuntimeException error) {
			session.message = "Playback command failed: " + failureMessage(error);
			updateStatus();
			refreshPlayback();
			return false;
		}
		updateStatus();
		refreshPlayback();
		return true;
	}

	/**
	 * Revalidates the screen, the selection and the queue revision just before sending, then
	 * returns to the queue once the command has been handed off.
	 */
	private void queueItemCommand(@NonNull String action, int index, int newIndex) {
		if (!SCREEN_QUEUE_ITEM.equals(session.screen) || session.selected != index
				|| session.selectedQueueRevision != MediaPlaybackService.queueSnapshot().revision()) {
			session.message = "The queue changed. Go Back and select the track again.";
			updateStatus();
			refreshPlayback();
			return;
		}
		Intent intent = new Intent(this, MediaPlaybackService.class).setAction(action)
				.putExtra(MediaPlaybackService.EXTRA_EXPECTED_REVISION, session.selectedQueueRevision)
				.putExtra(MediaPlaybackService.EXTRA_INDEX, index);
		if (newIndex >= 0) intent.putExtra(MediaPlaybackService.EXTRA_TO_INDEX, newIndex);
		if (send(intent, false)) session.transition(BACK);
	}

	/**
	 * Seeds a new, dirty draft from the live queue; an empty queue only shows a hint.
	 */
	private void copyQueueToEditor() {
		MediaPlaybackService.QueueSnapshot queue = MediaPlaybackService.queueSnapshot();
		if (queue.items().isEmpty()) {
			session.message = "The playback queue is empty. Create a playlist from Playlists.";
			updateStatus();
			return;
		}
		session.newDraft(queue.items());
	}

	private void playDraft() {
		if (session.draft.isEmpty()) {
			session.message = "Add at least one audio file first.";
			updateStatus();
			return;
		}
		MediaPlaylistAccess.holdPlaybackReferences(session.draft);
		// PLAY_QUEUE is sent with foreground true and a newly claimed request generation.
		if (!send(queueIntent(MediaPlaybackService.ACTION_PLAY_QUEUE, session.draft), true)) return;
		session.message = "Playback requested in playlist order. " + (session.dirty
					? "Use Save playlist to keep these edits." : "The saved playlist is unchanged.");
		updateStatus();
	}

	/**
	 * Converts the items through MediaPlaybackQueue.preserveOrder into parallel URI and name
	 * lists. The omitted count from that call travels with them as "queue_omitted".
	 */
	private Intent queueIntent(@NonNull String action, @NonNull List<MediaPlaybackQueue.Item> items) {
		MediaPlaybackQueue.Bounded playback = MediaPlaybackQueue.preserveOrder(items);
		ArrayList<String> uris = new ArrayList<>(), names = new ArrayList<>();
		for (MediaPlaybackQueue.Item item : playback.items()) {
			uris.add(item.uri());
			names.add(item.name());
		}
		return new Intent(this, MediaPlaybackService.class).setAction(action)
				.putStringArrayListExtra(MediaPlaybackService.EXTRA_QUEUE_URIS, uris)
				.putStringArrayListExtra(MediaPlaybackService.EXTRA_QUEUE_NAMES, names)
				.putExtra(MediaPlaybackService.EXTRA_QUEUE_OMITTED, playback.omitted());
	}

	/**
	 * Names the playlist by savedName so the dialog shows the stored name even after the field was
	 * edited.
	 */
	private void confirmDelete() {
		new AlertDialog.Builder(this).setTitle("Delete saved playlist?")
				.setMessage("Delete \"" + session.savedName + "\"? Audio files will remain in place. " +
						"Unsaved edits to this playlist will be discarded.")
				.setPositiveButton("Delete playlist", (dialog, which) -> session.delete())
				.setNegativeButton("Cancel", null).show();
	}

	/**
	 * Sets pickerPending before launching so every button is disabled, and render shows that state
	 * at once. If no picker activity can start, the flag is cleared and a message explains why.
	 */
	private void pickAudio(boolean addToQueue) {
		if (session.busy || session.pickerPending) return;
		session.pickerForQueue = addToQueue;
		session.pruneAccess();
		session.pickerPending = true;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.setType("audio/*")
				.addCategory(Intent.CATEGORY_OPENABLE)
				.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		try {
			startActivityForResult(intent, PICK_AUDIO);
		} catch (RuntimeException error) {
			session.pickerPending = false;
			session.message = "Audio picker unavailable: " + failureMessage(error)
					+ ". Use an audio file's Add to playlist action in RFS.";
		}
		render();
	}

	/**
	 * Ignores other request codes and results that arrive when no picker is pending. A cancelled
	 * or empty result just re-renders. More than 512 selections are refused outright; otherwise
	 * the URIs come from ClipData for multiple files or from getData for one.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_AUDIO || !session.pickerPending) return;
		session.pickerPending = false;
		if (resultCode != RESULT_OK || data == null) {
			render();
			return;
		}
		ArrayList<Uri> uris = new ArrayList<>();
		ClipData clip = data.getClipData();
		if (clip != null) {
			if (clip.getItemCount() > 512) {
				session.message = "Choose at most 512 files at once.";
				render();
				return;
			}
			for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
		} else if (data.getData() != null) uris.add(data.getData());
		session.resolve(uris, data.getFlags());
	}

	/**
	 * Attaches the generation claimed in resolve, so send refuses the append if another playback
	 * request started while the files were being read.
	 */
	private void addedQueueFiles(@NonNull List<MediaPlaybackQueue.Item> additions,
			@NonNull String message, long requestGeneration) {
		if (!additions.isEmpty()) {
			MediaPlaylistAccess.holdPlaybackReferences(additions);
			if (!send(queueIntent(MediaPlaybackService.ACTION_APPEND_QUEUE, additions)
					.putExtra(MediaPlaybackService.EXTRA_REQUEST_GENERATION, requestGeneration), true)) return;
		}
		// With no files accepted, only the picker summary is shown and nothing is sent.
		session.message = message + (additions.isEmpty() ? ""
				: " Queue append requested; starts playback if empty. "
				+ "Any queue-limit omissions appear in playback status.");
		updateStatus();
	}

	/**
	 * Clears the deferred list before sending, so later calls from notifyOwner or onResume find
	 * nothing to send again.
	 */
	private void flushPendingQueue() {
		if (!resumed || session.pendingQueueAppend.isEmpty()) return;
		List<MediaPlaybackQueue.Item> items = session.pendingQueueAppend;
		String message = session.pendingQueueMessage;
		MediaPlaylistAccess.holdPlaybackReferences(items);
		session.pendingQueueAppend = List.of();
		session.syncLease();
		addedQueueFiles(items, message, session.pendingQueueRequestGeneration);
	}

	private LinearLayout column() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	private TextView text(@NonNull String value, int sp) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(sp);
		view.setTextColor(foreground);
		return view;
	}

	private Button button(LinearLayout parent, @NonNull String label, @NonNull String tag,
			@NonNull Runnable action) {
		Button button = new Button(this);
		button.setText(label);
		button.setAllCaps(false);
		button.setTextColor(foreground);
		button.setTag(tag);
		button.setMinHeight(dp(48));
		button.setEnabled(!session.busy && !session.pickerPending);
		String boundScreen = session.screen;
		long boundItem = session.editGeneration;
		button.setOnClickListener(clicked -> {
			// Reject a touch that was delivered before a refresh disabled/replaced its row.
			if (session.busy || session.pickerPending || !button.isEnabled()
					|| !boundScreen.equals(session.screen) || (SCREEN_EDITOR_ITEM.equals(boundScreen)
					&& boundItem != session.editGeneration)) return;
			action.run();
		});
		parent.addView(button, new LinearLayout.LayoutParams(-1, -2));
		return button;
	}

	/**
	 * Converts dp to pixels with rounding; for example, 48 dp at density 2.75 gives 132 px.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Formats a duration, clamping negatives to 0. For example, 65000 ms gives "1:05" and 3725000
	 * ms gives "1:02:05".
	 */
	private static String time(long milliseconds) {
		long seconds = Math.max(0, milliseconds / 1000);
		return seconds >= 3_600
				? String.format(java.util.Locale.ROOT, "%d:%02d:%02d",
						seconds / 3_600, seconds / 60 % 60, seconds % 60)
				: String.format(java.util.Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Falls back to the exception's simple class name when it has no readable message, so status
	 * text is never blank.
	 */
	private static String failureMessage(@NonNull Throwable error) {
		String message = error.getMessage();
		return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
	}
}
