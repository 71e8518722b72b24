/*
 * Guards media conversion by pinning a source to its identity and SHA-256 digest, then re-reading
 * both before each later step trusts the file. inspect produces the Source record, verify and
 * snapshot compare the file against it again, destination vets a new output name beside it, and
 * copy streams the bytes out. Every path is walked from the root by requirePath, and the caller's
 * Check runs between buffer reads so cancellation can stop long reads.
 */
package vip.thatiam.rfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Path checks, digests and copies for media conversion sources and outputs. */
final class ConversionFiles {
    @FunctionalInterface
    interface Check { void run() throws IOException; }

    record Source(File file, DestructiveFilePlan.Identity identity, String digest) {}

    private ConversionFiles() { }

    static Source inspect(File root, File file, Check check) throws IOException {
        File requested = requirePath(root, file, false);
        DestructiveFilePlan.Identity identity = DestructiveFilePlan.captureIdentity(requested.toPath());
        // Directories, other kinds and zero-byte files are rejected before any hashing.
        if (identity.kind() != DestructiveFilePlan.Kind.FILE || identity.size() == 0L) {
            throw new IOException("Choose a nonempty regular media file.");
        }
        String digest = digest(requested, identity.size(), check);
        // Identity is read again after hashing, so a file replaced or modified while it was being
        // read fails here instead of yielding a digest for different bytes.
        if (!DestructiveFilePlan.approvedIdentityAt(requested.toPath(), identity, false)) {
            throw new IOException("The source changed while it was being checked. Reopen conversion.");
        }
        return new Source(requested, identity, digest);
    }

    static void verify(File root, Source source, Check check) throws IOException {
        requirePath(root, source.file(), false);
        // Identity is compared both before and after the fresh digest, so a change at any point
        // during the read is caught.
        if (!DestructiveFilePlan.approvedIdentityAt(source.file().toPath(), source.identity(), false)
            || !source.digest().equals(digest(source.file(), source.identity().size(), check))
            || !DestructiveFilePlan.approvedIdentityAt(source.file().toPath(), source.identity(), false)) {
            throw new IOException("The source changed. No converted file was published. Reopen conversion.");
        }
        check.run();
    }

