package vip.thatiam.rfs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * The README's start command: mounts the folder named by -Drfs.folder (or an empty temporary
 * one) as primary shared storage, starts MainActivity as the launcher would, prints the screen's
 * text and saves a picture of it as target/rfs-start.png. Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RfsStart {
    @Test
    public void start() throws Exception {
        String folder = System.getProperty("rfs.folder", "");
        File root = folder.isEmpty() ? TestStorage.mountTemporary()
                : TestStorage.mount(new File(folder));
        ShadowApplication.setEnableOnBackInvokedCallback(true); // the manifest's enableOnBackInvokedCallback
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestStorage.settle();
        System.out.println("RFS started on " + root);
        for (String text : MainActivityTest.texts(activity.getWindow().getDecorView()))
            if (!text.isBlank()) System.out.println(text);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()),
                Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/rfs-start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png);
    }
}
