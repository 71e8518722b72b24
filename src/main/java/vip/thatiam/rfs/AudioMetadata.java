/*
 * Reads a native FLAC or Ogg Opus file in one streaming pass, hashing every byte so that a later
 * save can prove the file is unchanged, and can rewrite the Vorbis comment block while copying
 * everything else through. read opens the file through HashInput, process picks a parser from the
 * four-byte magic, and readComments decodes the vendor string and name=value fields. The result is
 * a Document that records the SHA-256 digest and byte count. write runs the same pass with an
 * output stream and new fields, and compares format, size and digest with the Document only after
 * the whole source has been copied, so a caller must discard the output when it throws. In Ogg the
 * tag packet is re-paged by PacketOutput, and the sequence numbers and checksums of later pages
 * are rewritten to follow it.
 */
package vip.thatiam.rfs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Reads and rewrites native Ogg Opus and FLAC Vorbis-comment metadata. */
public final class AudioMetadata {
    /**
     * Caps the field count when parsing and when validating caller fields; readComments also
     * bounds the count by the remaining byte budget divided by four, since each field needs at
     * least a four-byte length.
     */
    public static final int MAX_FIELD_COUNT = 8_192;
    /**
     * Byte budget of 16,777,216 for one comment packet, shared by CommentReader, TagInput page
     * accumulation, utf8Length and the Ogg rewrite size check.
     */
    public static final int MAX_METADATA_BYTES = 16 * 1024 * 1024;
    /**
     * Bounds the loop over FLAC metadata blocks, so a file made of many tiny blocks cannot keep
     * the parser running indefinitely.
     */
    private static final int MAX_FLAC_BLOCK_COUNT = 4_096;
    /**
     * A FLAC block header stores its length in 24 bits, so 16,777,215 is the largest comment block
     * writeFlacHeader can express, one byte below MAX_METADATA_BYTES.
     */
    private static final int MAX_FLAC_COMMENT_BYTES = 0x00ff_ffff;
    private static final int IO_BUFFER_SIZE = 64 * 1024;
    /**
     * Magic that must open the Ogg tag packet; readComments checks it on input and the rewrite
     * emits it first.
     */
    private static final byte[] OPUS_TAGS = "OpusTags".getBytes(StandardCharsets.US_ASCII);
    /**
     * Built once at class load and read by every oggCrc call.
     */
    private static final int[] OGG_CRC_TABLE = makeOggCrcTable();
    private static final String CHANGED_MESSAGE =
            "The source audio file changed. Reopen it before saving metadata.";

    private AudioMetadata() {}

    public enum Format { OGG_OPUS, FLAC }

    /**
     * Holds a name and value as given; null components fail here, while characters and sizes are
     * checked later by validateFields and the writers.
     */
    public record Field(String name, String value) {
        public Field {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(value, "value");
        }
    }

    /**
     * Immutable snapshot of one read: the parsed tags plus the digest and length of the file that
     * produced them, which write and verifyUnchanged use to detect a changed source.
     */
    public static final class Document {
        private final Format format;
        private final String vendor;
        private final List<Field> fields;
        private final String digest;
        private final long fileSize;

        private Document(Parsed parsed, String digest, long fileSize) {
            this.format = parsed.format;
            this.vendor = parsed.comments.vendor;
            // List.copyOf gives an unmodifiable list, so callers cannot alter the fields that
            // write compares against.
            this.fields = List.copyOf(parsed.comments.fields);
            this.digest = digest;
            this.fileSize = fileSize;
        }

        public Format format() { return format; }
        public String vendor() { return vendor; }
        public List<Field> fields() { return fields; }
        public String digest() { return digest; }

        public long fileSize() { return fileSize; }

        /**
         * Re-reads the whole file without parsing it and reports whether both the byte count and
         * the hex SHA-256 still match this snapshot.
         */
        public boolean matchesFile(File file) throws IOException {
            try (HashInput input = open(file)) {
                transfer(input, null, new byte[IO_BUFFER_SIZE]);
                // finishDigest is called once per HashInput because MessageDigest.digest resets
                // the digest after producing it.
                return input.count == fileSize && input.finishDigest().equals(digest);
            }
        }
    }

    /**
     * suffix holds Ogg tag-packet bytes after the last field and is filled only when a rewrite
     * needs to reproduce them; for FLAC it stays empty.
     */
    private record Comments(String vendor, List<Field> fields, byte[] suffix) {}
    private record Parsed(Format format, Comments comments) {}

    /**
     * Counts every byte it hands out against MAX_METADATA_BYTES, so a length field in the file
     * cannot force an oversized allocation.
     */
    private static final class CommentReader {
        final InputStream input;
        int consumed;

        CommentReader(InputStream input) { this.input = input; }

        /**
         * Vorbis comment lengths are little-endian; masking keeps values above 0x7fffffff
         * positive.
         */
        long unsigned32() throws IOException {
            return get32(bytes(4), 0) & 0xffff_ffffL;
        }

        /**
         * Rejects a length before any allocation. Example: with 100 bytes consumed, a stored
         * length of 0xffffffff exceeds 16,777,116 and throws. Inside a FLAC block it must also fit
         * the block's remaining bytes.
         */
        int length() throws IOException {
            long length = unsigned32();
            if (length > MAX_METADATA_BYTES - consumed
                    || (input instanceof LimitedInput limited && length > limited.remaining)) {
                throw new IOException("Invalid metadata field length.");
            }
            return (int) length;
        }

        /**
         * Throws before allocating when the request would pass the budget, and advances consumed
         * only after the bytes are actually read.
         */
        byte[] bytes(int count) throws IOException {
            if (count > MAX_METADATA_BYTES - consumed) {
                throw new IOException("Audio metadata exceeds 16 MiB.");
            }
            byte[] bytes = new byte[count];
            readFully(input, bytes, 0, count);
            consumed += count;
            return bytes;
        }
    }

