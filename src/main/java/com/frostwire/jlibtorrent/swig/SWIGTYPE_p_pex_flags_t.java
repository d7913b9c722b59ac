/*
 * Keeps a native address as an opaque handle; the class reads nothing through it and has no
 * cleanup path.
 */
package com.frostwire.jlibtorrent.swig;

public class SWIGTYPE_p_pex_flags_t {
   private transient long swigCPtr;
   /**
    * Keeps the Java object this pointer was borrowed from reachable.
    */
   private transient Object swigBorrowedFrom;

   protected SWIGTYPE_p_pex_flags_t(long cPtr, boolean cMemoryOwn) {
      this(cPtr, cMemoryOwn, null);
   }

   protected SWIGTYPE_p_pex_flags_t(long swigCPtr, boolean cMemoryOwn, Object swigBorrowedFrom) {
      this.swigCPtr = swigCPtr;
      this.swigBorrowedFrom = swigBorrowedFrom;
   }

   /**
    * Leaves the address at 0, which getCPtr and swigRelease then return as is.
    */
   protected SWIGTYPE_p_pex_flags_t() {
      this.swigCPtr = 0;
   }

   protected static long getCPtr(SWIGTYPE_p_pex_flags_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }

   /**
    * Returns the stored address, or 0 for null, the same value getCPtr gives.
    */
   protected static long swigRelease(SWIGTYPE_p_pex_flags_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }
}
