/*
 * Keeps persistable read grants for individually chosen audio documents and records in private
 * preferences which grants this class created, so that only those are ever released. acquire takes
 * the grant, records ownership and protects the URI through an owner lease or a two-minute
 * playback hold. pruneUnused later releases recorded grants that no saved playlist, unsaved set,
 * lease, playback hold or playback queue still refers to. OPERATIONS serializes grant and record
 * changes, and LEASES guards the in-memory holds; acquire and pruneUnused take OPERATIONS first
 * and then LEASES, never the reverse.
 */
package vip.thatiam.rfs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Owns playlist audio grants separately from whole-tree and selected-file grants. */
public final class MediaPlaylistAccess {
	private static final String PREFERENCES = "playlist_document_access";
	private static final String OWNED = "owned_read_uris";
	private static final int MAX_OWNED = 2048;
	private static final int MAX_CHARACTERS = 1024 * 1024;
	/**
	 * Counts every persisted grant the app holds, including folder and write grants, not only
	 * playlist-owned ones.
	 */
	private static final int MAX_TOTAL_PERSISTED_GRANTS = 480;
	/**
	 * A playback hold lasts two minutes of elapsed realtime, measured from the
	 * SystemClock.elapsedRealtime value when it was taken.
	 */
	private static final long PLAYBACK_BRIDGE_MILLIS = 120_000L;
	private static final int READ = Intent.FLAG_GRANT_READ_URI_PERMISSION;

	/** Serializes all persisted-grant and ownership mutations. */
	private static final Object OPERATIONS = new Object();
	/**
	 * Guards leases, playbackBridge and deferCleanupUntil; every read or write of those three
	 * happens inside this lock.
	 */
	private static final Object LEASES = new Object();
	/**
	 * Weak keys mean a lease owner that becomes unreachable stops protecting its URIs even if
	 * closeLease is never called.
	 */
	private static final WeakHashMap<Object, Lease> leases = new WeakHashMap<>();
	/**
	 * Maps each held URI to the elapsed-realtime deadline when its hold ends.
	 */
	private static final Map<String, Long> playbackBridge = new HashMap<>();
	/**
	 * While elapsed realtime is below this deadline, cleanup releases nothing at all.
	 */
	private static long deferCleanupUntil;

	private MediaPlaylistAccess() {
	}

	/**
	 * Registers the URI set an owner currently needs.  This in-memory hold keeps cleanup
	 * from releasing those URIs while the lease is open.
	 */
	public static void setLease(Object owner, Set<String> referencedUris) {
		if (owner == null) {
			return;
		}
		// The lease is bounded before the lock is taken, so an oversized set costs no lock time
		// and becomes a protect-everything lease.
		Lease lease = boundedLease(referencedUris);
		synchronized (LEASES) {
			leases.put(owner, lease);
		}
	}

	public static void closeLease(Object owner) {
		if (owner != null) {
			synchronized (LEASES) {
				leases.remove(owner);
			}
		}
	}

	/**
	 * Holds the given URIs against cleanup for a short time.  If the hold would grow past its
	 * bounds, all cleanup is deferred for that time instead.
	 */
	public static void holdPlaybackReferences(List<MediaPlaybackQueue.Item> items) {
		if (items == null || items.isEmpty()) {
			return;
		}
		synchronized (LEASES) {
			long now = SystemClock.elapsedRealtime();
			expireBridge(now);
			// The character budget starts from the URIs already held, so the bridge as a whole
			// stays within MAX_CHARACTERS.
			int additionalCharacters = bridgeCharacters();
			for (MediaPlaybackQueue.Item item : items) {
				if (item == null) {
					continue;
				}
				// A URI already held adds no characters; putting it again only moves its deadline
				// later.
				if (!playbackBridge.containsKey(item.uri())) {
					additionalCharacters += item.uri().length();
				}
				// For example, with 1,048,000 characters held, a 600-character URI reaches
				// 1,048,600, which is over 1,048,576, so the whole bridge is dropped and cleanup
				// is paused for two minutes instead. Items after that point are not added one by
				// one, because the pause already covers them.
				if (playbackBridge.size() >= MAX_OWNED
					|| additionalCharacters > MAX_CHARACTERS) {
					/* Too large to track: defer all cleanup until the hold would have expired. */
					deferCleanupUntil = Math.max(deferCleanupUntil,
						now + PLAYBACK_BRIDGE_MILLIS);
					playbackBridge.clear();
					return;
				}
				playbackBridge.put(item.uri(), now + PLAYBACK_BRIDGE_MILLIS);
			}
		}
	}

	/**
	 * Retains read access to a single selected audio document and briefly holds it for playback.
	 */
	public static void acquire(Context context, Uri selected) throws IOException {
		acquire(context, selected, null);
	}

