/*
 * Drives MainActivity's long-press Convert and Tags actions against a temporary storage root, then
 * checks the files those actions leave on disk. Each test first calls start, which mounts storage,
 * writes one file and launches the activity. The helpers then pick the action, fill the EditText
 * of the newest dialog and press its positive button, letting background work settle after each
 * step. The image test checks that every output format decodes to the same size and colour, that
 * the source bytes never change and that a name already taken is refused. editTags runs one shared
 * scenario against both a FLAC and an Ogg Opus file.
 */
package vip.thatiam.rfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Converting images and editing audio tags from the browser's long-press actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertTest {
    /**
     * start sets both fields, and every helper reads them afterwards, so each test must call start
     * before anything else.
     */
    private File root;
    private MainActivity activity;

    /**
     * The file is written before the activity is built so that its first listing already contains
     * it; settle lets that first load finish before the test acts.
     */
    private void start(String name, byte[] content) throws Exception {
        root = TestStorage.mountTemporary();
        Files.write(new File(root, name).toPath(), content);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestStorage.settle();
    }


    /**
     * Takes the first EditText in the view tree of the most recent dialog, so it must run while
     * the dialog the action opened is still the latest one shown.
     */
    private static EditText field() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return (EditText) MainActivityTest.find(dialog.getWindow().getDecorView(), EditText.class);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestStorage.settle();
    }

    /**
     * Passing null keeps the name the dialog proposes, which the test shows as the base name plus
     * "-converted" and the target's extension, for example picture-converted.jpg.
     */
    private void convert(String target, String name) {
        MainActivityTest.act(activity, "picture.png", "Convert");
        MainActivityTest.choose(target);
        if (name != null) field().setText(name);
        confirm();
    }

    @Test
    public void anImageBecomesEachTargetBesideTheUnchangedOriginal() throws Exception {
        // Draws a solid 40 by 30 image with red channel 200. The loop below reads the centre pixel
        // (20, 15) and allows a difference of 8, because JPEG and lossy WEBP may shift the colour
        // slightly.
        Bitmap drawn = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        new Canvas(drawn).drawColor(Color.rgb(200, 30, 30));
        File png = Files.createTempFile("picture", ".png").toFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            drawn.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] original = Files.readAllBytes(png.toPath());
        start("picture.png", original);

        convert("JPEG", null);
        assertTrue(MainActivityTest.screenText(activity).contains(
                "Converted into picture-converted.jpg. The original is unchanged."));
        convert("PNG", null);
        convert("WEBP_LOSSLESS", null);
        // Lossy WEBP needs its own name, because the lossless run has already taken
        // picture-converted.webp.
        convert("WEBP_LOSSY", "picture-lossy.webp");
        for (String name : List.of("picture-converted.jpg", "picture-converted.png",
                "picture-converted.webp", "picture-lossy.webp")) {
            Bitmap decoded = BitmapFactory.decodeFile(new File(root, name).getPath());
            assertEquals(name, 40, decoded.getWidth());
            assertEquals(30, decoded.getHeight());
            assertEquals(200, Color.red(decoded.getPixel(20, 15)), 8);
        }
        // The conversions must leave the source file identical byte for byte.
        assertArrayEquals(original, Files.readAllBytes(new File(root, "picture.png").toPath()));

        // A second JPEG conversion would reuse picture-converted.jpg, so it must be refused. The
        // root then still holds 5 entries: the original and the four outputs.
        convert("JPEG", null);
        assertTrue(MainActivityTest.screenText(activity).contains("That name is already in use."));
        assertEquals(5, root.list().length);
    }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = ConvertTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * The file must already carry TITLE=Song and ARTIST=Me. The method then checks three things: a
     * full replacement of the tags, a refusal when the file changes while the dialog is open, and
     * a refusal of badly formed text.
     */
    private void editTags(String name, byte[] content) throws Exception {
        start(name, content);
        File file = new File(root, name);
        AudioMetadata.Document read = AudioMetadata.read(file);
        assertTrue(read.fields().stream().anyMatch(field -> field.name().equalsIgnoreCase("TITLE")
                && field.value().equals("Song")));
        MainActivityTest.act(activity, name, "Tags");
        // Upper-casing both sides lets the check accept any letter case. The dialog lists one
        // NAME=value pair per line.
        assertTrue(field().getText().toString().toUpperCase().contains("TITLE=SONG\nARTIST=ME\n"));
        field().setText("TITLE=New song\nALBUM=Äpfel\n");
        confirm();
        // The edited text replaces the whole tag list, so ARTIST is gone afterwards. The non-ASCII
        // album value must read back exactly as it was typed.
        assertEquals(List.of(new AudioMetadata.Field("TITLE", "New song"), new AudioMetadata.Field("ALBUM", "Äpfel")),
                AudioMetadata.read(file).fields());
        assertTrue(MainActivityTest.screenText(activity).contains("Saved the tags of " + name + "."));

        MainActivityTest.act(activity, name, "Tags");
        field().setText("TITLE=Lost");
        // While the dialog is open, the test writes a copy with a different TITLE through
        // AudioMetadata.write and puts it over the file. Confirming must then be refused with a
        // message containing "changed", and the outside write must stay as it is, byte for byte.
        File other = File.createTempFile("other", name);
        try (FileOutputStream out = new FileOutputStream(other)) {
            AudioMetadata.write(file, AudioMetadata.read(file), List.of(new AudioMetadata.Field("TITLE", "Other")), out);
        }
        byte[] changed = Files.readAllBytes(other.toPath());
        Files.write(file.toPath(), changed);
        confirm();
        assertTrue(MainActivityTest.screenText(activity).contains("changed"));
        assertArrayEquals(changed, Files.readAllBytes(file.toPath()));

        MainActivityTest.act(activity, name, "Tags");
        // A line without '=' must be rejected with the format message rather than saved.
        field().setText("no equals sign");
        confirm();
        assertTrue(MainActivityTest.screenText(activity).contains("Each line must be NAME=value"));
    }

    @Test
    public void flacTagsAreReadEditedAndAChangedSourceRefused() throws Exception {
        editTags("song.flac", resource("tags.flac"));
    }

    @Test
    public void oggOpusTagsAreReadEditedAndAChangedSourceRefused() throws Exception {
        editTags("song.opus", resource("tags.opus"));
    }
}
