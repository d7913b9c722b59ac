/*
 * Keeps a native address as an opaque handle for passing back into native calls; the address is
 * set once in a constructor and the class has no method that reads through it or frees it.
 */
package com.frostwire.jlibtorrent.swig;

public class SWIGTYPE_p_std__weak_ptrT_libtorrent__aux__peer_connection_t {
   private transient long swigCPtr;
   /**
    * Keeps the Java object this pointer was borrowed from reachable.
    */
   private transient Object swigBorrowedFrom;

   protected SWIGTYPE_p_std__weak_ptrT_libtorrent__aux__peer_connection_t(long cPtr, boolean cMemoryOwn) {
      this(cPtr, cMemoryOwn, null);
   }

   protected SWIGTYPE_p_std__weak_ptrT_libtorrent__aux__peer_connection_t(long swigCPtr, boolean cMemoryOwn, Object swigBorrowedFrom) {
      this.swigCPtr = swigCPtr;
      this.swigBorrowedFrom = swigBorrowedFrom;
   }

   protected SWIGTYPE_p_std__weak_ptrT_libtorrent__aux__peer_connection_t() {
      this.swigCPtr = 0;
   }

   protected static long getCPtr(SWIGTYPE_p_std__weak_ptrT_libtorrent__aux__peer_connection_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }

   /**
    * Gives the same result as getCPtr: 0 for null, otherwise the stored address.
    */
   protected static long swigRelease(SWIGTYPE_p_std__weak_ptrT_libtorrent__aux__peer_connection_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }
}
