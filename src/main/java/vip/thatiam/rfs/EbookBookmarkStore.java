/*
 * Keeps e-book bookmarks in one length-prefixed binary file. Every public mutation takes the
 * JVM-wide LOCK, reads and checks the whole file with read(), changes the list in memory, then
 * writes a full new snapshot to a sibling temporary file and moves it over the target with
 * write(). Records are compared by full record equality, so callers must pass back the exact
 * record they read. Every record is checked by validate() both when decoded and before it is
 * encoded. Any structural or invariant failure aborts the whole operation, and the existing file
 * is not rewritten.
 */
package vip.thatiam.rfs;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Atomic binary store for local e-book positions.
 *
 * <p>Every mutation re-reads the current binary snapshot under a lock shared by
 * all store instances in this JVM, updates complete records, and atomically
 * replaces the complete file. Cross-process locking is not provided. Oversized,
 * malformed, unsupported, and truncated files are left in place and cause the
 * mutation to fail instead of losing data. The file size is bounded before
 * allocation.</p>
 */
public final class EbookBookmarkStore {

   private static final int MAGIC = 0x52465342;   // 'RFSB'.
   /**
    * read() accepts only this exact value, so a file written with any other version is reported
    * unreadable rather than migrated.
    */
   private static final int VERSION = 1;
   public static final int MAX_BOOKMARKS = 512;
   public static final int MAX_PER_BOOK = 128;
   public static final int MAX_NAME_LENGTH = 256;
   /**
    * 4 MiB, that is 4,194,304 bytes. read() checks it before buffering the file, and write()
    * checks it after encoding, so the snapshot is always built in memory first.
    */
   private static final int MAX_FILE_BYTES = 4 * 1024 * 1024;

   // One monitor serializes every read-modify-write. The temp-file
   // rename is atomic for crash safety but does not protect a
   // stale in-memory snapshot read by another thread before that rename.
   private static final Object LOCK = new Object();
   /**
    * Only the target path is stored. Each call reads the disk afresh, so no list is cached between
    * calls.
    */
   private final File file;

   /**
    * Creates a bookmark store for a binary file.
    * The file need not exist, but its parent directory must exist when writing.
    * @param file the target `.bin` file.
    */
   public EbookBookmarkStore(File file) {
      this.file = file;
   }

   /**
    * Returns the bookmarks whose stored path equals the canonical path of the book,
    * in stored order.
    *
    * @param  book the book currently open in the reader.
    * @return an immutable bookmark list.
    * @throws IOException if the caller is interrupted or the stored file is unreadable.
    */
   public List<Bookmark> forBook(File book) throws IOException {
      // The canonical path is resolved before the lock is taken, so the file system call does not
      // hold the monitor. Matching is exact string equality against the stored canonical path.
      String path = book.getCanonicalPath();
      synchronized (LOCK) {
         List<Bookmark> matches = new ArrayList<>();
         for (Bookmark bookmark : read()) {
            if (bookmark.path().equals(path)) {
               matches.add(bookmark);
            }
         }
         // The list is copied so that callers cannot change it, and a later write does not change
         // what they hold.
         return List.copyOf(matches);
      }
   }

