/*
 * Converts raw PCM buffers in several sample encodings to signed 16-bit samples and writes the
 * 44-byte header of a 16-bit PCM WAV file. validateFormat and validateWaveSize bound the rates,
 * channel counts and data sizes the header may describe. timeUs turns frame counts into
 * microseconds.
 */
package vip.thatiam.rfs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Pure PCM conversion and canonical 16-bit WAV framing. */
public final class Pcm16Audio {
  public enum Encoding {
    UNSIGNED_8(1),
    SIGNED_16(2),
    SIGNED_24(3),
    SIGNED_32(4),
    FLOAT_32(4);

    private final int bytes;
    Encoding(int bytes) { this.bytes = bytes; }
    public int bytes() { return bytes; }
  }

  /**
   * 36 plus this value is 4294967295, the largest unsigned 32-bit number, so the RIFF size written
   * by writeWaveHeader always fits its four bytes.
   */
  public static final long MAX_WAVE_DATA_BYTES = 4294967259L;

  private Pcm16Audio() {}

  public static void validateFormat(int sampleRate, int channels) throws IOException {
    if (sampleRate < 8_000 || sampleRate > 384_000)
      throw new IOException("Audio conversion supports sample rates from 8000 to 384000 Hz.");
    if (channels < 1 || channels > 2)
      throw new IOException(
          "Audio conversion currently supports mono and stereo. Multichannel audio is "
              + "not silently downmixed.");
  }

  public static long timeUs(long frames, int sampleRate) {
    if (frames < 0 || sampleRate <= 0)
      throw new IllegalArgumentException("Invalid PCM frame count or sample rate.");
    // Whole seconds and the leftover frames are scaled separately to keep products small; 48001
    // frames at 48000 Hz give 1000000 + 20 = 1000020.
    return Math.addExact(
        Math.multiplyExact(frames / sampleRate, 1_000_000L),
        frames % sampleRate * 1_000_000L / sampleRate);
  }

  public static int convert(ByteBuffer source, Encoding encoding, int channels, ByteBuffer destination)
      throws IOException {
    if (encoding == null || channels < 1 || channels > 2)
      throw new IOException("Invalid PCM encoding or channel count.");
    int sourceBytesPerFrame = encoding.bytes() * channels;
    int targetBytesPerFrame = channels * 2;
    if (source.remaining() % sourceBytesPerFrame != 0)
      throw new IOException("Android returned a partial PCM frame.");
    // Only as many whole frames as both buffers allow are converted and returned, and any extra
    // source bytes stay unread.
    int frames =
        Math.min(source.remaining() / sourceBytesPerFrame, destination.remaining() / targetBytesPerFrame);
    for (int sample = 0; sample < frames * channels; sample++) {
      int pcm16 =
          switch (encoding) {
            // Unsigned 8-bit samples are recentred and scaled, so 0 becomes -32768 and 255 becomes
            // 32512.
            case UNSIGNED_8 -> ((source.get() & 0xff) - 128) << 8;
            case SIGNED_16 -> source.getShort();
            case SIGNED_24 -> {
              int first = source.get() & 0xff;
              int second = source.get() & 0xff;
              int third = source.get() & 0xff;
              // The three bytes are assembled in the source buffer's byte order and then shifted
              // left so that the arithmetic right shift sign-extends and keeps the top 16 bits;
              // 0x800000 yields -32768.
              int raw =
                  source.order() == ByteOrder.LITTLE_ENDIAN
                      ? first | second << 8 | third << 16
                      : first << 16 | second << 8 | third;
              yield (raw << 8) >> 16;
            }
            case SIGNED_32 -> source.getInt() >> 16;
            case FLOAT_32 -> {
              float sampleValue = source.getFloat();
              if (Float.isNaN(sampleValue)) yield 0;
              if (sampleValue <= -1f) yield Short.MIN_VALUE;
              if (sampleValue >= 1f) yield Short.MAX_VALUE;
              // Float samples are scaled by 32768 and clamped, so 0.5 becomes 16384, NaN becomes
              // 0, and values at or beyond ±1 saturate.
              yield Math.max(
                  Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sampleValue * 32_768f)));
            }
          };
      destination.putShort((short) pcm16);
    }
    return frames;
  }

  public static void writeWaveHeader(RandomAccessFile file, int sampleRate, int channels, long dataBytes)
      throws IOException {
    validateFormat(sampleRate, channels);
    validateWaveSize(dataBytes, channels);
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes(StandardCharsets.US_ASCII));
    // The RIFF size counts the 36 header bytes after this field plus the data, and the int cast
    // keeps the low 32 bits, which hold the unsigned size.
    header.putInt((int) (36 + dataBytes));
    header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
    header.putInt(16);
    header.putShort((short) 1);
    header.putShort((short) channels);
    header.putInt(sampleRate);
    header.putInt(sampleRate * channels * 2);
    header.putShort((short) (channels * 2));
    header.putShort((short) 16);
    header.put("data".getBytes(StandardCharsets.US_ASCII));
    header.putInt((int) dataBytes);
    // The header always overwrites the first 44 bytes and leaves the file pointer just after them.
    file.seek(0);
    file.write(header.array());
  }

  public static void validateWaveSize(long dataBytes, int channels) throws IOException {
    if (channels < 1
        || channels > 2
        || dataBytes < 0
        || dataBytes > MAX_WAVE_DATA_BYTES
        || dataBytes % (channels * 2L) != 0)
      throw new IOException(
          "The audio does not fit an ordinary 16-bit WAV file (RIFF size limit is less than 4 GiB).");
  }
}