    /**
     * Confines readComments to the length declared in a FLAC block header: reaching that length
     * reports end of stream, while the underlying file ending early throws.
     */
    private static final class LimitedInput extends InputStream {
        final InputStream input;
        int remaining;

        LimitedInput(InputStream input, int remaining) {
            this.input = input;
            this.remaining = remaining;
        }

        @Override
        public int read() throws IOException {
            if (remaining == 0) return -1;
            int value = input.read();
            if (value < 0) throw new IOException("Truncated FLAC metadata block.");
            remaining--;
            return value;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            // A zero-length request returns 0 before the end check, as the InputStream contract
            // requires.
            if (length == 0) return 0;
            if (remaining == 0) return -1;
            int read = input.read(bytes, offset, Math.min(length, remaining));
            if (read < 0) throw new IOException("Truncated FLAC metadata block.");
            remaining -= read;
            return read;
        }
    }

    /**
     * Every byte that passes through the read methods is fed to SHA-256 and counted, so the digest
     * covers exactly what the parsers consumed; the parsers read to end of file, so this is the
     * whole file.
     */
    private static final class HashInput extends FilterInputStream {
        final MessageDigest digest;
        long count;

        HashInput(InputStream input) {
            super(input);
            try {
                // Every Java platform must provide SHA-256, so a missing algorithm is treated as
                // impossible.
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public int read() throws IOException {
            int value = in.read();
            if (value >= 0) {
                digest.update((byte) value);
                count++;
            }
            return value;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            int read = in.read(bytes, offset, length);
            if (read > 0) {
                digest.update(bytes, offset, read);
                count += read;
            }
            return read;
        }

        /**
         * Renders the digest as 64 lowercase hex characters, high nibble first; a hash byte 0xa5
         * becomes "a5".
         */
        String finishDigest() {
            byte[] hash = digest.digest();
            char[] text = new char[hash.length * 2];
            final String hex = "0123456789abcdef";
            for (int i = 0; i < hash.length; i++) {
                text[i * 2] = hex.charAt((hash[i] >>> 4) & 0x0f);
                text[i * 2 + 1] = hex.charAt(hash[i] & 0x0f);
            }
            return new String(text);
        }
    }

    /**
     * process with no output and no fields only parses, yet both format branches read to end of
     * file, so count is the full file length when the Document is built.
     */
    public static Document read(File file) throws IOException {
        try (HashInput input = open(file)) {
            Parsed parsed = process(input, null, null);
            checkInterrupted();
            return new Document(parsed, input.finishDigest(), input.count);
        }
    }

    /**
     * Estimates the packet size before any work: 8 bytes for the vendor length and field count,
     * plus name length, four-byte length and '=' per field; the vendor is not included. One field
     * TITLE=abc gives 8 + 5 + 5 + 3 = 21. The Opus-only '~' rule is applied later by commentSize.
     */
    public static void validateFields(List<Field> fields) throws IOException {
        if (fields == null) throw new IOException("Missing metadata fields.");
        if (fields.size() > MAX_FIELD_COUNT) {
            throw new IOException("Too many metadata fields.");
        }
        long size = 8;
        for (Field field : fields) {
            if (field == null) throw new IOException("Missing metadata field.");
            validateName(field.name(), 0x7e);
            size += field.name().length() + 5L + utf8Length(field.value());
            if (size > MAX_METADATA_BYTES) {
                throw new IOException("Audio metadata exceeds 16 MiB.");
            }
        }
    }

    /**
     * Streams a complete new file to output; the unchanged-source check runs only after everything
     * is copied, so output from a failed call must be discarded.
     */
    public static void write(File file, Document original, List<Field> fields,
            OutputStream output) throws IOException {
        if (original == null || output == null) {
            throw new IOException("Missing metadata save input.");
        }
        validateFields(fields);
        // Fields equal to the original switch to pass-through: FLAC re-serializes the existing
        // comments under the original header and Ogg copies the tag pages verbatim.
        List<Field> requested = List.copyOf(fields);
        if (requested.equals(original.fields)) {
            requested = null;
        }
        try (HashInput input = open(file)) {
            Parsed parsed = process(input, output, requested);
            // Detects a file that changed between read and write even when it still parses, since
            // the digest covers every byte just copied.
            if (parsed.format != original.format || input.count != original.fileSize
                    || !input.finishDigest().equals(original.digest)) {
                throw new IOException(CHANGED_MESSAGE);
            }
            checkInterrupted();
        }
    }

    public static void verifyUnchanged(File file, Document original) throws IOException {
        if (original == null) throw new IOException("Missing original audio metadata.");
        if (!original.matchesFile(file)) throw new IOException(CHANGED_MESSAGE);
    }

    /**
     * The four magic bytes are already consumed, so they are passed on for the parser to write or
     * to rebuild the first page from.
     */
    private static Parsed process(InputStream input, OutputStream output,
            List<Field> fields) throws IOException {
        byte[] page = new byte[4];
        readFully(input, page, 0, 4);
        if (matches(page, 0, "fLaC")) return processFlac(input, output, fields, page);
        if (matches(page, 0, "OggS")) return processOgg(input, output, fields, page);
        throw new IOException("This file is not supported native FLAC or Ogg Opus audio.");
    }

    private static Parsed processOgg(InputStream source, OutputStream output,
            List<Field> fields, byte[] prefix) throws IOException {
        // The first page must carry only the OpusHead packet; validateOpusHead rejects anything
        // else.
        Page idPage = readPage(source, prefix);
        validateOpusHead(idPage);
        if (output != null) output.write(idPage.bytes);

        int serial = idPage.serial();
        // In pass-through mode TagInput copies the original tag pages to output as it reads them;
        // when rewriting, the copy is null, so those pages are dropped and regenerated below.
        TagInput tagInput = new TagInput(source, serial, idPage.sequence() + 1,
                fields == null ? output : null);
        // The suffix is only kept when a rewrite has to reproduce it.
        Comments comments = readComments(tagInput, Format.OGG_OPUS, fields != null);
        // TagInput has already advanced past the tag pages, so this is the sequence expected of
        // the first audio page; the output numbering differs only if the rewritten packet needs a
        // different page count.
        int nextInput = tagInput.nextSequence;
        int nextOutput = nextInput;

        if (output != null && fields != null) {
            // Packet size is the 8-byte OpusTags magic, the comment body and the preserved suffix.
            // A 300-byte comment body with no suffix gives 308, which PacketOutput lays out as
            // lacing 255, 53 on one page.
            long rawSize = commentSize(comments.vendor, fields, Format.OGG_OPUS) + 8L
                    + comments.suffix.length;
            if (rawSize > MAX_METADATA_BYTES) {
                throw new IOException("Audio metadata exceeds 16 MiB.");
            }
            PacketOutput packet = new PacketOutput(output, (int) rawSize, serial,
                    idPage.sequence() + 1);
            packet.write(OPUS_TAGS);
            writeComments(packet, comments.vendor, fields);
            packet.write(comments.suffix);
            packet.finish();
            nextOutput = packet.nextSequence;
        }

        // runningPacket sums lacing values across segments and pages until a packet ends;
        // continued records whether the previous page ended inside a packet.
        long previousGranule = -1;
        long runningPacket = 0;
        boolean hasPacket = false;
        boolean eos = false;
        boolean continued = false;
        while (true) {
            Page page = readPage(source, null);
            if (page == null) break;
            checkInterrupted();
            int expected = nextInput++;
            validatePage(page, serial, expected);
            // A page after an end-of-stream page, or a second beginning-of-stream page, means
            // another stream follows, which is rejected.
            if (eos || (page.flags() & 2) != 0) {
                throw new IOException("Additional Ogg streams are not supported.");
            }
            // -1 is the only negative granule allowed and means no packet finishes on the page.
            if (page.granule() < -1) {
                throw new IOException("Invalid Ogg audio position.");
            }
            int completed = 0;
            // Pages with no segments carry no data and skip the continuation and position checks.
            if (page.segmentCount() > 0) {
                boolean pageContinues = (page.flags() & 1) != 0;
                // The continued-packet flag must agree with whether the previous page ended on a
                // 255 lace.
                if (pageContinues != continued) {
                    throw new IOException("Incomplete Ogg audio packet.");
                }
                for (int i = 0; i < page.segmentCount(); i++) {
                    int value = page.lace(i);
                    runningPacket += value;
                    // A lace below 255 ends a packet: laces 255, 255, 10 make one 520-byte packet,
                    // and 255, 0 ends a 255-byte packet, while a lone 0 would be an empty packet
                    // and throws.
                    if (value < 255) {
                        if (runningPacket == 0) {
                            throw new IOException("Empty Opus audio packet.");
                        }
                        completed++;
                        hasPacket = true;
                        runningPacket = 0;
                    }
                }
                // A final lace of 255 means the open packet carries on to the next page.
                continued = page.lace(page.segmentCount() - 1) == 255;
                // The granule must be -1 exactly when no packet completes on the page.
                if ((completed == 0 && page.granule() != -1)
                        || (completed > 0 && page.granule() < 0)) {
                    throw new IOException("Invalid Ogg audio position.");
                }
            }
            // Positions may repeat but never decrease across pages that complete packets.
            if (completed > 0) {
                if (previousGranule > page.granule()) {
                    throw new IOException("Ogg audio positions go backwards.");
                }
                previousGranule = page.granule();
            }
            // Recorded so that any later page is rejected as an additional stream.
            eos = (page.flags() & 4) != 0;
            if (output != null) {
                // Only renumbered pages are touched; the checksum is recomputed because the
                // sequence field lies inside the checksummed bytes.
                if (page.sequence() != nextOutput) {
                    put32(page.bytes, 18, nextOutput);
                    put32(page.bytes, 22, oggCrc(page.bytes));
                }
                output.write(page.bytes);
            }
            nextOutput++;
        }
        // The stream needs at least one audio packet and must not end in the middle of one.
        if (!hasPacket || continued) {
            throw new IOException("Incomplete Ogg audio stream.");
        }
        return new Parsed(Format.OGG_OPUS, comments);
    }

    private static Parsed processFlac(InputStream source, OutputStream output,
            List<Field> fields, byte[] header) throws IOException {
        // The fLaC magic is written back unchanged.
        if (output != null) output.write(header);
        byte[] block = new byte[IO_BUFFER_SIZE];
        boolean last = false;
        int index = 0;
        boolean written = false;
        // Used when the file has no comment block, so the Document reports an empty vendor and no
        // fields.
        Comments comments = new Comments("", List.of(), new byte[0]);
        while (!last) {
            checkInterrupted();
            if (++index > MAX_FLAC_BLOCK_COUNT) {
                throw new IOException("Too many FLAC metadata blocks.");
            }
            byte[] head = new byte[4];
            readFully(source, head, 0, 4);
            // The low seven bits give the block type, the high bit marks the last block, and the
            // length is a 24-bit big-endian value.
            int type = head[0] & 0x7f;
            int length = ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8)
                    | (head[3] & 0xff);
            last = (head[0] & 0x80) != 0;
            // Only the first block may be STREAMINFO (type 0), and it must come first; type 0x7f
            // is rejected. A comment block at index 1 therefore throws.
            if (type == 0x7f || (index == 1 ? type != 0 : type == 0)) {
                throw new IOException("Invalid FLAC metadata block order or type.");
            }
            // Type 4 is the Vorbis comment block, the only block that is decoded and possibly
            // replaced.
            if (type == 4) {
                if (written) {
                    throw new IOException("Multiple FLAC comment blocks are not supported.");
                }
                // readComments in FLAC mode fails unless the block is consumed exactly, so the
                // source is positioned at the next block header afterwards.
                comments = readComments(new LimitedInput(source, length), Format.FLAC, false);
                if (output != null) {
                    if (fields != null) {
                        // The new block keeps the original last-block flag so the chain of blocks
                        // stays terminated.
                        writeFlacHeader(output, last, 4,
                                commentSize(comments.vendor, fields, Format.FLAC));
                        writeComments(output, comments.vendor, fields);
                    } else {
                        // Strict UTF-8 decoding and printable-ASCII names re-encode to the same
                        // bytes, so the original header length still matches the re-serialized
                        // block.
                        output.write(head);
                        writeComments(output, comments.vendor, comments.fields);
                    }
                }
                written = true;
                // The block is already consumed, so the raw copy below is skipped.
                continue;
            }
            // STREAMINFO is buffered so it can be validated; other blocks stream straight through.
            byte[] streamInfo = null;
            if (type == 0) {
                if (length != 34) throw new IOException("Invalid FLAC STREAMINFO length.");
                streamInfo = new byte[34];
                readFully(source, streamInfo, 0, streamInfo.length);
                validateStreamInfo(streamInfo);
            }
            if (output != null) {
                // A comment block will be appended after this one, so its last-block flag is
                // cleared.
                if (last && !written && fields != null) {
                    head[0] = (byte) (head[0] & 0x7f);
                }
                output.write(head);
                if (streamInfo != null) output.write(streamInfo);
            }
            if (streamInfo == null) {
                transferExactly(source, output, length, block);
            }
        }
        // With no comment block in the source, the new one is appended as the final block with an
        // empty vendor.
        if (output != null && !written && fields != null) {
            writeFlacHeader(output, true, 4, commentSize("", fields, Format.FLAC));
            writeComments(output, "", fields);
        }
        // The first audio frame must start with a sync byte 0xff followed by 0xf8 or 0xf9; end of
        // file (-1) fails too.
        int first = source.read(), second = source.read();
        if (first != 0xff || (second & 0xfe) != 0xf8) {
            throw new IOException("Missing FLAC audio frames.");
        }
        if (output != null) {
            output.write(first);
            output.write(second);
        }
        // Copies the rest of the file, which also drives the hash to end of file, and requires at
        // least four bytes after the two sync bytes.
        if (transfer(source, output, block) < 4) {
            throw new IOException("Truncated FLAC audio frame.");
        }
        return new Parsed(Format.FLAC, comments);
    }

