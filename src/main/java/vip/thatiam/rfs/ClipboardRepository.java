/*
 * Keeps timestamped copies of files in a fixed folder under the FileRepository root, and can
 * measure or empty that folder. Each call that touches the disk goes through ensureDirectory
 * first, so access is checked and the folder exists before anything is written, summed or deleted.
 * Sizes come from sizeOf, which refuses symbolic links and counts each canonical directory once.
 * Clearing needs a DestructiveFilePlan manifest approved for this exact folder.
 */
package vip.thatiam.rfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Manages the clipboard directory that holds timestamped file snapshots.
 */
public final class ClipboardRepository {
    private static final String DIRECTORY_NAME = "RFS Clipboard";

    public record Status(int snapshots, long bytes, String path) {}

    private final FileRepository files;

    public ClipboardRepository(FileRepository files) {
        this.files = files;
    }

    /**
     * Only builds the path; nothing is checked or created here, so the folder may not exist yet.
     */
    public File directory() {
        return new File(files.root(), DIRECTORY_NAME);
    }

    public File ensureDirectory() throws IOException {
        // isDirectory short-circuits, so mkdirs runs only when the folder is missing; a failing
        // mkdirs, including when a plain file already holds that name, ends in IOException.
        if (!files.hasAllFilesAccess()) throw new SecurityException("Android All files access has not been granted.");
        File directory = directory();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("The RFS Clipboard directory could not be created.");
        }
        return directory;
    }

    public File snapshot(FileRepository.FileEntry source) throws IOException {
        File directory = ensureDirectory();
        // The fixed US locale keeps the stamp's digits ASCII; the copy is named with the stamp, a
        // space-dash-space separator, then the source name.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(new Date());
        return files.copyToNamed(source, directory, stamp + " - " + source.name());
    }

    public Status status() throws IOException {
        File directory = ensureDirectory();
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("The RFS Clipboard directory could not be listed.");
        // One set is shared across all children, so a directory whose canonical path was already
        // walked is counted only once for the whole status.
        HashSet<String> measured = new HashSet<>();
        long bytes = 0L;
        for (File child : children) {
            try {
                bytes = Math.addExact(bytes, sizeOf(child, measured));
            } catch (ArithmeticException exception) {
                throw new IOException("The measured clipboard is too large.", exception);
            }
        }
        // The snapshot count is the number of top-level entries, whatever their kind.
        return new Status(children.length, bytes, directory.getAbsolutePath());
    }

    public long sourceBytes(FileRepository.FileEntry source) throws IOException {
        return sizeOf(source.file(), new HashSet<>());
    }

    public int clearExact(DestructiveFilePlan.Manifest manifest) throws IOException {
        File directory = ensureDirectory();
        Path expected = directory.toPath().toAbsolutePath().normalize();
        // The manifest root must equal the normalized absolute path of the current folder, so a
        // null manifest or one approved for another location is rejected before anything is
        // deleted.
        if (manifest == null || !expected.equals(manifest.root())) {
            throw new IOException("The approved clipboard directory is not the active directory.");
        }
        DestructiveFilePlan.requireUnchanged(manifest);
        int deleted = 0;
        for (DestructiveFilePlan.Manifest snapshot : DestructiveFilePlan.immediateSubtrees(manifest).values()) {
            try {
                DestructiveFilePlan.deleteExact(snapshot);
            } catch (DestructiveFilePlan.PartialDeleteException partial) {
                throw new PartialClearException(deleted, partial.deletedItems(), partial.remainingItem().toFile(),
                    "Clipboard snapshot deletion was partial.", partial);
            } catch (PartialClearException partial) {
                // PartialClearException is itself an IOException, so without this catch it would
                // fall into the branch below and be wrapped again with a zero item count.
                throw partial;
            } catch (IOException | RuntimeException exception) {
                // deleted counts whole snapshots already removed, so a failure on the first one
                // rethrows the original exception because nothing changed, while a later failure
                // reports the count and the root that remains.
                if (deleted > 0) throw new PartialClearException(deleted, 0, snapshot.root().toFile(),
                    "Clipboard deletion failed after it had begun.", exception);
                throw exception;
            }
            deleted++;
        }
        return deleted;
    }

    /** Thrown when clearing stopped after some snapshots had already been deleted. */
    public static final class PartialClearException extends IOException {
        private static final long serialVersionUID = 1L;
        private final int deletedSnapshots;
        private final int deletedItemsInRemainingSnapshot;
        private final File remainingItem;

        PartialClearException(int deletedSnapshots, int deletedItemsInRemainingSnapshot,
                File remainingItem, String message, Throwable cause) {
            super(message, cause);
            this.deletedSnapshots = deletedSnapshots;
            this.deletedItemsInRemainingSnapshot = deletedItemsInRemainingSnapshot;
            this.remainingItem = remainingItem;
        }

        public int deletedSnapshots() { return deletedSnapshots; }
        public int deletedItemsInRemainingSnapshot() { return deletedItemsInRemainingSnapshot; }
        public File remainingItem() { return remainingItem; }
    }

    public boolean contains(File file) {
        try {
            String parent = directory().getCanonicalPath();
            // The separator is appended so a sibling whose name merely begins with the folder name
            // does not match, and the folder itself returns false; canonical paths resolve links
            // and dot segments first.
            return file.getCanonicalPath().startsWith(parent + File.separator);
        } catch (IOException exception) {
            return false;
        }
    }

    public boolean isRoot(File file) {
        try {
            return file.getCanonicalPath().equals(directory().getCanonicalPath());
        } catch (IOException exception) {
            return false;
        }
    }

    private long sizeOf(File start, Set<String> visitedDirectories) throws IOException {
        ArrayDeque<File> pending = new ArrayDeque<>();
        pending.push(start);
        long total = 0L;
        while (!pending.isEmpty()) {
            File file = pending.pop();
            // A single link anywhere under the start aborts the whole measurement instead of being
            // skipped.
            if (Files.isSymbolicLink(file.toPath())) throw new IOException("Symbolic links are not measured: " + file.getName());
            if (file.isDirectory()) {
                // Set.add returns false for a canonical path already seen, which stops loops and
                // double counting.
                if (!visitedDirectories.add(file.getCanonicalPath())) continue;
                File[] children = file.listFiles();
                if (children == null) throw new IOException("Could not measure clipboard directory " + file.getName());
                for (File child : children) pending.push(child);
            } else {
                try {
                    total = Math.addExact(total, Math.max(0L, file.length()));
                } catch (ArithmeticException exception) {
                    throw new IOException("The measured directory is too large.", exception);
                }
            }
        }
        return total;
    }
}
