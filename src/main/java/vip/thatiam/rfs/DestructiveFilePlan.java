/*
 * Deletes or replaces filesystem objects only in the state that was captured and approved first.
 * capture walks a target twice without following links and returns a Manifest of relative paths
 * and Identity records only if both walks agree; captureContent adds SHA-256 hashes for transfers.
 * deleteExact and the deleteApprovedIdentity family check each item again, rename it to a
 * quarantine name in the same directory, check it once more and only then delete it, moving it
 * back on a mismatch. When a TransactionJournal is installed for an enclosing root, each rename is
 * bracketed by durable journal records kept outside that root, and reconcile later restores,
 * finishes or preserves whatever a crash left behind.
 */
package vip.thatiam.rfs;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Identity-checked manifests and journaled deletion for Delete and replacement transfers. */
public final class DestructiveFilePlan {
    /**
     * Bounds the random-name retries, both for quarantine names and for journal names; after 32
     * FileAlreadyExistsException collisions the operation gives up.
     */
    private static final int MAXIMUM_QUARANTINE_ATTEMPTS = 32;
    /**
     * Cap on committed journal files: begin refuses a new transaction once this many exist, and
     * reconcile refuses to list more than this many.
     */
    private static final int MAXIMUM_TRANSACTION_JOURNALS = 4_096;
    /**
     * Cap on leftover .tmp journal files removed in one cleanup pass; finding more than this many
     * aborts the pass.
     */
    private static final int MAXIMUM_TRANSACTION_TEMPORARIES = 4_096;
    /**
     * installTransactionJournal evicts roots from the front of the insertion order until at most
     * this many remain.
     */
    private static final int MAXIMUM_INSTALLED_TRANSACTION_ROOTS = 32;
    /**
     * Upper bound on one serialized journal, checked when writing and again when reading, so
     * readJournal never allocates more than 128 KiB for a record.
     */
    private static final int MAXIMUM_TRANSACTION_JOURNAL_BYTES = 128 * 1_024;
    /**
     * Upper bound on the UTF-8 byte length of each length-prefixed text field in a journal.
     */
    private static final int MAXIMUM_TRANSACTION_TEXT_BYTES = 32 * 1_024;
    /**
     * Every journal begins with these two ints; readJournal rejects a record whose magic or
     * version differs, so any change to the record layout must change the version.
     */
    private static final int TRANSACTION_JOURNAL_MAGIC = 0x5246534A;
    private static final int TRANSACTION_JOURNAL_VERSION = 2;
    /**
     * Journal files are named prefix, random UUID, suffix; the matching .tmp name is used while a
     * record is written, and cleanup and recovery select files by globs built from these parts.
     */
    private static final String TRANSACTION_PREFIX = ".rfs-transaction-";
    private static final String TRANSACTION_SUFFIX = ".journal";
    /**
     * Journals keyed by normalized allowed root, in insertion order; only the two synchronized
     * static methods touch it, so access is guarded by the class monitor.
     */
    private static final Map<Path, TransactionJournal> INSTALLED_TRANSACTION_JOURNALS =
            new LinkedHashMap<>();
    /**
     * Passed to every attribute read so that a symbolic link is examined as itself and never as
     * its target.
     */
    private static final LinkOption[] NO_FOLLOW = {LinkOption.NOFOLLOW_LINKS};

    /**
     * 4,096 entries, depth 128 below the target, and 1 MiB of cumulative relative-path bytes per
     * capture.
     */
    public static final Limits DEFAULT_LIMITS = new Limits(4_096, 128, 1_048_576L);

    /** Registers a journal for its allowed root, keeping only the most recently installed roots. */
    static synchronized void installTransactionJournal(TransactionJournal journal) {
        if (journal == null) throw new IllegalArgumentException(
                "A filesystem transaction journal is required.");
        // put on a root that is already present replaces its journal but keeps the map's original
        // insertion position; the loop then drops entries from the front of the insertion order
        // until 32 remain.
        INSTALLED_TRANSACTION_JOURNALS.put(journal.allowedRoot, journal);
        while (INSTALLED_TRANSACTION_JOURNALS.size() > MAXIMUM_INSTALLED_TRANSACTION_ROOTS)
            INSTALLED_TRANSACTION_JOURNALS.remove(
                    INSTALLED_TRANSACTION_JOURNALS.keySet().iterator().next());
    }

    /**
     * Selects, among the journals that accept the path, the one with the deepest allowed root, so
     * nested roots win: with roots /data and /data/share, the path /data/share/a picks the second
     * (2 name elements against 1). Returns null when none accepts, and callers then delete without
     * journaling.
     */
    private static synchronized TransactionJournal installedTransactionJournal(Path path) {
        TransactionJournal selected = null;
        int deepestRoot = -1;
        for (TransactionJournal candidate : INSTALLED_TRANSACTION_JOURNALS.values()) {
            if (candidate.accepts(path) && candidate.allowedRoot.getNameCount() > deepestRoot) {
                selected = candidate;
                deepestRoot = candidate.allowedRoot.getNameCount();
            }
        }
        return selected;
    }

    private DestructiveFilePlan() { }

    /** Captures a stable manifest for permanent deletion. */
    public static Manifest capture(File target) throws IOException {
        if (target == null) throw new IOException("The deletion target is absent.");
        return capture(target.toPath(), DEFAULT_LIMITS);
    }

    /** Captures a stable manifest for permanent deletion with the default limits. */
    public static Manifest capture(Path target) throws IOException {
        return capture(target, DEFAULT_LIMITS);
    }

    /** Captures a stable manifest for permanent deletion with explicit limits. */
    public static Manifest capture(Path target, Limits limits) throws IOException {
        if (target == null || limits == null) throw new IOException("The deletion target or "
                + "safety limits are absent.");
        // Normalizing first means a target such as dir/.. is judged by the directory it names; a
        // path with no parent is a filesystem root and is refused.
        Path root = target.toAbsolutePath().normalize();
        if (root.getParent() == null) throw new IOException("A filesystem root cannot be "
                + "approved for deletion.");
        // Every element of the absolute path, the target itself included, must exist and must not
        // be a symbolic link; links inside the tree are instead captured as SYMBOLIC_LINK entries
        // and never followed.
        requireNoSymbolicLinkAncestor(root);
        // Two independent walks must produce equal manifests (same root, entries and limits, by
        // record equality); any change between them, even a timestamp, fails the capture instead
        // of approving a moving target.
        Manifest first = captureOnce(root, limits);
        Manifest second = captureOnce(root, limits);
        if (!first.equals(second)) throw new IOException("The deletion target changed while it "
                + "was being checked.");
        return second;
    }

    /** Revalidates an approved manifest immediately before mutation. */
    public static void requireUnchanged(Manifest approved) throws IOException {
        // Captures again with the approved root and limits, so the same budget applies; a null
        // approval is caught by the first condition before it is dereferenced.
        if (approved == null || !approved.equals(capture(approved.root(), approved.limits())))
            throw new IOException("The approved deletion contents changed. Request deletion "
                    + "again.");
    }

    /** Captures the stable SHA-256-backed content manifest used for transfer verification. */
    public static ContentManifest captureContent(Path source, Limits limits) throws IOException {
        if (source == null || limits == null) throw new IOException(
                "The content target or safety limits are absent.");
        Path root = source.toAbsolutePath().normalize();
        // The plain capture fixes the set of objects first; each file is then hashed, and sha256
        // itself confirms that the file's identity did not change while it was read.
        Manifest stable = capture(root, limits);
        ArrayList<ContentEntry> entries = new ArrayList<>(stable.entries().size());
        for (Entry entry : stable.entries()) {
            Path path = resolve(stable, entry);
            // Only regular files are hashed; directories and links carry an empty hash, which is
            // what ContentEntry demands.
            String hash = entry.identity().kind() == Kind.FILE ? sha256(path, entry.identity()) : "";
            entries.add(new ContentEntry(entry.relativePath(), entry.identity(), hash));
        }
        // A final capture must still equal the first, so an object added, removed or altered
        // anywhere during hashing fails the whole manifest.
        if (!stable.equals(capture(root, limits))) throw new IOException("The content target "
                + "changed while it was being checked.");
        return new ContentManifest(root, entries, limits);
    }

    /**
     * Full record equality is used, so any change to a file key, size, timestamp or hash fails,
     * even when the bytes themselves are unchanged.
     */
    public static void requireContentUnchanged(ContentManifest approved) throws IOException {
        if (approved == null || !approved.equals(captureContent(approved.root(), approved.limits())))
            throw new IOException("The approved content changed. Repeat the transfer.");
    }

    /**
     * Compares what was transferred, not where it lives: paths, kinds and, for files, size and
     * hash must match position by position, while file keys and timestamps are ignored, so a
     * faithful copy elsewhere compares equal. Both lists are sorted by relative path at capture,
     * which makes the index-wise walk meaningful.
     */
    public static boolean sameContent(ContentManifest first, ContentManifest second) {
        if (first == null || second == null
                || first.entries().size() != second.entries().size()) return false;
        for (int index = 0; index < first.entries().size(); index++) {
            ContentEntry left = first.entries().get(index);
            ContentEntry right = second.entries().get(index);
            if (!left.relativePath().equals(right.relativePath())
                    || left.identity().kind() != right.identity().kind()
                    || (left.identity().kind() == Kind.FILE && (left.identity().size() != right.identity().size()
                    || !left.sha256().equals(right.sha256())))) return false;
        }
        return true;
    }

