/*
 * Reads an image's header or converts the whole image to JPEG, PNG, or lossless or lossy WebP,
 * using Android's ImageDecoder and Bitmap.compress. inspect stops decoding inside the header
 * listener by throwing HeaderComplete, so no pixels are decoded. convert checks the header size
 * and an estimated heap budget in that listener and carries any IOException out through
 * HeaderFailure. It then redraws onto an ARGB_8888 sRGB bitmap when needed and writes through a
 * CancelledOutputStream into a file it creates itself. Cancellation, from a thread interrupt or
 * the callback, is polled between steps, and an output file the call created is deleted when
 * conversion does not complete.
 */
package vip.thatiam.rfs;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class NativeImageConverter {
    /**
     * Limit on width times height, checked once from the header and again after decoding;
     * 4000x4000 is exactly 16,000,000 and passes, 4001x4000 fails.
     */
    public static final long MAX_PIXELS = 16_000_000L;

    private static final int JPEG_QUALITY = 92;
    private static final int WEBP_QUALITY = 90;
    private static final long MIB = 1_048_576L;

    private NativeImageConverter() {}

    @FunctionalInterface
    public interface Cancellation {
        boolean isCancelled();
    }

    /**
     * Both WebP variants share an extension and MIME type, so they differ only in compress format
     * and in the quality convert chooses.
     */
    public enum Target {
        JPEG("jpg", "image/jpeg", Bitmap.CompressFormat.JPEG),
        PNG("png", "image/png", Bitmap.CompressFormat.PNG),
        WEBP_LOSSLESS("webp", "image/webp", Bitmap.CompressFormat.WEBP_LOSSLESS),
        WEBP_LOSSY("webp", "image/webp", Bitmap.CompressFormat.WEBP_LOSSY);

        private final String extension;
        private final String mimeType;
        private final Bitmap.CompressFormat format;

        Target(String extension, String mimeType, Bitmap.CompressFormat format) {
            this.extension = extension;
            this.mimeType = mimeType;
            this.format = format;
        }

        public String extension() {
            return extension;
        }

        public String mimeType() {
            return mimeType;
        }
    }

    /**
     * Values come from the decoder's header callback, before any pixels are allocated.
     */
    public record Info(int width, int height, String mimeType, boolean isAnimated) {}

    /**
     * The size in bytes is read from the finished file on disk, not counted during encoding.
     */
    public record Result(int width, int height, long bytes, Target target) {}

    /**
     * The header listener always throws HeaderComplete, which unwinds decodeBitmap and is caught
     * below. A normal return means the listener never ran, so it is treated as a failure. Runtime
     * exceptions and OutOfMemoryError are reported as IOException.
     */
    public static Info inspect(File source) throws IOException {
        requireSource(source);
        try {
            Bitmap bitmap = ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(source),
                    (decoder, info, imageSource) -> {
                        throw new HeaderComplete(imageInfo(info));
                    }
            );
            if (bitmap != null) {
                bitmap.recycle();
            }
            throw new IOException("Android did not provide an image header.");
        } catch (HeaderComplete complete) {
            return complete.info;
        } catch (OutOfMemoryError error) {
            throw new IOException("Not enough memory to inspect this image.", error);
        } catch (RuntimeException error) {
            throw new IOException("Android could not inspect this image.", error);
        }
    }

    /**
     * Requires a readable regular source and a destination that does not yet exist and is a
     * different file from the source. Returns the encoded dimensions and the file size, or throws
     * InterruptedIOException when cancelled.
     */
    public static Result convert(
            File source,
            File destination,
            Target target,
            Cancellation cancellation
    ) throws IOException {
        requireSource(source);
        if (destination == null || target == null) {
            throw new IOException("An output file and image format are required.");
        }
        // Comparing canonical files treats relative paths and symbolic links that lead to the
        // source as the same file.
        if (source.getCanonicalFile().equals(destination.getCanonicalFile())) {
            throw new IOException("The converted file must be separate from the source.");
        }

        Path outputPath = destination.toPath();
        // This early check gives a clear message; the CREATE_NEW open below still rejects a file
        // that appears in the meantime.
        if (Files.exists(outputPath, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The image output already exists. Choose a new file.");
        }
        checkCancelled(cancellation);

        // Only an output file created by this call is removed on failure.
        boolean created = false;
        // Set only after a non-empty file is written; together with created it decides whether
        // finally deletes the output.
        boolean completed = false;
        Bitmap decoded = null;
        Bitmap rendered = null;
        try {
            decoded = ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(source),
                    (decoder, info, imageSource) -> {
                        // The listener cannot throw a checked exception, so IOExceptions are
                        // wrapped in HeaderFailure and unwrapped by the catch further down.
                        try {
                            checkCancelled(cancellation);
                            Info metadata = imageInfo(info);
                            if (metadata.isAnimated()) {
                                throw new IOException(
                                        "Animated images cannot be converted here. "
                                                + "Choosing a still frame is not supported."
                                );
                            }
                            // Runs before any pixel memory is allocated, using the dimensions from
                            // the header.
                            requireMemoryBudget(metadata.width(), metadata.height());
                        } catch (IOException error) {
                            throw new HeaderFailure(error);
                        }
                        // Requests a software-allocated bitmap for the Canvas draw and compress,
                        // and converts pixels to sRGB while decoding.
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                        decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
                    }
            );
            checkCancelled(cancellation);
            if (decoded == null) {
                throw new IOException("Android could not decode this image.");
            }
            // Checks the decoded bitmap again, so the limit holds even if its size differs from
            // the header.
            if (decoded.getWidth() <= 0
                    || decoded.getHeight() <= 0
                    || (long) decoded.getWidth() * decoded.getHeight() > MAX_PIXELS) {
                throw new IOException("The decoded image exceeds the conversion size limit.");
            }

            // Only JPEG drops alpha. The redraw runs for every JPEG, and for other targets only
            // when the config is not ARGB_8888, so a PNG target with an ARGB_8888 decode skips it.
            boolean alpha = target != Target.JPEG;
            if (!alpha || decoded.getConfig() != Bitmap.Config.ARGB_8888) {
                rendered = Bitmap.createBitmap(
                        decoded.getWidth(),
                        decoded.getHeight(),
                        Bitmap.Config.ARGB_8888,
                        alpha,
                        ColorSpace.get(ColorSpace.Named.SRGB)
                );
                android.graphics.Canvas canvas = new android.graphics.Canvas(rendered);
                if (target == Target.JPEG) {
                    // JPEG keeps no alpha, so transparent areas are drawn over white first.
                    canvas.drawColor(android.graphics.Color.WHITE);
                }
                canvas.drawBitmap(
                        decoded,
                        null,
                        new android.graphics.Rect(0, 0, decoded.getWidth(), decoded.getHeight()),
                        null
                );
                // The source bitmap is freed before encoding, and rendered is moved into decoded
                // and cleared so finally recycles it only once.
                decoded.recycle();
                decoded = rendered;
                rendered = null;
            }

            checkCancelled(cancellation);
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            // CREATE_NEW fails if the path already exists, and NOFOLLOW_LINKS applies no link
            // following to the open.
            try (FileChannel channel = FileChannel.open(
                    outputPath,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS
            )) {
                // Set right after the open succeeds, so any later failure deletes this file.
                created = true;
                // The 64 KiB buffer sends data to CancelledOutputStream in chunks, so cancellation
                // is checked about once per buffer rather than per byte.
                try (BufferedOutputStream output = new BufferedOutputStream(
                        new CancelledOutputStream(
                                java.nio.channels.Channels.newOutputStream(channel),
                                cancellation
                        ),
                        65_536
                )) {
                    // JPEG uses 92 and lossy WebP 90; PNG and lossless WebP pass 100.
                    int quality = target == Target.JPEG
                            ? JPEG_QUALITY
                            : target == Target.WEBP_LOSSY ? WEBP_QUALITY : 100;
                    boolean encoded = decoded.compress(target.format, quality, output);
                    checkCancelled(cancellation);
                    if (!encoded) {
                        throw new IOException("Android could not encode this image.");
                    }
                    // Flushing moves the buffered bytes into the channel before force(true) syncs
                    // the file's content and metadata to storage.
                    output.flush();
                    checkCancelled(cancellation);
                    channel.force(true);
                }
            }
            checkCancelled(cancellation);
            long bytes = Files.size(outputPath);
            if (bytes == 0L) {
                throw new IOException("Android produced an empty image.");
            }
            completed = true;
            return new Result(width, height, bytes, target);
        } catch (HeaderFailure error) {
            throw error.failure;
        } catch (IOException error) {
            // If cancellation was requested, InterruptedIOException takes the place of the
            // original error.
            checkCancelled(cancellation);
            throw error;
        } catch (OutOfMemoryError error) {
            throw new IOException(
                    "Not enough memory to convert this full-resolution image. The source was not changed.",
                    error
            );
        } catch (RuntimeException error) {
            // A pending cancellation takes precedence here too; otherwise runtime failures from
            // Android are wrapped.
            checkCancelled(cancellation);
            throw new IOException("Android could not convert this image.", error);
        } finally {
            if (rendered != null) {
                rendered.recycle();
            }
            if (decoded != null) {
                decoded.recycle();
            }
            if (created && !completed) {
                Files.deleteIfExists(outputPath);
            }
        }
    }

    private static Info imageInfo(ImageDecoder.ImageInfo info) {
        android.util.Size size = info.getSize();
        return new Info(
                size.getWidth(),
                size.getHeight(),
                info.getMimeType(),
                info.isAnimated()
        );
    }

    /**
     * Requires a non-null source that is a regular file and readable.
     */
    private static void requireSource(File source) throws IOException {
        if (source == null || !source.isFile() || !source.canRead()) {
            throw new IOException("The source image is not a readable regular file.");
        }
    }

    /**
     * Example: 4000x4000 needs 16,000,000 x 12 + 8 MiB = 200,388,608 bytes, about 191 MiB. With a
     * 512 MiB max heap and 100 MiB in use, available is min(384, 412 - 24) = 384 MiB, so the check
     * passes.
     */
    private static void requireMemoryBudget(int width, int height) throws IOException {
        // Zero or negative dimensions get the same message as an oversized image.
        if (width <= 0 || height <= 0) {
            throw new IOException(
                    "Image conversion supports at most " + MAX_PIXELS
                            + " pixels at full resolution. This image was not resized."
            );
        }
        // Multiplying as long avoids int overflow: 50000x50000 is 2,500,000,000, above the int
        // range.
        long pixels = (long) width * height;
        if (pixels > MAX_PIXELS) {
            throw new IOException(
                    "Image conversion supports at most " + MAX_PIXELS
                            + " pixels at full resolution. This image was not resized."
            );
        }
        // Estimate 12 bytes per pixel plus 8 MiB overhead, keeping 24 MiB of free heap in reserve.
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long currentAvailable = Math.max(0L, runtime.maxMemory() - used);
        long reserve = 24L * MIB;
        long available = Math.min(
                runtime.maxMemory() * 3L / 4L,
                Math.max(0L, currentAvailable - reserve)
        );
        long required = pixels * 3L * 4L + 8L * MIB;
        if (required > available) {
            throw new IOException(
                    "Not enough memory to convert this image at full resolution. "
                            + "This image was not resized."
            );
        }
    }

    /**
     * isInterrupted leaves the thread's interrupt flag set; a null callback means only interrupts
     * cancel.
     */
    private static void checkCancelled(Cancellation cancellation) throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()
                || (cancellation != null && cancellation.isCancelled())) {
            throw new InterruptedIOException("Image conversion cancelled.");
        }
    }

    /**
     * Carries an IOException out of the decoder listener. The super call turns off suppression and
     * the stack trace, since the exception only controls flow.
     */
    private static final class HeaderFailure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final IOException failure;

        HeaderFailure(IOException failure) {
            super(null, null, false, false);
            this.failure = failure;
        }
    }

    /**
     * Thrown on every successful inspect to stop decoding after the header, so it is likewise
     * built without a stack trace.
     */
    private static final class HeaderComplete extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final Info info;

        HeaderComplete(Info info) {
            super(null, null, false, false);
            this.info = info;
        }
    }

    /**
     * Checks cancellation before each write. flush and close are passed through without a check,
     * so cleanup still runs after cancellation.
     */
    private static final class CancelledOutputStream extends OutputStream {
        private final OutputStream delegate;
        private final Cancellation cancellation;

        CancelledOutputStream(OutputStream delegate, Cancellation cancellation) {
            this.delegate = delegate;
            this.cancellation = cancellation;
        }

        @Override
        public void write(int value) throws IOException {
            checkCancelled(cancellation);
            delegate.write(value);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            checkCancelled(cancellation);
            delegate.write(bytes, offset, length);
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }
}
