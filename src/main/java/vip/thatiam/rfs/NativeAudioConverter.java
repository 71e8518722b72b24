/*
 * Converts the first audio track of a media file to WAV, to AAC in MPEG-4, or to Opus in Ogg.
 * Packets come from an Extractor and pass through a decoding Codec unless the track is already raw
 * PCM. Conversion then turns the samples into 64 KiB chunks of 16-bit PCM and hands each chunk to
 * a Sink, which either writes a WAV file directly or feeds an encoder whose packets go to a Muxer.
 * inspect and convert share findSource, so convert accepts exactly the targets that preflight
 * reported. Every blocking loop polls cancellation and a Watchdog, and a failed conversion deletes
 * its partly written output.
 */
package vip.thatiam.rfs;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Converts one audio track through at most one decoder, one encoder and one
 * muxer; no resampling or time stretching is applied, so speed and channels
 * stay unchanged.
 */
public final class NativeAudioConverter {
    /** Output formats a conversion can produce. */
    public enum Target {
        /**
         * Each constant carries a display label, a file extension and a MIME type; WAV is the only
         * target that never reaches an encoder.
         */
        WAV("WAV - 16-bit PCM", "wav", "audio/wav"),
        AAC_M4A("M4A - AAC LC", "m4a", "audio/mp4"),
        OPUS_OGG("Ogg - Opus", "ogg", "audio/ogg");

        private final String label;
        private final String extension;
        private final String mimeType;

        Target(String label, String extension, String mimeType) {
            this.label = label;
            this.extension = extension;
            this.mimeType = mimeType;
        }

        public String label() {
            return label;
        }

        public String extension() {
            return extension;
        }

        public String mimeType() {
            return mimeType;
        }

        /**
         * Every target other than WAV goes through a lossy encoder.
         */
        public boolean isLossy() {
            return this != WAV;
        }

        /** Fixed bitrates per target; mono uses half the stereo rate. */
        public int bitRate(int channels) {
            // WAV returns 0 because it never configures an encoder. Any channel count other than 1
            // gets the stereo rate. For example, a stereo AAC target asks for 192000 bit/s and a
            // mono Opus target for 64000.
            return switch (this) {
                case WAV -> 0;
                case AAC_M4A -> channels == 1 ? 96_000 : 192_000;
                case OPUS_OGG -> channels == 1 ? 64_000 : 128_000;
            };
        }
    }

    /** Immutable preflight description of a source's audio track and the targets it can be converted to. */
    public record Inspection(
            String sourceMime,
            int sampleRate,
            int channels,
            long durationUs,
            boolean fromVideo,
            List<Target> targets
    ) {
        /**
         * List.copyOf makes the stored list unmodifiable, so later changes to the caller's list
         * cannot alter the record. It throws NullPointerException for a null list or null
         * elements.
         */
        public Inspection {
            targets = List.copyOf(targets);
        }
    }

    /** Cancellation check and progress callback for a conversion. */
    public interface Control {
        /**
         * Receives the microseconds of audio written so far and the source's declared duration,
         * which is -1 when the container reports none.
         */
        void onProgress(long processedUs, long totalUs);

        /**
         * Signals cancellation by throwing. It is polled before the source is opened, between
         * packets, and on every pass of each codec loop.
         */
        void checkCancelled() throws IOException;
    }

    /** Properties of the produced audio. */
    public record Result(long frames, int sampleRate, int channels) {
    }

    /**
     * Timeout of 10 ms for each codec dequeue, so loops return often enough to poll cancellation.
     */
    private static final long DEQUEUE_US = 10_000L;
    /**
     * 30 seconds in nanoseconds; Watchdog fails once this long passes without progress.
     */
    private static final long STALL_NS = 30_000_000_000L;
    /**
     * Upper bound for one compressed packet, one raw PCM read and one codec output buffer. It is
     * also the capacity of the direct buffer used for raw input.
     */
    private static final int MAX_SAMPLE_BYTES = 2 * 1024 * 1024;
    /**
     * Containers that report more tracks than this are rejected before any track format is read.
     */
    private static final int MAX_TRACKS = 64;
    /**
     * Size of both Conversion's 16-bit chunk buffer and WaveSink's byte array. The two must stay
     * equal, because WaveSink copies a whole chunk into its array in one step.
     */
    private static final int PCM_CHUNK_BYTES = 64 * 1024;

    private NativeAudioConverter() {
    }

    /**
     * Uses the real Android media framework. The result lists WAV plus each lossy target whose
     * encoder accepts the track's declared rate and channel count.
     */
    public static Inspection inspect(File source) throws IOException {
        return inspect(source, new AndroidBackend());
    }

    /**
     * Runs synchronously on the calling thread. Interrupting that thread cancels the run through
     * the checks in Conversion and EncodedSink.
     */
    public static Result convert(
            File source,
            File output,
            Target target,
            Control control
    ) throws IOException {
        return convert(source, output, target, control, new AndroidBackend());
    }

    /**
     * Runtime exceptions from the platform are wrapped into IOException along with their message.
     * IOExceptions from findSource pass through unchanged, and try-with-resources releases the
     * extractor on every path.
     */
    static Inspection inspect(File source, Backend backend) throws IOException {
        requireSource(source);
        try (Extractor extractor = backend.open(source)) {
            return findSource(extractor, backend).inspection();
        } catch (RuntimeException error) {
            throw failure("Android could not inspect this audio", error);
        }
    }