    /**
     * Block sizes are 16-bit big-endian at bytes 0 and 2, the sample rate is 20 bits from byte 10,
     * and bits per sample is a 5-bit field plus one. Bytes 10 to 13 of 0a c4 42 f0 give 40960 +
     * 3136 + 4 = 44100 Hz and (0 | 15) + 1 = 16 bits.
     */
    private static void validateStreamInfo(byte[] value) throws IOException {
        int minimumBlock = ((value[0] & 0xff) << 8) | (value[1] & 0xff);
        int maximumBlock = ((value[2] & 0xff) << 8) | (value[3] & 0xff);
        int sampleRate = ((value[10] & 0xff) << 12) | ((value[11] & 0xff) << 4)
                | ((value[12] & 0xf0) >>> 4);
        int bitsPerSample = (((value[12] & 0x01) << 4) | ((value[13] & 0xf0) >>> 4)) + 1;
        if (minimumBlock < 16 || maximumBlock < minimumBlock || sampleRate == 0
                || bitsPerSample < 4) {
            throw new IOException("Invalid FLAC STREAMINFO values.");
        }
    }

    /**
     * Reads the shared Vorbis comment layout: optional OpusTags magic, length-prefixed vendor,
     * field count, then length-prefixed name=value entries.
     */
    private static Comments readComments(InputStream source, Format format,
            boolean captureSuffix) throws IOException {
        CommentReader reader = new CommentReader(source);
        if (format == Format.OGG_OPUS
                && !Arrays.equals(reader.bytes(8), OPUS_TAGS)) {
            throw new IOException("Missing OpusTags header.");
        }
        String vendor = strictUtf8(reader.bytes(reader.length()));
        long rawCount = reader.unsigned32();
        // Each field needs at least a four-byte length, so a count above the remaining budget
        // divided by four cannot be satisfied and is rejected before allocating the list.
        if (rawCount > MAX_FIELD_COUNT
                || rawCount > (MAX_METADATA_BYTES - reader.consumed) / 4) {
            throw new IOException("Invalid or excessive metadata field count.");
        }
        int count = (int) rawCount;
        List<Field> fields = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            byte[] bytes = reader.bytes(reader.length());
            // The name runs up to the first '='; a missing '=' or an empty name throws.
            int equals = 0;
            while (equals < bytes.length && bytes[equals] != '=') equals++;
            if (equals == 0 || equals == bytes.length) {
                throw new IOException("Invalid metadata field name.");
            }
            // ISO-8859-1 maps each byte to one char, so validateName sees every byte and rejects
            // anything outside printable ASCII; Opus names stop at 0x7d, which excludes '~'.
            String name = new String(bytes, 0, equals, StandardCharsets.ISO_8859_1);
            validateName(name, format == Format.FLAC ? 0x7e : 0x7d);
            fields.add(new Field(name,
                    strictUtf8(bytes, equals + 1, bytes.length - equals - 1)));
        }
        byte[] suffix = new byte[0];
        // TagInput returns end of stream at the packet boundary, so for Ogg this loop drains the
        // bytes after the last field, charging them to the budget and keeping them when
        // captureSuffix is set.
        if (format != Format.FLAC) {
            ByteArrayOutputStream suffixBytes =
                    captureSuffix ? new ByteArrayOutputStream() : null;
            byte[] buffer = new byte[IO_BUFFER_SIZE];
            while (true) {
                int read = source.read(buffer);
                if (read == -1) break;
                checkInterrupted();
                if (read > MAX_METADATA_BYTES - reader.consumed) {
                    throw new IOException("Audio metadata exceeds 16 MiB.");
                }
                reader.consumed += read;
                if (suffixBytes != null) suffixBytes.write(buffer, 0, read);
            }
            if (suffixBytes != null) suffix = suffixBytes.toByteArray();
        } else if (source.read() != -1) {
            throw new IOException("Unexpected trailing FLAC comment bytes.");
        }
        return new Comments(vendor, fields, suffix);
    }

