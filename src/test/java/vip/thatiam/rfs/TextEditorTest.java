/*
 * Robolectric tests for the built-in text editor: opening, saving, the byte limit and its rules
 * about surrogate pairs, the phone-style dial keys, and errors for oversized or non-UTF-8 files.
 * Each test writes files into mounted storage, launches MainActivity, and taps the file to open
 * it.
 */
package vip.thatiam.rfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {
    /**
     * Mounted on first use; a test may set it beforehand to place extra files in the same storage.
     */
    private File root;

    /**
     * Writes the file, starts the activity, settles the workers so the listing is shown, and then
     * taps the file's name.
     */
    private MainActivity open(String name, byte[] content) throws Exception {
        if (root == null) root = TestStorage.mountTemporary();
        Files.write(new File(root, name).toPath(), content);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestStorage.settle();
        MainActivityTest.tap(activity, name);
        return activity;
    }

    private static EditText editor(MainActivity activity) {
        return (EditText) MainActivityTest.find(activity.getWindow().getDecorView(), EditText.class);
    }

    @Test
    public void opensEditsAndSavesATextFile() throws Exception {
        MainActivity activity = open("note.txt", "Hello".getBytes(StandardCharsets.UTF_8));
        EditText editor = editor(activity);
        assertEquals("Hello", editor.getText().toString());
        editor.getText().append(", Grüße");
        // "Hello, Grüße" is 14 bytes, since ü and ß take two bytes each.
        assertTrue(MainActivityTest.screenText(activity).contains("14 of " + MainActivity.EDITOR_LIMIT_BYTES + " bytes"));
        MainActivityTest.click(activity, "Save");
        assertEquals("Hello, Grüße", Files.readString(new File(root, "note.txt").toPath()));
        assertTrue(MainActivityTest.screenText(activity).contains("Saved note.txt."));
        MainActivityTest.click(activity, "Back");
        // Back returns to the root listing, whose title is "/".
        assertEquals("/", MainActivityTest.title(activity));
    }

    @Test
    public void aSaveThatMayNotCreateReplacesTheFileAndRefusesAMissingOne() throws Exception {
        // A local root, separate from the field, because this test calls the repository without
        // the activity.
        File root = TestStorage.mountTemporary();
        File note = TestStorage.write(root, "note.txt", "old");
        FileRepository files = FileRepository.forApplication(RuntimeEnvironment.getApplication());
        // false forbids creating the file, and the callback does nothing; an existing file is
        // still replaced.
        files.writeUtf8TextAtomic(note, false, target -> { }, "new");
        assertEquals("new", Files.readString(note.toPath()));
        File missing = new File(root, "missing.txt");
        // With creation forbidden, a missing target fails and is not created.
        assertThrows(IOException.class, () -> files.writeUtf8TextAtomic(missing, false, target -> { }, "x"));
        assertFalse(missing.exists());
    }

    @Test
    public void typingAndPastingStopAtTheByteLimitWithoutSplittingAPair() throws Exception {
        // Leaves room for exactly 3 more bytes.
        byte[] almost = "a".repeat(MainActivity.EDITOR_LIMIT_BYTES - 3).getBytes(StandardCharsets.UTF_8);
        MainActivity activity = open("full.txt", almost);
        EditText editor = editor(activity);
        editor.setSelection(editor.length());
        // The emoji is a surrogate pair that needs 4 UTF-8 bytes, more than the 3 remaining, so
        // none of it is inserted, not even half a pair.
        editor.getText().insert(editor.length(), "\uD83D\uDE00");
        assertEquals(MainActivity.EDITOR_LIMIT_BYTES - 3, editor.length());
        // é takes 2 of the 3 bytes, the 4-byte emoji does not fit, and the b after it is dropped
        // as well.
        editor.getText().insert(editor.length(), "é\uD83D\uDE00b");
        assertTrue(editor.getText().toString().endsWith("aé"));
        MainActivityTest.click(activity, "2 abc");
        // The a from "2 abc" uses the last byte, so the "3 def" press adds nothing.
        MainActivityTest.click(activity, "3 def");
        assertTrue(editor.getText().toString().endsWith("aéa"));
        assertEquals(MainActivity.EDITOR_LIMIT_BYTES, editor.getText().toString().getBytes(StandardCharsets.UTF_8).length);
        assertTrue(MainActivityTest.screenText(activity).contains(
                MainActivity.EDITOR_LIMIT_BYTES + " of " + MainActivity.EDITOR_LIMIT_BYTES + " bytes"));
    }

    @Test
    public void theDialCyclesCharactersAndSwitchesCase() throws Exception {
        MainActivity activity = open("dial.txt", new byte[0]);
        EditText editor = editor(activity);
        // Three quick presses of one key cycle a, b, c in place of adding three letters.
        MainActivityTest.click(activity, "2 abc");
        MainActivityTest.click(activity, "2 abc");
        MainActivityTest.click(activity, "2 abc");
        assertEquals("c", editor.getText().toString());
        // Waiting 1.5 seconds commits the pending c, so the next press starts a new character.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500));
        MainActivityTest.click(activity, "2 abc");
        // Pressing a different key commits the pending a at once, with no wait needed.
        MainActivityTest.click(activity, "3 def");
        assertEquals("cad", editor.getText().toString());
        // The case key switches the labels to upper case, which is why the next presses target "3
        // DEF".
        MainActivityTest.click(activity, "* ABC");
        MainActivityTest.click(activity, "3 DEF");
        MainActivityTest.click(activity, "3 DEF");
        // "# END" ends the pending cycle on E, so the following press of the same key starts a new
        // D rather than cycling on.
        MainActivityTest.click(activity, "# END");
        MainActivityTest.click(activity, "3 DEF");
        assertEquals("cadED", editor.getText().toString());
        MainActivityTest.click(activity, "0 SPACE");
        // A repeated press inside the cycle replaces the pending character, so two presses still
        // leave one space.
        MainActivityTest.click(activity, "0 SPACE");
        assertEquals("cadED ", editor.getText().toString());
    }

    @Test
    public void aFileOverTheLimitOrNotUtf8ReportsWhy() throws Exception {
        // Set before open so bad.txt lands in the same mount that open uses.
        root = TestStorage.mountTemporary();
        Files.write(new File(root, "bad.txt").toPath(), new byte[] { 'o', 'k', (byte) 0xFF });
        // One zero byte over the limit.
        MainActivity activity = open("big.txt", new byte[MainActivity.EDITOR_LIMIT_BYTES + 1]);
        assertTrue(MainActivityTest.screenText(activity).contains(
                "The file exceeds the " + MainActivity.EDITOR_LIMIT_BYTES + " byte editor limit."));
        MainActivityTest.tap(activity, "bad.txt");
        // "Input length = 1" is the message of Java's MalformedInputException; 0xFF is never valid
        // in UTF-8.
        assertTrue(MainActivityTest.screenText(activity).contains("Input length = 1"));
        // Neither file opens, so the root listing stays on screen.
        assertEquals("/", MainActivityTest.title(activity));
    }
}
