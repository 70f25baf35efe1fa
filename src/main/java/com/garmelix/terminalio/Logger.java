/*
 * Static wrappers around Android's Log that send every line under one shared tag, which stays
 * empty until setTag is called. Errors get a "! " prefix, and exceptions are logged with their
 * message and stack trace.
 */
package com.garmelix.terminalio;

import android.util.Log;

final class Logger {
  private static String tag = "";

  public static void logException(Exception e) {
    String reason = "exception: " + e.getMessage();
    String detail = Log.getStackTraceString(e);
    String line = reason + "\n" + detail;
    Logger.logError(line);
  }

  public static void logError(String line) {
    String leader = "! ";
    Log.e(tag, leader + line);
  }

  public static void debug(String line) {
    logDebugLine(line);
  }

  public static void logWithCaller(String line) {
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    // Frame 3 of the current stack is taken as the caller, so a helper placed between the caller
    // and this method would name the wrong class.
    StackTraceElement current = stackTrace[3];
    String shortClassName = simpleClassName(current.getClassName());
    logDebugLine(shortClassName + "." + line);
  }

  private static void logDebugLine(String line) {
    Log.d(tag, line);
  }

  /**
   * Example: "a.b.Outer$Inner" gives "Outer$Inner", and a name without a dot is returned whole.
   */
  private static String simpleClassName(String className) {
    int index = className.lastIndexOf('.');
    if (index == -1) {
      return className;
    } else {
      return className.substring(index+1);
    }
  }

  public static void setTag(String t) {
    tag = t;
  }

}
