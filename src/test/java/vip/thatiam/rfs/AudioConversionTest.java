/*
 * Drives NativeAudioConverter through a fake Backend. Its extractor yields ten 1600-byte packets
 * of raw 16-bit mono audio at 8000 Hz, its "Opus" codec hands input back unchanged, and its muxer
 * collects the bytes it is given. The tests convert this source to WAV and to Opus, and check
 * bytes, timestamps, progress reports and cancellation. A last test feeds Pcm16Audio odd sample
 * encodings and a stereo WAV header, and checks the values that come out.
 */
package vip.thatiam.rfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio conversion through NativeAudioConverter's Backend seam, and Pcm16Audio's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioConversionTest {
    private static final int RATE = 8000;
    /**
     * 1600 bytes of 16-bit mono is 800 samples, which is 0.1 s at 8000 Hz. That matches the 100
     * 000 µs step in sampleTime and makes ten packets one second.
     */
    private static final int PACKETS = 10;
    private static final int PACKET_BYTES = 1600;

    /** A one-track raw 16-bit mono source and a pass-through "Opus" encoder and muxer. */
    private static final class TestBackend implements NativeAudioConverter.Backend {
        /**
         * Every buffer the converter writes is appended here, and finish stores the result as the
         * output file. So with the pass-through codec, the Opus output equals the source PCM.
         */
        final ByteArrayOutputStream muxed = new ByteArrayOutputStream();
        /**
         * Presentation times in write order, later checked to rise strictly.
         */
        final List<Long> times = new ArrayList<>();
        MediaFormat muxedFormat;

        /**
         * A repeating byte pattern indexed across the whole stream. For example, index 37 gives
         * 259, stored as byte 3. expectedPcm rebuilds the same sequence for comparison.
         */
        static byte sample(int index) {
            return (byte) (index * 7);
        }

        @Override public NativeAudioConverter.Extractor open(File source) {
            return new NativeAudioConverter.Extractor() {
                // The index of the next packet; advance moves it on and reads fill that packet's
                // bytes.
                int packet;
                @Override public int trackCount() { return 1; }
                @Override public MediaFormat trackFormat(int track) {
                    MediaFormat format = MediaFormat.createAudioFormat("audio/raw", RATE, 1);
                    format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                    // Progress asserts that every report uses this one-second total.
                    format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
                    return format;
                }
                @Override public boolean hasDrm() { return false; }
                @Override public void selectTrack(int track) { }
                // After the tenth packet the size is -1, which marks the end of the track.
                @Override public long sampleSize() { return packet < PACKETS ? PACKET_BYTES : -1; }
                // Gives times 0, 100 000, … 900 000 µs, one per packet.
                @Override public long sampleTime() { return packet * 100_000L; }
                @Override public int sampleFlags() { return 0; }
                @Override public int read(ByteBuffer buffer) {
                    // Bytes are numbered across packets, so consecutive packets continue the same
                    // pattern.
                    for (int i = 0; i < PACKET_BYTES; i++) buffer.put(sample(packet * PACKET_BYTES + i));
                    return PACKET_BYTES;
                }
                @Override public void advance() { packet++; }
                @Override public void close() { }
            };
        }

        /**
         * No format gets a decoder from this backend.
         */
        @Override public String decoderFor(MediaFormat format) { return null; }

        @Override public String encoderFor(MediaFormat format) {
            // Only an Opus output format gets an encoder name, which is what makes OPUS_OGG appear
            // among the inspection's targets.
            return MediaFormat.MIMETYPE_AUDIO_OPUS.equals(format.getString(MediaFormat.KEY_MIME)) ? "test.opus" : null;
        }

        /**
         * The same pass-through codec is returned whatever name or role is asked for.
         */
        @Override public NativeAudioConverter.Codec codec(String name, MediaFormat format, boolean encoder) {
            return new NativeAudioConverter.Codec() {
                // Holds a whole 1600-byte packet.
                final ByteBuffer input = ByteBuffer.allocate(4096);
                ByteBuffer pending;
                long pendingTime;
                int pendingFlags;
                boolean formatSent;
                // Input buffer 0 is offered only while nothing is pending, so at most one buffer
                // is in flight. Otherwise -1 reports that no input buffer is free.
                @Override public int dequeueInput(long timeoutUs) { return pending == null ? 0 : -1; }
                @Override public ByteBuffer input(int index) { return input; }
                @Override public void queueInput(int index, int count, long timeUs, int flags) {
                    // Arrays.copyOf copies from the start of the backing array, regardless of the
                    // buffer's position.
                    pending = ByteBuffer.wrap(Arrays.copyOf(input.array(), count));
                    pendingTime = timeUs;
                    pendingFlags = flags;
                }
                @Override public int dequeueOutput(MediaCodec.BufferInfo info, long timeoutUs) {
                    // The first output call reports a format change before any data, as MediaCodec
                    // does.
                    if (!formatSent) {
                        formatSent = true;
                        return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
                    }
                    if (pending == null) return MediaCodec.INFO_TRY_AGAIN_LATER;
                    // The output keeps the input's timestamp and flags, so the muxer sees the
                    // source times unchanged.
                    info.set(0, pending.capacity(), pendingTime, pendingFlags);
                    return 0;
                }
                @Override public ByteBuffer output(int index) { return pending; }
                @Override public MediaFormat inputFormat() {
                    MediaFormat raw = MediaFormat.createAudioFormat("audio/raw", RATE, 1);
                    raw.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                    return raw;
                }
                @Override public MediaFormat outputFormat() {
                    return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, RATE, 1);
                }
                // Releasing the output frees the single slot for the next input.
                @Override public void releaseOutput(int index) { pending = null; }
                @Override public void close() { }
            };
        }

        @Override public NativeAudioConverter.Muxer muxer(File output, NativeAudioConverter.Target target) {
            return new NativeAudioConverter.Muxer() {
                @Override public void start(MediaFormat format) { muxedFormat = format; }
                @Override public void write(ByteBuffer data, MediaCodec.BufferInfo info) {
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    muxed.writeBytes(bytes);
                    times.add(info.presentationTimeUs);
                }
                // The collected bytes reach the output file only here.
                @Override public void finish() throws IOException { Files.write(output.toPath(), muxed.toByteArray()); }
                @Override public void close() { }
            };
        }

        @Override public long nanoTime() { return System.nanoTime(); }
    }

    /** Records progress and cancels once progress passes cancelAfterUs. */
    private static final class Progress implements NativeAudioConverter.Control {
        final List<Long> reported = new ArrayList<>();
        /**
         * checkCancelled delegates to this control, so once cancel has been called the converter's
         * next check throws. The test below expects that to be an InterruptedIOException.
         */
        final ConversionControl control = new ConversionControl();
        final long cancelAfterUs;
        Progress(long cancelAfterUs) { this.cancelAfterUs = cancelAfterUs; }
        @Override public void onProgress(long processedUs, long totalUs) {
            reported.add(processedUs);
            assertEquals(1_000_000L, totalUs);
            // Long.MAX_VALUE never triggers; a smaller threshold cancels from the first report at
            // or past it.
            if (processedUs >= cancelAfterUs) control.cancel();
        }
        @Override public void checkCancelled() throws IOException { control.check(); }
    }

    private static byte[] expectedPcm() {
        byte[] pcm = new byte[PACKETS * PACKET_BYTES];
        for (int i = 0; i < pcm.length; i++) pcm[i] = TestBackend.sample(i);
        return pcm;
    }

    @Test
    public void convertsToWavWithProgress() throws Exception {
        File source = Files.createTempFile("source", ".raw").toFile();
        // The fake extractor ignores the file's bytes, so one byte is enough content.
        Files.write(source.toPath(), new byte[] { 1 });
        TestBackend backend = new TestBackend();
        NativeAudioConverter.Inspection inspection = NativeAudioConverter.inspect(source, backend);
        assertEquals(List.of(NativeAudioConverter.Target.WAV, NativeAudioConverter.Target.OPUS_OGG), inspection.targets());
        File output = new File(source.getParentFile(), source.getName() + ".wav");
        Progress progress = new Progress(Long.MAX_VALUE);
        NativeAudioConverter.Result result = NativeAudioConverter.convert(source, output,
                NativeAudioConverter.Target.WAV, progress, backend);
        // 16 000 bytes at 2 bytes per mono sample are 8000 samples, one second at 8000 Hz.
        assertEquals(new NativeAudioConverter.Result(PACKETS * PACKET_BYTES / 2, RATE, 1), result);
        byte[] wav = Files.readAllBytes(output.toPath());
        // A 44-byte header followed by all 16 000 PCM bytes.
        assertEquals(44 + PACKETS * PACKET_BYTES, wav.length);
        assertArrayEquals(expectedPcm(), Arrays.copyOfRange(wav, 44, wav.length));
        // The last report must reach the full duration, and at least four reports must come before
        // or with it.
        assertEquals(Long.valueOf(1_000_000L), progress.reported.get(progress.reported.size() - 1));
        assertTrue(progress.reported.size() >= 4);
    }

    @Test
    public void encodesToOpusAndStopsWhenCancelled() throws Exception {
        File source = Files.createTempFile("source", ".raw").toFile();
        Files.write(source.toPath(), new byte[] { 1 });
        TestBackend backend = new TestBackend();
        File output = new File(source.getParentFile(), source.getName() + ".ogg");
        NativeAudioConverter.convert(source, output, NativeAudioConverter.Target.OPUS_OGG,
                new Progress(Long.MAX_VALUE), backend);
        // The muxer must be started with the encoder's Opus output format.
        assertEquals(MediaFormat.MIMETYPE_AUDIO_OPUS, backend.muxedFormat.getString(MediaFormat.KEY_MIME));
        assertArrayEquals(expectedPcm(), Files.readAllBytes(output.toPath()));
        // Each timestamp must be later than the one before it.
        for (int i = 1; i < backend.times.size(); i++) assertTrue(backend.times.get(i) > backend.times.get(i - 1));

        File cancelled = new File(source.getParentFile(), source.getName() + "-cancelled.ogg");
        // Cancels once progress reaches 300 000 µs, three tenths of the track.
        Progress progress = new Progress(300_000L);
        assertThrows(InterruptedIOException.class, () -> NativeAudioConverter.convert(source, cancelled,
                NativeAudioConverter.Target.OPUS_OGG, progress, new TestBackend()));
        // Cancelling must leave no output file behind.
        assertFalse(cancelled.exists());
        assertTrue(progress.reported.get(progress.reported.size() - 1) < 1_000_000L);
        // The .ogg written above now exists at this path, and converting onto it must fail with an
        // IOException.
        assertThrows(IOException.class, () -> NativeAudioConverter.convert(source, output,
                NativeAudioConverter.Target.WAV, new Progress(Long.MAX_VALUE), new TestBackend()));
    }

    @Test
    public void pcmSamplesBecomeSixteenBitAndTheWaveHeaderDescribesThem() throws Exception {
        // Room for the seven 16-bit results written below.
        ByteBuffer out = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Unsigned 8-bit values are centred and shifted: 0 gives -32768 and 255 gives (255 - 128)
        // × 256 = 32512.
        assertEquals(2, Pcm16Audio.convert(ByteBuffer.wrap(new byte[] { 0, (byte) 255 }),
                Pcm16Audio.Encoding.UNSIGNED_8, 1, out));
        // 0.5 scales to 16384, -2 is clamped to -32768, and NaN becomes 0.
        ByteBuffer floats = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putFloat(0.5f).putFloat(-2f).putFloat(Float.NaN).flip();
        assertEquals(3, Pcm16Audio.convert(floats, Pcm16Audio.Encoding.FLOAT_32, 1, out));
        // Little-endian 24-bit samples keep their top 16 bits: 0x800000 gives -32768 and 0x7FFFFF
        // gives 32767.
        ByteBuffer packed = ByteBuffer.wrap(new byte[] { 0, 0, (byte) 0x80, (byte) 0xFF, (byte) 0xFF, 0x7F })
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, Pcm16Audio.convert(packed, Pcm16Audio.Encoding.SIGNED_24, 1, out));
        out.flip();
        short[] samples = new short[7];
        for (int i = 0; i < samples.length; i++) samples[i] = out.getShort();
        assertArrayEquals(new short[] { -32768, 32512, 16384, -32768, 0, -32768, 32767 }, samples);
        // Three bytes are not a whole number of 16-bit samples, so this call must throw.
        assertThrows(IOException.class, () -> Pcm16Audio.convert(ByteBuffer.allocate(3),
                Pcm16Audio.Encoding.SIGNED_16, 1, ByteBuffer.allocate(8)));
        // Three channels must be refused.
        assertThrows(IOException.class, () -> Pcm16Audio.validateFormat(RATE, 3));

        File file = Files.createTempFile("header", ".wav").toFile();
        try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
            // 400 bytes are 100 stereo frames of 4 bytes each. 402 bytes are not a whole number of
            // frames, and that call must throw.
            Pcm16Audio.writeWaveHeader(wav, 44_100, 2, 400);
            assertThrows(IOException.class, () -> Pcm16Audio.writeWaveHeader(wav, 44_100, 2, 402));
        }
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The file must begin with the RIFF tag.
        assertEquals(0x46464952, header.getInt(0));
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus 400 data
        // bytes.
        assertEquals(436, header.getInt(4));
        assertEquals(2, header.getShort(22));
        assertEquals(44_100, header.getInt(24));
        // Byte rate is 44 100 × 2 channels × 2 bytes.
        assertEquals(176_400, header.getInt(28));
        assertEquals(400, header.getInt(40));
        // 970 200 samples at 44 100 Hz are exactly 22 seconds.
        assertEquals(22_000_000L, Pcm16Audio.timeUs(970_200, 44_100));
    }
}
