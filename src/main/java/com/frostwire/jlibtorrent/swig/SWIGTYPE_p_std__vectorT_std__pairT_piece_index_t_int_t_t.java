/*
 * Holds a native address so it can travel from one native call to another as a Java object; the
 * class owns no native memory and keeps at most a reference to the object the address was borrowed
 * from.
 */
package com.frostwire.jlibtorrent.swig;

public class SWIGTYPE_p_std__vectorT_std__pairT_piece_index_t_int_t_t {
   private transient long swigCPtr;
   /**
    * Keeps the Java object this pointer was borrowed from reachable.
    */
   private transient Object swigBorrowedFrom;

   protected SWIGTYPE_p_std__vectorT_std__pairT_piece_index_t_int_t_t(long cPtr, boolean cMemoryOwn) {
      this(cPtr, cMemoryOwn, null);
   }

   protected SWIGTYPE_p_std__vectorT_std__pairT_piece_index_t_int_t_t(long swigCPtr, boolean cMemoryOwn, Object swigBorrowedFrom) {
      this.swigCPtr = swigCPtr;
      this.swigBorrowedFrom = swigBorrowedFrom;
   }

   protected SWIGTYPE_p_std__vectorT_std__pairT_piece_index_t_int_t_t() {
      this.swigCPtr = 0;
   }

   /**
    * Example: a null argument returns 0, otherwise the stored address is returned.
    */
   protected static long getCPtr(SWIGTYPE_p_std__vectorT_std__pairT_piece_index_t_int_t_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }

   protected static long swigRelease(SWIGTYPE_p_std__vectorT_std__pairT_piece_index_t_int_t_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }
}
