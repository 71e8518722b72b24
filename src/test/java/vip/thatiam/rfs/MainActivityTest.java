/*
 * Covers MainActivity's folder browsing, its e-book reader and system Back, and holds the static
 * view helpers that the other test classes share. The helpers walk the decor view tree
 * depth-first. texts keeps the text of each TextView that is not a Button, in tree order, which
 * makes title the first such text and rowLabel the first line of a row. tap, act, choose and click
 * match labels exactly, let background work settle after acting, and throw an AssertionError
 * naming the label when nothing matches. openBook and start enable the system Back callbacks
 * before building the activity, so systemBack can reach them.
 */
package vip.thatiam.rfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void withoutAccessShowsThePromptThatOpensTheSetting() throws Exception {
        // Storage is mounted before access is denied, so the prompt appears even though a root
        // exists.
        TestStorage.mountTemporary();
        TestStorage.denyAllFilesAccess();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screenText(activity).contains("needs All files access"));
        click(activity, "Open All files access settings");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:vip.thatiam.rfs", started.getDataString());
    }

    @Test
    public void browsesPagesAndFollowsTheHistoryAcrossRecreation() throws Exception {
        File root = TestStorage.mountTemporary();
        // The test creates 300 files plus the folder Sub, 301 entries in all. The first page shows
        // DIRECTORY_PAGE_SIZE rows plus one More row, with Sub listed first; after More, all 301
        // entries appear and no More row is left.
        for (int i = 0; i < 300; i++) TestStorage.write(root, "Many/f" + i + ".txt", "x");
        new File(root, "Many/Sub").mkdirs();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestStorage.settle();
        tap(controller.get(), "Many/");
        ListView list = list(controller.get());
        assertEquals("/Many", title(controller.get()));
        assertEquals("Sub/", rowLabel(list, 0));
        assertEquals(FileRepository.DIRECTORY_PAGE_SIZE + 1, list.getAdapter().getCount());
        tap(controller.get(), "More");
        assertEquals(301, list.getAdapter().getCount());

        // A swipe to the right (positive dx) goes back to "/", and a swipe to the left goes
        // forward again to "/Many".
        swipe(list, 200);
        TestStorage.settle();
        assertEquals("/", title(controller.get()));
        swipe(list(controller.get()), -200);
        TestStorage.settle();
        assertEquals("/Many", title(controller.get()));

        // Recreating the activity must keep the current folder and the back history, so Back still
        // returns to "/".
        controller.recreate();
        TestStorage.settle();
        assertEquals("/Many", title(controller.get()));
        click(controller.get(), "Back");
        assertEquals("/", title(controller.get()));
    }

    @Test
    public void opensAnEpubAndPagesAcrossSections() throws Exception {
        MainActivity activity = openBook();
        // The title reads book - section - page n of m. Pressing ">" on the last page of a section
        // moves to the first page of the next section, and "<" moves back to the previous
        // section's last page.
        assertEquals("Test Book - One - page 1 of 2", title(activity));
        assertTrue(shadowOf(web(activity)).getLastLoadDataWithBaseURL().data.contains("Paragraph 0"));
        click(activity, ">");
        assertEquals("Test Book - One - page 2 of 2", title(activity));
        click(activity, ">");
        assertEquals("Test Book - Two - page 1 of 1", title(activity));
        assertTrue(shadowOf(web(activity)).getLastLoadDataWithBaseURL().data.contains("second chapter"));
        click(activity, "<");
        assertEquals("Test Book - One - page 2 of 2", title(activity));
    }

    @Test
    public void pageAndSizeInputsApplyGoodValuesAndExplainBadOnes() throws Exception {
        MainActivity activity = openBook();
        click(activity, "Page");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An empty entry keeps the dialog open with a hint, and 3 is outside the range 1 to 2 that
        // section One allows. Only 2 is accepted, which closes the dialog and jumps to that page.
        answer(dialog, "");
        assertTrue(dialog.isShowing());
        assertTrue(screenText(dialog.getWindow().getDecorView()).contains("Enter one integer"));
        answer(dialog, "3");
        assertTrue(screenText(dialog.getWindow().getDecorView()).contains("Value must be between 1 and 2."));
        answer(dialog, "2");
        assertFalse(dialog.isShowing());
        assertEquals("Test Book - One - page 2 of 2", title(activity));

        click(activity, "Size");
        answer((AlertDialog) ShadowDialog.getLatestDialog(), "150");
        // Size applies the entered number as the WebView's text zoom percentage.
        assertEquals(150, web(activity).getSettings().getTextZoom());
    }

    @Test
    public void bookmarksAreAddedListedRenamedFollowedAndDeleted() throws Exception {
        MainActivity activity = openBook();
        click(activity, ">");
        click(activity, "Mark");
        AlertDialog mark = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(mark.getWindow().getDecorView(), EditText.class)).setText("Here");
        mark.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestStorage.settle();
        assertTrue(screenText(activity).contains("Bookmark added."));
        click(activity, "<");

        AlertDialog chapters = chapters(activity);
        ListView rows = chapters.getListView();
        // The two section rows come first, so the bookmark sits at index 2 and names its section
        // and page. A long press on it opens a rename dialog.
        assertEquals("Bookmark: Here (section 1, page 2)", rows.getAdapter().getItem(2));
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 2, 2);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(edit.getWindow().getDecorView(), EditText.class)).setText("There");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestStorage.settle();

        chapters = chapters(activity);
        assertEquals("Bookmark: There (section 1, page 2)", chapters.getListView().getAdapter().getItem(2));
        shadowOf(chapters).clickOnItem(2);
        TestStorage.settle();
        assertEquals("Test Book - One - page 2 of 2", title(activity));

        chapters = chapters(activity);
        chapters.getListView().getOnItemLongClickListener().onItemLongClick(chapters.getListView(), null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestStorage.settle();
        assertEquals(2, chapters(activity).getListView().getAdapter().getCount());
    }

    @Test
    public void closingHandsTheBookToTheCloser() throws Exception {
        MainActivity activity = openBook();
        // The book is kept before closing because Close clears activity.book and passes the book
        // to a closer that may finish later. The loop polls every 20 ms until renderPage throws
        // IOException, and fails after about 100 attempts, roughly 2 seconds.
        ReaderBook book = activity.book;
        click(activity, "Close");
        assertNull(activity.book);
        assertEquals("/", title(activity));
        for (int attempt = 0; ; attempt++) {
            try {
                book.renderPage(0, 0, "#000", "#fff");
            } catch (IOException closed) {
                return;
            }
            if (attempt > 100) fail("The book stayed open.");
            Thread.sleep(20);
        }
    }

    @Test
    public void aRepairedChapterKeepsNestedListsAndTables() throws Exception {
        // The chapter leaves li and td elements unclosed and nests a list and a table. The
        // rendered page must close each element at the right depth rather than flattening the
        // nesting.
        File file = TestEpub.write(new File(TestStorage.mountTemporary(), "legacy.epub"),
                "<html><body><ul><li>Outer<ul><li>Inner<li>Next</ul><li>Last</ul>"
                        + "<table><tr><td>Cell<table><tr><td>Nested<td>Beside</table><td>After</table></body></html>");
        try (EpubBook book = EpubBook.open(file)) {
            String html = book.renderPage(1, 0, "#000", "#fff");
            assertTrue(html, html.contains("<li>Outer<ul><li>Inner</li><li>Next</li></ul></li><li>Last</li></ul>"));
            assertTrue(html, html.contains("<td>Cell<table><tr><td>Nested</td><td>Beside</td></tr></table></td><td>After</td>"));
        }
    }

    @Test
    public void aListInflatedWithEntriesTakesTheAppsAdapter() {
        // Built from an attribute set carrying android:entries, the list starts with an adapter
        // filled from that array; a later setAdapter call must replace it.
        RfsNavigationListView list = new RfsNavigationListView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.entries, "@android:array/phoneTypes").build());
        assertTrue(list.getAdapter().getCount() > 0);
        list.setAdapter(new ArrayAdapter<>(list.getContext(), 0, List.of("a")));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void systemBackGoesUpTheHistoryThenFinishes() throws Exception {
        File root = TestStorage.mountTemporary();
        new File(root, "Sub").mkdirs();
        MainActivity activity = start();
        tap(activity, "Sub/");
        // The first Back returns from Sub to "/" without finishing the activity; the second, with
        // no history left, finishes it.
        systemBack(activity);
        TestStorage.settle();
        assertEquals("/", title(activity));
        assertFalse(activity.isFinishing());
        systemBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemBackClosesTheReader() throws Exception {
        MainActivity activity = openBook();
        systemBack(activity);
        assertNull(activity.book);
        assertEquals("/", title(activity));
    }

    /** Runs what the system Back runs: the top callback of the window's dispatcher. */
    static void systemBack(android.app.Activity activity) {
        // The topmost registered callback receives the call, so whatever the activity registered
        // last handles this Back.
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
    }

    /** Starts MainActivity with the system Back reaching its callbacks. */
    static MainActivity start() {
        ShadowApplication.setEnableOnBackInvokedCallback(true); // the manifest's enableOnBackInvokedCallback
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestStorage.settle();
        return activity;
    }

    private static MainActivity openBook() throws IOException {
        File root = TestStorage.mountTemporary();
        TestEpub.write(new File(root, "book.epub"));
        MainActivity activity = start();
        tap(activity, "book.epub");
        return activity;
    }

    private static AlertDialog chapters(MainActivity activity) {
        click(activity, "Chapters");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(AlertDialog dialog, String value) {
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestStorage.settle();
    }

    /**
     * Starts at x=20 for a rightward swipe and at x=260 for a leftward one, so the finger stays on
     * the view. It sends down, halfway, full and up events 20 ms apart at y=40. For example,
     * dx=200 gives x positions 20, 120, 220 and 220, and dx=-200 gives 260, 160, 60 and 60.
     */
    static void swipe(View view, int dx) {
        long down = SystemClock.uptimeMillis();
        float x = dx > 0 ? 20 : 260;
        int[][] steps = { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, dx / 2 },
                { MotionEvent.ACTION_MOVE, dx }, { MotionEvent.ACTION_UP, dx } };
        for (int i = 0; i < steps.length; i++) {
            // Every event shares the same down time, so the view treats all four as one gesture.
            MotionEvent event = MotionEvent.obtain(down, down + 20L * i, steps[i][0], x + steps[i][1], 40, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    static String title(MainActivity activity) {
        // The first non-button text in the window is taken as the title, which fails if the window
        // shows no text at all.
        return texts(activity.getWindow().getDecorView()).get(0);
    }

    static String screenText(MainActivity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    static String screenText(View view) {
        return String.join("\n", texts(view));
    }

    static ListView list(MainActivity activity) {
        return (ListView) find(activity.getWindow().getDecorView(), RfsNavigationListView.class);
    }

    static WebView web(MainActivity activity) {
        return (WebView) find(activity.getWindow().getDecorView(), WebView.class);
    }

    static String rowLabel(ListView list, int position) {
        // Passing a null convertView makes the adapter build a fresh row, whose first text is its
        // label.
        return texts(list.getAdapter().getView(position, null, list)).get(0);
    }

    /** Taps the browser row whose first line is label. */
    static void tap(MainActivity activity, String label) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowLabel(list, i).equals(label)) {
                // A null view is enough here; the position doubles as the item id.
                list.performItemClick(null, i, i);
                TestStorage.settle();
                return;
            }
        }
        throw new AssertionError("No row " + label);
    }

    /** Long-presses the browser row whose first line is entry and chooses action. */
    static void act(MainActivity activity, String entry, String action) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowLabel(list, i).equals(entry)) {
                // Calls the long-click listener directly with a null view, then picks the action
                // from the list dialog the listener opens.
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                choose(action);
                return;
            }
        }
        throw new AssertionError("No row " + entry);
    }

    /** Chooses an item of the latest list dialog. */
    static void choose(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            // Items are compared through String.valueOf, so adapters holding objects other than
            // strings still match on their text.
            if (label.equals(String.valueOf(dialog.getListView().getAdapter().getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                TestStorage.settle();
                return;
            }
        }
        throw new AssertionError("No choice " + label);
    }

    static void click(MainActivity activity, String label) {
        for (View view : views(activity.getWindow().getDecorView())) {
            // Only the first button whose text equals the label is clicked, in the tree's
            // depth-first order.
            if (view instanceof Button button && button.getText().toString().equals(label)) {
                button.performClick();
                TestStorage.settle();
                return;
            }
        }
        throw new AssertionError("No button " + label + " in " + screenText(activity));
    }

    static View find(View root, Class<?> type) {
        for (View view : views(root)) if (type.isInstance(view)) return view;
        throw new AssertionError("No " + type.getSimpleName());
    }

    /**
     * Adds the parent before its children, so the list follows pre-order depth-first order and
     * always starts with the given view.
     */
    static List<View> views(View view) {
        List<View> found = new ArrayList<>();
        found.add(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i)));
        return found;
    }

    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        for (View child : views(view))
            if (child instanceof TextView text && !(child instanceof Button)) found.add(text.getText().toString());
        return found;
    }
}
