/*
 * Holds a native pointer as an opaque value that Java code passes back to native calls by way of
 * getCPtr; the class only stores the address and never reads through it or frees it.
 */
package com.frostwire.jlibtorrent.swig;

public class SWIGTYPE_p_libtorrent__file_index_t {
   private transient long swigCPtr;
   /**
    * Keeps the Java object this pointer was borrowed from reachable.
    */
   private transient Object swigBorrowedFrom;

   /**
    * The ownership flag is accepted but not kept, and no borrowed-from object is recorded.
    */
   protected SWIGTYPE_p_libtorrent__file_index_t(long cPtr, boolean cMemoryOwn) {
      this(cPtr, cMemoryOwn, null);
   }

   protected SWIGTYPE_p_libtorrent__file_index_t(long swigCPtr, boolean cMemoryOwn, Object swigBorrowedFrom) {
      this.swigCPtr = swigCPtr;
      this.swigBorrowedFrom = swigBorrowedFrom;
   }

   protected SWIGTYPE_p_libtorrent__file_index_t() {
      this.swigCPtr = 0;
   }

   protected static long getCPtr(SWIGTYPE_p_libtorrent__file_index_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }

   protected static long swigRelease(SWIGTYPE_p_libtorrent__file_index_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }
}
