/*
 * Test helpers that mount a folder as Robolectric's primary storage volume, withdraw all-files
 * access, write UTF-8 files, and repeatedly drain the app's background workers and main looper.
 * The mount helpers return the canonical root that the tests then write into.
 */
package vip.thatiam.rfs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Mounts a folder as Robolectric's primary shared storage and settles the app's workers. */
final class TestStorage {
    private TestStorage() {
    }

    static File mount(File folder) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving symlinks makes the returned root match the path registered for the volume, so
        // File comparisons in the tests line up.
        File dir = folder.getCanonicalFile();
        // Registers the folder as the mounted primary volume of the app's own user.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", dir, "Internal",
                        UserHandle.getUserHandleForUid(app.getApplicationInfo().uid),
                        Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        ShadowEnvironment.addExternalDir("primary");
        return dir;
    }

    static File mountTemporary() throws IOException {
        return mount(Files.createTempDirectory("rfs-storage").toFile());
    }

    static void denyAllFilesAccess() {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the manage-external-storage operation to MODE_IGNORED for this app's uid makes
        // all-files access read as not granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_IGNORED);
    }

    static File write(File parent, String name, String text) throws IOException {
        File file = new File(parent, name);
        // Creates missing parents, so names such as "Music/song.mp3" work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs the main looper until the app's workers have nothing left to do. */
    static void settle() {
        // Work may bounce between a worker and the main thread. Each round waits for an empty task
        // on every worker and then idles the main looper, and the 20 rounds bound how many such
        // bounces are drained.
        for (int round = 0; round < 20; round++) {
            try {
                MainActivity.WORKER.submit(() -> { }).get(10, TimeUnit.SECONDS);
                MediaLibraryActivity.WORKER.submit(() -> { }).get(10, TimeUnit.SECONDS);
                MediaLibraryActivity.PICKER_WORKER.submit(() -> { }).get(10, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException error) {
                // A worker that is stuck, interrupted or failing fails the test instead of letting
                // it continue on unsettled state.
                throw new AssertionError(error);
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
