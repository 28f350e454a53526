/*
 * Outcome of trying to obtain a decoder input buffer. RESTART_REQUIRED makes
 * decodeResultAfterSuccessfulQueue request an IDR frame.
 */
package com.valnonix.moonlight.engine;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum AndroidInputBufferFetchResult {
   ACQUIRED,
   TRY_AGAIN,
   RESTART_REQUIRED;

   /**
    * values() is captured once here, and getEntries returns this cached list.
    */
   private static final EnumEntries<AndroidInputBufferFetchResult> ENTRIES = EnumEntriesKt.enumEntries(values());

   @NotNull
   public static EnumEntries<AndroidInputBufferFetchResult> getEntries() {
      return ENTRIES;
   }
}
