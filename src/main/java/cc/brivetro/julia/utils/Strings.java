/*
 * String helpers that accept null: null counts as empty, and null never starts with or equals
 * anything. R returns "" when no context is given.
 */
package cc.brivetro.julia.utils;

import android.content.Context;

public class Strings {

  public static String R(Context ctx, int resourceId) {
    if (ctx == null) {
      return "";
    }
    return ctx.getResources().getString(resourceId);
  }

  public static boolean empty(String me) {
    return (me == null || me.equals(""));
  }
  
  public static boolean startsWith(String me, String begin) {
    return (me != null && me.startsWith(begin));
  }

  /**
   * equals(null, null) is false, because a null receiver is never equal to anything.
   */
  public static boolean equals(String me, String other) {
    return (me != null) && me.equals(other);
  }

}
