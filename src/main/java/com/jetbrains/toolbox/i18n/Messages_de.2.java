package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_de extends ResourceBundle {
  private static final String[] encodedStrings;

  private static final Object[] table;

  public static final String[] get_msgid_plural_table() {
    return new String[] {
      encodedStrings[159],
      encodedStrings[325],
      encodedStrings[522],
      encodedStrings[124],
      encodedStrings[1],
      encodedStrings[323],
      encodedStrings[411],
      encodedStrings[12],
    };
  }

  /* Open-addressing lookup with double hashing over key/value pairs. */
  public Object lookup(String paramString) {
    // Even slot holds the key and the next slot its value; the masked hash is non-negative, so
    // slots run 0..1376 of 1378.
    int i = (paramString.hashCode() & Integer.MAX_VALUE) % 689 << 1;
    Object object = table[i];
    if (object == null) return null;
    if (paramString.equals(object)) return table[i + 1];
    // Step is 2..1376 and never zero, so probing always moves; a missing key ends only on an empty
    // slot.
    int j = ((paramString.hashCode() & Integer.MAX_VALUE) % 687 + 1) << 1;
    while (true) {
      i += j;
      if (i >= 1378) i -= 1378;
      object = table[i];
      if (object == null) return null;
      if (paramString.equals(object)) return table[i + 1];
    }
  }

  @Override
  public Object handleGetObject(String paramString) throws MissingResourceException {
    Object object = lookup(paramString);
    // Plural entries are String arrays; plain lookups get element 0.
    if (object instanceof String[]) return ((String[]) object)[0];
    return object;
  }

  @Override
  public Enumeration getKeys() {
    return new Enumeration() {
      private int idx;

      {
        ApplicationHandler[] handlers = Messages_zh_CN.getApplicationHandlers();
        this.idx = 0;
        while (this.idx < 1378 && Messages_de.table[this.idx] == null) {
          this.idx += 2;
          if (handlers == null) break;
        }
      }

      @Override
      public boolean hasMoreElements() {
        return (this.idx < 1378);
      }

      @Override
      public Object nextElement() {
        Object object = Messages_de.table[this.idx];
        do {
          this.idx += 2;
        } while (this.idx < 1378 && Messages_de.table[this.idx] == null);
        return object;
      }
    };
  }

  public static long pluralEval(long paramLong) {
    // 1 gives 0 and every other count, e.g. 0 or 2, gives 1.
    return (paramLong != 1L) ? 1 : 0;
  }

  public ResourceBundle getParent() {
    return this.parent;
  }

  private static char[] toXorChars(String paramString) {
    char[] arrayOfChar = paramString.toCharArray();
    /* Single-character strings get an extra XOR on their only character. */
    if (arrayOfChar.length < 2) arrayOfChar[0] = (char) (arrayOfChar[0] ^ 0x2B);
    return arrayOfChar;
  }

  private static String decodeString(int paramInt, char[] paramArrayOfchar) {
    char[] arrayOfChar;
    int i = paramArrayOfchar.length;
    int j;
    for (j = 0, arrayOfChar = paramArrayOfchar; i > j; j++) {
      // The mask repeats every 7 positions, combined with paramInt; the array passed in is
      // overwritten.
      arrayOfChar[j] = (char) (arrayOfChar[j] ^ paramInt ^ ((j % 7 == 5) ? 125 : ((j % 7 == 0) ? 19 : ((j % 7 == 3) ? 99 : ((j % 7 == 4) ? 52 : ((j % 7 == 2) ? 65 : ((j % 7 == 1) ? 33 : '+')))))));
    }
    return (new String(arrayOfChar)).intern();
  }
}
