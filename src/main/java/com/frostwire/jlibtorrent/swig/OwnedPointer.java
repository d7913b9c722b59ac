package com.frostwire.jlibtorrent.swig;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.function.LongConsumer;

/**
 * Owns a native pointer on behalf of a Java proxy object.
 * <p>
 * Once the proxy becomes phantom reachable, a daemon thread frees the
 * pointer through the deleter, unless ownership was already given up.
 */
final class OwnedPointer extends PhantomReference<Object> {
   private static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<>();
   /**
    * Holds every owner that still has a pointer, keeping the owner reachable until it is freed. An
    * owner collected before its referent would never be enqueued.
    */
   private static final Set<OwnedPointer> ARMED = ConcurrentHashMap.newKeySet();

   private static final AtomicLongFieldUpdater<OwnedPointer> PTR =
      AtomicLongFieldUpdater.newUpdater(OwnedPointer.class, "ptr");

   static {
      Thread thread = new Thread(OwnedPointer::run, "jlibtorrent-cleaner");
      // Daemon, so the cleaner never keeps the JVM alive.
      thread.setDaemon(true);
      thread.start();
   }

   private volatile long ptr;
   private final LongConsumer deleter;

   private OwnedPointer(Object referent, long ptr, LongConsumer deleter) {
      super(referent, QUEUE);
      this.ptr = ptr;
      this.deleter = deleter;
   }

   static OwnedPointer adopt(Object referent, long ptr, LongConsumer deleter) {
      OwnedPointer owner = new OwnedPointer(referent, ptr, deleter);
      // A zero pointer owns nothing and is never tracked.
      if (ptr != 0) {
         ARMED.add(owner);
      }
      return owner;
   }

   /** Frees the native pointer through the deleter, if this owner still owns it. */
   void free() {
      long ptr = take();
      if (ptr != 0) {
         deleter.accept(ptr);
      }
   }

   /** Gives up ownership of the native pointer without freeing it and returns it. */
   long release() {
      return take();
   }

   /** @return {@code true} when this owner still owns its native pointer. */
   boolean armed() {
      return ptr != 0;
   }

   private long take() {
      // getAndSet lets only one of free, release and the cleaner obtain the pointer, so the
      // deleter runs at most once.
      long p = PTR.getAndSet(this, 0L);
      if (p != 0) {
         ARMED.remove(this);
         clear();
      }
      return p;
   }

   private static void run() {
      while (true) {
         try {
            try {
               while (true) {
                  ((OwnedPointer) QUEUE.remove()).free();
               }
            } catch (InterruptedException ignored) {
            }
         } catch (Throwable t) {
            Thread thread = Thread.currentThread();
            // Deleter failures go to the handler and the loop goes on, and interrupts are ignored,
            // so the cleaner never stops.
            thread.getUncaughtExceptionHandler().uncaughtException(thread, t);
         }
      }
   }
}
