/*
 * Closes books on one shared background daemon thread, so callers never wait on close I/O and
 * close failures are only logged.
 */
package vip.thatiam.rfs;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Moves e-book stream/cache cleanup off the caller's thread. */
final class EbookResourceCloser {
   private static final Logger LOG = Logger.getLogger(EbookResourceCloser.class.getName());

   private EbookResourceCloser() {
   }

   /** Closes a book without blocking the caller; failures are logged. */
   static void closeLater(ReaderBook book) {
      if (book == null) {
         return;
      }
      // The single worker runs closes one at a time, in the order they were submitted.
      CLOSER.execute(() -> {
         try {
            book.close();
         } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "E-book source could not be closed", e);
         }
      });
   }

   private static final ExecutorService CLOSER = Executors.newSingleThreadExecutor(
           EbookResourceCloser::thread);

   private static Thread thread(Runnable task) {
      final Thread thread = new Thread(task, "RFS-book-cleanup");
      // Being a daemon, the worker does not keep the JVM alive, so queued closes can be skipped at
      // shutdown.
      thread.setDaemon(true);
      return thread;
   }
}