    /** Copies the approved source bytes into a new file, removing that copy if anything fails after creating it. */
    static void snapshot(File root, Source source, File trash, Check check) throws IOException {
        requirePath(root, source.file(), false);
        if (!DestructiveFilePlan.approvedIdentityAt(source.file().toPath(), source.identity(), false)) {
            throw new IOException("The source changed. Reopen conversion.");
        }
        boolean created = false;
        boolean copied = false;
        MessageDigest digest = newDigest();
        try {
            try (InputStream input = Files.newInputStream(source.file().toPath(), LinkOption.NOFOLLOW_LINKS);
                 OutputStream output = Files.newOutputStream(trash.toPath(),
                     StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                // Set only once both streams are open, so a CREATE_NEW failure on an existing
                // target leaves this flag false.
                created = true;
                byte[] buffer = new byte[65536];
                long written = 0L;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    check.run();
                    if (read == 0) continue;
                    written += read;
                    // Stops as soon as more bytes arrive than the approved size, rather than
                    // copying an unbounded stream.
                    if (written > source.identity().size()) throw new IOException("The source grew while copying.");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                // The copy is accepted only if its length, its running digest and the source
                // identity all still match what inspect recorded.
                if (written != source.identity().size()
                    || !source.digest().equals(hex(digest.digest()))
                    || !DestructiveFilePlan.approvedIdentityAt(source.file().toPath(), source.identity(), false)) {
                    throw new IOException("The source changed while copying. Reopen conversion.");
                }
                check.run();
            }
            copied = true;
        } finally {
            // Only a copy this call created is removed; an existing file stays untouched.
            if (created && !copied) Files.deleteIfExists(trash.toPath());
        }
    }

    static File destination(File root, Source source, String name, String extension) throws IOException {
        String leaf = name == null ? "" : name.trim();
        // Rejects names that are blank, start with a dot (which also covers . and ..), contain
        // either slash or a control character below 0x20 or DEL, or exceed 240 UTF-8 bytes.
        if (leaf.isEmpty() || leaf.equals(".") || leaf.equals("..") || leaf.startsWith(".")
            || leaf.indexOf('/') >= 0 || leaf.indexOf('\\') >= 0
            || leaf.codePoints().anyMatch(code -> code < 0x20 || code == 0x7f)
            || leaf.getBytes(StandardCharsets.UTF_8).length > 240) {
            throw new IOException("Use a filename of at most 240 UTF-8 bytes, without paths or control characters.");
        }
        // The comparison lowercases the name only, so with extension mp3 a name like Song.MP3
        // passes.
        if (!leaf.toLowerCase(Locale.ROOT).endsWith("." + extension)) {
            throw new IOException("The output filename must end with ." + extension + ".");
        }
        // The output goes in the source's own folder; true lets only the final name be absent,
        // while every parent must exist and none may be a link.
        File destination = requirePath(root, new File(source.file().getParentFile(), leaf), true);
        if (destination.equals(source.file()) || Files.exists(destination.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("That name is already in use. Choose a new filename; conversion never overwrites files.");
        }
        return destination;
    }

    static String suggestedName(File source, String extension) {
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole, so .hidden is replaced by converted below and
        // gives converted-converted.mp3 for extension mp3, while clip.mp4 gives
        // clip-converted.mp3.
        if (dot > 0) name = name.substring(0, dot);
        if (name.startsWith(".")) name = "converted";
        while (name.getBytes(StandardCharsets.UTF_8).length > 180) {
            // Removes one whole code point at a time, so a surrogate pair is never split, until
            // the base fits in 180 UTF-8 bytes.
            name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
        }
        return name + "-converted." + extension;
    }

    static void copy(File source, java.io.OutputStream output, Check check) throws IOException {
        try (InputStream input = Files.newInputStream(source.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                check.run();
                if (read > 0) output.write(buffer, 0, read);
            }
        }
        // A last check after the stream closes catches cancellation during the final read.
        check.run();
    }

    private static File requirePath(File root, File file, boolean allowFinalMissing) throws IOException {
        Path base = root.toPath().toAbsolutePath().normalize();
        Path path = file.toPath().toAbsolutePath().normalize();
        // Both paths are made absolute and normalized first, so dot-dot segments cannot climb out,
        // and the root itself is not an acceptable target.
        if (path.equals(base) || !path.startsWith(base)) throw new IOException("Conversion is limited to files inside primary shared storage.");
        Path cursor = base;
        // Walks each component from the root: for root R and file R/Music/a.mp3 it checks R/Music,
        // then R/Music/a.mp3, so a link at any level is refused.
        for (Path part : base.relativize(path)) {
            cursor = cursor.resolve(part);
            if (Files.isSymbolicLink(cursor)) throw new IOException("Symbolic links cannot be converted.");
            if (allowFinalMissing && cursor.equals(path)) continue;
            if (!Files.exists(cursor, LinkOption.NOFOLLOW_LINKS)) throw new IOException("The selected path no longer exists.");
        }
        return path.toFile();
    }

    private static String digest(File source, long expectedSize, Check check) throws IOException {
        MessageDigest digest = newDigest();
        try (InputStream input = Files.newInputStream(source.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[65536];
            long read = 0L;
            int count;
            while ((count = input.read(buffer)) != -1) {
                check.run();
                if (count > 0) {
                    read += count;
                    // Aborts early when the file grows; the check after the loop catches a file
                    // that shrank.
                    if (read > expectedSize) throw new IOException("The source changed while checking it.");
                    digest.update(buffer, 0, count);
                }
            }
            if (read != expectedSize) throw new IOException("The source changed while checking it.");
        }
        check.run();
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            // Each byte becomes two lowercase hex digits, high nibble first: 0xAF gives value 175,
            // 175 >>> 4 is 10 for a, and 175 & 0x0f is 15 for f.
            text[i * 2] = "0123456789abcdef".charAt(value >>> 4);
            text[i * 2 + 1] = "0123456789abcdef".charAt(value & 0x0f);
        }
        return new String(text);
    }

    private static MessageDigest newDigest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
    }
}