    /**
     * Drops the hashes so a content manifest can drive identity-checked deletion; the root entry
     * stays first, which keeps Manifest's invariant.
     */
    public static Manifest identityManifest(ContentManifest source) {
        if (source == null) throw new IllegalArgumentException("A content manifest is required.");
        ArrayList<Entry> entries = new ArrayList<>(source.entries().size());
        for (ContentEntry entry : source.entries())
            entries.add(new Entry(entry.relativePath(), entry.identity()));
        return new Manifest(source.root(), entries, source.limits());
    }

    /**
     * Revalidates and deletes every approved item, the deepest entries before their parents and
     * the root last.
     */
    public static int deleteExact(Manifest approved) throws IOException {
        // Uses whichever installed journal accepts the manifest root; with none, deletion proceeds
        // without transaction records.
        return deleteExact(approved, approved == null ? null
                : installedTransactionJournal(approved.root()));
    }

    static int deleteExact(Manifest approved, TransactionJournal transactionJournal)
            throws IOException {
        // Checking the whole tree again first means nothing is removed when anything changed since
        // approval.
        requireUnchanged(approved);
        ArrayList<Entry> entries = new ArrayList<>(approved.entries());
        // Deepest first, then reverse name order within one depth, so children go before their
        // directory and the root, at depth 0, goes last. With entries "", a, a/b and c the order
        // is a/b, c, a, then the root.
        entries.sort(Comparator.comparingInt((Entry entry) ->
                        pathDepth(entry.relativePath())).reversed()
                .thenComparing(Entry::relativePath, Comparator.reverseOrder()));
        int deleted = 0;
        for (Entry entry : entries) {
            // isInterrupted leaves the flag set for the caller, and the item about to be processed
            // is reported as remaining.
            if (Thread.currentThread().isInterrupted()) {
                Thread.currentThread().interrupt();
                throw partialOrOrdinary(deleted, resolve(approved, entry),
                        "Deletion was interrupted.", null);
            }
            Path current = resolve(approved, entry);
            try {
                // false selects the full-identity checks; a null journal means no transaction
                // records are written for this item.
                quarantineAndDelete(current, entry.identity(), false, transactionJournal);
                deleted++;
            } catch (ExactDeleteException failure) {
                // ExactDeleteException already names where the object ended up (public name,
                // quarantine name, or restored), so that path is reported instead of the entry's
                // own.
                throw partialOrOrdinary(deleted, failure.remaining(), failure.getMessage(),
                        failure.getCause());
            } catch (IOException | RuntimeException failure) {
                // Once at least one item has been deleted, partialOrOrdinary turns the failure
                // into a PartialDeleteException carrying the count; before that it is a plain
                // IOException.
                throw partialOrOrdinary(deleted, current,
                        "The filesystem refused an approved deletion item.", failure);
            }
        }
        return deleted;
    }

    private static void quarantineAndDelete(Path current, Identity approved)
            throws IOException {
        quarantineAndDelete(current, approved, false, null);
    }

    /**
     * With stableReplacementIdentity true, the checks compare only kind, file key and creation
     * time before the move and only kind and file key after it, so an object whose size or
     * modification time changed since approval is still accepted; otherwise matchesApproved and
     * matchesQuarantined apply.
     */
    private static void quarantineAndDelete(Path current, Identity approved,
            boolean stableReplacementIdentity, TransactionJournal transactionJournal)
            throws IOException {
        // Revalidate the approval, move the object to a private quarantine name, and check it
        // again there before deleting it; a mismatch moves it back.
        Identity beforeMove;
        try {
            // Any failure to read attributes, including the object being gone, is reported with
            // the public path as the remaining item.
            beforeMove = identity(current);
        } catch (IOException | RuntimeException failure) {
            throw new ExactDeleteException(current,
                    "A deletion target could not be revalidated.", failure);
        }
        if (stableReplacementIdentity
                ? !approved.sameObject(beforeMove) : !matchesApproved(approved, beforeMove))
            throw new ExactDeleteException(current,
                    "A deletion target changed after approval.", null);
        // The rename stays in the same directory under a random name; with a journal, a PREPARED
        // record naming both paths is durable before the move happens.
        QuarantineMove moved = moveToQuarantine(current, approved, transactionJournal);
        Path quarantine = moved.path();
        FilesystemTransaction transaction = moved.transaction();
        // Syncs the public parent so the rename itself is durable before the object is examined
        // and deleted.
        if (transactionJournal != null) transactionJournal.quarantined(transaction);
        Identity afterMove;
        try {
            afterMove = identity(quarantine);
        } catch (IOException | RuntimeException failure) {
            throw new ExactDeleteException(quarantine,
                    "A quarantined deletion target could not be revalidated.", failure);
        }
        // Reading again after the move catches an object swapped in at the public name between the
        // first check and the rename, because the renamed object must still carry the approved
        // file key.
        if (stableReplacementIdentity
                ? !sameMovedFileKey(approved, afterMove)
                : !matchesQuarantined(approved, afterMove)) {
            IOException failure = new IOException("A deletion target changed before it could "
                    + "be quarantined.");
            // restorePreservedObject returns the public path only when moving back succeeded;
            // otherwise the object stays at its quarantine name and that path is reported.
            Path preserved = restorePreservedObject(quarantine, current, failure);
            // The journal is finished only when the object is back at its public name; while it is
            // still quarantined, the journal is kept for reconcile.
            completeRestoredTransaction(transactionJournal, transaction, preserved, current,
                    failure);
            throw new ExactDeleteException(preserved, failure.getMessage(),
                    failure);
        }
        try {
            // Files.delete refuses a non-empty directory, so directory entries rely on deleteExact
            // having removed their children first.
            Files.delete(quarantine);
            if (transactionJournal != null) {
                // For a deletion the outcome records no published identity; the stage advances
                // from PREPARED to OUTCOME to CLEANED, each step an atomic journal rewrite, and
                // the journal is removed only after another parent sync.
                transaction = transactionJournal.outcomeDurable(transaction);
                transaction = transactionJournal.cleanupDurable(transaction);
                transactionJournal.completeAfterFilesystemMutation(transaction);
            }
        } catch (IOException | RuntimeException failure) {
            // Failures in the journal updates land here too, after the object may already be gone;
            // the move back then fails, its error is suppressed onto this one, and the quarantine
            // path is reported.
            IOException wrapped = new IOException(
                    "The filesystem refused a quarantined deletion item.", failure);
            Path preserved = restorePreservedObject(quarantine, current, wrapped);
            completeRestoredTransaction(transactionJournal, transaction, preserved, current,
                    wrapped);
            throw new ExactDeleteException(preserved, wrapped.getMessage(), wrapped);
        }
    }

    /**
     * Package-level access to identity for callers that approve single objects.
     */
    static Identity captureIdentity(Path item) throws IOException {
        return identity(item);
    }

    /**
     * quarantined true applies the looser post-rename comparison, which ignores creation time.
     */
    static boolean approvedIdentityAt(Path item, Identity approved, boolean quarantined)
            throws IOException {
        Identity current = identity(item);
        if (quarantined) return matchesQuarantined(approved, current);
        return matchesApproved(approved, current);
    }

    /**
     * Compares only kind, file key and creation time, so content edits since approval do not
     * matter.
     */
    static boolean stableIdentityAt(Path item, Identity approved) throws IOException {
        return approved.sameObject(identity(item));
    }

    /**
     * Uses whichever installed journal accepts the path, if any.
     */
    static void deleteApprovedIdentity(Path item, Identity approved) throws IOException {
        deleteApprovedIdentity(item, approved, false, installedTransactionJournal(item));
    }

    static void deleteApprovedIdentity(Path item, Identity approved,
            TransactionJournal transactionJournal) throws IOException {
        deleteApprovedIdentity(item, approved, false, transactionJournal);
    }

    /**
     * Stable variant: tolerates size and modification-time changes, but not the replacement of the
     * object by another one.
     */
    static void deleteStableIdentity(Path item, Identity approved) throws IOException {
        deleteApprovedIdentity(item, approved, true, installedTransactionJournal(item));
    }

    static void deleteStableIdentity(Path item, Identity approved,
            TransactionJournal transactionJournal) throws IOException {
        deleteApprovedIdentity(item, approved, true, transactionJournal);
    }

    /**
     * Converts the internal ExactDeleteException into a plain IOException whose message names the
     * remaining path, keeping the original cause when there is one.
     */
    private static void deleteApprovedIdentity(Path item, Identity approved,
            boolean stableReplacementIdentity, TransactionJournal transactionJournal)
            throws IOException {
        try {
            quarantineAndDelete(item, approved, stableReplacementIdentity, transactionJournal);
        } catch (ExactDeleteException failure) {
            throw failure.getCause() == null
                    ? new IOException(failure.getMessage() + " Remaining: " + failure.remaining())
                    : new IOException(failure.getMessage() + " Remaining: " + failure.remaining(),
                            failure.getCause());
        }
    }