    /**
     * Exact serialized size: 8 bytes for the vendor length and field count, plus a four-byte
     * length, the name, '=' and the UTF-8 value per field. Vendor "lib" and field A=é give 8 + 3 +
     * 4 + 1 + 1 + 2 = 19. FLAC is capped by its 24-bit block length.
     */
    private static int commentSize(String vendor, List<Field> fields,
            Format format) throws IOException {
        validateFields(fields);
        long size = 8L + utf8Length(vendor);
        for (Field field : fields) {
            validateName(field.name(), format == Format.FLAC ? 0x7e : 0x7d);
            size += 4L + field.name().length() + 1L + utf8Length(field.value());
        }
        long limit = format == Format.FLAC ? MAX_FLAC_COMMENT_BYTES
                : MAX_METADATA_BYTES;
        if (size > limit) {
            throw new IOException("Audio metadata exceeds the container's size limit.");
        }
        // size is at most the limit, which never exceeds MAX_METADATA_BYTES, so the cast fits an
        // int.
        return (int) size;
    }

    /**
     * Emits the layout readComments parses, with little-endian lengths; names are printable ASCII,
     * so their char count equals their byte count.
     */
    private static void writeComments(OutputStream output, String vendor,
            List<Field> fields) throws IOException {
        write32(output, utf8Length(vendor));
        writeUtf8(output, vendor);
        write32(output, fields.size());
        for (Field field : fields) {
            checkInterrupted();
            write32(output, field.name().length() + 1 + utf8Length(field.value()));
            writeUtf8(output, field.name());
            output.write('=');
            writeUtf8(output, field.value());
        }
    }

