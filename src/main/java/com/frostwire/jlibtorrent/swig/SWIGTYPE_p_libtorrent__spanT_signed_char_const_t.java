/*
 * Carries a native pointer value between Java and native calls without owning it; the only state
 * is the address and an optional reference to the object it came from.
 */
package com.frostwire.jlibtorrent.swig;

public class SWIGTYPE_p_libtorrent__spanT_signed_char_const_t {
   private transient long swigCPtr;
   /**
    * Keeps the Java object this pointer was borrowed from reachable.
    */
   private transient Object swigBorrowedFrom;

   protected SWIGTYPE_p_libtorrent__spanT_signed_char_const_t(long cPtr, boolean cMemoryOwn) {
      this(cPtr, cMemoryOwn, null);
   }

   protected SWIGTYPE_p_libtorrent__spanT_signed_char_const_t(long swigCPtr, boolean cMemoryOwn, Object swigBorrowedFrom) {
      // Storing this reference ties the source object's reachability to this wrapper's lifetime.
      this.swigCPtr = swigCPtr;
      this.swigBorrowedFrom = swigBorrowedFrom;
   }

   protected SWIGTYPE_p_libtorrent__spanT_signed_char_const_t() {
      this.swigCPtr = 0;
   }

   protected static long getCPtr(SWIGTYPE_p_libtorrent__spanT_signed_char_const_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }

   protected static long swigRelease(SWIGTYPE_p_libtorrent__spanT_signed_char_const_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }
}