   /**
    * Adds a new bookmark if the store remains within the cap for each book and for all books.
    * The name is validated first, and the provided source metadata must match the
    * open file. A random identifier is assigned so future renames can
    * preserve it.
    * @param  book    the currently open local file.
    * @param  sourceBytes the byte size from the source snapshot used for rendering.
    * @param  sourceModifiedMillis the last-modified from that same snapshot.
    * @param  chapter the zero-based source chapter or section; must be non-negative.
    * @param  page    the zero-based paged-view index; must be non-negative.
    * @param  scroll  the nonnegative scroll-view offset in pixels.
    * @param  name    the user-visible bookmark title.
    * @return the committed bookmark.
    * @throws IOException if the name, position, source binding or cap is invalid,
    *         or the store cannot be safely read and atomically updated.
    */
   public Bookmark add(File book, long sourceBytes, long sourceModifiedMillis, int chapter, int page, int scroll, String name) throws IOException {
      name = validateName(name);
      String path = book.getCanonicalPath();
      // The ID and creation time are generated here. Because record equality covers every
      // component, this new record cannot equal an existing one unless the random UUID collides,
      // and that case is then rejected by the ID check in read().
      Bookmark bookmark = new Bookmark(UUID.randomUUID().toString(), path, sourceBytes, sourceModifiedMillis, chapter, page, scroll, name, System.currentTimeMillis());
      validate(bookmark);
      synchronized (LOCK) {
         // The source is checked first so that a changed book fails before any store I/O.
         requireCurrentSource(bookmark, book);
         List<Bookmark> bookmarks = read();
         int forBook = 0;
         for (Bookmark existing : bookmarks) {
            if (path.equals(existing.path())) {
               forBook++;
            }
         }
         // The per-book count comes from the snapshot just read inside the lock, so two threads in
         // this JVM cannot both pass at 127 and store 129 records.
         if (forBook >= MAX_PER_BOOK) {
            throw new IOException("This book has " + MAX_PER_BOOK + " bookmarks. Delete an unwanted bookmark before adding another.");
         }
         if (bookmarks.size() >= MAX_BOOKMARKS) {
            throw new IOException("RFS has " + MAX_BOOKMARKS + " saved bookmarks. Delete an unwanted bookmark before adding another.");
         }
         bookmarks.add(bookmark);
         // The source is checked again after the possibly slow read, so that the file's size and
         // modification time still match right before the commit.
         requireCurrentSource(bookmark, book);
         write(bookmarks);
         return bookmark;
      }
   }

   /**
    * Renames one bookmark and preserves the ID, path, source, position, and
    * creation time. The exact current record is required under the store lock,
    * which rejects concurrent deletion or replacement instead of overwriting a
    * bookmark that merely has the same ID.
    * @param  bookmark expected current bookmark instance or equivalent record.
    * @param  name     new title.
    * @throws IOException if the caller is interrupted, the record has changed or disappeared,
    *         or the update cannot be durably committed.
    */
   public void rename(Bookmark bookmark, String name) throws IOException {
      name = validateName(name);
      synchronized (LOCK) {
         List<Bookmark> bookmarks = read();
         // findExact proves that the stored record equals the argument in every component. Copying
         // the fields from the argument therefore keeps the stored ID, position and creation time,
         // and only the name changes.
         bookmarks.set(findExact(bookmarks, bookmark), new Bookmark(bookmark.id(), bookmark.path(), bookmark.sourceSize(), bookmark.sourceModified(), bookmark.chapter(), bookmark.page(), bookmark.scrollY(), name, bookmark.created()));
         write(bookmarks);
      }
   }

   /**
    * Removes exactly an expected bookmark record, preventing a stale reader
    * from deleting another record that happens to have the same identifier or
    * position. The record must still exist when the store lock is acquired.
    * @param  bookmark expected current bookmark instance or equivalent record.
    * @throws IOException if the caller is interrupted, the record has changed or disappeared,
    *         or the update cannot be durably committed.
    */
   public void delete(Bookmark bookmark) throws IOException {
      synchronized (LOCK) {
         List<Bookmark> bookmarks = read();
         // This uses remove(int) with the index, not remove(Object), so exactly the one matched
         // position is dropped.
         bookmarks.remove(findExact(bookmarks, bookmark));
         write(bookmarks);
      }
   }

