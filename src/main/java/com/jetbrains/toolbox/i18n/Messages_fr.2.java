package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_fr extends ResourceBundle {
    private static final Object[] table;
    private static final String[] strings;

    public static final String[] get_msgid_plural_table() {
        return new String[]{strings[29], strings[461], strings[545], strings[658], strings[425], strings[242], strings[609],
                strings[255]};
    }

    public Object lookup(String key) {
        int hash_val = key.hashCode() & 0x7fffffff;
        // The table holds 689 key/value pairs, so the bucket index is doubled to land on a key
        // slot; its value sits at idx + 1.
        int idx = (hash_val % 689) << 1;
        Object found = table[idx];
        if (found == null) {
            return null;
        } else {
            if (!key.equals(found)) {
                // The probe step is between 1 and 687 pairs, never zero, and idx stays even, so
                // probing only visits key slots. An empty key slot ends the search as a miss.
                int incr = ((hash_val % 687) + 1) << 1;
                for (; ; ) {
                    idx += incr;
                    // Wrap around the 1378-entry array.
                    if (idx >= 1378)
                        idx -= 1378;
                    found = table[idx];
                    if (found == null) {
                        return null;
                    }
                    if (key.equals(found)) {
                        break;
                    }
                }
            }
            return table[idx + 1];
        }
    }

    @Override
    public Object handleGetObject(String key) throws MissingResourceException {
        Object v = lookup(key);
        // Plural entries are stored as String[]; a plain lookup returns the form at index 0.
        return (v instanceof String[]) ? ((String[]) v)[0] : v;
    }

    @Override
    public java.util.Enumeration getKeys() {
        return new java.util.Enumeration() {
            private int idx = 0;

            {
                ApplicationHandler[] handlers = Messages_zh_CN.XmlUtilExa();
                while (idx < 1378) {
                    if (table[idx] != null)
                        break;
                    idx += 2;
                    if (handlers == null)
                        break;
                }
            }

            @Override
            public boolean hasMoreElements() {
                return idx < 1378;
            }

            @Override
            public Object nextElement() {
                // Skip empty pairs so hasMoreElements turns false once no key remains.
                Object key = table[idx];
                do {
                    idx += 2;
                    if (idx >= 1378)
                        break;
                    if (table[idx] != null)
                        break;
                } while (true);
                return key;
            }
        };
    }

    public static long pluralEval(long n) {
        // Plural form index: 0 for n of 0 or 1, 1 for n of 2 or more.
        return n > 1 ? 1 : 0;
    }

    public ResourceBundle getParent() {
        return parent;
    }

    private static char[] decodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 0x75;
        return chars;
    }

    private static String decryptString(int key, char[] chars) {
        int i = 0;
        char[] chars_local = chars;
        int key_local = key;
        int chars_len = chars_local.length;
        while (i < chars_len) {
            chars_local[i] ^= key_local ^ switch (i % 7) {
                case 0 -> 0x5a;
                case 1 -> 0x7d;
                case 2 -> 0x72;
                case 3 -> 0x3a;
                case 4 -> 0x8;
                case 5 -> 0x4b;
                default -> 0x75;
            };
            i++;
        }
        return new String(chars_local).intern();
    }
}