    /**
     * The order of steps matters. Validation and the same-file check run before Files.createFile,
     * which fails if the output already exists, so an existing file is never overwritten or
     * deleted. success is set only after the final cancellation check, so the finally block
     * deletes the output after any exception, including a cancellation that arrives after encoding
     * completed.
     */
    static Result convert(
            File source,
            File output,
            Target target,
            Control control,
            Backend backend
    ) throws IOException {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(control, "control");
        requireSource(source);
        control.checkCancelled();
        // Canonical files resolve links and relative segments, so the source cannot be reopened as
        // its own output.
        if (source.getCanonicalFile().equals(output.getCanonicalFile())) {
            throw new IOException("Conversion must create a separate output file.");
        }
        Files.createFile(output.toPath());
        boolean success = false;
        try {
            Result result;
            // The nested resource blocks close the Conversion and its sink before the extractor,
            // and both close before the final cancellation check.
            try (Extractor extractor = backend.open(source)) {
                Source selected = findSource(extractor, backend);
                // The target must be one that inspection found an encoder for at the declared rate
                // and channels. EncodedSink checks again against the format the decoder actually
                // produces.
                if (!selected.inspection().targets().contains(target)) {
                    throw new IOException("Android has no compatible "
                            + target.label() + " encoder for this sample rate and channel count.");
                }
                // Selecting only the chosen track makes sampleSize, read and advance walk that
                // track's samples alone.
                extractor.selectTrack(selected.track());
                control.checkCancelled();
                try (Conversion conversion = new Conversion(
                        output,
                        target,
                        control,
                        backend,
                        selected.inspection().durationUs()
                )) {
                    // Raw PCM tracks skip the decoder and go straight to sample conversion.
                    if ("audio/raw".equals(selected.inspection().sourceMime())) {
                        decodeRaw(extractor, selected.format(), conversion);
                    } else {
                        decodeCompressed(extractor, selected, conversion);
                    }
                    // finish runs inside the resource block, so the sink completes its header or
                    // muxer before close releases it.
                    result = conversion.finish();
                }
            }
            control.checkCancelled();
            success = true;
            return result;
        } catch (RuntimeException error) {
            throw failure("Android could not convert this audio", error);
        } finally {
            if (!success) {
                Files.deleteIfExists(output.toPath());
            }
        }
    }

    /**
     * Null, missing, unreadable and non-regular files all produce the same IOException.
     */
    private static void requireSource(File source) throws IOException {
        if (source == null || !source.isFile() || !source.canRead()) {
            throw new IOException("The selected audio source is not a readable file.");
        }
    }

