/*
 * Wraps a native address in a Java object so it can be handed between calls; nothing here reads
 * through the pointer or releases the memory behind it.
 */
package com.frostwire.jlibtorrent.swig;

public class SWIGTYPE_p_libtorrent__piece_index_t {
   private transient long swigCPtr;
   /**
    * Keeps the Java object this pointer was borrowed from reachable.
    */
   private transient Object swigBorrowedFrom;

   protected SWIGTYPE_p_libtorrent__piece_index_t(long cPtr, boolean cMemoryOwn) {
      this(cPtr, cMemoryOwn, null);
   }

   protected SWIGTYPE_p_libtorrent__piece_index_t(long swigCPtr, boolean cMemoryOwn, Object swigBorrowedFrom) {
      this.swigCPtr = swigCPtr;
      this.swigBorrowedFrom = swigBorrowedFrom;
   }

   protected SWIGTYPE_p_libtorrent__piece_index_t() {
      this.swigCPtr = 0;
   }

   /**
    * A null wrapper maps to address 0, so callers can pass null where no object exists.
    */
   protected static long getCPtr(SWIGTYPE_p_libtorrent__piece_index_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }

   protected static long swigRelease(SWIGTYPE_p_libtorrent__piece_index_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }
}