    /**
     * Durable record store for DELETE and REPLACE transactions inside one allowed root. begin
     * writes a PREPARED journal before a rename, outcomeDurable and cleanupDurable rewrite it as
     * the mutation proceeds, and the completion methods remove it; reconcile reads whatever
     * journals remain after a crash and decides each one from what exists at its public and
     * quarantine paths. The methods that change journals are synchronized on the instance.
     */
    final static class TransactionJournal {
        private final Path directory;
        private final Path allowedRoot;
        private final TransactionCheckpoint checkpoint;
        /**
         * Syncs a public parent directory and reports success; a false result makes the completion
         * methods keep the journal instead of deleting it.
         */
        private final FilesystemDirectorySync filesystemDirectorySync;

        /**
         * No checkpoints and real directory syncs.
         */
        TransactionJournal(Path directory, Path allowedRoot) throws IOException {
            this(directory, allowedRoot, NO_CHECKPOINT,
                    DestructiveFilePlan::tryForceFilesystemDirectory);
        }

        TransactionJournal(Path directory, Path allowedRoot,
                TransactionCheckpoint checkpoint) throws IOException {
            this(directory, allowedRoot, checkpoint,
                    DestructiveFilePlan::tryForceFilesystemDirectory);
        }

        /**
         * checkpoint is called at each TransactionPhase, and filesystemDirectorySync decides
         * whether a parent sync succeeded; all four arguments are required.
         */
        TransactionJournal(Path directory, Path allowedRoot,
                TransactionCheckpoint checkpoint,
                FilesystemDirectorySync filesystemDirectorySync) throws IOException {
            if (directory == null || allowedRoot == null
                    || checkpoint == null || filesystemDirectorySync == null) {
                throw new IOException("Filesystem transaction storage is unavailable.");
            }
            this.directory = directory.toAbsolutePath().normalize();
            this.allowedRoot = allowedRoot.toAbsolutePath().normalize();
            this.checkpoint = checkpoint;
            this.filesystemDirectorySync = filesystemDirectorySync;
            // Journals must live outside the root they protect, so a path that accepts admits for
            // mutation can never name a journal file.
            if (this.directory.startsWith(this.allowedRoot)) throw new IOException(
                    "Filesystem transaction records must be outside shared storage.");
        }

        /**
         * Both paths are validated before anything is written, so a malformed or out-of-root
         * request leaves no journal. Each attempt writes a temporary, forces it, and renames it to
         * a fresh UUID name; a name collision deletes the temporary and retries, while any other
         * failure deletes it and propagates.
         */
        synchronized FilesystemTransaction begin(TransactionOperation operation,
                Path publicPath, Path quarantinePath, Identity approved) throws IOException {
            Path public_ = validatedPublicPath(publicPath);
            Path quarantine = validatedQuarantinePath(
                    operation, public_, quarantinePath);
            prepareDirectory();
            FileAlreadyExistsException collision = null;
            for (int attempt = 0; attempt < MAXIMUM_QUARANTINE_ATTEMPTS; attempt++) {
                String id = java.util.UUID.randomUUID().toString();
                Path journal = this.directory.resolve(
                        TRANSACTION_PREFIX + id + TRANSACTION_SUFFIX);
                Path temporary = this.directory.resolve(TRANSACTION_PREFIX + id + ".tmp");
                FilesystemTransaction transaction = new FilesystemTransaction(journal, operation,
                        public_, quarantine, approved, TransactionStage.PREPARED, null);
                try {
                    writeJournal(temporary, transaction);
                    publishJournal(temporary, journal);
                    // Reached only after both the record and its directory entry were forced.
                    checkpoint.reached(TransactionPhase.JOURNAL_DURABLE);
                    return transaction;
                } catch (FileAlreadyExistsException failure) {
                    Files.deleteIfExists(temporary);
                    collision = failure;
                } catch (IOException | RuntimeException failure) {
                    Files.deleteIfExists(temporary);
                    throw failure;
                }
            }
            throw new IOException("No filesystem transaction journal name was available.",
                    collision);
        }

        /**
         * Called right after the rename; forcing the public parent makes the quarantine name
         * durable, and the boolean result of the sync is not consulted here.
         */
        synchronized void quarantined(FilesystemTransaction transaction) throws IOException {
            requireOwnedTransaction(transaction);
            filesystemDirectorySync.force(transaction.publicPath().getParent());
            checkpoint.reached(TransactionPhase.QUARANTINED);
        }

        /**
         * For REPLACE, the identity now at the public path is recorded as published, and reconcile
         * later requires it to match before finishing the replacement; DELETE records none.
         */
        synchronized FilesystemTransaction outcomeDurable(
                FilesystemTransaction transaction) throws IOException {
            requireOwnedTransaction(transaction);
            // Sync the public parent before the outcome is recorded in the journal.
            filesystemDirectorySync.force(transaction.publicPath().getParent());
            Identity published = transaction.operation() == TransactionOperation.REPLACE
                    ? identity(transaction.publicPath()) : null;
            FilesystemTransaction outcome = transaction.withOutcome(published);
            rewriteJournal(outcome);
            checkpoint.reached(TransactionPhase.OUTCOME_DURABLE);
            return outcome;
        }

        /**
         * withCleanup throws IllegalStateException unless the transaction is at OUTCOME, so stages
         * cannot be skipped.
         */
        synchronized FilesystemTransaction cleanupDurable(
                FilesystemTransaction transaction) throws IOException {
            requireOwnedTransaction(transaction);
            FilesystemTransaction cleaned = transaction.withCleanup();
            rewriteJournal(cleaned);
            checkpoint.reached(TransactionPhase.CLEANUP_DURABLE);
            return cleaned;
        }

        /**
         * Removing the journal file is what completes a transaction; the store directory is forced
         * only if a file was actually removed, so a second call does nothing.
         */
        synchronized void complete(FilesystemTransaction transaction) throws IOException {
            requireOwnedTransaction(transaction);
            if (Files.deleteIfExists(transaction.journalPath()))
                forceJournalDirectory(this.directory);
        }

        /**
         * Used after an object was moved back; the journal is removed only when the public parent
         * sync succeeded, so a restore that may not be durable still has a record.
         */
        synchronized void completeRestored(
                FilesystemTransaction transaction) throws IOException {
            requireOwnedTransaction(transaction);
            if (filesystemDirectorySync.force(transaction.publicPath().getParent()))
                complete(transaction);
        }

        /**
         * A journal is removed only at CLEANED and only after its public parent directory was
         * synced.
         */
        synchronized void completeAfterFilesystemMutation(
                FilesystemTransaction transaction) throws IOException {
            requireOwnedTransaction(transaction);
            if (transaction.stage() != TransactionStage.CLEANED) throw new IOException(
                    "A filesystem transaction cannot complete before cleanup is durable.");
            if (filesystemDirectorySync.force(transaction.publicPath().getParent()))
                complete(transaction);
        }

        /**
         * Recovery pass: missing storage yields an all-zero report; otherwise stale temporaries
         * are removed, journals are listed (more than 4,096 aborts), read in name order, and each
         * readable one is reconciled. Journals that cannot be read or reconciled are counted as
         * invalid and left on disk.
         */
        synchronized RecoveryReport reconcile() throws IOException {
            if (!Files.exists(this.directory, LinkOption.NOFOLLOW_LINKS))
                return new RecoveryReport(0, 0, 0, 0);
            requireJournalDirectory();
            removeTemporaryJournals();
            ArrayList<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(this.directory,
                    TRANSACTION_PREFIX + "*" + TRANSACTION_SUFFIX)) {
                for (Path entry : entries) {
                    // The check runs before each add, so the 4,097th journal aborts the listing.
                    if (files.size() >= MAXIMUM_TRANSACTION_JOURNALS)
                        throw new IOException("Too many filesystem transactions require recovery.");
                    files.add(entry);
                }
            }
            // Sorting fixes the read order, since a directory stream promises no order.
            files.sort(Comparator.comparing(path -> path.getFileName().toString()));

            ArrayList<FilesystemTransaction> transactions = new ArrayList<>(files.size());
            int counted = 0;
            for (Path journal : files) {
                try {
                    transactions.add(readJournal(journal));
                } catch (IOException | RuntimeException invalid) {
                    counted++;
                }
            }
            // Reconcile deletions before replacements, each group in journal-name order.
            transactions.sort(Comparator.comparingInt((FilesystemTransaction transaction) ->
                            transaction.operation() == TransactionOperation.DELETE ? 0 : 1)
                    .thenComparing(transaction -> transaction.journalPath().getFileName().toString()));

            int restored = 0;
            int completed = 0;
            int preserved = 0;
            for (FilesystemTransaction transaction : transactions) {
                try {
                    switch (reconcile(transaction)) {
                        case RESTORED -> restored++;
                        case COMPLETED -> completed++;
                        case PRESERVED -> preserved++;
                    }
                } catch (IOException | RuntimeException invalid) {
                    counted++;
                }
            }
            return new RecoveryReport(restored, completed, preserved, counted);
        }