	/**
	 * Retains read access to a selected audio document, records it as app-owned when this call
	 * created the grant, and adds it to the given owner's lease (or a short playback hold when
	 * no owner is given).
	 */
	public static void acquire(Context context, Uri selected, Object lease) throws IOException {
		if (context == null || selected == null || !"content".equals(selected.getScheme())) {
			throw new IOException("A readable Android document URI is required.");
		}
		String uri = selected.toString();
		// Runs the same checks that records read back from preferences must pass, so a URI is
		// never stored that readOwned would later reject.
		validateOwnedUri(uri);
		if (DocumentsContract.isTreeUri(selected)) {
			throw new IOException("Choose audio files rather than a storage folder.");
		}
		synchronized (OPERATIONS) {
			SharedPreferences preferences = preferences(context);
			Set<String> owned = readOwned(preferences);
			ContentResolver resolver = context.getContentResolver();
			Persisted persisted = persisted(resolver);
			UriPermission existing = persisted.byUri().get(uri);
			// created means Android holds no persisted grant for this exact URI string, so a
			// failure later in this call may release the grant again.
			boolean created = existing == null;
			// The limit applies only when a new grant would be added; acquiring a URI that already
			// has a grant is allowed even when the table is full.
			if (created && persisted.count() >= MAX_TOTAL_PERSISTED_GRANTS) {
				throw new IOException("Retained document access is full. Remove unused playlist entries or saved playlists, then choose files again. Existing file and folder access has been kept unchanged.");
			}
			// The ownership record is checked for size before any grant is taken, so a full record
			// fails without touching Android's grants.
			if (created && !owned.contains(uri)) {
				Set<String> prospective = new LinkedHashSet<>(owned);
				prospective.add(uri);
				validateOwnedSet(prospective);
			}
			boolean newGrant = false;
			try {
				// An existing grant that lacks read still gets read taken here, but created stays
				// false, so the rollback below leaves it in place.
				if (existing == null || !existing.isReadPermission()) {
					resolver.takePersistableUriPermission(selected, READ);
					newGrant = true;
				}
				if (created && !owned.contains(uri)) {
					owned.add(uri);
					// commit writes synchronously, so a failed save is caught here and the grant
					// taken above is rolled back.
					if (!preferences.edit().putStringSet(OWNED, new LinkedHashSet<>(owned)).commit()) {
						throw new IOException("The document access record could not be saved.");
					}
				}
				synchronized (LEASES) {
					if (lease != null) {
						Lease current = leases.get(lease);
						// An owner whose lease already protects everything needs no change.
						// Otherwise the URI is added and the set is bounded again, which can turn
						// it into a protect-everything lease.
						if (current == null || !current.all()) {
							Set<String> uris = new HashSet<>(current == null ? Set.of() : current.uris());
							uris.add(uri);
							leases.put(lease, boundedLease(uris));
						}
					} else {
						// LEASES is reentrant for this thread, so the nested lock taken inside
						// holdPlaybackReferences does not block.
						holdPlaybackReferences(List.of(new MediaPlaybackQueue.Item(uri, "Audio")));
					}
				}
			} catch (IOException | RuntimeException failure) {
				// Rollback happens only when this call created the grant, so a grant held before
				// the call is never released because of a later error.
				if (created && newGrant) {
					try {
						resolver.releasePersistableUriPermission(selected, READ);
						owned.remove(uri);
						preferences.edit().putStringSet(OWNED, new LinkedHashSet<>(owned)).commit();
					} catch (RuntimeException releaseFailure) {
						failure.addSuppressed(releaseFailure);
					}
				}
				// Every failure, including a runtime one, reaches the caller as an IOException
				// that keeps the original as its cause.
				throw new IOException("Read access could not be retained for this audio file: "
					+ failureMessage(failure), failure);
			}
		}
	}