    /**
     * Rejects empty names, control characters, '=' and anything above the format's highest allowed
     * character.
     */
    private static void validateName(String name, int highestCharacter)
            throws IOException {
        if (name.isEmpty()) throw new IOException("Metadata field names cannot be empty.");
        for (int i = 0; i < name.length(); i++) {
            char value = name.charAt(i);
            if (value < 0x20 || value > highestCharacter || value == '=') {
                throw new IOException(highestCharacter == 0x7d
                        ? "Opus metadata field names must use printable ASCII without '=' or '~'."
                        : "Metadata field names must use printable ASCII without '='.");
            }
        }
    }

    /**
     * Counts UTF-8 bytes without encoding: "aé€😀" gives 1 + 2 + 3 + 4 = 10. A surrogate pair
     * counts once as 4 and its low half is skipped, and an unpaired surrogate throws. Because it
     * runs before writeUtf8, writeUtf8 can assume pairs are complete.
     */
    private static int utf8Length(String value) throws IOException {
        long size = 0;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            size += character < 0x80 ? 1
                    : character < 0x800 ? 2
                    : Character.isHighSurrogate(character) ? 4 : 3;
            if (Character.isHighSurrogate(character)) {
                if (++i >= value.length()
                        || !Character.isLowSurrogate(value.charAt(i))) {
                    throw new IOException("Metadata contains an unpaired Unicode surrogate.");
                }
            } else if (Character.isLowSurrogate(character)) {
                throw new IOException("Metadata contains an unpaired Unicode surrogate.");
            }
            if (size > MAX_METADATA_BYTES) {
                throw new IOException("Audio metadata exceeds 16 MiB.");
            }
        }
        return (int) size;
    }

    private static String strictUtf8(byte[] bytes) throws IOException {
        return strictUtf8(bytes, 0, bytes.length);
    }

    /**
     * Checks the byte ranges of well-formed UTF-8 before decoding, since the String constructor
     * would silently replace malformed input. It rejects overlong forms such as e0 80 80, encoded
     * surrogates after ed, and values beyond U+10FFFF after f4.
     */
    private static String strictUtf8(byte[] bytes, int start, int length)
            throws IOException {
        int end = start + length;
        for (int position = start; position < end;) {
            int first = bytes[position++] & 0xff;
            if (first < 0x80) continue;
            int continuation, low = 0x80, high = 0xbf;
            if (first >= 0xc2 && first <= 0xdf) {
                continuation = 1;
            } else if (first >= 0xe0 && first <= 0xef) {
                continuation = 2;
                low = first == 0xe0 ? 0xa0 : 0x80;
                high = first == 0xed ? 0x9f : 0xbf;
            } else if (first >= 0xf0 && first <= 0xf4) {
                continuation = 3;
                low = first == 0xf0 ? 0x90 : 0x80;
                high = first == 0xf4 ? 0x8f : 0xbf;
            } else throw new IOException("Invalid UTF-8 in audio metadata.");
            // The first continuation byte has a lead-specific range; the rest only need the
            // 10xxxxxx pattern.
            if (end - position < continuation
                    || (bytes[position] & 0xff) < low
                    || (bytes[position] & 0xff) > high) {
                throw new IOException("Invalid UTF-8 in audio metadata.");
            }
            position++;
            for (int i = 1; i < continuation; i++) {
                if ((bytes[position++] & 0xc0) != 0x80) {
                    throw new IOException("Invalid UTF-8 in audio metadata.");
                }
            }
        }
        return new String(bytes, start, length, StandardCharsets.UTF_8);
    }

    /**
     * Encodes into an 8,192-byte buffer and flushes when fewer than four bytes remain, so any one
     * character's encoding always fits.
     */
    private static void writeUtf8(OutputStream output, String value) throws IOException {
        byte[] buffer = new byte[8_192];
        int used = 0;
        for (int index = 0; index < value.length(); index++) {
            if (used > buffer.length - 4) {
                checkInterrupted();
                output.write(buffer, 0, used);
                used = 0;
            }
            char first = value.charAt(index);
            if (first < 0x80) buffer[used++] = (byte) first;
            else if (first < 0x800) {
                buffer[used++] = (byte) (0xc0 | (first >>> 6));
                buffer[used++] = (byte) (0x80 | (first & 0x3f));
            } else if (Character.isHighSurrogate(first)) {
                // The pair is combined and both chars consumed; U+1F600 encodes as f0 9f 98 80.
                int codePoint = Character.toCodePoint(first, value.charAt(++index));
                buffer[used++] = (byte) (0xf0 | (codePoint >>> 18));
                buffer[used++] = (byte) (0x80 | ((codePoint >>> 12) & 0x3f));
                buffer[used++] = (byte) (0x80 | ((codePoint >>> 6) & 0x3f));
                buffer[used++] = (byte) (0x80 | (codePoint & 0x3f));
            } else {
                buffer[used++] = (byte) (0xe0 | (first >>> 12));
                buffer[used++] = (byte) (0x80 | ((first >>> 6) & 0x3f));
                buffer[used++] = (byte) (0x80 | (first & 0x3f));
            }
        }
        if (used > 0) output.write(buffer, 0, used);
    }

    /**
     * The page must have only the beginning-of-stream flag, sequence 0, granule 0 and one complete
     * packet of at least 19 bytes starting OpusHead; byte 8 is the version, 9 the channel count
     * and 18 the mapping family.
     */
    private static void validateOpusHead(Page page) throws IOException {
        if (page == null || page.flags() != 2 || page.sequence() != 0
                || page.granule() != 0 || page.bodyLength() < 19
                || !page.singleCompletePacket() || !matches(page.bytes, page.bodyOffset(), "OpusHead")) {
            throw new IOException("Invalid Ogg Opus identification header.");
        }
        int body = page.bodyOffset();
        int version = page.bytes[body + 8] & 0xff;
        int channels = page.bytes[body + 9] & 0xff;
        int family = page.bytes[body + 18] & 0xff;
        if (version > 15 || channels == 0) {
            throw new IOException("Unsupported Opus identification header.");
        }
        int requiredHeadSize = 19;
        // A nonzero family adds stream and coupled counts plus one mapping byte per channel, so
        // six channels need 21 + 6 = 27 bytes.
        if (family != 0) {
            requiredHeadSize = 21 + channels;
            if (page.bodyLength() < requiredHeadSize) {
                throw new IOException("Truncated Opus channel mapping.");
            }
            int streams = page.bytes[body + 19] & 0xff;
            int coupled = page.bytes[body + 20] & 0xff;
            if (streams == 0 || coupled > streams || streams + coupled > 255) {
                throw new IOException("Invalid Opus channel mapping.");
            }
            for (int i = 0; i < channels; i++) {
                int mapped = page.bytes[body + 21 + i] & 0xff;
                // 255 is accepted as is; any other entry must be below streams + coupled.
                if (mapped != 255 && mapped >= streams + coupled) {
                    throw new IOException("Invalid Opus channel mapping.");
                }
            }
        } else if (channels > 2) {
            throw new IOException("Invalid Opus channel count.");
        }
        // Versions 0 and 1 must be exactly the required size; higher versions up to 15 may carry
        // trailing bytes.
        if (version <= 1 && page.bodyLength() != requiredHeadSize) {
            throw new IOException("Unexpected Opus header data.");
        }
    }

    /**
     * Read-only view over one raw page: flags at byte 5, little-endian granule at 6, serial at 14,
     * sequence at 18, checksum at 22, segment count at 26 and lacing values from 27.
     */
    private static final class Page {
        final byte[] bytes;

        Page(byte[] bytes) { this.bytes = bytes; }
        int flags() { return bytes[5] & 0xff; }
        int serial() { return get32(bytes, 14); }
        int sequence() { return get32(bytes, 18); }
        int segmentCount() { return bytes[26] & 0xff; }
        int lace(int index) { return bytes[27 + index] & 0xff; }
        int bodyOffset() { return 27 + segmentCount(); }
        int bodyLength() { return bytes.length - bodyOffset(); }

        long granule() {
            long value = 0;
            for (int i = 0; i < 8; i++) value |= (bytes[6 + i] & 0xffL) << (i * 8);
            return value;
        }

        /**
         * True when every lace before the last is below 255 and the last is below 255, which means
         * exactly one packet starts and ends on this page.
         */
        boolean singleCompletePacket() {
            if (segmentCount() == 0 || lace(segmentCount() - 1) == 255) return false;
            for (int i = 0; i < segmentCount() - 1; i++) {
                if (lace(i) == 255) return false;
            }
            return true;
        }
    }

    /**
     * Returns null only when the stream ends cleanly at a page boundary; a page cut short throws
     * from readFully. first supplies four magic bytes already consumed by process.
     */
    private static Page readPage(InputStream input, byte[] first) throws IOException {
        byte[] firstBytes = first != null ? Arrays.copyOf(first, 27) : new byte[27];
        int offset = 0;
        if (first != null) {
            System.arraycopy(first, 0, firstBytes, 0, 4);
            offset = 4;
        } else {
            int value = input.read();
            if (value < 0) return null;
            firstBytes[0] = (byte) value;
            offset = 1;
        }
        readFully(input, firstBytes, offset, 27 - offset);
        // Only version 0 headers and the three defined flag bits are accepted.
        if (!matches(firstBytes, 0, "OggS") || firstBytes[4] != 0
                || (firstBytes[5] & ~0x07) != 0) {
            throw new IOException("Invalid Ogg page header.");
        }
        int segments = firstBytes[26] & 0xff;
        byte[] lacing = new byte[segments];
        readFully(input, lacing, 0, segments);
        int body = 0;
        // The body is the sum of the lacing values, at most 255 × 255 = 65,025 bytes.
        for (byte value : lacing) body += value & 0xff;
        byte[] page = new byte[27 + segments + body];
        System.arraycopy(firstBytes, 0, page, 0, 27);
        System.arraycopy(lacing, 0, page, 27, segments);
        readFully(input, page, 27 + segments, body);
        if (get32(page, 22) != oggCrc(page)) {
            throw new IOException("Ogg page checksum mismatch.");
        }
        return new Page(page);
    }

    /**
     * Every page must belong to the first stream and arrive in consecutive sequence order; a null
     * page means the stream ended early.
     */
    private static void validatePage(Page page, int serial, int sequence)
            throws IOException {
        if (page == null) throw new IOException("Truncated Ogg stream.");
        if (page.serial() != serial || page.sequence() != sequence) {
            throw new IOException("Multiple Ogg streams or missing pages are not supported.");
        }
    }

    /**
     * Presents the OpusTags packet, which may span pages, as one stream that ends at the packet
     * boundary. Each page must have flags 0 for the first and 1 for continuations, laces of 255
     * before the last, and granule 0 on the final page and -1 before it. The constructor loads the
     * first page eagerly.
     */
    private static final class TagInput extends InputStream {
        final InputStream input;
        final int serial;
        final OutputStream copy;
        int nextSequence;
        Page page;
        int position;
        boolean last;
        int packetSize;

        TagInput(InputStream input, int serial, int nextSequence, OutputStream copy)
                throws IOException {
            this.input = input;
            this.serial = serial;
            this.nextSequence = nextSequence;
            this.copy = copy;
            nextPage(false);
        }

        private void nextPage(boolean continued) throws IOException {
            checkInterrupted();
            page = readPage(input, null);
            validatePage(page, serial, nextSequence++);
            if (page.flags() != (continued ? 1 : 0) || page.segmentCount() == 0) {
                throw new IOException("Invalid OpusTags page.");
            }
            // Only the final lace may be below 255, so no other packet shares these pages; a
            // packet whose length is a multiple of 255 ends with a zero lace.
            for (int i = 0; i < page.segmentCount() - 1; i++) {
                if (page.lace(i) != 255) {
                    throw new IOException("OpusTags must end on its own page.");
                }
            }
            last = page.lace(page.segmentCount() - 1) != 255;
            if (page.granule() != (last ? 0 : -1)) {
                throw new IOException("Invalid OpusTags position.");
            }
            // Checked before adding, so packetSize cannot pass the budget even across many pages.
            if (page.bodyLength() > MAX_METADATA_BYTES - packetSize) {
                throw new IOException("Audio metadata exceeds 16 MiB.");
            }
            packetSize += page.bodyLength();
            position = page.bodyOffset();
            if (copy != null) copy.write(page.bytes);
        }

        @Override
        public int read() throws IOException {
            // Looping skips pages with an empty body, such as a final page holding only a zero
            // lace.
            while (position == page.bytes.length) {
                if (last) return -1;
                nextPage(true);
            }
            return page.bytes[position++] & 0xff;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            if (length == 0) return 0;
            while (position == page.bytes.length) {
                if (last) return -1;
                nextPage(true);
            }
            int count = Math.min(length, page.bytes.length - position);
            System.arraycopy(page.bytes, position, bytes, offset, count);
            position += count;
            return count;
        }
    }

    /**
     * Splits a packet of known size into pages: size / 255 laces of 255 plus one final lace of
     * size % 255, with up to 255 laces per page. For 70,000 bytes, that is 275 segments: one page
     * of 255 laces and 65,025 bytes, then one of 20 laces and 4,975 bytes.
     */
    private static final class PacketOutput extends OutputStream {
        final OutputStream output;
        final int size;
        final int serial;
        final int totalSegments;
        int nextSequence;
        int segment;
        int bodyWritten;
        byte[] page;
        int position;

        PacketOutput(OutputStream output, int size, int serial, int firstSequence) {
            this.output = output;
            this.size = size;
            this.serial = serial;
            nextSequence = firstSequence;
            totalSegments = size / 255 + 1;
            preparePage();
        }

        private void preparePage() {
            int count = Math.min(255, totalSegments - segment);
            boolean pageEnd = segment + count == totalSegments;
            int bodySize = pageEnd ? size - bodyWritten : count * 255;
            page = new byte[27 + count + bodySize];
            page[0] = 'O'; page[1] = 'g'; page[2] = 'g'; page[3] = 'S';
            // All pages but the first carry the continued flag, and only the last has granule 0
            // while the others have -1, matching what TagInput accepts on read.
            page[5] = (byte) (segment == 0 ? 0 : 1);
            put64(page, 6, pageEnd ? 0 : -1);
            put32(page, 14, serial);
            put32(page, 18, nextSequence++);
            page[26] = (byte) count;
            for (int i = 0; i < count; i++) {
                page[27 + i] = (byte) (segment + i < size / 255 ? 255 : size % 255);
            }
            position = 27 + count;
            segment += count;
        }

        /**
         * The checksum is stamped only once the body is full, and page is cleared so the next
         * write prepares a fresh page.
         */
        private void emitPage() throws IOException {
            checkInterrupted();
            put32(page, 22, oggCrc(page));
            output.write(page);
            page = null;
        }

        @Override
        public void write(int value) throws IOException {
            if (page == null) preparePage();
            // Writing beyond the declared size throws instead of spilling into a page that was
            // never planned.
            if (bodyWritten >= size) throw new IOException("Metadata packet size mismatch.");
            page[position++] = (byte) value;
            bodyWritten++;
            if (position == page.length) emitPage();
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            while (length > 0) {
                if (page == null) preparePage();
                if (bodyWritten >= size) throw new IOException("Metadata packet size mismatch.");
                int count = Math.min(length, page.length - position);
                System.arraycopy(bytes, offset, page, position, count);
                position += count;
                bodyWritten += count;
                offset += count;
                length -= count;
                if (position == page.length) emitPage();
            }
        }

        /**
         * After the exact size is written, a final page may still be pending. For a 65,025-byte
         * packet the first page fills and is emitted during writes, leaving the closing zero lace,
         * so an empty-bodied last page is prepared and emitted here.
         */
        void finish() throws IOException {
            if (bodyWritten != size) {
                throw new IOException("Metadata packet size mismatch.");
            } else if (page == null) {
                if (segment >= totalSegments) return;
                preparePage();
            }
            if (position != page.length) throw new IOException("Metadata packet size mismatch.");
            emitPage();
        }
    }

    /**
     * Rejects symlinks and anything that is not a regular file, and wraps the buffered stream in
     * HashInput so the hash sees exactly what the parsers read.
     */
    private static HashInput open(File file) throws IOException {
        checkInterrupted();
        if (file == null || !Files.isRegularFile(
                file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The audio source is not an available regular file.");
        }
        return new HashInput(new BufferedInputStream(new FileInputStream(file), IO_BUFFER_SIZE));
    }

    /**
     * A read returning 0 falls back to a single-byte read, so the loop always makes progress or
     * throws on end of stream.
     */
    private static void readFully(InputStream input, byte[] bytes, int offset, int length)
            throws IOException {
        int end = offset + length;
        while (offset < end) {
            checkInterrupted();
            int read = input.read(bytes, offset, end - offset);
            if (read < 0) throw new IOException("Truncated audio container.");
            if (read == 0) {
                int value = input.read();
                if (value < 0) throw new IOException("Truncated audio container.");
                bytes[offset++] = (byte) value;
            } else {
                offset += read;
            }
        }
    }

    /**
     * Moves exactly length bytes in buffer-sized chunks, copying when output is present and just
     * consuming otherwise.
     */
    private static void transferExactly(InputStream input, OutputStream output,
            int length, byte[] buffer) throws IOException {
        while (length > 0) {
            checkInterrupted();
            int chunk = Math.min(length, buffer.length);
            readFully(input, buffer, 0, chunk);
            if (output != null) output.write(buffer, 0, chunk);
            length -= chunk;
        }
    }

    /**
     * Drains the input to end of stream and returns the byte count, which lets callers hash and
     * copy a file tail of unknown length.
     */
    private static long transfer(InputStream input, OutputStream output, byte[] buffer)
            throws IOException {
        long total = 0;
        while (true) {
            int read = input.read(buffer);
            if (read == -1) return total;
            checkInterrupted();
            if (read > 0) {
                if (output != null) output.write(buffer, 0, read);
                total += read;
            }
        }
    }

    /**
     * Polled between chunks, so a long read or write stops soon after an interrupt; the interrupt
     * flag is left set.
     */
    private static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Audio metadata operation interrupted.");
        }
    }

    /**
     * Compares bytes against ASCII characters and returns false, rather than throwing, when the
     * range falls outside the array.
     */
    private static boolean matches(byte[] bytes, int offset, String expected) {
        if (offset < 0 || offset > bytes.length - expected.length()) return false;
        for (int i = 0; i < expected.length(); i++) {
            if (bytes[offset + i] != expected.charAt(i)) return false;
        }
        return true;
    }

    /**
     * OutputStream.write(int) keeps only the low eight bits, so the shifts emit the length as
     * 24-bit big-endian; 300 becomes 00 01 2c.
     */
    private static void writeFlacHeader(OutputStream output, boolean last, int type,
            int length) throws IOException {
        output.write((last ? 0x80 : 0x00) | type);
        output.write(length >>> 16);
        output.write(length >>> 8);
        output.write(length);
    }

    /**
     * Little-endian, as Ogg header fields are stored.
     */
    private static int get32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8)
                | ((bytes[offset + 2] & 0xff) << 16)
                | ((bytes[offset + 3] & 0xff) << 24);
    }

    private static void put32(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) bytes[offset + i] = (byte) (value >>> (i * 8));
    }

    /**
     * Little-endian; the granule -1 written by PacketOutput becomes eight 0xff bytes.
     */
    private static void put64(byte[] bytes, int offset, long value) {
        for (int i = 0; i < 8; i++) bytes[offset + i] = (byte) (value >>> (i * 8));
    }

    /**
     * Little-endian, as Vorbis comment lengths are stored.
     */
    private static void write32(OutputStream output, int value) throws IOException {
        for (int i = 0; i < 4; i++) output.write(value >>> (i * 8));
    }

    /**
     * Builds the MSB-first, non-reflected CRC-32 table with polynomial 0x04c11db7 that Ogg page
     * checksums use.
     */
    private static int[] makeOggCrcTable() {
        int[] table = new int[256];
        for (int index = 0; index < table.length; index++) {
            int value = index << 24;
            for (int bit = 0; bit < 8; bit++) {
                value = (value << 1) ^ ((value < 0) ? 0x04c1_1db7 : 0);
            }
            table[index] = value;
        }
        return table;
    }

    /**
     * Starts from zero with no final inversion; zeroing the checksum field lets the same routine
     * both verify a read page and stamp a written one.
     */
    private static int oggCrc(byte[] bytes) {
        int crc = 0;
        for (int i = 0; i < bytes.length; i++) {
            // The checksum field itself is treated as zero.
            int value = i >= 22 && i < 26 ? 0 : bytes[i] & 0xff;
            crc = (crc << 8) ^ OGG_CRC_TABLE[((crc >>> 24) ^ value) & 0xff];
        }
        return crc;
    }
}