        /**
         * Accepts paths strictly inside the root: the root itself is refused, and the test is
         * purely lexical on the normalized absolute path.
         */
        boolean accepts(Path path) {
            if (path == null) return false;
            Path normalized = path.toAbsolutePath().normalize();
            return normalized.startsWith(this.allowedRoot)
                    && !normalized.equals(this.allowedRoot);
        }

        /**
         * Quarantine only means the rename happened but no deletion did, so a matching object is
         * moved back; both names present is finished only for a published replacement; public only
         * completes a deletion or a replacement verified at its stage; neither present completes a
         * deletion. Every other case is PRESERVED, leaving the objects and the journal untouched.
         */
        private RecoveryDisposition reconcile(FilesystemTransaction transaction)
                throws IOException {
            requireOwnedTransaction(transaction);
            // Recorded paths come from disk and are validated again; a path outside the root or
            // under a linked or missing ancestor throws, and the journal is counted invalid.
            Path publicPath = validatedPublicPath(transaction.publicPath());
            Path quarantinePath = validatedQuarantinePath(transaction.operation(),
                    publicPath, transaction.quarantinePath());
            boolean publicExists = existsNoFollow(publicPath);
            boolean quarantineExists = existsNoFollow(quarantinePath);
            if (!publicExists && quarantineExists) {
                Identity quarantine = identity(quarantinePath);
                // A different object at the quarantine name is never moved, so nothing unverified
                // reaches the public name.
                if (!matchesQuarantined(transaction.approved(), quarantine))
                    return RecoveryDisposition.PRESERVED;
                try {
                    // The move has no replace option, so an object that appeared at the public
                    // name in the meantime makes it fail and the journal is preserved.
                    Files.move(quarantinePath, publicPath);
                } catch (FileAlreadyExistsException occupied) {
                    return RecoveryDisposition.PRESERVED;
                }
                completeRestored(transaction);
                return RecoveryDisposition.RESTORED;
            }
            if (publicExists && quarantineExists) {
                // Both names exist: finish only a replacement whose published object and
                // quarantined original still match the journal; otherwise keep both.
                if (transaction.operation() != TransactionOperation.REPLACE
                        || transaction.stage() == TransactionStage.PREPARED
                        || !publishedIdentityAt(transaction, publicPath)
                        || !matchesQuarantined(transaction.approved(), identity(quarantinePath)))
                    return RecoveryDisposition.PRESERVED;
                try {
                    // An OUTCOME journal is advanced to CLEANED before the quarantined original is
                    // removed; a CLEANED journal is used as it is, because
                    // completeAfterFilesystemMutation requires CLEANED.
                    FilesystemTransaction current = transaction.stage()
                            == TransactionStage.OUTCOME
                            ? cleanupDurable(transaction)
                            : transaction;
                    // The original is removed through the ordinary quarantine path, which opens
                    // its own DELETE journal in this same store.
                    deleteApprovedIdentity(quarantinePath, transaction.approved(), this);
                    completeAfterFilesystemMutation(current);
                } catch (IOException | RuntimeException failure) {
                    return RecoveryDisposition.PRESERVED;
                }
                return RecoveryDisposition.COMPLETED;
            }
            if (publicExists) {
                // Only the public name exists: the journal is done for deletions, for prepared
                // replacements whose approved object is still in place, and for cleaned
                // replacements whose published object is in place.
                if (transaction.operation() == TransactionOperation.DELETE
                        || (transaction.stage() == TransactionStage.PREPARED
                                && approvedIdentityAt(
                                        publicPath, transaction.approved(), false))
                        || (transaction.stage() == TransactionStage.CLEANED
                                && publishedIdentityAt(transaction, publicPath))) {
                    // For a deletion the object is still at its public name, so removing the
                    // journal leaves the filesystem as it was before the transaction.
                    complete(transaction);
                    return RecoveryDisposition.COMPLETED;
                }
                return RecoveryDisposition.PRESERVED;
            }
            // Neither name exists: a deletion finished apart from removing its journal, while a
            // replacement has lost both objects and is preserved.
            if (transaction.operation() == TransactionOperation.DELETE) {
                complete(transaction);
                return RecoveryDisposition.COMPLETED;
            }
            return RecoveryDisposition.PRESERVED;
        }

        /**
         * A transaction with no recorded published identity never matches.
         */
        private boolean publishedIdentityAt(FilesystemTransaction transaction, Path path)
                throws IOException {
            return transaction.published() != null
                    && transaction.published().equals(identity(path));
        }

        /**
         * The candidate must already be normalized, so a path containing .. is refused rather than
         * rewritten; it must lie strictly inside the root, and its parent chain from the root must
         * be existing real directories. With root /s, /s/a/f passes if /s/a is a directory, while
         * /s/a/../f or /s itself throws.
         */
        private Path validatedPublicPath(Path candidate) throws IOException {
            if (candidate == null) throw new IOException(
                    "A filesystem transaction public path is absent.");
            Path absolute = candidate.toAbsolutePath();
            Path normalized = absolute.normalize();
            if (!absolute.equals(normalized) || !normalized.startsWith(this.allowedRoot)
                    || normalized.equals(this.allowedRoot) || normalized.getParent() == null)
                throw new IOException(
                        "A filesystem transaction path is outside shared storage.");
            requireExistingNonLinkAncestors(this.allowedRoot, normalized.getParent());
            return normalized;
        }

        /**
         * The quarantine must sit in the same directory as the public path and carry the
         * operation's name: .rfs-delete- followed by anything for DELETE, or .rfs-replaced- ending
         * in .bak for REPLACE. For /s/a/f, a valid deletion quarantine is /s/a/.rfs-delete-
         * followed by a UUID.
         */
        private Path validatedQuarantinePath(TransactionOperation operation,
                Path publicPath, Path candidate) throws IOException {
            if (operation == null || candidate == null) throw new IOException(
                    "A filesystem transaction quarantine is absent.");
            Path absolute = candidate.toAbsolutePath();
            Path normalized = absolute.normalize();
            String name = normalized.getFileName() == null ? "" : normalized.getFileName().toString();
            String prefix = operation == TransactionOperation.DELETE
                    ? ".rfs-delete-" : ".rfs-replaced-";
            boolean nameMatches = operation == TransactionOperation.DELETE || name.endsWith(".bak");
            if (!absolute.equals(normalized) || !normalized.startsWith(this.allowedRoot)
                    || !publicPath.getParent().equals(normalized.getParent())
                    || !name.startsWith(prefix) || !nameMatches)
                throw new IOException("A filesystem quarantine path is invalid.");
            return normalized;
        }

        /**
         * Creates the store if needed, checks that it is a real directory reached without links,
         * clears leftover temporaries, and refuses when the journal cap is reached.
         */
        private void prepareDirectory() throws IOException {
            Files.createDirectories(this.directory);
            requireJournalDirectory();
            removeTemporaryJournals();
            requireAvailableJournalSlot();
        }