   /**
    * Validates the user-visible bookmark name.
    * Control characters and line/paragraph separators are rejected, and the
    * value is limited in characters and in UTF-8 bytes.
    * @param  name the requested title.
    * @return the trimmed name.
    * @throws IOException if the value is empty, too long, or unsupported.
    */
   public static String validateName(String name) throws IOException {
      // A null name turns into an empty string and is rejected by the next check. Whitespace at
      // either end is trimmed before any length is counted.
      String value = name == null ? "" : name.trim();
      if (value.isEmpty()) {
         throw new IOException("Enter a bookmark name.");
      }
      // The length is counted in UTF-16 code units, so a character outside the Basic Multilingual
      // Plane uses two of the 256 allowed.
      if (value.length() > MAX_NAME_LENGTH) {
         throw new IOException("Bookmark names can contain at most " + MAX_NAME_LENGTH + " characters.");
      }
      for (int i = 0; i < value.length(); i++) {
         char ch = value.charAt(i);
         // The ISO control check covers U+0000 to U+001F and U+007F to U+009F. The Unicode line
         // and paragraph separators are rejected on top of those.
         if (Character.isISOControl(ch) || ch == '\u2028' || ch == '\u2029') {
            throw new IOException("Use a single line without control characters for the name.");
         }
      }
      // Ensures the name is valid UTF-8 within the stored field limit.
      encode(value, MAX_NAME_LENGTH * 4);
      return value;
   }

   private static int findExact(List<Bookmark> bookmarks, Bookmark expected) throws IOException {
      // indexOf relies on the record's generated equals, which compares all nine components. An
      // entry with the same ID but a different name or position therefore counts as changed.
      int index = bookmarks.indexOf(expected);
      if (index < 0) {
         throw new IOException("This bookmark changed or was deleted. Reopen Chapters and try again.");
      }
      return index;
   }

   /**
    * Ensures a bookmark is bound to the currently openable source file before
    * mutation. It checks the path plus byte-exact size and modification time,
    * preventing an external change during the edit from committing a bookmark
    * between versions of the same path.
    */
   private static void requireCurrentSource(Bookmark bookmark, File source) throws IOException {
      if (!bookmark.matchesSource(source)) {
         throw new IOException("The book changed on disk. Reopen it before adding a bookmark.");
      }
   }

