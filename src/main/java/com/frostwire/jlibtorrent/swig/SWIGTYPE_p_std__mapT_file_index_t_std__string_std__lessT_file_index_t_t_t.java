/*
 * Stores a native pointer so Java code can pass it into native functions through getCPtr; the
 * wrapper neither inspects nor frees what it points at, and the ownership flag given to its
 * constructors has no effect here.
 */
package com.frostwire.jlibtorrent.swig;

public class SWIGTYPE_p_std__mapT_file_index_t_std__string_std__lessT_file_index_t_t_t {
   private transient long swigCPtr;
   /**
    * Keeps the Java object this pointer was borrowed from reachable.
    */
   private transient Object swigBorrowedFrom;

   protected SWIGTYPE_p_std__mapT_file_index_t_std__string_std__lessT_file_index_t_t_t(long cPtr, boolean cMemoryOwn) {
      this(cPtr, cMemoryOwn, null);
   }

   protected SWIGTYPE_p_std__mapT_file_index_t_std__string_std__lessT_file_index_t_t_t(long swigCPtr, boolean cMemoryOwn, Object swigBorrowedFrom) {
      // With the two-argument constructor this reference is null, so nothing beyond the wrapper
      // itself is kept reachable.
      this.swigCPtr = swigCPtr;
      this.swigBorrowedFrom = swigBorrowedFrom;
   }

   protected SWIGTYPE_p_std__mapT_file_index_t_std__string_std__lessT_file_index_t_t_t() {
      this.swigCPtr = 0;
   }

   protected static long getCPtr(SWIGTYPE_p_std__mapT_file_index_t_std__string_std__lessT_file_index_t_t_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }

   protected static long swigRelease(SWIGTYPE_p_std__mapT_file_index_t_std__string_std__lessT_file_index_t_t_t obj) {
      return obj == null ? 0 : obj.swigCPtr;
   }
}
