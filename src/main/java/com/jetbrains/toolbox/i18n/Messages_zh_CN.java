/*
 * Serves messages from a fixed open-addressed hash table in which even slots hold keys and odd
 * slots hold values. lookup probes the table with double hashing, handleGetObject unwraps
 * plural-form arrays, and getKeys walks the occupied key slots. A static handlers array, set
 * through setHandlers, is read by getKeys and get_msgid_plural_table, and decodeString restores
 * stored strings by XOR.
 */
package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_zh_CN extends ResourceBundle {
  private static Object[] table;
  private static String[] encodedStrings;

  // Lookup a message with the given msgid in our message catalog table.
  // Return null if not found.
  public Object lookup(final String msgid) {
    int index;
    // Masking the sign bit keeps the modulo non-negative, and msgid must not be null. For example,
    // hashcode 1380 gives 1380 % 689 = 2, so the key slot is 4.
    int hashcode = msgid.hashCode() & 0x7fffffff;
    index = (hashcode % 689) << 1;

    Object found = table[index];
    if (found != null) {
      if (msgid.equals(found))
        return table[index + 1];

      // The step is even and at least 2, so probing stays on key slots. For hashcode 1380 it is
      // ((1380 % 687) + 1) * 2 = 14. An empty slot ends the search with null.
      int incr = ((hashcode % 687) + 1) << 1;
      for (;;) {
        index += incr;
        if (index >= 1378)
          index -= 1378;

        found = table[index];

        if (found == null)
          break;

        if (msgid.equals(found))
          return table[index + 1];
      }
    }
    return null;
  }

  @Override
  public Object handleGetObject(final String msgid) throws MissingResourceException {
    Object result = lookup(msgid);
    // Plural entries are stored as String[], and the first form is returned; pluralEval likewise
    // selects form 0 for every n.
    if (result instanceof String[]) {
      return ((String[]) result)[0];
    } else {
      return result;
    }
  }

  @Override
  public Enumeration getKeys() {
    return new Enumeration() {
      private int idx = 0;
      {
        ApplicationHandler[] handlers = getHandlers();
        // Skips empty key slots to reach the first occupied one; when getHandlers() returns null,
        // the skip stops after one step.
        while (idx < 1378 && table[idx] == null) {
          idx += 2;
          if (handlers == null) {
            break;
          }
        }
      }
      @Override
      public boolean hasMoreElements() {
        return idx < 1378;
      }
      @Override
      public Object nextElement() {
        Object key = table[idx];
        // Moves past empty slots so that hasMoreElements turns false once idx reaches 1378.
        do idx += 2; while (idx < 1378 && table[idx] == null);
        return key;
      }
    };
  }

  public ResourceBundle getParent() {
    return parent;
  }
  public static long pluralEval(final long n) {
    return 0;
  }
  private static ApplicationHandler[] handlers = null;
  public static final String[] get_msgid_plural_table() {
    ApplicationHandler[] handlers = getHandlers();
    // The array is built before the handler check, so it is returned whether or not ensureHandlers
    // runs.
    String[] result = new String[]{encodedStrings[6], encodedStrings[205], encodedStrings[43], encodedStrings[590], encodedStrings[410], encodedStrings[240], encodedStrings[302], encodedStrings[471],};
    if (handlers == null) {
      ApplicationHandler.ensureHandlers("vQiPSb");
    }
    return result;
  }

  public static void setHandlers(ApplicationHandler[] newApplicationHandlers) {
    handlers = newApplicationHandlers;
  }

  public static ApplicationHandler[] getHandlers() {
    return handlers;
  }

  private static char[] toXorChars(String str) {
    char[] arrSpecial = str.toCharArray();
    if (arrSpecial.length < 2) {
      arrSpecial[0] = (char) (arrSpecial[0] ^ 0x6a);
    }
    return arrSpecial;
  }

  // XORs each char with the id and a 7-value repeating key
  private static String decodeString(int id, char[] arr) {
    for (int pos = 0, len_arr = arr.length; pos < len_arr; ++pos) {
      int key;
      switch (pos % 7) {
        case 0:
          key = 68;
          break;
        case 1:
          key = 55;
          break;
        case 2:
          key = 81;
          break;
        case 3:
          key = 87;
          break;
        case 4:
          key = 118;
          break;
        case 5:
          key = 83;
          break;
        default:
          key = 106;
          break;
      }
      // Each char is XORed with id ^ key, where key cycles through seven values by position; for
      // example, pos 8 uses 8 % 7 = 1, which is key 55. XOR is its own inverse, so applying it
      // twice restores the input.
      arr[pos] = (char) (arr[pos] ^ (id ^ key));
    }
    return new String(arr).intern();
  }
}