   /**
    * A missing file counts as an empty store, so the first add creates it. A directory, or
    * anything larger than the cap, is rejected before it is opened.
    */
   private List<Bookmark> read() throws IOException {
      checkInterrupted();
      if (!file.exists()) {
         return new ArrayList<>();
      }
      if (!file.isFile() || file.length() > MAX_FILE_BYTES) {
         throw unreadable(null);
      }
      try (FileInputStream input = new FileInputStream(file)) {
         // Reading one byte past the cap catches a file that grew after the length() check, and
         // the memory used stays bounded.
         byte[] raw = input.readNBytes(MAX_FILE_BYTES + 1);
         if (raw.length > MAX_FILE_BYTES) {
            throw unreadable(null);
         }
         try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(raw))) {
            // The header is two ints followed by the count. A file shorter than 12 bytes makes
            // readInt throw EOFException, and the catch below reports that as unreadable.
            if (data.readInt() != MAGIC || data.readInt() != VERSION) {
               throw unreadable(null);
            }
            int count = data.readInt();
            if (count < 0 || count > MAX_BOOKMARKS) {
               throw unreadable(null);
            }
            List<Bookmark> result = new ArrayList<>(count);
            Set<String> ids = new HashSet<>();
            Map<String, Integer> perBook = new HashMap<>();
            for (int i = 0; i < count; i++) {
               checkInterrupted();
               // The field order here must match the write order in write() exactly: id, path,
               // size, modified, chapter, page, scroll, name, created. Java evaluates constructor
               // arguments left to right, which is what keeps the read order correct.
               Bookmark bookmark = new Bookmark(
                       readString(data, 64),
                       readString(data, 16384),
                       data.readLong(), data.readLong(), data.readInt(), data.readInt(),
                       data.readInt(), readString(data, MAX_NAME_LENGTH * 4),
                       data.readLong());
               validate(bookmark);
               int bookCount = perBook.getOrDefault(bookmark.path(), 0) + 1;
               perBook.put(bookmark.path(), bookCount);
               // Duplicate IDs, or more than 128 entries for one path, mean the file was not
               // produced by this class. The whole file is then rejected rather than trimmed.
               if (!ids.add(bookmark.id()) || bookCount > MAX_PER_BOOK) {
                  throw unreadable(null);
               }
               result.add(bookmark);
            }
            // Bytes after the last declared record make the file count as damaged, which keeps
            // decoding strict.
            if (data.read() != -1) {
               throw unreadable(null);
            }
            return result;
         }
      } catch (IOException ex) {
         // Every failure inside the try is wrapped again, including EOFException from truncation
         // and the messages from validate(). Callers therefore always see the unreadable message,
         // with the first cause kept in the chain.
         throw unreadable(ex);
      }
   }

   private void write(List<Bookmark> bookmarks) throws IOException {
      checkInterrupted();
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      try (DataOutputStream data = new DataOutputStream(raw)) {
         data.writeInt(MAGIC);
         data.writeInt(VERSION);
         data.writeInt(bookmarks.size());
         for (Bookmark bookmark : bookmarks) {
            checkInterrupted();
            // Records are checked again before encoding. A record that fails leaves the file
            // untouched because nothing has been written to disk yet.
            validate(bookmark);
            writeString(data, bookmark.id(), 64);
            writeString(data, bookmark.path(), 16384);
            data.writeLong(bookmark.sourceSize());
            data.writeLong(bookmark.sourceModified());
            data.writeInt(bookmark.chapter());
            data.writeInt(bookmark.page());
            data.writeInt(bookmark.scrollY());
            writeString(data, bookmark.name(), MAX_NAME_LENGTH * 4);
            data.writeLong(bookmark.created());
         }
      }
      // With a 4096-character path of three-byte characters, one record takes about 12.3 KB. 512
      // such records come to roughly 6.3 MB, which is over the cap, so the count limit alone does
      // not bound the size.
      if (raw.size() > MAX_FILE_BYTES) {
         throw new IOException("The bookmark store is full. Delete an unwanted bookmark first.");
      }
      // Making the path absolute gives a relative file name such as "bookmarks.bin" a parent
      // directory. Without it, getParentFile() would return null.
      File parent = file.getAbsoluteFile().getParentFile();
      if (parent == null || !parent.isDirectory()) {
         throw new IOException("Bookmark storage is unavailable.");
      }
      // The temporary name is fixed. Only the shared LOCK keeps two writers in this JVM from
      // sharing it, and the temporary file lives in the same directory so the move stays on one
      // file system.
      File temporary = new File(parent, file.getName() + ".pending");
      try {
         try (FileOutputStream output = new FileOutputStream(temporary)) {
            raw.writeTo(output);
            // The data is flushed to the device before the rename, so a crash after the move
            // cannot leave a renamed but empty file.
            output.getFD().sync();
         }
         checkInterrupted();
         // If the file system cannot move atomically, this throws instead of copying, and the
         // previous file stays as it was.
         Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
      } finally {
         // After a successful move the temporary path no longer exists, so this only deletes
         // leftovers from a failed write or move.
         Files.deleteIfExists(temporary.toPath());
      }
   }

   /**
    * Rejects structurally valid binary records that would still violate path,
    * position, or text invariants.
    */
   private static void validate(Bookmark bookmark) throws IOException {
      // The 4096-character path limit is stricter than the 16384-byte field. Even at 3 bytes per
      // character the path stays within 12288 bytes, so the encode below mainly catches
      // unencodable text.
      if (bookmark.id() == null || !bookmark.id().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}") || bookmark.path() == null || bookmark.path().length() > 4096 || !new File(bookmark.path()).isAbsolute() || bookmark.path().indexOf('\0') >= 0 || bookmark.sourceSize() < 0 || bookmark.sourceModified() < 0 || bookmark.chapter() < 0 || bookmark.chapter() > 4095 || bookmark.page() < 0 || bookmark.page() > 65_535 || bookmark.scrollY() < 0 || bookmark.scrollY() > 16_777_216 || bookmark.created() < 0) {
         throw new IOException("The bookmark contains an invalid source or position.");
      }
      String name = validateName(bookmark.name());
      // validateName returns the trimmed value. Any difference means the stored name had
      // whitespace at either end, which add and rename never produce.
      if (!name.equals(bookmark.name())) {
         throw new IOException("The bookmark contains an invalid name.");
      }
      encode(bookmark.path(), 16384);
   }

   /**
    * Reads one UTF-8 value with its length prefix, enforcing a per-record byte
    * limit before allocation. A strict UTF-8 decoder is used, so malformed
    * storage content is treated as damage.
    */
   private static String readString(DataInputStream in, int byteLimit) throws IOException {
      int length = in.readInt();
      // The underlying stream is a ByteArrayInputStream, so available() is exactly the number of
      // bytes left. A length larger than that marks a truncated record before any array is
      // allocated.
      if (length < 0 || length > byteLimit || length > in.available()) {
         throw unreadable(null);
      }
      byte[] raw = new byte[length];
      in.readFully(raw);
      try {
         return StandardCharsets.UTF_8.newDecoder()
                 .onMalformedInput(CodingErrorAction.REPORT)
                 .onUnmappableCharacter(CodingErrorAction.REPORT)
                 .decode(ByteBuffer.wrap(raw)).toString();
      } catch (CharacterCodingException ex) {
         throw unreadable(ex);
      }
   }

   /**
    * Encodes text as strict UTF-8 for a length-prefixed field and rejects
    * input that cannot become UTF-8 or exceeds the byte limit. The
    * returned array can be written directly after its length is stored.
    */
   private static byte[] encode(String value, int byteLimit) throws IOException {
      try {
         ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder()
                 .onMalformedInput(CodingErrorAction.REPORT)
                 .onUnmappableCharacter(CodingErrorAction.REPORT)
                 .encode(CharBuffer.wrap(value));
         // The encoder's buffer may be larger than its content, so remaining() is used as the true
         // byte count rather than the capacity.
         if (encoded.remaining() > byteLimit) {
            throw new IOException("A bookmark field is too long.");
         }
         byte[] raw = new byte[encoded.remaining()];
         encoded.get(raw);
         return raw;
      } catch (CharacterCodingException ex) {
         throw new IOException("The bookmark contains invalid text.", ex);
      }
   }

   /** Writes one exact UTF-8 value preceded by a 32-bit byte length. */
   private static void writeString(DataOutputStream out, String value, int byteLimit) throws IOException {
      byte[] raw = encode(value, byteLimit);
      out.writeInt(raw.length);
      out.write(raw);
   }

   private static IOException unreadable(IOException cause) {
      return new IOException("Saved bookmarks could not be read. The existing bookmark file has been kept unchanged. Free storage or restore a valid backup before retrying.", cause);
   }

   private static void checkInterrupted() throws IOException {
      if (Thread.currentThread().isInterrupted()) {
         throw new IOException("The bookmark operation was interrupted. Try again.");
      }
   }

   /**
    * One saved e-book location. It is immutable, plain data only.
    * @param id UUID string identifying the bookmark.
    * @param path canonical path of the source book on this device.
    * @param sourceSize byte size used to detect source replacement.
    * @param sourceModified last-modified used to detect source replacement.
    * @param chapter the zero-based chapter or section of a bookmark.
    * @param page the zero-based paged-view index of a bookmark.
    * @param scrollY the nonnegative scroll-view offset in pixels.
    * @param name the user-visible bookmark title.
    * @param created local creation time in milliseconds since the UNIX epoch.
    */
   public record Bookmark(String id, String path, long sourceSize, long sourceModified,
                          int chapter, int page, int scrollY, String name, long created) {
      /**
       * Returns whether this snapshot still matches the given local source file
       * by canonical path, byte size and last-modified time.
       */
      public boolean matchesSource(File book) throws IOException {
         // The size and time are compared exactly. Any edit to the book, or a copy that changes
         // the modification time, makes this return false.
         return book != null && book.isFile()
                 && path.equals(book.getCanonicalPath())
                 && sourceSize == book.length()
                 && sourceModified == book.lastModified();
      }
   }
}