	/**
	 * Releases only app-owned grants not referenced by any saved playlist.  Broad folder,
	 * write, and user-owned grants are always excluded.
	 */
	public static Cleanup pruneUnused(Context context, MediaPlaylistStore store,
		Set<String> currentUnsaved) throws IOException {
		if (context == null || store == null) {
			throw new IOException("Playlist access storage is unavailable.");
		}
		synchronized (OPERATIONS) {
			SharedPreferences preferences = preferences(context);
			Set<String> owned = readOwned(preferences);
			// With nothing recorded as owned there is nothing to release, so the playlist store is
			// never read.
			if (owned.isEmpty()) {
				return new Cleanup(0, 0, false, "No unused playlist access to release.");
			}
			Set<String> saved = new HashSet<>();
			try {
				MediaPlaylistStore.Listing listing = store.list();
				// Any unreadable playlist could reference an owned URI, so the whole cleanup is
				// skipped rather than risk releasing a grant it needs.
				if (!listing.issues().isEmpty()) {
					return deferred(owned.size(), "A saved playlist could not be read; document access was kept.");
				}
				for (MediaPlaylistStore.Summary summary : listing.playlists()) {
					MediaPlaylistStore.Playlist playlist = store.load(summary.id());
					// A revision that differs from the listing means the playlist was rewritten
					// between list and load, so the collected references may be stale.
					if (playlist.revision() != summary.revision()) {
						return deferred(owned.size(), "Saved playlists changed while checking document access.");
					}
					for (MediaPlaybackQueue.Item item : playlist.items()) {
						if (owned.contains(item.uri())) {
							saved.add(item.uri());
						}
					}
				}
				/* Do not release a saved-playlist grant behind a concurrent deletion/replacement. */
				MediaPlaylistStore.Listing revisit = store.list();
				// The second listing must equal the first. Otherwise a playlist created, deleted
				// or replaced during the scan could hold a URI that was not collected.
				if (!revisit.issues().isEmpty() || !revisit.playlists().equals(listing.playlists())) {
					return deferred(owned.size(), "Saved playlists changed while checking document access.");
				}
			} catch (IOException | RuntimeException failure) {
				return deferred(owned.size(), "Playlist access was kept: " + failureMessage(failure));
			}
			ContentResolver resolver = context.getContentResolver();
			Map<String, UriPermission> persisted = persisted(resolver).byUri();
			Set<String> remaining = new LinkedHashSet<>(owned);
			int released = 0;
			String error = "";
			for (String uri : owned) {
				// An interrupt stops the loop but still saves the record of grants already
				// released.
				if (Thread.currentThread().isInterrupted()) {
					error = "Document access cleanup was interrupted.";
					break;
				}
				UriPermission permission = persisted.get(uri);
				// A recorded URI that has no read grant any more has nothing to release, so it is
				// only removed from the record.
				if (permission == null || !permission.isReadPermission()) {
					remaining.remove(uri);
					continue;
				}
				/* A write grant is not playlist-owned: stop tracking it but never release it. */
				if (permission.isWritePermission()) {
					remaining.remove(uri);
					continue;
				}
				// currentUnsaved may be null, which means no unsaved references need protecting.
				if (saved.contains(uri)
					|| (currentUnsaved != null && currentUnsaved.contains(uri))) {
					continue;
				}
				// Holding LEASES from the protection check through the release means a lease or
				// hold cannot be added for this URI in between.
				synchronized (LEASES) {
					if (protectedInMemory(uri)) {
						continue;
					}
					try {
						resolver.releasePersistableUriPermission(Uri.parse(uri), READ);
						remaining.remove(uri);
						released++;
					} catch (RuntimeException releaseFailure) {
						if (error.isEmpty()) {
							error = failureMessage(releaseFailure);
						}
					}
				}
			}
			// The record is written only when something changed. If that write fails, released
			// grants stay released but may remain in the record.
			if (!remaining.equals(owned)
				&& !preferences.edit().putStringSet(OWNED, remaining).commit()) {
				return new Cleanup(released, remaining.size(), true,
					"Document access was checked, but cleanup bookkeeping could not be saved.");
			}
			return new Cleanup(released, remaining.size(), !error.isEmpty(),
				error.isEmpty()
					? released + " unused audio document access grant(s) released."
					: "Some document access was kept: " + error);
		}
	}

	/**
	 * Callers must hold LEASES. Expired holds are removed first, so a hold taken at 10,000 ms no
	 * longer protects its URI from 130,000 ms on.
	 */
	private static boolean protectedInMemory(String uri) {
		long now = SystemClock.elapsedRealtime();
		expireBridge(now);
		if (now < deferCleanupUntil || playbackBridge.containsKey(uri)) {
			return true;
		}
		for (Lease lease : leases.values()) {
			if (lease.all() || lease.uris().contains(uri)) {
				return true;
			}
		}
		// Items in the current playback service queue are protected even when no lease or hold
		// names them.
		for (MediaPlaybackQueue.Item item : MediaPlaybackService.queueSnapshot().items()) {
			if (item.uri().equals(uri)) {
				return true;
			}
		}
		return false;
	}

	private static void expireBridge(long now) {
		playbackBridge.entrySet().removeIf(entry -> entry.getValue() <= now);
	}

	/**
	 * Sums only the URI lengths, not map overhead; holdPlaybackReferences compares this total
	 * against MAX_CHARACTERS.
	 */
	private static int bridgeCharacters() {
		int characters = 0;
		for (String uri : playbackBridge.keySet()) {
			characters += uri.length();
		}
		return characters;
	}