        /**
         * Counting stops with TransactionJournalCapacityException as soon as the 4,096th existing
         * journal is seen, so callers can tell a full queue from other I/O failures.
         */
        private void requireAvailableJournalSlot() throws IOException {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(this.directory,
                    TRANSACTION_PREFIX + "*" + TRANSACTION_SUFFIX)) {
                int count = 0;
                for (Path ignored : entries) {
                    if (++count >= MAXIMUM_TRANSACTION_JOURNALS) {
                        throw new TransactionJournalCapacityException(
                                "Too many filesystem transactions require recovery.");
                    }
                }
            }
        }

        private void requireJournalDirectory() throws IOException {
            requireNoSymbolicLinkAncestor(this.directory);
            if (!Files.isDirectory(this.directory, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Filesystem transaction storage is not a directory.");
        }

        /**
         * CREATE_NEW fails if the temporary already exists, so two writers never share one; the
         * content is forced before returning, so the later rename publishes complete bytes.
         */
        private void writeJournal(Path temporary,
                FilesystemTransaction transaction) throws IOException {
            byte[] encoded = serialize(transaction);
            try (FileChannel channel = FileChannel.open(temporary,
                    java.nio.file.StandardOpenOption.CREATE_NEW,
                    java.nio.file.StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS)) {
                java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(encoded);
                while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
        }

        /**
         * The fallback plain move refuses an existing target with FileAlreadyExistsException,
         * which begin treats as a name collision; the directory is then forced so the new name
         * survives a crash.
         */
        private void publishJournal(Path temporary, Path journal) throws IOException {
            try {
                Files.move(temporary, journal, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException fallback) {
                Files.move(temporary, journal);
            }
            forceJournalDirectory(this.directory);
        }

        /**
         * Replacement must be atomic so a crash leaves either the old or the new stage on disk,
         * never a partial record; without atomic support the rewrite fails and the old journal
         * stays. The finally removes the temporary whenever the move did not consume it.
         */
        private void rewriteJournal(FilesystemTransaction transaction) throws IOException {
            Path temporary = this.directory.resolve(
                    transaction.journalPath().getFileName().toString() + ".tmp");
            try {
                writeJournal(temporary, transaction);
                try {
                    Files.move(temporary, transaction.journalPath(),
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (AtomicMoveNotSupportedException fallback) {
                    throw new IOException("Filesystem transaction outcome publication is not "
                            + "atomic.", fallback);
                }
                forceJournalDirectory(this.directory);
            } finally {
                Files.deleteIfExists(temporary);
            }
        }

        /**
         * Temporaries are only interrupted writes, never valid journals, so they are deleted; more
         * than 4,096 aborts the pass, and the directory is forced only when something was removed.
         */
        private void removeTemporaryJournals() throws IOException {
            boolean changed = false;
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(this.directory,
                    TRANSACTION_PREFIX + "*.tmp")) {
                int count = 0;
                for (Path temporary : entries) {
                    if (count++ >= MAXIMUM_TRANSACTION_TEMPORARIES)
                        throw new IOException("Too many incomplete filesystem transaction "
                                + "records exist.");
                    Files.deleteIfExists(temporary);
                    changed = true;
                }
            }
            if (changed) forceJournalDirectory(this.directory);
        }

        /**
         * Layout, written big-endian by DataOutputStream: magic int, version int, then operation,
         * stage, public path and quarantine path as length-prefixed UTF-8 text, the approved
         * identity, a boolean, and the published identity when that boolean is true. Oversized
         * output is refused before anything reaches disk.
         */
        private byte[] serialize(FilesystemTransaction transaction) throws IOException {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.io.DataOutputStream output = new java.io.DataOutputStream(bytes)) {
                output.writeInt(TRANSACTION_JOURNAL_MAGIC);
                output.writeInt(TRANSACTION_JOURNAL_VERSION);
                writeBoundedText(output, transaction.operation().name());
                writeBoundedText(output, transaction.stage().name());
                writeBoundedText(output, transaction.publicPath().toString());
                writeBoundedText(output, transaction.quarantinePath().toString());
                writeIdentity(output, transaction.approved());
                output.writeBoolean(transaction.published() != null);
                if (transaction.published() != null)
                    writeIdentity(output, transaction.published());
            }
            byte[] encoded = bytes.toByteArray();
            if (encoded.length > MAXIMUM_TRANSACTION_JOURNAL_BYTES) throw new IOException(
                    "A filesystem transaction journal is too large.");
            return encoded;
        }

        /**
         * Reads only regular files directly inside the store, of 1 to 131,072 bytes, then parses
         * the exact layout serialize writes; an unknown enum name, truncated data or any byte
         * after the last field fails the record. Paths are returned as recorded and are validated
         * later by reconcile.
         */
        private FilesystemTransaction readJournal(Path location) throws IOException {
            Path normalized = location.toAbsolutePath().normalize();
            if (!this.directory.equals(normalized.getParent())
                    || !Files.isRegularFile(normalized, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("A filesystem transaction record is unsafe.");
            long size = Files.size(normalized);
            if (size <= 0 || size > MAXIMUM_TRANSACTION_JOURNAL_BYTES)
                throw new IOException("A filesystem transaction record has an invalid size.");
            byte[] encoded = new byte[(int) size];
            try (FileChannel channel = FileChannel.open(normalized,
                    java.nio.file.StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(encoded);
                while (buffer.hasRemaining()) {
                    if (channel.read(buffer) < 0) throw new java.io.EOFException(
                            "A filesystem transaction record was truncated.");
                }
            }
            try (java.io.DataInputStream input = new java.io.DataInputStream(
                    new java.io.ByteArrayInputStream(encoded))) {
                if (input.readInt() != TRANSACTION_JOURNAL_MAGIC
                        || input.readInt() != TRANSACTION_JOURNAL_VERSION)
                    throw new IOException(
                            "A filesystem transaction record is incompatible.");
                TransactionOperation operation;
                TransactionStage stage;
                try { operation = TransactionOperation.valueOf(readBoundedText(input)); }
                catch (IllegalArgumentException failure) {
                    throw new IOException("A filesystem transaction state is invalid.",
                            failure);
                }
                try { stage = TransactionStage.valueOf(readBoundedText(input)); }
                catch (IllegalArgumentException failure) {
                    throw new IOException("A filesystem transaction state is invalid.", failure);
                }
                Path publicPath = Paths.get(readBoundedText(input));
                Path quarantine = Paths.get(readBoundedText(input));
                Identity approved = readIdentity(input);
                Identity published = input.readBoolean() ? readIdentity(input) : null;
                if (input.read() != -1) throw new IOException(
                        "A filesystem transaction record has trailing data.");
                return new FilesystemTransaction(normalized, operation, publicPath, quarantine,
                        approved, stage, published);
            } catch (java.io.EOFException failure) {
                throw new IOException("A filesystem transaction record was truncated.", failure);
            }
        }

        /**
         * Ownership is decided by the parent directory of the journal file, so a transaction from
         * another store is refused before any filesystem change.
         */
        private void requireOwnedTransaction(FilesystemTransaction transaction) {
            if (transaction == null || !this.directory.equals(
                    transaction.journalPath().getParent())) {
                throw new IllegalArgumentException(
                        "The filesystem transaction belongs to another journal.");
            }
        }

        private enum RecoveryDisposition { RESTORED, COMPLETED, PRESERVED }

        /**
         * Default checkpoint that does nothing.
         */
        private static final TransactionCheckpoint NO_CHECKPOINT = phase -> { };
    }

    /**
     * Forces a directory's entries to storage and throws on any failure; used for the journal
     * store, where a failed sync must stop the operation.
     */
    private static void forceJournalDirectory(Path directory) throws IOException {
        if (directory == null) throw new IOException(
                "A filesystem transaction directory is absent.");
        try (FileChannel channel = FileChannel.open(directory,
                java.nio.file.StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            channel.force(true);
        }
    }

    /**
     * Forcing a public parent makes renames inside it durable; an IOException, an unsupported
     * operation or a security refusal yields false instead of an exception.
     */
    private static boolean tryForceFilesystemDirectory(Path directory) {
        if (directory == null) return false;
        try (FileChannel channel = FileChannel.open(directory,
                java.nio.file.StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            channel.force(true);
            return true;
        } catch (IOException | UnsupportedOperationException | SecurityException invalid) {
            // A failed parent sync is reported rather than thrown; callers then keep the journal.
            return false;
        }
    }

    /**
     * Writes a 4-byte length and then the UTF-8 bytes, so DELETE becomes the int 6 followed by 6
     * bytes; null values and values over 32 KiB are refused.
     */
    private static void writeBoundedText(java.io.DataOutputStream output, String value)
            throws IOException {
        if (value == null) throw new IOException("A filesystem transaction field is absent.");
        byte[] bytes = value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (bytes.length > MAXIMUM_TRANSACTION_TEXT_BYTES)
            throw new IOException("A filesystem transaction field is too large.");
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    /**
     * A negative or oversized length is rejected before allocation, so a corrupt record cannot
     * request a huge buffer; readFully throws EOFException on truncation.
     */
    private static String readBoundedText(java.io.DataInputStream input) throws IOException {
        int length = input.readInt();
        if (length < 0 || length > MAXIMUM_TRANSACTION_TEXT_BYTES)
            throw new IOException("A filesystem transaction field has an invalid size.");
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Identity layout: kind name, file key, size as a long, then the modification and creation
     * times.
     */
    private static void writeIdentity(java.io.DataOutputStream output, Identity identity)
            throws IOException {
        writeBoundedText(output, identity.kind().name());
        writeBoundedText(output, identity.fileKey());
        output.writeLong(identity.size());
        writeFileTime(output, identity.modified());
        writeFileTime(output, identity.created());
    }

    /**
     * Bad enum names and the Identity constructor's own checks (non-blank key, non-negative size)
     * become IOException, so readJournal reports every malformed record the same way.
     */
    private static Identity readIdentity(java.io.DataInputStream input) throws IOException {
        Kind kind;
        try { kind = Kind.valueOf(readBoundedText(input)); }
        catch (IllegalArgumentException failure) {
            throw new IOException("A filesystem transaction identity kind is invalid.", failure);
        }
        String fileKey = readBoundedText(input);
        long size = input.readLong();
        FileTime modified = readFileTime(input);
        FileTime created = readFileTime(input);
        try { return new Identity(kind, fileKey, size, modified, created); }
        catch (IllegalArgumentException failure) {
            throw new IOException("A filesystem transaction identity is invalid.", failure);
        }
    }

    /**
     * Stored as epoch seconds (long) plus a nanosecond adjustment (int), so a FileTime with up to
     * nanosecond precision round-trips exactly.
     */
    private static void writeFileTime(java.io.DataOutputStream output, FileTime value)
            throws IOException {
        java.time.Instant instant = value.toInstant();
        output.writeLong(instant.getEpochSecond());
        output.writeInt(instant.getNano());
    }

    /**
     * Nanoseconds must lie in 0 to 999,999,999; seconds out of Instant's range make it throw,
     * which is reported as an invalid timestamp.
     */
    private static FileTime readFileTime(java.io.DataInputStream input) throws IOException {
        long seconds = input.readLong();
        int nanos = input.readInt();
        if (nanos < 0 || nanos > 999_999_999)
            throw new IOException("A filesystem transaction timestamp is invalid.");
        try { return FileTime.from(java.time.Instant.ofEpochSecond(seconds, nanos)); }
        catch (RuntimeException failure) {
            throw new IOException("A filesystem transaction timestamp is invalid.", failure);
        }
    }


    /**
     * Called with each TransactionPhase once that phase is durable.
     */
    @FunctionalInterface interface TransactionCheckpoint { void reached(TransactionPhase phase); }

    /**
     * Returns whether the directory was synced; callers keep journals when it returns false.
     */
    @FunctionalInterface
    interface FilesystemDirectorySync {
        boolean force(Path directory);
    }

    /** Splits a directory manifest into one manifest per immediate child. */
    public static Map<String, Manifest> immediateSubtrees(Manifest manifest) {
        // Returns an empty map when the root is not a directory. Only entries without a separator
        // are immediate children: for a root with a, a/b and c, a maps to a manifest rooted at
        // root/a with entries "" and b, and c to a single-entry manifest, in sorted manifest
        // order.
        if (manifest == null || manifest.entries().get(0).identity().kind() != Kind.DIRECTORY)
            return Map.of();
        Map<String, Manifest> subtrees = new LinkedHashMap<>();
        for (Entry entry : manifest.entries()) {
            String relative = entry.relativePath();
            if (relative.isEmpty() || relative.indexOf(File.separatorChar) >= 0) continue;
            subtrees.put(relative, subtree(manifest, relative));
        }
        return Collections.unmodifiableMap(subtrees);
    }

    /** Tests membership by immutable relative paths rather than later filesystem state. */
    public static boolean contains(Manifest manifest, File candidate) {
        // Membership is decided from the manifest alone: the candidate is normalized, made
        // relative to the root and compared as text, so the root matches its "" entry and a file
        // created after capture never matches.
        if (manifest == null || candidate == null) return false;
        Path target = candidate.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(manifest.root())) return false;
        Path relative = manifest.root().relativize(target);
        String comparable = relative.toString();
        for (Entry entry : manifest.entries())
            if (entry.relativePath().equals(comparable)) return true;
        return false;
    }

    /**
     * A fresh budget per walk keeps the two walks in capture independent; sorting by relative path
     * puts the root, whose path is empty, first, as Manifest requires.
     */
    private static Manifest captureOnce(Path root, Limits limits) throws IOException {
        CaptureBudget budget = new CaptureBudget(limits);
        ArrayList<Entry> entries = new ArrayList<>();
        captureEntry(root, "", 0, budget, entries);
        entries.sort(Comparator.comparing(Entry::relativePath));
        return new Manifest(root, entries, limits);
    }

    /**
     * Walks from the filesystem root down through every element, reading each without following
     * links; a missing element throws from readAttributes, so the whole path must exist.
     */
    private static void requireNoSymbolicLinkAncestor(Path path) throws IOException {
        Path absolute = path.toAbsolutePath().normalize();
        Path current = absolute.getRoot();
        if (current == null) {
            throw new IOException("The selected path has no filesystem root.");
        }

        for (Path element : absolute) {
            current = current.resolve(element);
            BasicFileAttributes attributes = Files.readAttributes(current,
                    BasicFileAttributes.class, NO_FOLLOW);
            if (attributes.isSymbolicLink()) {
                throw new IOException("Symbolic-link traversal is not allowed: " + current);
            }
        }
    }

    /**
     * Hashes in 64 KiB reads, checking for interruption between reads, then requires the file's
     * full identity to equal the expected one, so a file edited while it was read is refused. Each
     * byte becomes two lowercase hex digits, high nibble first, so the byte 0xf0 becomes f0.
     */
    private static String sha256(Path path, Identity expected) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException failure) {
            throw new IOException("SHA-256 is unavailable for transfer validation.", failure);
        }
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer buffer = ByteBuffer.allocate(64 * 1_024);
            while (channel.read(buffer) >= 0) {
                if (Thread.currentThread().isInterrupted()) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Content checking was interrupted.");
                }
                buffer.flip();
                digest.update(buffer);
                buffer.clear();
            }
        }
        if (!expected.equals(identity(path)))
            throw new IOException("A file changed while its content was being checked: " + path);
        byte[] bytes = digest.digest();
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            hex.append(Character.forDigit((value >>> 4) & 0xF, 16));
            hex.append(Character.forDigit(value & 0xF, 16));
        }
        return hex.toString();
    }

    /**
     * Depth-first walk: each object is charged to the budget before its attributes are read, then
     * added, and a directory's children are listed, sorted by name and walked with paths joined by
     * the platform separator. A directory is read again after its children and must equal its
     * first identity, so entries added or removed during the listing fail the capture.
     */
    private static void captureEntry(Path path, String relative, int depth,
            CaptureBudget budget, List<Entry> entries) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            Thread.currentThread().interrupt();
            throw new IOException("Deletion checking was interrupted.");
        }
        budget.add(relative, depth);
        Identity item = identity(path);
        entries.add(new Entry(relative, item));
        if (item.kind() != Kind.DIRECTORY) return;

        ArrayList<Path> children = new ArrayList<>();
        // The stream is closed before recursion, so open directory handles do not accumulate with
        // depth.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
            for (Path child : stream) children.add(child);
        }
        children.sort(Comparator.comparing(child -> child.getFileName().toString()));
        for (Path child : children) {
            String name = child.getFileName().toString();
            String childRelative = relative.isEmpty() ? name
                    : relative + File.separatorChar + name;
            captureEntry(child, childRelative, depth + 1, budget, entries);
        }
        if (!item.equals(identity(path)))
            throw new IOException("A directory changed while its contents were being checked: "
                    + path);
    }

    /**
     * Reads attributes without following links and refuses anything that is not a file, directory
     * or link. The key comes from the platform fileKey, or from unix device and inode when that is
     * null; a missing key is refused, since every later check needs it to recognize the same
     * object.
     */
    private static Identity identity(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                NO_FOLLOW);
        Kind kind;
        if (attributes.isSymbolicLink()) {
            kind = Kind.SYMBOLIC_LINK;
        } else if (attributes.isDirectory()) {
            kind = Kind.DIRECTORY;
        } else if (attributes.isRegularFile()) {
            kind = Kind.FILE;
        } else {
            throw new IOException("Special filesystem objects cannot be approved for deletion: "
                    + path);
        }
        Object rawKey = attributes.fileKey();
        String key = rawKey == null ? unixFileKey(path) : rawKey.toString();
        if (key == null || key.isBlank()) {
            throw new IOException("The filesystem cannot provide a stable identity for " + path
                    + ". Use RFS Trash or delete a smaller target instead.");
        }
        return new Identity(kind, key, attributes.size(), attributes.lastModifiedTime(),
                attributes.creationTime());
    }

    /**
     * Builds "dev:ino" from the unix attribute view; any failure or null value yields an empty
     * string, which identity rejects.
     */
    private static String unixFileKey(Path path) {
        try {
            Object rawDevice = Files.getAttribute(path, "unix:dev", NO_FOLLOW);
            Object rawInode = Files.getAttribute(path, "unix:ino", NO_FOLLOW);
            if (rawDevice == null || rawInode == null) return "";
            return rawDevice + ":" + rawInode;
        } catch (IOException | RuntimeException unsupported) {
            return "";
        }
    }

    /**
     * Keeps the entry named relative and everything under relative plus a separator, with that
     * prefix stripped; the separator keeps a sibling such as a-x out of the subtree for a. Because
     * the manifest is sorted and a parent's path is a prefix of its descendants' paths, the
     * renamed root entry "" comes first.
     */
    private static Manifest subtree(Manifest manifest, String relative) {
        String prefix = relative + File.separatorChar;
        ArrayList<Entry> entries = new ArrayList<>();
        for (Entry entry : manifest.entries()) {
            if (entry.relativePath().equals(relative)) entries.add(new Entry("", entry.identity()));
            else if (entry.relativePath().startsWith(prefix)) {
                entries.add(new Entry(entry.relativePath().substring(prefix.length()),
                        entry.identity()));
            }
        }
        if (entries.isEmpty()) throw new IllegalArgumentException(
                "The requested subtree is absent from the manifest.");
        return new Manifest(manifest.root().resolve(relative), entries, manifest.limits());
    }

    /**
     * The joined path is normalized and must stay under the root, so an entry such as ../x cannot
     * direct a deletion outside the approved tree.
     */
    private static Path resolve(Manifest manifest, Entry entry) throws IOException {
        Path path = entry.relativePath().isEmpty() ? manifest.root()
                : manifest.root().resolve(entry.relativePath()).normalize();
        if (!path.startsWith(manifest.root())) throw new IOException("A destructive manifest "
                + "path escaped its approved root.");
        return path;
    }

    /**
     * Directories compare only by kind, key and creation time, because deleting their children
     * changes their size and modification time; every other kind must match exactly.
     */
    private static boolean matchesApproved(Identity approved, Identity current) {
        if (approved.kind() == Kind.DIRECTORY) return approved.sameObject(current);
        return approved.equals(current);
    }

    /**
     * After a rename only kind and key must match, plus size and modification time for
     * non-directories; creation time is not compared.
     */
    private static boolean matchesQuarantined(Identity approved, Identity current) {
        return current != null
                && approved.kind() == current.kind()
                && approved.fileKey().equals(current.fileKey())
                && (approved.kind() == Kind.DIRECTORY || (approved.size() == current.size()
                        && approved.modified().equals(current.modified())));
    }

    /**
     * Weakest check, used after the move in stable mode: same kind and same file key.
     */
    private static boolean sameMovedFileKey(Identity approved, Identity current) {
        return current != null && approved.kind() == current.kind()
                && approved.fileKey().equals(current.fileKey());
    }

    /**
     * Each attempt picks a fresh .rfs-delete- name in the same directory and, with a journal,
     * opens a PREPARED transaction before moving. A collision closes that transaction and retries;
     * on any other failure the transaction is closed only when the object is still at its public
     * name and nothing is at the quarantine name, otherwise the journal is left for reconcile.
     */
    private static QuarantineMove moveToQuarantine(Path path, Identity approved,
            TransactionJournal transactionJournal)
            throws IOException {
        Path parent = path.getParent();
        if (parent == null) throw new IOException("A filesystem root cannot be quarantined for "
                + "deletion.");
        FileAlreadyExistsException collision = null;
        for (int attempt = 0; attempt < MAXIMUM_QUARANTINE_ATTEMPTS; attempt++) {
            Path quarantine = parent.resolve(".rfs-delete-" + UUID.randomUUID());
            FilesystemTransaction transaction = transactionJournal == null ? null
                    : transactionJournal.begin(TransactionOperation.DELETE, path,
                            quarantine, approved);
            try {
                // Files.move without options refuses an existing target, which is how a name clash
                // shows up as FileAlreadyExistsException.
                return new QuarantineMove(Files.move(path, quarantine), transaction);
            } catch (FileAlreadyExistsException failure) {
                if (transactionJournal != null) transactionJournal.complete(transaction);
                collision = failure;
            } catch (IOException | RuntimeException failure) {
                if (transactionJournal != null && !existsNoFollow(quarantine)
                        && existsNoFollow(path)) transactionJournal.complete(transaction);
                throw failure;
            }
        }
        throw new IOException("No private deletion quarantine name was available.", collision);
    }

    /**
     * Does nothing without a journal, or when the object did not make it back to its public name;
     * a completion failure is attached to the primary error instead of replacing it.
     */
    private static void completeRestoredTransaction(
            TransactionJournal transactionJournal,
            FilesystemTransaction transaction, Path preservedPath, Path publicPath,
            IOException preservedFailure) {
        if (transactionJournal == null || transaction == null
                || !publicPath.equals(preservedPath)) return;
        try {
            transactionJournal.completeRestored(transaction);
        } catch (IOException | RuntimeException cleanupFailure) {
            preservedFailure.addSuppressed(cleanupFailure);
        }
    }

    /**
     * The move back replaces nothing at the public name; on failure the reason is suppressed onto
     * the primary error and the quarantine path is returned.
     */
    private static Path restorePreservedObject(Path quarantinePath, Path publicPath,
            IOException preservedFailure) {
        try {
            return Files.move(quarantinePath, publicPath);
        } catch (IOException | RuntimeException restoreFailure) {
            preservedFailure.addSuppressed(restoreFailure);
            return quarantinePath;
        }
    }

    /**
     * Tests existence without following links, so a dangling link counts as present; errors other
     * than a missing file propagate.
     */
    private static boolean existsNoFollow(Path path) throws IOException {
        try {
            Files.readAttributes(path, BasicFileAttributes.class, NO_FOLLOW);
            return true;
        } catch (java.nio.file.NoSuchFileException absent) {
            return false;
        }
    }

    /**
     * Checks the root's own chain with requireNoSymbolicLinkAncestor, then requires each component
     * from the root down to the descendant to be an existing real directory.
     */
    private static void requireExistingNonLinkAncestors(Path allowedRoot, Path descendant)
            throws IOException {
        Path root = allowedRoot.toAbsolutePath().normalize();
        Path target = descendant.toAbsolutePath().normalize();
        if (!target.startsWith(root)) throw new IOException(
                "A filesystem transaction parent is outside shared storage.");
        requireNoSymbolicLinkAncestor(root);
        Path current = root;
        for (Path component : root.relativize(target)) {
            current = current.resolve(component);
            BasicFileAttributes attributes = Files.readAttributes(current,
                    BasicFileAttributes.class, NO_FOLLOW);
            if (attributes.isSymbolicLink() || !attributes.isDirectory())
                throw new IOException("A filesystem transaction parent is not a safe directory: "
                        + current);
        }
    }

    /**
     * Counts separators plus one: "" is 0, a is 1, a/b is 2 when the separator is /.
     */
    private static int pathDepth(String relativePath) {
        if (relativePath.isEmpty()) return 0;
        int depth = 1;
        for (int index = 0; index < relativePath.length(); index++) {
            if (relativePath.charAt(index) == File.separatorChar) depth++;
        }
        return depth;
    }

    /**
     * A deletion that already removed items is reported as PartialDeleteException so callers learn
     * the count; otherwise the remaining path is appended to the message.
     */
    private static IOException partialOrOrdinary(int deleted, Path remaining, String reason,
            Throwable cause) {
        if (deleted > 0) return new PartialDeleteException(deleted, remaining, reason, cause);
        return cause == null ? new IOException(reason + " Remaining: " + remaining)
                : new IOException(reason + " Remaining: " + remaining, cause);
    }

    /**
     * Capture bounds: entries must be at least 1, while depth and path bytes may be 0, and a depth
     * of 0 admits only the target itself.
     */
    public record Limits(int maximumEntries, int maximumDepth, long maximumPathBytes) {
        public Limits(int maximumEntries, int maximumDepth, long maximumPathBytes) {
            if (maximumEntries < 1 || maximumDepth < 0 || maximumPathBytes < 0L) {
                throw new IllegalArgumentException("Destructive-file limits must be positive.");
            }
            this.maximumEntries = maximumEntries;
            this.maximumDepth = maximumDepth;
            this.maximumPathBytes = maximumPathBytes;
        }

        public int maximumEntries() {
            return maximumEntries;
        }

        public int maximumDepth() {
            return maximumDepth;
        }

        public long maximumPathBytes() {
            return maximumPathBytes;
        }
    }

    /**
     * One captured object: its path relative to the manifest root (empty for the root), joined
     * with the platform separator, and its identity.
     */
    public record Entry(String relativePath, Identity identity) {
        public Entry(String relativePath, Identity identity) {
            if (relativePath == null || identity == null) {
                throw new IllegalArgumentException("Manifest entries must be complete.");
            }
            this.relativePath = relativePath;
            this.identity = identity;
        }

        public String relativePath() {
            return relativePath;
        }

        public Identity identity() {
            return identity;
        }
    }

    /**
     * Entries sorted by relative path with the root first. Record equality compares the root, the
     * entry lists element by element, and the limits, which is what capture and requireUnchanged
     * rely on.
     */
    public record Manifest(Path root, List<Entry> entries, Limits limits) {
        public Manifest(Path root, List<Entry> entries, Limits limits) {
            if (root == null || entries == null || entries.isEmpty() || limits == null) {
                throw new IllegalArgumentException("A destructive manifest must not be empty.");
            }
            Path normalizedRoot = root.toAbsolutePath().normalize();
            // List.copyOf makes the entries unmodifiable and rejects null elements.
            List<Entry> copy = List.copyOf(entries);
            if (!copy.get(0).relativePath().isEmpty()) {
                throw new IllegalArgumentException("The first manifest entry must be its root.");
            }
            this.root = normalizedRoot;
            this.entries = copy;
            this.limits = limits;
        }

        public Path root() {
            return root;
        }

        public List<Entry> entries() {
            return entries;
        }

        public Limits limits() {
            return limits;
        }

        public int itemCount() {
            return entries.size();
        }
    }

    /** Identity of one filesystem object: kind, file key, size and timestamps. */
    public record Identity(Kind kind, String fileKey, long size, FileTime modified,
            FileTime created) {
        /**
         * Every field is required and the key must be non-blank; the generated equals compares all
         * five fields and is the strictest match used.
         */
        public Identity(Kind kind, String fileKey, long size, FileTime modified, FileTime created) {
            if (kind == null || fileKey == null || fileKey.isBlank() || modified == null
                    || created == null || size < 0L) {
                throw new IllegalArgumentException("A complete stable file identity is required.");
            }
            this.kind = kind;
            this.fileKey = fileKey;
            this.size = size;
            this.modified = modified;
            this.created = created;
        }

        public Kind kind() {
            return kind;
        }

        public String fileKey() {
            return fileKey;
        }

        public long size() {
            return size;
        }

        public FileTime modified() {
            return modified;
        }

        public FileTime created() {
            return created;
        }

        /**
         * Recognizes the same object regardless of content: kind, key and creation time, ignoring
         * size and modification time.
         */
        boolean sameObject(Identity other) {
            return other != null && kind == other.kind && fileKey.equals(other.fileKey)
                    && created.equals(other.created);
        }
    }

    /**
     * Same invariants as Manifest, with a hash on every entry; equality therefore includes the
     * hashes.
     */
    public record ContentManifest(Path root, List<ContentEntry> entries, Limits limits) {
        public ContentManifest(Path root, List<ContentEntry> entries, Limits limits) {
            if (root == null || entries == null || entries.isEmpty() || limits == null) {
                throw new IllegalArgumentException("A content manifest must not be empty.");
            }
            Path normalizedRoot = root.toAbsolutePath().normalize();
            List<ContentEntry> copy = List.copyOf(entries);
            if (!copy.get(0).relativePath().isEmpty()) {
                throw new IllegalArgumentException("The first content-manifest entry must be its root.");
            }
            this.root = normalizedRoot;
            this.entries = copy;
            this.limits = limits;
        }

        public Path root() {
            return root;
        }

        public List<ContentEntry> entries() {
            return entries;
        }

        public Limits limits() {
            return limits;
        }

        public int itemCount() {
            return entries.size();
        }
    }

    /**
     * Files require a non-blank hash and every other kind an empty one.
     */
    public record ContentEntry(String relativePath, Identity identity, String sha256) {
        public ContentEntry(String relativePath, Identity identity, String sha256) {
            if (relativePath == null || identity == null || sha256 == null
                    || (identity.kind() == Kind.FILE && sha256.isBlank())
                    || (identity.kind() != Kind.FILE && !sha256.isEmpty())) {
                throw new IllegalArgumentException("Content entries must be complete.");
            }
            this.relativePath = relativePath;
            this.identity = identity;
            this.sha256 = sha256;
        }

        public String relativePath() {
            return relativePath;
        }

        public Identity identity() {
            return identity;
        }

        public String sha256() {
            return sha256;
        }
    }

    /**
     * Only these kinds are ever captured; identity refuses any other kind of object.
     */
    public enum Kind {
        FILE,
        DIRECTORY,
        SYMBOLIC_LINK
    }

    /**
     * Order in which checkpoints are reported during one journaled deletion: journal written,
     * object quarantined, outcome recorded, cleanup recorded.
     */
    enum TransactionPhase {
        JOURNAL_DURABLE, QUARANTINED, OUTCOME_DURABLE, CLEANUP_DURABLE
    }

    /**
     * Persisted by name in journals, so renaming a constant makes existing records unreadable;
     * stages only move forward, PREPARED to OUTCOME to CLEANED.
     */
    private enum TransactionStage { PREPARED, OUTCOME, CLEANED }

    /**
     * Also persisted by name; it selects the quarantine naming rule and the recovery decisions.
     */
    enum TransactionOperation { DELETE, REPLACE }

    /** Distinguishes a bounded journal queue from another I/O failure. */
    static final class TransactionJournalCapacityException extends IOException {
        private static final long serialVersionUID = 1L;
        TransactionJournalCapacityException(String message) { super(message); }
    }

    /** Durable representation of a private destructive mutation in progress. */
    record FilesystemTransaction(Path journalPath, TransactionOperation operation,
            Path publicPath, Path quarantinePath, Identity approved,
            TransactionStage stage, Identity published) {
        /**
         * PREPARED never carries a published identity, DELETE never does, and REPLACE at OUTCOME
         * or CLEANED always does; paths are stored absolute and normalized.
         */
        FilesystemTransaction(Path journalPath, TransactionOperation operation,
                Path publicPath, Path quarantinePath, Identity approved,
                TransactionStage stage, Identity published) {
            if (journalPath == null || operation == null || publicPath == null || quarantinePath == null
                    || approved == null || stage == null) {
                throw new IllegalArgumentException("A filesystem transaction must be complete.");
            }
            if (stage == TransactionStage.PREPARED && published != null
                    || operation == TransactionOperation.DELETE && published != null
                    || operation == TransactionOperation.REPLACE
                            && stage != TransactionStage.PREPARED && published == null) {
                throw new IllegalArgumentException("A filesystem transaction must be complete.");
            }
            this.journalPath = journalPath.toAbsolutePath().normalize();
            this.operation = operation;
            this.publicPath = publicPath.toAbsolutePath().normalize();
            this.quarantinePath = quarantinePath.toAbsolutePath().normalize();
            this.approved = approved;
            this.stage = stage;
            this.published = published;
        }

        public Path journalPath() { return this.journalPath; }
        public TransactionOperation operation() { return this.operation; }
        public Path publicPath() { return this.publicPath; }
        public Path quarantinePath() { return this.quarantinePath; }
        public Identity approved() { return this.approved; }
        public TransactionStage stage() { return this.stage; }
        public Identity published() { return this.published; }

        /**
         * Moves to OUTCOME from any stage; the published identity is kept only for REPLACE.
         */
        FilesystemTransaction withOutcome(Identity publishedIdentity) {
            return new FilesystemTransaction(this.journalPath, this.operation, this.publicPath,
                    this.quarantinePath, this.approved, TransactionStage.OUTCOME,
                    this.operation == TransactionOperation.REPLACE ? publishedIdentity : null);
        }

        FilesystemTransaction withCleanup() {
            if (this.stage != TransactionStage.OUTCOME) throw new IllegalStateException(
                    "A filesystem transaction outcome must precede cleanup.");
            return new FilesystemTransaction(this.journalPath, this.operation, this.publicPath,
                    this.quarantinePath, this.approved, TransactionStage.CLEANED, this.published);
        }

    }

    /** Counts of journal outcomes from one recovery pass. */
    record RecoveryReport(int restored, int completed, int preserved, int invalid) {
        RecoveryReport(int restored, int completed, int preserved, int invalid) {
            if (restored < 0 || completed < 0 || preserved < 0 || invalid < 0)
                throw new IllegalArgumentException("Recovery counts cannot be negative.");
            this.restored = restored;
            this.completed = completed;
            this.preserved = preserved;
            this.invalid = invalid;
        }
        public int restored() { return restored; }
        public int completed() { return completed; }
        public int preserved() { return preserved; }
        public int invalid() { return invalid; }
        /**
         * Journals still needing attention: those preserved plus those that could not be read or
         * reconciled.
         */
        int unresolved() { return preserved + invalid; }
    }

    private static final class ExactDeleteException extends IOException {
        private static final long serialVersionUID = 1L;
        /**
         * Where the object was left: its public path, its quarantine path, or its public path
         * again after a restore.
         */
        private final Path remaining;

        ExactDeleteException(Path remaining, String reason, Throwable cause) {
            super(reason, cause);
            this.remaining = remaining;
        }

        Path remaining() {
            return remaining;
        }
    }

    /**
     * Result of a quarantine rename: the object's new path and its transaction, which is null when
     * no journal is used.
     */
    private record QuarantineMove(Path path, FilesystemTransaction transaction) {
    }

    private static final class CaptureBudget {
        /**
         * Entry count and path bytes accumulate across every add call of one walk.
         */
        private final Limits limits;
        private int entries;
        private long pathBytes;

        CaptureBudget(Limits limits) {
            this.limits = limits;
        }

        /**
         * With the default limits, entries "", a and a/b count 3 items and 0 + 1 + 3 = 4 path
         * bytes; the 4,097th item, a depth above 128, or more than 1,048,576 bytes throws, and
         * addExact turns long overflow into the same refusal.
         */
        void add(String relativePath, int depth) throws IOException {
            entries++;
            if (entries > limits.maximumEntries()) {
                throw new IOException("Deletion checking is limited to " + limits.maximumEntries()
                        + " items. Use RFS Trash or delete smaller groups.");
            }
            if (depth > limits.maximumDepth()) {
                throw new IOException("Deletion checking is limited to directory depth "
                        + limits.maximumDepth() + ". Use RFS Trash or delete a shallower target.");
            }
            try {
                pathBytes = Math.addExact(pathBytes,
                        relativePath.getBytes(StandardCharsets.UTF_8).length);
            } catch (ArithmeticException failure) {
                throw new IOException("Deletion path data is too large.", failure);
            }
            if (pathBytes > limits.maximumPathBytes()) {
                throw new IOException("Deletion checking path data exceeds "
                        + limits.maximumPathBytes() + " bytes. Use RFS Trash or delete smaller groups.");
            }
        }
    }

    /** Reports how many items were deleted and which item remains when deletion stops. */
    public static final class PartialDeleteException extends IOException {
        private static final long serialVersionUID = 1L;

        /**
         * Items already gone before the stop, and the path still present, which may be a
         * quarantine name.
         */
        private final int deletedItems;
        private final Path remainingItem;

        PartialDeleteException(int deletedItems, Path remainingItem, String reason, Throwable cause) {
            super(reason, cause);
            this.deletedItems = deletedItems;
            this.remainingItem = remainingItem;
        }

        public int deletedItems() {
            return deletedItems;
        }

        public Path remainingItem() {
            return remainingItem;
        }
    }
}
