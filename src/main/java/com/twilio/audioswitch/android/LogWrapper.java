/*
 * Accepts debug and error log calls, with or without a throwable, and discards every argument.
 */
package com.twilio.audioswitch.android;

// Logging is a no-op.
public final class LogWrapper {
   public final void d(String tag, String message) {}

   public final void e(String tag, String message) {}

   public final void e(String tag, String message, Throwable throwable) {}
}