    /**
     * Picks the first track whose MIME starts with audio/ and scans every track to note whether
     * any is video. It rejects DRM containers, track counts outside 1 to 64, invalid rate or
     * channel values, declared input sizes over 2 MiB, and compressed tracks without a decoder.
     * Raw tracks must instead use an encoding that pcmEncoding accepts. Example: an MP4 with video
     * at index 0 and AAC at index 1 selects track 1 and sets fromVideo to true.
     */
    private static Source findSource(Extractor extractor, Backend backend) throws IOException {
        if (extractor.hasDrm()) {
            throw new IOException("Protected or encrypted media cannot be converted.");
        }
        int trackCount = extractor.trackCount();
        if (trackCount < 1 || trackCount > MAX_TRACKS) {
            throw new IOException(
                    "Android found no supported media tracks or too many tracks.");
        }
        int selected = -1;
        MediaFormat selectedFormat = null;
        boolean fromVideo = false;
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.trackFormat(i);
            // A missing MIME becomes an empty string, so such a track matches neither prefix
            // instead of throwing.
            String mime = string(format, MediaFormat.KEY_MIME).toLowerCase(Locale.ROOT);
            // The loop continues past the chosen audio track, so a later video track still sets
            // this flag.
            fromVideo |= mime.startsWith("video/");
            if (selected < 0 && mime.startsWith("audio/")) {
                selected = i;
                selectedFormat = format;
            }
        }
        if (selected < 0 || selectedFormat == null) {
            throw new IOException("Android found no decodable audio track. MIDI synthesis"
                    + " and protected media are not audio-conversion inputs.");
        }
        String mime = string(selectedFormat, MediaFormat.KEY_MIME).toLowerCase(Locale.ROOT);
        int rate = selectedFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE, 0);
        int channels = selectedFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 0);
        Pcm16Audio.validateFormat(rate, channels);
        // Yields 0 when the key is absent, which passes the check; only an explicit request above
        // 2 MiB is refused.
        int sampleLimit = selectedFormat.getInteger(
                MediaFormat.KEY_MAX_INPUT_SIZE,
                0
        );
        if (sampleLimit > MAX_SAMPLE_BYTES) {
            throw new IOException("The audio requests an input buffer beyond the 2 MiB safety limit.");
        }
        // decoder stays null for raw PCM, which decodeRaw handles without a codec.
        String decoder = "audio/raw".equals(mime) ? null : backend.decoderFor(selectedFormat);
        if (!"audio/raw".equals(mime) && decoder == null) {
            throw new IOException("Android has no available decoder for " + mime + ".");
        }
        if ("audio/raw".equals(mime)) {
            // Called only for its exception, so an unsupported raw encoding fails during
            // inspection rather than partway through a conversion.
            pcmEncoding(selectedFormat);
        }
        List<Target> targets = new ArrayList<>();
        targets.add(Target.WAV);
        // Encoders are probed with the same format EncodedSink later builds, so every listed lossy
        // target matched an encoder at the declared rate and channels.
        for (Target candidate : List.of(Target.AAC_M4A, Target.OPUS_OGG)) {
            if (backend.encoderFor(encoderFormat(
                    candidate,
                    rate,
                    channels
            )) != null) {
                targets.add(candidate);
            }
        }
        // A negative or missing duration is reported as -1, and progress callbacks pass it on
        // unchanged as the total.
        long duration = selectedFormat.getLong(
                MediaFormat.KEY_DURATION,
                -1L
        );
        Inspection inspection = new Inspection(
                mime,
                rate,
                channels,
                duration < 0L ? -1L : duration,
                fromVideo,
                targets
        );
        return new Source(selected, selectedFormat, decoder, inspection);
    }

    /**
     * Any target other than AAC_M4A gets the Opus MIME type, and the callers in this class pass
     * only AAC_M4A or OPUS_OGG. The format requests 16-bit PCM input because Conversion always
     * delivers 16-bit samples.
     */
    static MediaFormat encoderFormat(Target target, int rate, int channels) {
        MediaFormat format = MediaFormat.createAudioFormat(
                target == Target.AAC_M4A ? MediaFormat.MIMETYPE_AUDIO_AAC
                        : MediaFormat.MIMETYPE_AUDIO_OPUS,
                rate,
                channels
        );
        format.setInteger(MediaFormat.KEY_BIT_RATE, target.bitRate(channels));
        format.setInteger(
                MediaFormat.KEY_PCM_ENCODING,
                AudioFormat.ENCODING_PCM_16BIT
        );
        // AAC is set to the Low Complexity profile that the AAC_M4A label names.
        if (target == Target.AAC_M4A) {
            format.setInteger(
                    MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC
            );
        }
        return format;
    }

    /**
     * A format without the key is treated as 16-bit. The five listed Android encodings map to
     * Pcm16Audio's input encodings, and any other value throws.
     */
    private static Pcm16Audio.Encoding pcmEncoding(MediaFormat format) throws IOException {
        int encoding = format.getInteger(
                MediaFormat.KEY_PCM_ENCODING,
                AudioFormat.ENCODING_PCM_16BIT
        );
        return switch (encoding) {
            case AudioFormat.ENCODING_PCM_16BIT -> Pcm16Audio.Encoding.SIGNED_16;
            case AudioFormat.ENCODING_PCM_8BIT -> Pcm16Audio.Encoding.UNSIGNED_8;
            case AudioFormat.ENCODING_PCM_FLOAT -> Pcm16Audio.Encoding.FLOAT_32;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED -> Pcm16Audio.Encoding.SIGNED_24;
            case AudioFormat.ENCODING_PCM_32BIT -> Pcm16Audio.Encoding.SIGNED_32;
            default -> throw new IOException("Android returned an unsupported PCM sample encoding.");
        };
    }

    /**
     * Passes each extractor sample straight to Conversion.pcm without a codec. The format is set
     * first, so the sink exists before the first write. Each packet must fit in the 2 MiB buffer,
     * must not be flagged as a partial frame, and must read exactly its reported size. A negative
     * sampleSize marks the end of the track.
     */
    private static void decodeRaw(
            Extractor extractor,
            MediaFormat format,
            Conversion conversion
    ) throws IOException {
        conversion.format(format);
        // The buffer is reused for every packet and set to native byte order, the same order slice
        // gives decoder output before it reaches Conversion.pcm.
        ByteBuffer buffer = ByteBuffer.allocateDirect(MAX_SAMPLE_BYTES).order(ByteOrder.nativeOrder());
        while (true) {
            conversion.check();
            long sampleSize = extractor.sampleSize();
            if (sampleSize < 0L) {
                return;
            }
            // mapExtractorFlags also throws on encrypted or unknown flags, before any bytes are
            // read.
            if ((mapExtractorFlags(extractor.sampleFlags())
                    & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) != 0) {
                throw new IOException("A raw audio packet contains an incomplete PCM frame.");
            }
            if (sampleSize > buffer.capacity()) {
                throw new IOException("An audio packet exceeds the 2 MiB safety limit.");
            }
            buffer.clear();
            int read = extractor.read(buffer);
            if (read < 0 || read != sampleSize) {
                throw new IOException("The audio source ended or changed during conversion.");
            }
            // Here read equals the packet size, so the buffer spans exactly this packet's bytes.
            buffer.position(0).limit(read);
            conversion.pcm(buffer);
            // The extractor advances only after conversion.pcm has consumed the whole packet.
            extractor.advance();
        }
    }

    /**
     * Runs a single-threaded feed-and-drain loop. Each pass offers at most one extractor packet to
     * the decoder, or the end-of-stream marker once sampleSize turns negative. It then polls one
     * output buffer and passes its PCM to Conversion. The loop ends only when the decoder flags
     * end of stream, and the Watchdog fails the run after 30 seconds with no queued input, no
     * first format and no data output.
     */
    private static void decodeCompressed(
            Extractor extractor,
            Source source,
            Conversion conversion
    ) throws IOException {
        // Asks the decoder for 16-bit output. This changes the Source's own format object, and
        // Conversion.format still accepts whichever supported encoding the decoder reports.
        source.format().setInteger(
                MediaFormat.KEY_PCM_ENCODING,
                AudioFormat.ENCODING_PCM_16BIT
        );
        try (Codec codec = conversion.backend.codec(
                source.decoder(),
                source.format(),
                false
        )) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            Watchdog watchdog = new Watchdog(conversion.backend);
            boolean inputDone = false;
            // Records whether the last queued packet was a partial frame, so a track that ends
            // right after one is treated as truncated.
            boolean partialEnd = false;
            boolean outputDone = false;
            while (!outputDone) {
                conversion.check();
                boolean progress = false;
                if (!inputDone) {
                    int index = codec.dequeueInput(DEQUEUE_US);
                    if (index >= 0) {
                        ByteBuffer buffer = codec.input(index);
                        if (buffer == null) {
                            throw new IOException("Android returned no audio decoder input buffer.");
                        }
                        buffer.clear();
                        long sampleSize = extractor.sampleSize();
                        if (sampleSize < 0L) {
                            if (partialEnd) {
                                throw new IOException("The source ends inside a compressed audio frame.");
                            }
                            codec.queueInput(
                                    index, 0, 0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            );
                            inputDone = true;
                        } else {
                            // Checks both the global 2 MiB limit and the capacity of this
                            // particular decoder buffer before reading into it.
                            if (sampleSize > MAX_SAMPLE_BYTES || sampleSize > buffer.remaining()) {
                                throw new IOException("An audio packet exceeds Android's decoder buffer.");
                            }
                            int mapped = mapExtractorFlags(extractor.sampleFlags());
                            // Flags and time are read before read and advance, because they
                            // describe the current sample.
                            long timestamp = extractor.sampleTime();
                            int read = extractor.read(buffer);
                            if (read < 0 || read != sampleSize) {
                                throw new IOException("The audio source changed while being read.");
                            }
                            codec.queueInput(index, read, timestamp, mapped);
                            partialEnd = (mapped
                                    & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) != 0;
                            extractor.advance();
                        }
                        progress = true;
                    }
                }
                // Output is polled on every pass, even while input is still pending, so decoded
                // buffers keep being returned to the decoder.
                int index = codec.dequeueOutput(info, DEQUEUE_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A format change counts as progress only the first time, when it creates the
                    // sink. A repeat with identical values is accepted by Conversion.format, and
                    // different values throw there.
                    progress |= !conversion.hasFormat();
                    conversion.format(codec.outputFormat());
                } else if (index >= 0) {
                    try {
                        if (info.size > 0
                                && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            // If data arrives before any format-change event, the codec's current
                            // output format creates the sink.
                            if (!conversion.hasFormat()) conversion.format(codec.outputFormat());
                            conversion.pcm(slice(codec.output(index), info));
                        }
                        // Empty buffers and codec-config buffers are skipped but still released,
                        // and their end-of-stream flag is still honored.
                        outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        if (outputDone && !inputDone) {
                            throw new IOException("Android's decoder ended before all audio was submitted.");
                        }
                    } finally {
                        // Released in finally, so a failure while converting the samples still
                        // returns the buffer to the decoder.
                        codec.releaseOutput(index);
                    }
                    // By operator precedence this reads as (non-empty, non-config output) or end
                    // of stream.
                    progress |= info.size > 0
                            && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                            || outputDone;
                }
                // Ticks once per pass; passes without progress fail only after the stall window
                // has elapsed.
                watchdog.tick(progress);
            }
        }
    }

    /**
     * Translates MediaExtractor sample flags into MediaCodec buffer flags. Encrypted samples, and
     * any bit other than sync and partial frame, are rejected. Example: a sync sample becomes
     * BUFFER_FLAG_KEY_FRAME, and sync plus partial becomes key frame plus partial frame.
     */
    static int mapExtractorFlags(int flags) throws IOException {
        if ((flags & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
            throw new IOException("Encrypted audio cannot be converted.");
        }
        if ((flags & ~(MediaExtractor.SAMPLE_FLAG_SYNC
                | MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME)) != 0) {
            throw new IOException("The audio uses an unsupported packet flag.");
        }
        int mapped = 0;
        if ((flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
            mapped |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }
        if ((flags & MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0) {
            mapped |= MediaCodec.BUFFER_FLAG_PARTIAL_FRAME;
        }
        return mapped;
    }

    /**
     * Returns a native-order view of only the codec's valid bytes, without copying them; duplicate
     * leaves the codec buffer's own position and limit untouched. The long addition keeps offset
     * plus size from overflowing int in the bounds check. Example: offset 16 and size 4096 on an
     * 8192-byte buffer yield a 4096-byte view starting at byte 16.
     */
    private static ByteBuffer slice(
            ByteBuffer source,
            MediaCodec.BufferInfo info
    ) throws IOException {
        if (source == null || info.offset < 0 || info.size < 0
                || info.size > MAX_SAMPLE_BYTES
                || (long) info.offset + info.size > source.capacity()) {
            throw new IOException("Android returned an invalid or oversized audio buffer.");
        }
        ByteBuffer copy = source.duplicate();
        copy.clear().position(info.offset).limit(info.offset + info.size);
        return copy.slice().order(ByteOrder.nativeOrder());
    }

    /**
     * Absent keys become an empty string, so callers can lowercase or compare the value without
     * null checks.
     */
    private static String string(MediaFormat format, String key) {
        String value = format.getString(key);
        return value == null ? "" : value;
    }

    /**
     * Appends the runtime exception's message after a colon, or just a period when the message is
     * null or blank, and keeps the exception as the cause.
     */
    private static IOException failure(String message, RuntimeException error) {
        String detail = error.getMessage();
        return new IOException(message + (detail == null || detail.isBlank()
                ? "." : ": " + detail), error);
    }

    /**
     * Bundles the chosen track index, its MediaFormat object, the decoder name (null for raw PCM)
     * and the Inspection built from them.
     */
    private record Source(
            int track,
            MediaFormat format,
            String decoder,
            Inspection inspection
    ) {
    }

    /**
     * Holds the per-run state between the decoder and the sink. The first decoded format fixes
     * rate, channels and encoding and creates the sink. Every PCM packet is converted into 16-bit
     * chunks, and frames counts output frames for progress reports and the Result. Conversion owns
     * the sink and closes it.
     */
    private static final class Conversion implements AutoCloseable {
        final File output;
        final Target target;
        final Control control;
        final Backend backend;
        /**
         * Declared source duration in microseconds, or -1; passed through as the total in every
         * progress callback.
         */
        final long duration;
        /**
         * Reused chunk buffer. Pcm16Audio.convert fills it, it is flipped, and the sink consumes
         * it fully before the next clear.
         */
        final ByteBuffer pcm = ByteBuffer
                .allocate(PCM_CHUNK_BYTES)
                .order(ByteOrder.nativeOrder());
        Sink sink;
        int rate;
        int channels;
        Pcm16Audio.Encoding encoding;
        long frames;
        /**
         * A value of -1 forces a progress callback for the first chunk.
         */
        long lastProgressUs = -1L;

        Conversion(
                File output,
                Target target,
                Control control,
                Backend backend,
                long durationUs
        ) {
            this.output = output;
            this.target = target;
            this.control = control;
            this.backend = backend;
            this.duration = durationUs;
        }

        /**
         * Either the Control or an interrupt of the current thread cancels the run. isInterrupted
         * reports the interrupt without clearing it.
         */
        void check() throws IOException {
            control.checkCancelled();
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Audio conversion cancelled.");
            }
        }

        boolean hasFormat() {
            return sink != null;
        }

        /**
         * The first call creates the sink from the format's rate, channels and PCM encoding. Later
         * calls must report identical values or the run fails. Validation and pcmEncoding run
         * before the sink exists, so an invalid format never creates one.
         */
        void format(MediaFormat format) throws IOException {
            int newRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE, 0);
            int newChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 0);
            Pcm16Audio.Encoding newEncoding = pcmEncoding(format);
            Pcm16Audio.validateFormat(newRate, newChannels);
            if (sink != null) {
                if (rate != newRate || channels != newChannels || encoding != newEncoding) {
                    throw new IOException("The decoded audio format changed mid-file; conversion was cancelled instead of changing its speed or channels.");
                }
                return;
            }
            rate = newRate;
            channels = newChannels;
            encoding = newEncoding;
            // WAV writes samples itself. Lossy targets open an encoder and a muxer on the same
            // output file, sized to the decoded format rather than the declared one.
            sink = target == Target.WAV
                    ? new WaveSink(output, rate, channels)
                    : new EncodedSink(output, target, rate, channels, control, backend);
        }

        /**
         * Converts the packet in chunks. Each Pcm16Audio.convert call fills at most 64 KiB of
         * 16-bit output, and its return value is counted as frames. A zero result fails instead of
         * looping forever on leftover bytes.
         */
        void pcm(ByteBuffer samples) throws IOException {
            if (sink == null) {
                throw new IOException("Android did not identify the decoded audio format.");
            }
            while (samples.hasRemaining()) {
                check();
                pcm.clear();
                int converted = Pcm16Audio.convert(samples, encoding, channels, pcm);
                if (converted == 0) {
                    throw new IOException("Android returned an incomplete audio frame.");
                }
                pcm.flip();
                sink.write(pcm);
                // addExact throws on overflow instead of wrapping the frame counter.
                frames = Math.addExact(frames, converted);
                long processed = Pcm16Audio.timeUs(frames, rate);
                // Limits callbacks to one per 250 ms of audio. Example: chunks ending at 100000,
                // 200000, 360000 and 500000 µs report only 100000 and 360000.
                if (lastProgressUs < 0L || processed - lastProgressUs >= 250_000L) {
                    control.onProgress(processed, duration);
                    lastProgressUs = processed;
                }
            }
        }

        /**
         * Fails if no format arrived or no frames were written. Otherwise it completes the sink
         * and sends a final progress callback that ignores the throttle.
         */
        Result finish() throws IOException {
            check();
            Sink current = sink;
            if (current == null || frames == 0L) {
                throw new IOException("Android produced no audio samples.");
            }
            current.finish();
            control.onProgress(Pcm16Audio.timeUs(frames, rate), duration);
            return new Result(frames, rate, channels);
        }

        /**
         * Releases only a sink that was created. It runs after finish on success and alone after a
         * failure.
         */
        @Override
        public void close() throws IOException {
            Sink current = sink;
            if (current != null) {
                current.close();
            }
        }
    }

    /**
     * Receives 16-bit PCM chunks. finish completes the output, and close releases resources and
     * also runs after a failed finish.
     */
    private interface Sink extends AutoCloseable {
        void write(ByteBuffer pcm) throws IOException;

        void finish() throws IOException;

        void close() throws IOException;
    }

    /**
     * Writes a header with a zero data size, appends little-endian samples, and in finish rewrites
     * the header with the real size. count holds the data bytes written so far.
     */
    private static final class WaveSink implements Sink {
        final RandomAccessFile file;
        final byte[] bytes = new byte[PCM_CHUNK_BYTES];
        final int rate;
        final int channels;
        long count;

        WaveSink(File output, int rate, int channels) throws IOException {
            this.rate = rate;
            this.channels = channels;
            file = new RandomAccessFile(output, "rw");
            try {
                // If the header write fails, the file is closed before rethrowing, because the
                // object is never constructed and close would never be called.
                Pcm16Audio.writeWaveHeader(file, rate, channels, 0L);
            } catch (IOException | RuntimeException error) {
                file.close();
                throw error;
            }
        }

        @Override
        public void write(ByteBuffer pcm) throws IOException {
            int length = pcm.remaining();
            // The new total size is validated before any bytes are written, so an oversized WAV
            // fails without growing the file.
            Pcm16Audio.validateWaveSize(
                    count + length,
                    channels
            );
            // WAV stores samples little-endian. A little-endian chunk copies byte for byte;
            // otherwise each 16-bit sample is split low byte first. Example: sample 0x1234 is
            // written as 0x34 then 0x12.
            if (pcm.order() == ByteOrder.LITTLE_ENDIAN) {
                pcm.get(bytes, 0, length);
            } else {
                for (int offset = 0; offset < length; offset += 2) {
                    short sample = pcm.getShort();
                    bytes[offset] = (byte) sample;
                    bytes[offset + 1] = (byte) (sample >> 8);
                }
            }
            file.write(bytes, 0, length);
            count += length;
        }

        @Override
        public void finish() throws IOException {
            // Rewrites the header through Pcm16Audio with the final data byte count, then syncs
            // the file descriptor so the data reaches storage.
            Pcm16Audio.writeWaveHeader(file, rate, channels, count);
            file.getFD().sync();
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }

    /**
     * Feeds 16-bit PCM chunks into an encoder and writes each encoded packet to the muxer. Input
     * timestamps come from the number of frames queued. The muxer starts on the encoder's first
     * format change, and output timestamps are shifted so the first packet is not negative.
     */
    private static final class EncodedSink implements Sink {
        final Target target;
        final int rate;
        final int channels;
        final Control control;
        final Backend backend;
        Codec encoder;
        Muxer muxer;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean muxerStarted;
        boolean inputEos;
        boolean outputEos;
        /**
         * Frames queued so far; each input buffer's timestamp is this count converted to
         * microseconds at rate.
         */
        long inputFrames;
        /**
         * Holds MIN_VALUE until the first packet is written, so the first timestamp always passes
         * the ordering check.
         */
        long lastOutputTime = Long.MIN_VALUE;
        boolean outputSamples;
        /**
         * Fixed by the first packet: the amount added to every encoded timestamp so that a
         * negative first timestamp becomes zero.
         */
        long outputTimeOffset;

        EncodedSink(
                File output,
                Target target,
                int rate,
                int channels,
                Control control,
                Backend backend
        ) throws IOException {
            this.target = target;
            this.rate = rate;
            this.channels = channels;
            this.control = control;
            this.backend = backend;
            MediaFormat format = encoderFormat(target, rate, channels);
            String encoderName = backend.encoderFor(format);
            if (encoderName == null) {
                throw new IOException("Android has no compatible "
                        + target.label()
                        + " encoder for the actual decoded sample rate and channels.");
            }
            encoder = backend.codec(encoderName, format, true);
            try {
                // Confirms the encoder accepted the exact rate, channels and 16-bit encoding,
                // because Conversion always supplies 16-bit PCM at the decoded rate and channel
                // count.
                MediaFormat encoderInput = encoder.inputFormat();
                if (encoderInput.getInteger(MediaFormat.KEY_SAMPLE_RATE, 0) != rate
                        || encoderInput.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 0) != channels
                        || pcmEncoding(encoderInput)
                        != Pcm16Audio.Encoding.SIGNED_16) {
                    throw new IOException("Android's encoder changed the requested PCM format.");
                }
                // If this check or the muxer creation fails, the encoder is released, since a
                // half-built sink is never closed.
                muxer = backend.muxer(output, target);
            } catch (IOException | RuntimeException error) {
                encoder.close();
                throw error;
            }
        }

        /**
         * Loops until the whole chunk is queued. Each pass first drains any ready output without
         * waiting, so the encoder's output does not back up, then queues as many whole frames as
         * one input buffer holds. Example: stereo frames are 4 bytes, so a 4098-byte input buffer
         * takes 4096 bytes, which is 1024 frames.
         */
        @Override
        public void write(ByteBuffer pcm) throws IOException {
            Watchdog watchdog = new Watchdog(backend);
            while (pcm.hasRemaining()) {
                check();
                boolean progress = drain(false);
                int input = encoder.dequeueInput(DEQUEUE_US);
                if (input >= 0) {
                    ByteBuffer buffer = encoder.input(input);
                    if (buffer == null) {
                        throw new IOException("Android returned no audio encoder input buffer.");
                    }
                    buffer.clear();
                    int limit = Math.min(buffer.remaining(), pcm.remaining());
                    // Rounds down to whole frames, so no frame is split across two input buffers.
                    limit -= limit % (channels * 2);
                    if (limit < channels * 2) {
                        throw new IOException("Android's encoder buffer cannot hold a PCM frame.");
                    }
                    // Narrows pcm's limit so put copies only the chosen bytes, then restores it so
                    // the remainder stays for the next pass.
                    int oldLimit = pcm.limit();
                    pcm.limit(pcm.position() + limit);
                    buffer.put(pcm);
                    pcm.limit(oldLimit);
                    encoder.queueInput(
                            input, limit, Pcm16Audio.timeUs(
                                    inputFrames, rate
                            ), 0
                    );
                    inputFrames += limit / (channels * 2);
                    progress = true;
                }
                watchdog.tick(progress);
            }
        }

        /**
         * Queues the end-of-stream marker once, then keeps draining with a 10 ms wait until the
         * encoder flags end of stream.
         */
        @Override
        public void finish() throws IOException {
            Watchdog watchdog = new Watchdog(backend);
            while (!outputEos) {
                check();
                boolean progress = drain(true);
                if (!inputEos && !outputEos) {
                    int input = encoder.dequeueInput(DEQUEUE_US);
                    if (input >= 0) {
                        encoder.queueInput(
                                input, 0,
                                Pcm16Audio.timeUs(inputFrames, rate),
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        );
                        inputEos = true;
                        progress = true;
                    }
                }
                watchdog.tick(progress);
            }
            // Requires a started muxer and at least one written packet; otherwise the conversion
            // fails.
            if (!muxerStarted || !outputSamples) {
                throw new IOException("Android's encoder produced no audio packets.");
            }
            // For AAC only, writes an empty sample flagged end of stream at the input's total
            // duration plus the offset, and only when that time lies after the last packet.
            if (target == Target.AAC_M4A) {
                long eof = Math.addExact(
                        Pcm16Audio.timeUs(inputFrames, rate), outputTimeOffset
                );
                if (eof > lastOutputTime) {
                    MediaCodec.BufferInfo end = new MediaCodec.BufferInfo();
                    end.set(
                            0, 0, eof,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    );
                    muxer.write(ByteBuffer.allocate(0), end);
                }
            }
            muxer.finish();
        }

        /**
         * Same cancellation rule as Conversion.check, repeated because the sink holds no reference
         * to its Conversion.
         */
        private void check() throws IOException {
            control.checkCancelled();
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("Audio conversion cancelled.");
            }
        }

        /**
         * Handles at most one encoder output event. A format change starts the muxer once, after
         * checking the MIME type, and a later change fails. Returns true when it started the
         * muxer, wrote a non-config packet or saw end of stream. Other negative statuses, such as
         * try-again, return false.
         */
        private boolean drain(boolean wait) throws IOException {
            // With wait false the poll returns at once, which write uses between inputs; finish
            // waits up to 10 ms.
            int index = encoder.dequeueOutput(info, wait ? DEQUEUE_US : 0L);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new IOException("Android's encoded audio format changed mid-file.");
                }
                MediaFormat encoded = encoder.outputFormat();
                String expected = target == Target.AAC_M4A
                        ? MediaFormat.MIMETYPE_AUDIO_AAC : MediaFormat.MIMETYPE_AUDIO_OPUS;
                if (!expected.equals(string(encoded, MediaFormat.KEY_MIME))) {
                    throw new IOException("Android's encoder returned an unexpected audio format.");
                }
                muxer.start(encoded);
                muxerStarted = true;
                return true;
            }
            if (index < 0) {
                return false;
            }
            try {
                if (info.size > 0
                        && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    if (!muxerStarted) {
                        throw new IOException("Android produced an audio packet before its format.");
                    }
                    ByteBuffer encoded = slice(encoder.output(index), info);
                    // The offset is set only from the first packet. Example: a first timestamp of
                    // -21333 µs gives an offset of 21333, so that packet is written at 0 and every
                    // later one moves up by 21333.
                    if (!outputSamples) {
                        outputTimeOffset = info.presentationTimeUs < 0L
                                ? Math.negateExact(info.presentationTimeUs) : 0L;
                    }
                    long timestamp = Math.addExact(
                            info.presentationTimeUs, outputTimeOffset
                    );
                    // Equal timestamps pass; only a decrease, or a negative value after shifting,
                    // fails.
                    if (timestamp < 0L || timestamp < lastOutputTime) {
                        throw new IOException("Android returned non-monotonic encoded audio timestamps.");
                    }
                    // A fresh BufferInfo describes the slice from offset 0, with the shifted time
                    // and with the end-of-stream bit cleared.
                    MediaCodec.BufferInfo adjusted = new MediaCodec.BufferInfo();
                    adjusted.set(
                            0, encoded.remaining(), timestamp,
                            info.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    );
                    muxer.write(encoded, adjusted);
                    lastOutputTime = timestamp;
                    outputSamples = true;
                }
                outputEos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // As in the decoder loop, the encoder may not end before its own end-of-stream
                // marker was queued.
                if (outputEos && !inputEos) {
                    throw new IOException("Android's encoder ended before all audio was submitted.");
                }
            } finally {
                encoder.releaseOutput(index);
            }
            return info.size > 0
                    && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 || outputEos;
        }

        /**
         * Releases the encoder and then the muxer; the finally ensures the muxer is released even
         * if releasing the encoder throws.
         */
        @Override
        public void close() {
            try {
                encoder.close();
            } finally {
                muxer.close();
            }
        }
    }

    /**
     * Measures time since the last progress on the Backend's clock. Timing starts at construction,
     * and each decode run and each EncodedSink write or finish call creates its own Watchdog.
     */
    private static final class Watchdog {
        final Backend backend;
        long lastProgress;

        Watchdog(Backend backend) {
            this.backend = backend;
            lastProgress = backend.nanoTime();
        }

        void tick(boolean progress) throws IOException {
            long now = backend.nanoTime();
            if (progress) {
                lastProgress = now;
            } else if (now - lastProgress >= STALL_NS) {
                throw new IOException("Android's audio codec stopped making progress. The unfinished conversion was cancelled.");
            }
        }
    }

    /**
     * Every platform call goes through this interface: opening the extractor, looking up and
     * creating codecs, creating the muxer, and reading the clock. The package-private inspect and
     * convert overloads accept any implementation.
     */
    interface Backend {
        Extractor open(File source) throws IOException;

        String decoderFor(MediaFormat format);

        String encoderFor(MediaFormat format);

        Codec codec(String name, MediaFormat format, boolean encoder) throws IOException;

        Muxer muxer(File output, Target target) throws IOException;

        long nanoTime();
    }

    /**
     * Narrow view of an extractor. sampleSize is negative at end of stream, and read returns the
     * number of bytes read, as the decode loops expect.
     */
    interface Extractor extends AutoCloseable {
        int trackCount();

        MediaFormat trackFormat(int track);

        boolean hasDrm();

        void selectTrack(int track);

        long sampleSize();

        long sampleTime();

        int sampleFlags();

        int read(ByteBuffer buffer);

        void advance();

        @Override
        void close();
    }

    /**
     * Index-based buffer API mirroring MediaCodec. Dequeue calls return a buffer index or a
     * negative status, queueInput hands a filled input buffer back, and every dequeued output
     * index must be released.
     */
    interface Codec extends AutoCloseable {
        int dequeueInput(long timeoutUs);

        ByteBuffer input(int index);

        void queueInput(int index, int count, long timeUs, int flags);

        int dequeueOutput(MediaCodec.BufferInfo info, long timeoutUs);

        ByteBuffer output(int index);

        MediaFormat inputFormat();

        MediaFormat outputFormat();

        void releaseOutput(int index);

        @Override
        void close();
    }

    /**
     * Single-track muxer: start adds the track from the encoder's format and begins writing, write
     * appends one sample, finish stops the muxer and close releases it.
     */
    interface Muxer extends AutoCloseable {
        void start(MediaFormat format) throws IOException;

        void write(ByteBuffer data, MediaCodec.BufferInfo info) throws IOException;

        void finish() throws IOException;

        @Override
        void close();
    }

    /**
     * Delegates each call to MediaExtractor; close releases the native extractor.
     */
    private record AndroidExtractor(MediaExtractor extractor) implements Extractor {
        public int trackCount() {
            return extractor.getTrackCount();
        }

        public MediaFormat trackFormat(int index) {
            return extractor.getTrackFormat(index);
        }

        /**
         * Non-null DRM init data means the container declares protection.
         */
        public boolean hasDrm() {
            return extractor.getDrmInitData() != null;
        }

        public void selectTrack(int index) {
            extractor.selectTrack(index);
        }

        public long sampleSize() {
            return extractor.getSampleSize();
        }

        public long sampleTime() {
            return extractor.getSampleTime();
        }

        public int sampleFlags() {
            return extractor.getSampleFlags();
        }

        public int read(ByteBuffer buffer) {
            // Reads at offset 0 of the buffer; every caller clears the buffer first.
            return extractor.readSampleData(buffer, 0);
        }

        public void advance() {
            extractor.advance();
        }

        public void close() {
            extractor.release();
        }
    }

    /**
     * Input is always queued from offset 0, and output buffers are released without rendering
     * because no surface is configured.
     */
    private record AndroidCodec(MediaCodec codec) implements Codec {
        public int dequeueInput(long timeoutUs) {
            return codec.dequeueInputBuffer(timeoutUs);
        }

        public ByteBuffer input(int index) {
            return codec.getInputBuffer(index);
        }

        public void queueInput(int index, int count, long timeUs, int flags) {
            codec.queueInputBuffer(index, 0, count, timeUs, flags);
        }

        public int dequeueOutput(MediaCodec.BufferInfo info, long timeoutUs) {
            return codec.dequeueOutputBuffer(info, timeoutUs);
        }

        public ByteBuffer output(int index) {
            return codec.getOutputBuffer(index);
        }

        public MediaFormat inputFormat() {
            return codec.getInputFormat();
        }

        public MediaFormat outputFormat() {
            return codec.getOutputFormat();
        }

        public void releaseOutput(int index) {
            codec.releaseOutputBuffer(index, false);
        }

        public void close() {
            codec.release();
        }
    }

    /**
     * track stays -1 until start adds the single track.
     */
    private static final class AndroidMuxer implements Muxer {
        final MediaMuxer muxer;
        int track = -1;

        AndroidMuxer(MediaMuxer muxer) {
            this.muxer = muxer;
        }

        @Override
        public void start(MediaFormat format) {
            // addTrack must come before start, so both happen here once the encoder's format is
            // known.
            track = muxer.addTrack(format);
            muxer.start();
        }

        @Override
        public void write(ByteBuffer data, MediaCodec.BufferInfo info) {
            muxer.writeSampleData(track, data, info);
        }

        @Override
        public void finish() {
            muxer.stop();
        }

        @Override
        public void close() {
            muxer.release();
        }
    }

    private static final class AndroidBackend implements Backend {
        @Override
        public Extractor open(File source) throws IOException {
            // The extractor is released if setDataSource fails, because the caller never receives
            // it.
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(source.getAbsolutePath());
                return new AndroidExtractor(extractor);
            } catch (IOException | RuntimeException error) {
                extractor.release();
                throw error;
            }
        }

        @Override
        public String decoderFor(MediaFormat format) {
            // Returns the name of a regular codec that supports the format, or null, which
            // findSource and EncodedSink turn into errors.
            return new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .findDecoderForFormat(format);
        }

        @Override
        public String encoderFor(MediaFormat format) {
            return new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .findEncoderForFormat(format);
        }

        /**
         * Configures without a surface or crypto, setting the encode flag only for encoders. A
         * failed configure or start releases the codec before rethrowing.
         */
        @Override
        public Codec codec(
                String name,
                MediaFormat format,
                boolean encoder
        ) throws IOException {
            MediaCodec codec = MediaCodec.createByCodecName(name);
            try {
                codec.configure(
                        format, null, null,
                        encoder ? MediaCodec.CONFIGURE_FLAG_ENCODE : 0
                );
                codec.start();
                return new AndroidCodec(codec);
            } catch (RuntimeException error) {
                codec.release();
                throw error;
            }
        }

        @Override
        public Muxer muxer(File output, Target target) throws IOException {
            // Opens the output read-write and hands its descriptor to MediaMuxer: MPEG-4 for AAC,
            // Ogg for every other target.
            try (RandomAccessFile file = new RandomAccessFile(output, "rw")) {
                return new AndroidMuxer(new MediaMuxer(
                        file.getFD(),
                        target == Target.AAC_M4A
                                ? MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
                                : MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG
                ));
            }
        }

        @Override
        public long nanoTime() {
            // System.nanoTime is monotonic, so stall intervals are unaffected by wall-clock
            // changes.
            return System.nanoTime();
        }
    }
}
