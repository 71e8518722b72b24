/*
 * The app's start: the single toolspace slot holds a browser of primary shared storage, with a
 * folder history driven by taps, the Back button and the list's navigation gestures, and an
 * e-book reader with page and text-size input, chapters and bookmarks. Views are built in code.
 * Disk work runs on one worker thread and its results are posted back to the main thread, where a
 * destroyed activity or a replaced book drops them.
 */
package vip.thatiam.rfs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

/** Storage browser and e-book reader. */
public final class MainActivity extends Activity {
	/**
	 * Worker results are posted to the main looper through this handler. It is static, so it
	 * outlives any one activity, and every posted block checks isDestroyed before it touches
	 * views.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/** One daemon worker serialises all disk work of the browser and the reader. */
	static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
		// A daemon thread does not keep the JVM from exiting. The name labels the thread in thread
		// dumps.
		Thread thread = new Thread(runnable, "RFS files");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Every NavigationHistory built here gets this capacity, whether it is new or restored from
	 * saved state.
	 */
	private static final int HISTORY_CAPACITY = 64;
	/** Request code of the system's document-tree picker. */
	private static final int PICK_TREE = 71;
	/**
	 * One file index for the process; every change made through the browser and every return to
	 * the foreground drop it.
	 */
	static final SearchIndexRepository SEARCH = new SearchIndexRepository();
	/** The text editor opens and keeps files of at most this many UTF-8 bytes. */
	static final int EDITOR_LIMIT_BYTES = 64 * 1024;
	/** A second press of the same dial key within this time cycles to its next character. */
	private static final long MULTI_TAP_MILLIS = 1_000L;
	/** The dial's keys, three to a row. */
	private static final String[] DIAL_KEYS = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };

	/**
	 * Work runs on WORKER and returns an untyped result. run() turns an IOException or
	 * RuntimeException into a status message instead of calling Done. Each Done casts the result
	 * back to whatever its Work returned, so the two must agree.
	 */
	@FunctionalInterface interface Work { Object run() throws IOException; }
	/**
	 * Done runs on the main thread, and only while the activity is not destroyed.
	 */
	@FunctionalInterface interface Done { void accept(Object result); }

	private FileRepository files;
	private ToolspaceRegistry toolspaces;
	private ClipboardRepository clipboard;
	private StorageBackendRegistry backends;
	/** The entry that Copy or Move remembered for Paste here, or null. */
	private FileRepository.FileEntry pending;
	/**
	 * This is true when pending came from Move and false when it came from Copy. paste() reads it
	 * together with pending.
	 */
	private boolean pendingMove;
	private EbookBookmarkStore bookmarks;
	private File root;
	/**
	 * Folder paths are stored as strings; current() is the folder on screen. It stays null until
	 * start() builds it or onCreate restores it from saved state.
	 */
	private NavigationHistory<String> history;
	/**
	 * This holds every page listed so far for the current folder: loadFolder clears it and
	 * loadPage appends each page.
	 */
	private final List<FileRepository.FileEntry> entries = new ArrayList<>();
	/**
	 * An empty cursor means no further page. A non-empty cursor adds a "More" row at index
	 * entries.size().
	 */
	private String nextCursor = "";
	/** Shown instead of the entry count once the folder has been listed again, or null. */
	private String listedMessage;
	/**
	 * These are chosen once in onCreate from the night-mode bit of the configuration and used for
	 * every view built in code.
	 */
	private int foreground, background;
	private TextView titleView, statusView;
	private RfsNavigationListView list;
	private BaseAdapter adapter;
	private WebView web;
	/** What the shown screen's own Back does; the system Back runs it. */
	private Runnable back;
	/**
	 * The callback reads the back field each time it fires, so the screen that set back most
	 * recently handles the system Back.
	 */
	private final OnBackInvokedCallback backCallback = () -> back.run();

	/** The open book, the file and the size and time it had when it was opened. */
	ReaderBook book;
	/**
	 * The file, its byte size and its modified time are captured when the book opens and handed to
	 * every bookmark added, so a bookmark records the state of the file it was made on.
	 */
	private File bookFile;
	private long bookBytes, bookModified;
	/**
	 * section and page are zero-based, and page counts within its section. pages holds the page
	 * count from the last render. textZoom is a percentage and survives closing and reopening
	 * books while the activity lives.
	 */
	int section, page, pages, textZoom = 100;

	/**
	 * While the editor is not shown this field is null; change() uses that to decide whether to
	 * list the folder again.
	 */
	private EditText editor;
	/**
	 * The tracker keeps a running UTF-8 byte count of the editor text, used by the input filter
	 * and the byte counter.
	 */
	private Utf8EditTracker tracker;
	private TextView editorStatus;
	/**
	 * There are twelve buttons, in DIAL_KEYS order; labelDial indexes this list and DIAL_KEYS in
	 * parallel.
	 */
	private final List<Button> dialKeys = new ArrayList<>();
	private boolean upper;
	/** The key whose cycle is open, with the time and cursor of its last character, or null. */
	private String cycleKey;
	/**
	 * cycleTime is the uptime in milliseconds of the last dial press. cycleIndex is the position
	 * within the key's characters. cycleEnd is the cursor just after the character typed last.
	 */
	private long cycleTime;
	private int cycleIndex, cycleEnd;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With this registration at default priority, the system Back gesture runs back.run()
		// instead of finishing the activity directly; onDestroy unregisters it.
		getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
				OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
		toolspaces = new ToolspaceRegistry(this);
		files = FileRepository.forApplication(this);
		clipboard = new ClipboardRepository(files);
		backends = new StorageBackendRegistry(this);
		bookmarks = new EbookBookmarkStore(new File(getFilesDir(), "bookmarks.bin"));
		// The night-mode bit of uiMode picks between the dark and light ink and paper colours.
		boolean night = (getResources().getConfiguration().uiMode
				& Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		foreground = getColor(night ? R.color.ink_dark : R.color.ink);
		background = getColor(night ? R.color.paper_dark : R.color.paper);
		// The history is restored only when a folder was saved. Otherwise start() later creates a
		// fresh history at the storage root.
		if (savedInstanceState != null && savedInstanceState.getString("rfs.folder") != null) {
			history = new NavigationHistory<>(HISTORY_CAPACITY,
					savedInstanceState.getString("rfs.folder"),
					savedInstanceState.getStringArrayList("rfs.back"),
					savedInstanceState.getStringArrayList("rfs.forward"));
		}
		start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Files may have changed while the app was away, so the index is dropped on every resume.
		SEARCH.invalidateFiles();
		// The screen is rebuilt only when no root is known yet or access has been withdrawn.
		// Otherwise the current screen, including an open book or editor, stays as it is.
		if (root == null || !files.hasAllFilesAccess()) start();
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// history is still null when access was never granted, so there is no folder to save.
		if (history == null) return;
		outState.putString("rfs.folder", history.current());
		// The history entries are copied into ArrayLists because putStringArrayList takes only
		// ArrayList.
		outState.putStringArrayList("rfs.back", new ArrayList<>(history.backEntries()));
		outState.putStringArrayList("rfs.forward", new ArrayList<>(history.forwardEntries()));
	}

	@Override
	protected void onDestroy() {
		getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
		// The book is handed to the closer and the field is cleared, so any worker result still in
		// flight sees book != shown and drops itself.
		EbookResourceCloser.closeLater(book);
		book = null;
		super.onDestroy();
	}

	/** Opens the one toolspace slot, or the access prompt while All files access is missing. */
	private void start() {
		// Without access, the root is forgotten so that onResume calls start() again once the user
		// returns from settings.
		if (!files.hasAllFilesAccess()) {
			root = null;
			showAccessPrompt();
			return;
		}
		// Only a slot whose root key equals ROOT_KEY opens the browser.
		for (ToolspaceRegistry.Slot slot : toolspaces.all()) {
			if (!ToolspaceRegistry.ROOT_KEY.equals(slot.rootKey())) continue;
			try {
				// files.root() may throw IllegalStateException; the access prompt is then shown
				// with the error in its status line.
				root = files.root();
			} catch (IllegalStateException error) {
				showAccessPrompt();
				status(failureMessage(error));
				return;
			}
			// An existing history, restored or built earlier, is kept, so coming back to the app
			// returns to the same folder.
			if (history == null) history = new NavigationHistory<>(HISTORY_CAPACITY, root.getPath());
			showBrowser();
		}
	}

	private void showAccessPrompt() {
		LinearLayout screen = screen("RFS");
		screen.addView(text("RFS needs All files access to browse shared storage.", 16));
		button(screen, "Open All files access settings", () -> {
			try {
				// The package: URI opens the settings page for this app. A device without that
				// screen raises ActivityNotFoundException, which is reported in the status line.
				startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
						Uri.parse("package:" + getPackageName())));
			} catch (ActivityNotFoundException error) {
				status(failureMessage(error));
			}
		});
		// The status line is added last, so status() has a view to write into.
		addStatus(screen);
	}

	// ----- Browser -----

	private void showBrowser() {
		// screen() resets titleView, statusView and back. The browser then installs its own back
		// handler further down.
		LinearLayout screen = screen(browserTitle());
		list = new RfsNavigationListView(this);
		adapter = new BaseAdapter() {
			// With 100 entries and a non-empty cursor the count is 101, and row 100 is "More".
			@Override public int getCount() { return entries.size() + (nextCursor.isEmpty() ? 0 : 1); }
			@Override public Object getItem(int position) { return position; }
			@Override public long getItemId(int position) { return position; }
			// The convert view is ignored, so a new row is built on every call.
			@Override public View getView(int position, View convert, ViewGroup parent) {
				if (position >= entries.size()) return row("More", "");
				FileRepository.FileEntry entry = entries.get(position);
				// Folders get a trailing slash and no size line.
				return row(entry.isDirectory() ? entry.name() + "/" : entry.name(),
						entry.isDirectory() ? "" : entry.size() + " bytes");
			}
		};
		list.setAdapter(adapter);
		// activate() also handles a tap on the "More" row.
		list.setOnItemClickListener((parent, view, index, id) -> activate(index));
		list.setOnItemLongClickListener((parent, view, index, id) -> {
			// A long press on the "More" row returns false, so no action dialog opens for it.
			if (index < 0 || index >= entries.size()) return false;
			offerActions(entries.get(index));
			return true;
		});
		// The list receives the current folder, a check that no book is open, and a handler for
		// its gesture commands.
		list.configureNavigationGestures(history::current, () -> book == null, command -> {
			switch (command) {
				case BACK -> { if (history.back()) loadFolder(); }
				case FORWARD -> { if (history.forward()) loadFolder(); }
				// One page scroll is the list height minus 32dp, but at least 48dp, animated over
				// 200 ms. For example, a 600px list at density 2 scrolls max(96, 600 - 64) =
				// 536px.
				case PAGE_UP -> list.smoothScrollBy(-Math.max(dp(48), list.getHeight() - dp(32)), 200);
				case PAGE_DOWN -> list.smoothScrollBy(Math.max(dp(48), list.getHeight() - dp(32)), 200);
				case TOP -> list.setSelection(0);
				// END selects the last row, which may be "More". The max keeps an empty list at 0
				// instead of -1.
				case END -> list.setSelection(Math.max(0, adapter.getCount() - 1));
			}
		});
		// A zero height with weight 1 lets the list fill the space between the title and the
		// button rows.
		screen.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout buttons = row();
		button(buttons, "Back", () -> { if (history.back()) loadFolder(); });
		button(buttons, "Paste here", this::paste);
		button(buttons, "New folder", this::askNewFolder);
		button(buttons, "Search", this::askSearch);
		screen.addView(buttons);
		buttons = row();
		button(buttons, "Clipboard", this::showClipboard);
		button(buttons, "Folders", this::showFolders);
		button(buttons, "Media", () -> startActivity(new Intent(this, MediaLibraryActivity.class)));
		screen.addView(buttons);
		addStatus(screen);
		// In the browser, Back steps back through the folder history and finishes the activity
		// only when there is no earlier folder.
		back = () -> { if (history.back()) loadFolder(); else finish(); };
		loadFolder();
	}

	private String browserTitle() {
		// The path is taken relative to the storage root. At the root it is empty, giving "/"; for
		// root/Books it gives "/Books".
		String relative = root.toPath().relativize(new File(history.current()).toPath()).toString();
		return "/" + relative;
	}

	/** Lists the history's current folder from its first page. */
	private void loadFolder() {
		// Clearing first and resetting the cursor makes loadPage fetch the folder's first page.
		entries.clear();
		nextCursor = "";
		// titleView may still be null when no screen has been built yet.
		if (titleView != null) titleView.setText(browserTitle());
		loadPage();
	}

	private void loadPage() {
		// The folder, cursor and shown path are captured on the main thread before the work is
		// queued.
		File folder = new File(history.current());
		String cursor = nextCursor;
		String shown = history.current();
		run(() -> files.listPage(folder, cursor, FileRepository.DIRECTORY_PAGE_SIZE), result -> {
			// If the user has moved to another folder meanwhile, the stale page is dropped, so
			// entries never mixes two folders.
			if (!shown.equals(history.current())) return;
			FileRepository.DirectoryPage listed = (FileRepository.DirectoryPage) result;
			entries.addAll(listed.entries());
			nextCursor = listed.nextCursor();
			if (adapter != null) adapter.notifyDataSetChanged();
			// A message left by change() replaces the entry count once, on the first listing after
			// the change, and is then cleared.
			status(listedMessage != null ? listedMessage
					: entries.size() + " entries" + (listed.hasMore() ? ", more below." : "."));
			listedMessage = null;
		});
	}

	private void activate(int index) {
		// The row just after the last entry is "More" while a cursor remains; tapping it lists the
		// next page.
		if (index == entries.size() && !nextCursor.isEmpty()) {
			loadPage();
			return;
		}
		if (index < 0 || index >= entries.size()) return;
		FileRepository.FileEntry entry = entries.get(index);
		if (entry.isDirectory()) {
			// The folder is listed only when visit reports that the history moved.
			if (history.visit(entry.file().getPath())) loadFolder();
		} else openFile(entry);
	}

	private void openFile(FileRepository.FileEntry entry) {
		// EPUB is checked first, by name and MIME type. Plain text then goes to the editor, audio
		// to playback, and anything else to another app.
		if (EpubBook.isEpub(entry.name(), entry.mimeType())) openBook(entry.file());
		else if ("text/plain".equals(entry.mimeType())) openEditor(entry.file());
		else if (entry.mimeType().startsWith("audio/")) {
			try {
				// Playback starts in the foreground service, and then the media library opens on
				// its current-item screen. A RuntimeException from either start is reported in the
				// status line.
				startForegroundService(new Intent(this, MediaPlaybackService.class)
						.setAction(MediaPlaybackService.ACTION_PLAY)
						.putExtra(MediaPlaybackService.EXTRA_URI, entry.uri().toString())
						.putExtra(MediaPlaybackService.EXTRA_NAME, entry.name()));
				startActivity(new Intent(this, MediaLibraryActivity.class)
						.putExtra(MediaLibraryActivity.EXTRA_SCREEN, MediaLibraryActivity.SCREEN_CURRENT));
			} catch (RuntimeException error) {
				status(failureMessage(error));
			}
		} else startOutside(new Intent(Intent.ACTION_VIEW).setDataAndType(entry.uri(), entry.mimeType()),
				entry.name());
	}

	// ----- File actions -----

	private void offerActions(FileRepository.FileEntry entry) {
		// Labels and actions are parallel lists, and the dialog's index picks from both, so every
		// label must be added together with its action.
		List<String> labels = new ArrayList<>(List.of("Copy", "Move", "Rename", "Delete"));
		List<Runnable> actions = new ArrayList<>(List.of(() -> remember(entry, false),
				() -> remember(entry, true), () -> askRename(entry), () -> confirmDelete(entry)));
		// "To clipboard" is offered only for a file the clipboard does not already contain.
		if (!clipboard.contains(entry.file())) {
			labels.add("To clipboard");
			actions.add(() -> change(() -> clipboard.snapshot(entry), "Copied to the RFS Clipboard."));
		}
		labels.add("Share");
		// The chooser wraps an ACTION_SEND carrying the file's URI. The read grant is set on both
		// intents, and startOutside adds it once more.
		actions.add(() -> startOutside(Intent.createChooser(new Intent(Intent.ACTION_SEND)
				.setType(entry.mimeType()).putExtra(Intent.EXTRA_STREAM, entry.uri())
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share " + entry.name())
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), entry.name()));
		// Convert is offered only for image and audio MIME types.
		if (entry.mimeType().startsWith("image/") || entry.mimeType().startsWith("audio/")) {
			labels.add("Convert");
			actions.add(() -> convert(entry));
		}
		String lower = entry.name().toLowerCase(java.util.Locale.ROOT);
		// Tag editing is chosen by file extension, not by MIME type.
		if (lower.endsWith(".flac") || lower.endsWith(".opus") || lower.endsWith(".ogg")) {
			labels.add("Tags");
			actions.add(() -> editTags(entry.file()));
		}
		if (entry.mimeType().startsWith("audio/")) {
			labels.add("Add to playlist");
			actions.add(() -> startActivity(new Intent(this, MediaLibraryActivity.class)
					.putExtra(MediaLibraryActivity.EXTRA_ADD_URI, entry.uri().toString())
					.putExtra(MediaLibraryActivity.EXTRA_ADD_NAME, entry.name())));
		}
		new AlertDialog.Builder(this).setTitle(entry.name())
				.setItems(labels.toArray(new String[0]), (dialog, which) -> actions.get(which).run())
				.setNegativeButton("Cancel", null).show();
	}

	private void remember(FileRepository.FileEntry entry, boolean move) {
		// Nothing is copied here; only the entry and the mode are stored. A later Copy or Move
		// replaces them.
		pending = entry;
		pendingMove = move;
		status((move ? "Move " : "Copy ") + entry.name() + ": open a folder and choose Paste here.");
	}

	private void paste() {
		if (pending == null) {
			status("Choose Copy or Move on an entry first.");
			return;
		}
		// The entry and mode are copied to locals and pending is cleared before the work is
		// queued. A second Paste therefore asks for a new choice, even if this one fails.
		FileRepository.FileEntry source = pending;
		boolean move = pendingMove;
		File folder = new File(history.current());
		pending = null;
		// The destination is the folder shown when Paste here is tapped.
		change(() -> move ? files.moveTo(source, folder) : files.copyTo(source, folder),
				(move ? "Moved " : "Copied ") + source.name() + ".");
	}

	private void askRename(FileRepository.FileEntry entry) {
		// The typed name is passed as it stands; validating it is left to files.rename.
		askText("Rename " + entry.name(), entry.name(), name -> change(() -> files.rename(entry, name),
				"Renamed to " + name + "."));
	}

	private void confirmDelete(FileRepository.FileEntry entry) {
		new AlertDialog.Builder(this).setTitle("Delete " + entry.name() + "?")
				.setMessage(entry.isDirectory() ? "The folder and everything in it will be deleted."
						: "The file will be deleted.")
				.setPositiveButton("Delete", (dialog, which) -> change(() -> files.delete(entry),
						"Deleted " + entry.name() + "."))
				.setNegativeButton("Cancel", null).show();
	}

	private void askNewFolder() {
		// The folder is captured when the dialog opens, so the new folder goes where the dialog
		// was opened, even if the history moves meanwhile.
		File folder = new File(history.current());
		askText("New folder", "", name -> change(() -> files.createDirectory(folder, name),
				"Created " + name + "."));
	}

	/** Runs a change to storage, then forgets the search index and lists the folder again. */
	private void change(Work work, String done) {
		// The index is dropped and the listing refreshed only on success. A failure reaches the
		// status line through run().
		run(work, result -> {
			SEARCH.invalidateFiles();
			// With a book or the editor on screen, only the status line changes. In the browser,
			// the folder is listed again and the message replaces the entry count.
			if (book == null && editor == null) {
				listedMessage = done;
				loadFolder();
			} else status(done);
		});
	}

	private void askSearch() {
		// The root is captured on the main thread for use by the worker.
		File searched = root;
		askText("Search", "", query -> run(() -> {
			// After every invalidation, the next search rebuilds the index on the worker before
			// matching the query.
			if (!SEARCH.hasFileIndex()) SEARCH.rebuildFiles(searched);
			return SEARCH.searchFiles(query);
		}, result -> {
			@SuppressWarnings("unchecked")
			List<SearchIndexRepository.Match> matches = (List<SearchIndexRepository.Match>) result;
			List<String> labels = new ArrayList<>();
			for (SearchIndexRepository.Match match : matches)
				labels.add(match.document().name() + "\n" + match.document().path());
			new AlertDialog.Builder(this).setTitle(matches.size() + " found for " + query)
					.setItems(labels.toArray(new String[0]), (dialog, which) -> {
						SearchIndexRepository.FileDocument found = matches.get(which).document();
						// A folder match opens that folder; a file match opens its parent folder.
						String folder = found.directory() ? found.path() : new File(found.path()).getParent();
						if (history.visit(folder)) loadFolder();
					})
					.setNegativeButton("Close", null).show();
		}));
	}

	private void showClipboard() {
		// The clipboard's item count, byte size and path are read on the worker before the dialog
		// is built.
		run(clipboard::status, result -> {
			ClipboardRepository.Status clip = (ClipboardRepository.Status) result;
			new AlertDialog.Builder(this).setTitle("RFS Clipboard")
					.setMessage(clip.snapshots() + " items, " + clip.bytes() + " bytes\n" + clip.path())
					.setPositiveButton("Open", (dialog, which) -> run(clipboard::ensureDirectory, folder -> {
						if (history.visit(((File) folder).getPath())) loadFolder();
					}))
					.setNeutralButton("Clear", (dialog, which) -> run(
							() -> DestructiveFilePlan.capture(clipboard.directory()), manifest ->
							new AlertDialog.Builder(this).setTitle("Clear the RFS Clipboard?")
									.setMessage("Delete its " + clip.snapshots() + " items?")
									.setPositiveButton("Clear", (confirm, button) -> change(
											() -> clipboard.clearExact((DestructiveFilePlan.Manifest) manifest),
											"The RFS Clipboard is empty."))
									.setNegativeButton("Cancel", null).show()))
					.setNegativeButton("Close", null).show();
		});
	}

	private void showFolders() {
		// The saved document trees are listed on the worker. Trees that cannot be written are
		// marked read only, and tapping an item only dismisses the dialog.
		run(backends::persistedDocumentTrees, result -> {
			List<String> labels = new ArrayList<>();
			for (Object tree : (List<?>) result) {
				StorageBackendRegistry.Root folder = (StorageBackendRegistry.Root) tree;
				labels.add(folder.label() + (folder.writable() ? "" : " (read only)"));
			}
			new AlertDialog.Builder(this).setTitle("Folders")
					.setItems(labels.toArray(new String[0]), null)
					.setPositiveButton("Add", (dialog, which) -> {
						try {
							// The picked tree comes back to onActivityResult under PICK_TREE.
							startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_TREE);
						} catch (ActivityNotFoundException error) {
							status(failureMessage(error));
						}
					})
					.setNegativeButton("Close", null).show();
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other requests, a cancelled picker and a result without data are ignored.
		if (requestCode != PICK_TREE || resultCode != RESULT_OK || data == null) return;
		try {
			// The tree URI is stored together with the grant flags of the result. Security and
			// argument errors are shown in the status line.
			backends.retainDocumentTree(data.getData(), data.getFlags());
			status("Folder added.");
		} catch (SecurityException | IllegalArgumentException error) {
			status(failureMessage(error));
		}
	}

	private void startOutside(Intent intent, String name) {
		try {
			// Every intent sent to another app here gets the read grant, so the receiver can open
			// content URIs.
			startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		} catch (ActivityNotFoundException error) {
			status("No app opens " + name + ".");
		}
	}

	/**
	 * The field is single-line and prefilled with value. OK passes the text as typed, even when it
	 * is empty, and Cancel calls nothing.
	 */
	private void askText(String title, String value, java.util.function.Consumer<String> done) {
		EditText field = new EditText(this);
		field.setSingleLine(true);
		field.setText(value);
		new AlertDialog.Builder(this).setTitle(title).setView(field)
				.setPositiveButton("OK", (dialog, which) -> done.accept(field.getText().toString()))
				.setNegativeButton("Cancel", null).show();
	}

	// ----- Reader -----

	private void openBook(File file) {
		status("Opening " + file.getName() + "...");
		run(() -> {
			// The size and modified time are read before parsing and kept with the book for
			// bookmarks.
			long bytes = file.length(), modified = file.lastModified();
			EpubBook opened = EpubBook.open(file);
			// The three values travel in one array. run() recognises an array led by a ReaderBook
			// and closes that book if the activity has been destroyed before delivery.
			return new Object[] { opened, bytes, modified };
		}, result -> {
			Object[] opened = (Object[]) result;
			// The old book is closed only once the new one has opened, so a failed open leaves the
			// current book in place.
			EbookResourceCloser.closeLater(book);
			book = (ReaderBook) opened[0];
			bookFile = file;
			bookBytes = (Long) opened[1];
			bookModified = (Long) opened[2];
			// A new book starts at its first section, page 0.
			section = 0;
			page = 0;
			showReader();
		});
	}

	private void showReader() {
		// The reader and control heights come from the screen size in dp and the font scale.
		Configuration configuration = getResources().getConfiguration();
		ResponsiveSurfacePolicy.EbookFit fit = ResponsiveSurfacePolicy.ebookFit(
				configuration.screenWidthDp, configuration.screenHeightDp, configuration.fontScale, false);
		LinearLayout screen = screen(book.title());
		web = new WebView(this);
		web.setBackgroundColor(background);
		// The text zoom chosen earlier is applied to each new WebView.
		web.getSettings().setTextZoom(textZoom);
		screen.addView(web, new LinearLayout.LayoutParams(-1, dp(fit.readerHeightDp())));
		LinearLayout controls = row();
		button(controls, "<", () -> turn(-1));
		button(controls, ">", () -> turn(1));
		// Page accepts 1 to pages, and at least 1 even when pages is still 0. The null consumer
		// selects page mode in applyPageInput.
		button(controls, "Page", () -> askNumber("Page", 1, Math.max(1, pages), null));
		// Text size accepts 50 to 300 percent and is applied to the live WebView.
		button(controls, "Size", () -> askNumber("Text size (%)", 50, 300, percent -> {
			textZoom = percent;
			web.getSettings().setTextZoom(percent);
		}));
		button(controls, "Chapters", this::showChapters);
		button(controls, "Mark", this::askBookmark);
		button(controls, "Close", this::closeBook);
		// In the reader, Back closes the book and returns to the browser.
		back = this::closeBook;
		screen.addView(controls, new LinearLayout.LayoutParams(-1, dp(fit.controlsHeightDp())));
		addStatus(screen);
		renderCurrent();
	}

	/** Turns one page, crossing into the neighbouring section at either end. */
	private void turn(int direction) {
		// Going back from page 0 enters the previous section at Integer.MAX_VALUE, which
		// renderCurrent clamps. From section 2 page 0 with 7 pages in section 1, the reader shows
		// section 1 page index 6.
		if (direction < 0) {
			if (page > 0) page--;
			else if (section > 0) {
				section--;
				page = Integer.MAX_VALUE;
			} else return;
		} else {
			// Forward relies on pages from the last render. At either end of the book the method
			// returns without rendering.
			if (page + 1 < pages) page++;
			else if (section + 1 < book.sectionCount()) {
				section++;
				page = 0;
			} else return;
		}
		renderCurrent();
	}

	/** Renders section and page, clamping the page to the section's last one. */
	void renderCurrent() {
		// The book, section, page and colours are captured on the main thread, so the worker reads
		// stable values.
		ReaderBook shown = book;
		int wantedSection = section, wantedPage = page;
		String ink = gray(foreground), paper = gray(background);
		run(() -> {
			int count = shown.pageCount(wantedSection);
			// The page is clamped into the section's range. With 5 pages, a wanted MAX_VALUE
			// becomes 4; with 0 pages, max(0, -1) gives 0.
			int index = Math.max(0, Math.min(wantedPage, count - 1));
			return new Object[] { count, index, shown.renderPage(wantedSection, index, ink, paper) };
		}, result -> {
			// The result is dropped if the book was closed or replaced while the page rendered.
			if (book != shown) return;
			Object[] rendered = (Object[]) result;
			// pages and page take the counted and clamped values, so later turns and page input
			// see the real range.
			pages = (Integer) rendered[0];
			page = (Integer) rendered[1];
			web.loadDataWithBaseURL(null, (String) rendered[2], "text/html", "utf-8", null);
			titleView.setText(book.title() + " - " + book.sectionLabel(section)
					+ " - page " + (page + 1) + " of " + pages);
		});
	}

	private void askNumber(String title, int minimum, int maximum, @Nullable IntConsumer changeFontSize) {
		LinearLayout body = column();
		EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(IntegerCapture.maximumDigits(maximum)) });
		body.addView(input);
		TextView status = text(minimum + " to " + maximum + ". OK or # applies.", 14);
		body.addView(status);
		// OK is given no listener here and is wired after show(). The dialog then stays open when
		// the input is rejected, because applyPageInput dismisses it only on a valid value.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(body)
				.setPositiveButton("OK", null).setNegativeButton("Cancel", null).show();
		Runnable apply = new PageInputRunnable(this, dialog, book, input, minimum, maximum, status,
				changeFontSize);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> apply.run());
		// The # key applies the input on key up. Both key down and key up are consumed, so # is
		// never typed into the field.
		input.setOnKeyListener((view, code, event) -> {
			if (code != KeyEvent.KEYCODE_POUND) return false;
			if (event.getAction() == KeyEvent.ACTION_UP) apply.run();
			return true;
		});
	}

	/**
	 * Applies a typed page (1-based, in the current section) or text size. A bad value stays in
	 * the dialog with its reason; a book closed or replaced meanwhile is left alone.
	 */
	static void applyPageInput(MainActivity activity, AlertDialog dialog, ReaderBook book,
			EditText input, int minimum, int maximum, TextView status, IntConsumer changeFontSize) {
		// If the reader now shows another book or none, the typed value is discarded with the
		// dialog.
		if (activity.book != book) {
			dialog.dismiss();
			return;
		}
		IntegerCapture.Result result = IntegerCapture.parse(input.getText().toString(), minimum, maximum);
		if (!result.isSuccess()) {
			status.setText(result.error());
			return;
		}
		dialog.dismiss();
		if (changeFontSize != null) changeFontSize.accept(result.value());
		else {
			// The typed page is 1-based; 3 becomes index 2, and renderCurrent clamps it to the
			// section's page count.
			activity.page = result.value() - 1;
			activity.renderCurrent();
		}
	}

	private void askBookmark() {
		// The book, file and position are captured when Mark is tapped, so the bookmark records
		// that page even if the user reads on before pressing OK.
		ReaderBook marked = book;
		File file = bookFile;
		long bytes = bookBytes, modified = bookModified;
		int markedSection = section, markedPage = page;
		// The suggested name is the section label and the 1-based page, for example "label, page
		// 5".
		askText("Bookmark name", book.sectionLabel(section) + ", page " + (page + 1), typed ->
				run(() -> bookmarks.add(file, bytes, modified, markedSection, markedPage, 0, typed),
						added -> { if (book == marked) status("Bookmark added."); }));
	}

	/** Lists the sections, then this book's bookmarks; a long press on a bookmark edits it. */
	private void showChapters() {
		// The book and file are captured, so a result arriving after the book changed is dropped.
		ReaderBook shown = book;
		File file = bookFile;
		run(() -> bookmarks.forBook(file), result -> {
			if (book != shown) return;
			@SuppressWarnings("unchecked")
			List<EbookBookmarkStore.Bookmark> marks = (List<EbookBookmarkStore.Bookmark>) result;
			List<String> labels = new ArrayList<>();
			// Sections come first, then bookmarks, so an index below sections is a section and the
			// rest map to marks[index - sections].
			for (int i = 0; i < book.sectionCount(); i++) labels.add(book.sectionLabel(i));
			for (EbookBookmarkStore.Bookmark mark : marks)
				labels.add("Bookmark: " + mark.name() + " (section " + (mark.chapter() + 1)
						+ ", page " + (mark.page() + 1) + ")");
			int sections = book.sectionCount();
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Chapters")
					.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels),
							(chosen, index) -> {
								// A section opens at its first page.
								if (index < sections) goTo(index, 0);
								else {
									EbookBookmarkStore.Bookmark mark = marks.get(index - sections);
									// goTo ignores a chapter outside the book, and renderCurrent
									// clamps the page.
									goTo(mark.chapter(), mark.page());
								}
							})
					.setNegativeButton("Cancel", null).show();
			// Only bookmark rows respond to a long press; section rows return false.
			dialog.getListView().setOnItemLongClickListener((parent, view, index, id) -> {
				if (index < sections) return false;
				dialog.dismiss();
				editBookmark(marks.get(index - sections));
				return true;
			});
		});
	}

	private void goTo(int targetSection, int targetPage) {
		// An out-of-range section is ignored and leaves the position unchanged.
		if (targetSection < 0 || targetSection >= book.sectionCount()) return;
		section = targetSection;
		page = targetPage;
		renderCurrent();
	}

	private void editBookmark(EbookBookmarkStore.Bookmark mark) {
		EditText name = new EditText(this);
		name.setSingleLine(true);
		name.setText(mark.name());
		new AlertDialog.Builder(this).setTitle(mark.name()).setView(name)
				.setPositiveButton("Rename", (dialog, which) -> {
					String typed = name.getText().toString();
					// Renaming and deleting run on the worker and report their outcome in the
					// status line; the open chapter list is not refreshed.
					run(() -> {
						bookmarks.rename(mark, typed);
						return "Bookmark renamed.";
					}, this::status);
				})
				.setNeutralButton("Delete", (dialog, which) -> run(() -> {
					bookmarks.delete(mark);
					return "Bookmark deleted.";
				}, this::status))
				.setNegativeButton("Cancel", null).show();
	}

	private void closeBook() {
		// web is cleared along with book, and the browser is rebuilt on the unchanged history, so
		// the same folder returns.
		EbookResourceCloser.closeLater(book);
		book = null;
		web = null;
		showBrowser();
	}

	// ----- Converters and tags -----

	/**
	 * Pins the source, asks for a target and a new name beside it, converts a private copy into a
	 * private output and publishes that without replacing anything. The original is never
	 * touched; Cancel stops the work at its next check.
	 */
	private void convert(FileRepository.FileEntry entry) {
		File source = entry.file();
		boolean audio = entry.mimeType().startsWith("audio/");
		// The control is shared by the Cancel and Back buttons and by the checks the worker makes
		// during inspection, copying and conversion.
		ConversionControl control = new ConversionControl();
		LinearLayout screen = screen("Convert " + entry.name());
		// An empty view with weight 1 pushes the status line and buttons to the bottom of the
		// screen.
		screen.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1));
		addStatus(screen);
		LinearLayout buttons = row();
		button(buttons, "Cancel", () -> {
			// "Cancelling..." is shown only when cancel() reports that the cancellation took
			// effect.
			if (control.cancel()) status("Cancelling...");
		});
		// Back cancels any running work before returning to the browser.
		back = () -> {
			control.cancel();
			showBrowser();
		};
		button(buttons, "Back", back);
		screen.addView(buttons);
		status("Checking " + entry.name() + "...");
		File storage = root;
		run(() -> {
			// The source is pinned first. Audio targets come from inspecting the stream; image
			// targets are every value, once the image has been checked.
			ConversionFiles.Source pinned = ConversionFiles.inspect(storage, source, control::check);
			List<?> targets = audio ? NativeAudioConverter.inspect(source).targets()
					: checkedImageTargets(source);
			return new Object[] { pinned, targets };
		}, result -> {
			Object[] inspected = (Object[]) result;
			List<?> targets = (List<?>) inspected[1];
			List<String> labels = new ArrayList<>();
			// Audio targets show their own label; image targets show their enum name.
			for (Object target : targets) labels.add(target instanceof NativeAudioConverter.Target sound
					? sound.label() : target.toString());
			status("Choose what " + entry.name() + " becomes.");
			new AlertDialog.Builder(this).setTitle("Convert to")
					.setItems(labels.toArray(new String[0]), (dialog, which) -> {
						Object target = targets.get(which);
						// The extension of the chosen target feeds both the suggested name and the
						// output file.
						String extension = target instanceof NativeAudioConverter.Target sound
								? sound.extension() : ((NativeImageConverter.Target) target).extension();
						askText("New file name", ConversionFiles.suggestedName(source, extension),
								name -> runConversion((ConversionFiles.Source) inspected[0], target,
										name, extension, control));
					})
					.setNegativeButton("Cancel", null).show();
		});
	}

	/**
	 * inspect serves only as a check here: an image it rejects throws IOException before any
	 * target is offered.
	 */
	private static List<NativeImageConverter.Target> checkedImageTargets(File source) throws IOException {
		NativeImageConverter.inspect(source);
		return List.of(NativeImageConverter.Target.values());
	}

	private void runConversion(ConversionFiles.Source pinned, Object target, String name,
			String extension, ConversionControl control) {
		File storage = root;
		// The private copy and output live under the cache directory and share one random UUID per
		// run.
		File work = new File(getCacheDir(), "conversion");
		String id = java.util.UUID.randomUUID().toString();
		File copy = new File(work, id + ".source"), output = new File(work, id + "." + extension);
		status("Converting...");
		run(() -> {
			// The destination is resolved before any copying, so a bad name fails before work
			// starts.
			File destination = ConversionFiles.destination(storage, pinned, name, extension);
			// The conversion folder is created on demand, and a failure to create it stops the run
			// with an IOException.
			if (!work.isDirectory() && !work.mkdirs())
				throw new IOException("The private conversion folder could not be created.");
			try {
				// The conversion reads a private snapshot of the pinned source instead of the
				// shared file.
				ConversionFiles.snapshot(storage, pinned, copy, control::check);
				if (target instanceof NativeAudioConverter.Target sound) {
					NativeAudioConverter.convert(copy, output, sound, new NativeAudioConverter.Control() {
						@Override public void onProgress(long processedUs, long totalUs) {
							// Microseconds become milliseconds. For example, 2_500_000 of
							// 10_000_000 reads "2500 ms of 10000 ms"; without a known total, only
							// the processed part is shown.
							String done = processedUs / 1000 + " ms" + (totalUs > 0 ? " of " + totalUs / 1000 + " ms" : "");
							// Progress is posted from the worker and skipped once the activity is
							// destroyed.
							MAIN.post(() -> { if (!isDestroyed()) status("Converted " + done + "."); });
						}
						@Override public void checkCancelled() throws IOException {
							control.check();
						}
					});
				} else NativeImageConverter.convert(copy, output, (NativeImageConverter.Target) target,
						() -> control.phase() == ConversionControl.Phase.CANCELLED);
				// The source is checked against its pin after conversion, before anything is
				// published.
				ConversionFiles.verify(storage, pinned, control::check);
				// Commit begins only after the conversion and the verification have passed.
				control.beginCommit();
				// The approval check throws if the destination already exists, so publishing never
				// replaces a file.
				files.writeAtomic(destination, true, approved -> {
					if (approved.exists()) throw new IOException("That name is already in use.");
				}, out -> ConversionFiles.copy(output, out, control::check));
				control.done();
				return destination.getName();
			} finally {
				// The private copy and output are deleted on every exit, including failures and
				// cancellation.
				copy.delete();
				output.delete();
			}
		}, published -> {
			// On success the index is dropped and the browser reopens with the published name as
			// its message.
			SEARCH.invalidateFiles();
			listedMessage = "Converted into " + published + ". The original is unchanged.";
			showBrowser();
		});
	}

	/** Shows FLAC or Ogg Opus comments as NAME=value lines and saves the edited lines. */
	private void editTags(File file) {
		run(() -> AudioMetadata.read(file), result -> {
			AudioMetadata.Document document = (AudioMetadata.Document) result;
			StringBuilder lines = new StringBuilder();
			// Each field becomes one NAME=value line, in the document's order.
			for (AudioMetadata.Field field : document.fields())
				lines.append(field.name()).append('=').append(field.value()).append('\n');
			EditText field = new EditText(this);
			field.setText(lines);
			new AlertDialog.Builder(this).setTitle("Tags of " + file.getName()).setView(field)
					.setPositiveButton("Save", (dialog, which) -> {
						String edited = field.getText().toString();
						change(() -> {
							List<AudioMetadata.Field> fields = new ArrayList<>();
							// Blank lines are skipped, and any other line without '=' fails the
							// whole save. The split is at the first '=', so "TITLE=a=b" gives name
							// TITLE and value "a=b".
							for (String line : edited.split("\n")) {
								if (line.isBlank()) continue;
								int equals = line.indexOf('=');
								if (equals < 0) throw new IOException("Each line must be NAME=value: " + line);
								fields.add(new AudioMetadata.Field(line.substring(0, equals), line.substring(equals + 1)));
							}
							AudioMetadata.validateFields(fields);
							// The write is atomic, and its check compares the file against the
							// document read earlier before the new tags are written.
							files.writeAtomic(file, true, target -> AudioMetadata.verifyUnchanged(target, document),
									out -> AudioMetadata.write(file, document, fields, out));
							// The fields are returned only as the work's result; change() ignores
							// it and shows its fixed message.
							return fields;
						}, "Saved the tags of " + file.getName() + ".");
					})
					.setNegativeButton("Cancel", null).show();
		});
	}

	// ----- Text editor -----

	private void openEditor(File file) {
		status("Opening " + file.getName() + "...");
		// At most EDITOR_LIMIT_BYTES are read; any error from the read goes to the status line.
		run(() -> files.readUtf8Text(file, EDITOR_LIMIT_BYTES), text -> showEditor(file, (String) text));
	}

	/** Title, the text, an editing row with the byte count, Save and Back, then the dial. */
	private void showEditor(File file, String text) {
		Configuration configuration = getResources().getConfiguration();
		// The title, editing row and dial heights are taken from the screen height and font scale.
		ResponsiveSurfacePolicy.Layout layout = ResponsiveSurfacePolicy.calculate(
				configuration.screenHeightDp, configuration.fontScale, true, true, true);
		LinearLayout screen = screen(file.getName());
		titleView.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(layout.titleHeightDp())));
		// Each editor session gets a fresh tracker.
		tracker = new Utf8EditTracker();
		editor = new EditText(this);
		editor.setTextColor(foreground);
		editor.setGravity(android.view.Gravity.TOP);
		// Keeps only the longest part of an insertion whose UTF-8 bytes fit under the limit.
		editor.setFilters(new InputFilter[] { (source, start, end, destination, destinationStart, destinationEnd) -> {
			// The filter asks the tracker how much of the insertion fits. Returning null keeps all
			// of it; otherwise only the fitting prefix is inserted.
			Utf8TextBounds.ReplacementFit fit = tracker.fitReplacement(destination, destinationStart,
					destinationEnd, source, start, end, EDITOR_LIMIT_BYTES);
			return fit.acceptsAll(end) ? null : source.subSequence(start, fit.acceptedSourceEnd());
		} });
		// The text watcher is not yet attached at this point, so the tracker is reset explicitly
		// to match the loaded text.
		editor.setText(text);
		tracker.reset(editor.getText());
		// The watcher keeps the tracker in step with every edit and refreshes the byte counter.
		editor.addTextChangedListener(new android.text.TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				tracker.beforeTextChanged(s, start, count, after);
			}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				tracker.onTextChanged(s, start, before, count);
				showByteCount();
			}
			@Override public void afterTextChanged(android.text.Editable s) {}
		});
		screen.addView(editor, new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout editing = row();
		editorStatus = text("", 14);
		// The byte counter takes weight 2 against weight 1 for each button.
		editing.addView(editorStatus, new LinearLayout.LayoutParams(0, -1, 2));
		button(editing, "Save", () -> {
			// The text is captured on the main thread before the atomic write runs on the worker.
			String saved = editor.getText().toString();
			run(() -> {
				files.writeUtf8TextAtomic(file, saved);
				return "Saved " + file.getName() + ".";
			}, this::status);
		});
		// Clearing editor makes change() list folders again and stops the byte counter from
		// writing.
		back = () -> {
			editor = null;
			showBrowser();
		};
		button(editing, "Back", back);
		screen.addView(editing, new LinearLayout.LayoutParams(-1, dp(layout.editingRowHeightDp())));
		LinearLayout dial = column();
		dialKeys.clear();
		// Twelve keys give four rows of three, each row sharing the dial's height equally.
		for (int rowStart = 0; rowStart < DIAL_KEYS.length; rowStart += 3) {
			LinearLayout keyRow = row();
			for (int i = rowStart; i < rowStart + 3; i++) {
				String key = DIAL_KEYS[i];
				// The buttons start without labels; labelDial fills them in from the current case.
				dialKeys.add(button(keyRow, "", () -> dialKey(key)));
			}
			dial.addView(keyRow, new LinearLayout.LayoutParams(-1, 0, 1));
		}
		screen.addView(dial, new LinearLayout.LayoutParams(-1, dp(layout.dialHeightDp())));
		addStatus(screen);
		// Every new editor starts in lower case with no open cycle.
		upper = false;
		cycleKey = null;
		labelDial();
		showByteCount();
	}

	private void labelDial() {
		for (int i = 0; i < DIAL_KEYS.length; i++)
			dialKeys.get(i).setText(DoallpadTextKeyMap.face(DIAL_KEYS[i], upper, upper ? "abc" : "ABC", "END"));
	}

	private void showByteCount() {
		// Nothing is updated while the editor is closed.
		if (editor != null) editorStatus.setText(tracker.byteCount(editor.getText()) + " of "
				+ EDITOR_LIMIT_BYTES + " bytes");
	}

	/**
	 * Multi-tap: the same key again soon, with the cursor still after its character, replaces
	 * that character with the key's next one; * switches case and # ends the cycle.
	 */
	private void dialKey(String key) {
		// * switches case and relabels the dial. Both * and # end any open cycle and insert
		// nothing.
		if ("*".equals(key)) {
			upper = !upper;
			labelDial();
		}
		if ("*".equals(key) || "#".equals(key)) {
			cycleKey = null;
			return;
		}
		String characters = DoallpadTextKeyMap.characters(key, upper);
		android.text.Editable text = editor.getText();
		// The selection is normalised so start is never after end.
		int start = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
		int end = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
		long now = android.os.SystemClock.uptimeMillis();
		// A negative start means no selection, so the character is appended at the end of the
		// text.
		if (start < 0) start = end = text.length();
		// A cycle continues only if it is the same key within 1000 ms, with no selection, the
		// cursor still at cycleEnd, and not at position 0. For example, "2" typed at 5 leaves
		// cycleEnd 6, so a second tap replaces 5..6 with the key's next character.
		if (key.equals(cycleKey) && now - cycleTime <= MULTI_TAP_MILLIS && start == end
				&& end == cycleEnd && start > 0) {
			// The index wraps back to the key's first character after its last.
			cycleIndex = (cycleIndex + 1) % characters.length();
			start--;
		} else cycleIndex = 0;
		int length = text.length();
		text.replace(start, end, characters.substring(cycleIndex, cycleIndex + 1));
		// The length must change by one minus the replaced span. If the input filter cut the
		// insertion short, the check fails and the cycle ends.
		boolean typed = text.length() - length == 1 - (end - start);
		cycleKey = typed ? key : null;
		cycleTime = now;
		// cycleEnd marks the cursor just after the character placed, which the next press compares
		// against.
		cycleEnd = start + 1;
		if (typed) editor.setSelection(cycleEnd);
	}

	// ----- Shared helpers -----

	/**
	 * Runs work on WORKER and delivers done on the main thread; an exception's message goes to
	 * the status line instead.
	 */
	@MainThread
	private void run(@NonNull Work work, @NonNull Done done) {
		// A single worker runs every job in the order it was queued.
		WORKER.execute(() -> {
			Object result;
			try {
				result = work.run();
			} catch (IOException | RuntimeException error) {
				// Failure messages reach the status line only while the activity is alive.
				MAIN.post(() -> { if (!isDestroyed()) status(failureMessage(error)); });
				return;
			}
			MAIN.post(() -> {
				if (isDestroyed()) {
					// A book opened for a destroyed activity is closed here, because no screen
					// will take ownership of it.
					if (result instanceof Object[] values && values[0] instanceof ReaderBook opened)
						EbookResourceCloser.closeLater(opened);
					return;
				}
				done.accept(result);
			});
		});
	}

	private void status(Object message) {
		// Status text is dropped while the current screen has no status line.
		if (statusView != null) statusView.setText(String.valueOf(message));
	}

	/** EpubBook accepts grey only, so a colour becomes the grey of its mean channel. */
	private static String gray(int color) {
		// The grey level is the mean of the channels. For example, 0x30, 0x60 and 0x90 give
		// (48+96+144)/3 = 96, which becomes "#606060".
		int level = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
		return String.format(java.util.Locale.ROOT, "#%02x%02x%02x", level, level, level);
	}

	/**
	 * Every screen starts by resetting the title, the status line and Back, which defaults to
	 * finishing the activity; callers install their own Back afterwards.
	 */
	private LinearLayout screen(String title) {
		LinearLayout root = column();
		root.setBackgroundColor(background);
		titleView = text(title, 20);
		// The title bar swaps the ink and paper colours so it stands out from the page.
		titleView.setTextColor(background);
		titleView.setBackgroundColor(foreground);
		titleView.setPadding(dp(8), dp(8), dp(8), dp(8));
		root.addView(titleView);
		statusView = null;
		back = this::finish;
		setContentView(root);
		// Window insets are handed to WindowInsetsPolicy for the new root view.
		WindowInsetsPolicy.attach(this, root, 0, 0, 0, 0);
		return root;
	}

	private void addStatus(LinearLayout parent) {
		statusView = text("", 14);
		statusView.setPadding(dp(8), dp(4), dp(8), dp(4));
		parent.addView(statusView);
	}

	private View row(String label, String detail) {
		// A list row stacks the label above an optional detail line, at least 48dp tall.
		LinearLayout row = column();
		row.setPadding(dp(12), dp(8), dp(12), dp(8));
		row.setMinimumHeight(dp(48));
		row.addView(text(label, 17));
		if (!detail.isEmpty()) row.addView(text(detail, 12));
		return row;
	}

	private LinearLayout row() {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		return row;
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

	private Button button(LinearLayout parent, @NonNull String label, @NonNull Runnable action) {
		Button button = new Button(this);
		button.setText(label);
		button.setAllCaps(false);
		button.setTextColor(foreground);
		button.setMinHeight(dp(48));
		button.setOnClickListener(clicked -> action.run());
		boolean across = parent.getOrientation() == LinearLayout.HORIZONTAL;
		// In a horizontal parent, buttons share the width equally and fill its height. In a
		// vertical parent, they span the width and wrap their height.
		parent.addView(button, across ? new LinearLayout.LayoutParams(0, -1, 1)
				: new LinearLayout.LayoutParams(-1, -2));
		return button;
	}

	private int dp(int value) {
		// Density-independent pixels become pixels, rounded; 48dp at density 2.75 gives 132.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private static String failureMessage(@NonNull Throwable error) {
		String message = error.getMessage();
		// A missing or blank message falls back to the exception's simple class name.
		return message == null || message.isBlank() ? error.getClass().getSimpleName() : message;
	}
}