	/**
	 * A null or empty request gives a lease that protects nothing. Too many URIs or too many
	 * characters gives a lease with all set, which protects every URI.
	 */
	private static Lease boundedLease(Set<String> requested) {
		if (requested == null || requested.isEmpty()) {
			return new Lease(Set.of(), false);
		}
		if (requested.size() > MAX_OWNED) {
			return new Lease(Set.of(), true);
		}
		Set<String> uris = new HashSet<>();
		int characters = 0;
		for (String uri : requested) {
			if (uri == null) {
				continue;
			}
			// Comparing against the remaining budget avoids integer overflow, because characters
			// never exceeds MAX_CHARACTERS; at 1,048,000 used, a 600-character URI is over the 576
			// that remain.
			if (uri.length() > MAX_CHARACTERS - characters) {
				return new Lease(Set.of(), true);
			}
			characters += uri.length();
			uris.add(uri);
		}
		// The stored set is an immutable copy, so later changes to the caller's set do not change
		// the lease.
		return new Lease(Set.copyOf(uris), false);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getApplicationContext()
			.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static Set<String> readOwned(SharedPreferences preferences) throws IOException {
		// Reading through getAll lets a value of the wrong type be reported as an IOException
		// instead of a ClassCastException from getStringSet.
		Object stored = preferences.getAll().get(OWNED);
		if (stored == null) {
			return new LinkedHashSet<>();
		}
		if (!(stored instanceof Set<?> values)) {
			throw new IOException("Playlist document access records could not be read. Existing access was kept.");
		}
		Set<String> owned = new LinkedHashSet<>();
		// The size is checked before looping, so a huge stored set is rejected without validating
		// each entry.
		if (values.size() > MAX_OWNED) {
			throw new IOException("Playlist document access records exceed their safe limit.");
		}
		for (Object value : values) {
			if (!(value instanceof String uri)) {
				throw new IOException("Invalid playlist document access record.");
			}
			validateOwnedUri(uri);
			owned.add(uri);
		}
		validateOwnedSet(owned);
		return owned;
	}

	/**
	 * The same overflow-safe character budget as boundedLease, but an over-limit set here is
	 * rejected instead of widened.
	 */
	private static void validateOwnedSet(Set<String> owned) throws IOException {
		if (owned.size() > MAX_OWNED) {
			throw new IOException("Too many retained audio documents. Close unused drafts and retry.");
		}
		int characters = 0;
		for (String uri : owned) {
			if (uri.length() > MAX_CHARACTERS - characters) {
				throw new IOException("Retained audio document references are full. Close unused drafts and retry.");
			}
			characters += uri.length();
		}
	}

	private static void validateOwnedUri(String uri) throws IOException {
		MediaPlaylistStore.validateItems(List.of(new MediaPlaybackQueue.Item(uri, "Audio")));
		Uri parsed = Uri.parse(uri);
		// Only single content documents may be recorded; tree URIs are folder grants, which
		// cleanup must never release.
		if (!"content".equals(parsed.getScheme()) || DocumentsContract.isTreeUri(parsed)) {
			throw new IOException("Invalid playlist-owned document access record.");
		}
	}

	private static Persisted persisted(ContentResolver resolver) throws IOException {
		try {
			Map<String, UriPermission> permissions = new HashMap<>();
			List<UriPermission> all = resolver.getPersistedUriPermissions();
			for (UriPermission permission : all) {
				String uri = permission.getUri().toString();
				/* When the same URI appears more than once, prefer the write grant. */
				if (permissions.get(uri) == null || permission.isWritePermission()) {
					permissions.put(uri, permission);
				}
			}
			// count is the raw list length including duplicates, which is the figure
			// MAX_TOTAL_PERSISTED_GRANTS is checked against.
			return new Persisted(permissions, all.size());
		} catch (RuntimeException failure) {
			throw new IOException("Android's retained document access could not be checked.", failure);
		}
	}

	/**
	 * A deferred cleanup releases nothing and reports every owned URI as retained.
	 */
	private static Cleanup deferred(int retained, String message) {
		return new Cleanup(0, retained, true, message);
	}

	private static String failureMessage(Throwable failure) {
		String message = failure.getMessage();
		// A null or blank message falls back to the exception's simple class name, so user
		// messages are never left empty.
		return message == null || message.isBlank() ? failure.getClass().getSimpleName() : message;
	}

	/**
	 * When all is true the lease protects every URI, and uris is left empty.
	 */
	private record Lease(Set<String> uris, boolean all) {
	}

	private record Persisted(Map<String, UriPermission> byUri, int count) {
	}

	/**
	 * retained is the size of the ownership record after cleanup. deferred is true whenever access
	 * was kept because of an error, a change in the store or an interrupt.
	 */
	public record Cleanup(int released, int retained, boolean deferred, String detail) {
	}
}
