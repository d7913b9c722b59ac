/*
 * Wraps a raw native address as an opaque Java handle; data only goes in through the constructors
 * and comes out through getCPtr or swigRelease, with no memory management of its own.
 */
package com.frostwire.jlibtorrent.swig;

public class SWIGTYPE_p_std__pairT_libtorrent__piece_index_t_int_t {
   private transient long swigCPtr;
   /**
    * Keeps the Java object this pointer was borrowed from reachable.
    */
   private transient Object swigBorrowedFrom;

   /**
    * Delegates with no borrowed-from object, so a pointer built this way keeps nothing else
    * reachable.
    */
   protected SWIGTYPE_p_std__pairT_libtorrent__piece_index_t_int_t(long cPtr, boolean cMemoryOwn) {
      this(cPtr, cMemoryOwn, null);
   }

   protected SWIGTYPE_p_std__pairT_libtorrent__piece_index_t_int_t(long swigCPtr, boolean cMemoryOwn, Object swigBorrowedFrom) {
      this.swigCPtr = swigCPtr;
      this.swigBorrowedFrom = swigBorrowedFrom;
   }

   protected SWIGTYPE_p_std__pairT_libtorrent__piece_index_t_int_t() {
      this.swigCPtr = 0;
   }

   protected static long getCPtr(SWIGTYPE_p_std__pairT_libtorrent__piece_index_t_int_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }

   protected static long swigRelease(SWIGTYPE_p_std__pairT_libtorrent__piece_index_t_int_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }
}
