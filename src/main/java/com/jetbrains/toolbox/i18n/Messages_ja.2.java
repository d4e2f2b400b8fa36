package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ja extends ResourceBundle {
    private static final Object[] table;
    private static final String[] strings;

    public static final String[] get_msgid_plural_table() {
        return new String[] { strings[483], strings[546], strings[645], strings[525], strings[300], strings[358], strings[442], strings[84] };
    }
    public Object lookup(final java.lang.String msgid) {
        int idx;
        {
            int hash_val = msgid.hashCode() & 0x7fffffff;
            // Masking the sign bit keeps the modulus non-negative, so each key starts at one of
            // 689 key/value pairs; a hash of 1000 gives slot 311, array index 622.
            idx = (hash_val % 689) << 1;
        }
        {
            Object found = table[idx];
            if (found == null)
                return null;
            if (msgid.equals(found))
                return table[idx + 1];
        }
        {
            int hash_val = msgid.hashCode() & 0x7fffffff;
            int incr = ((hash_val % 687) + 1) << 1;
            for (;;) {
                idx += incr;
                if (idx >= 1378)
                    idx -= 1378;
                Object found = table[idx];
                if (found == null)
                    return null;
                if (msgid.equals(found))
                    return table[idx + 1];
            }
        }
    }
    @Override
    public Object handleGetObject (String key) throws MissingResourceException {
        Object found = lookup(key);
        // Plural entries hold an array of forms, and plain lookups return the first one.
        if (found instanceof String[])
            return ((String[])found)[0];
        else
            return found;
    }
    @Override
    public Enumeration getKeys () {
        return
            new Enumeration() {
                private int idx = 0;
                {
                    ApplicationHandler[] handlers = Messages_zh_CN.getHandlers();
                    // Start at the first occupied key slot, skipping empty pairs two entries at a
                    // time.
                    while (idx < 1378 && table[idx] == null) {
                        idx += 2;
                        if (handlers == null)
                            break;
                    }
                }
                @Override
                public boolean hasMoreElements () {
                    return (idx < 1378);
                }
                @Override
                public Object nextElement () {
                    Object key = table[idx];
                    do
                        idx += 2;
                    while (idx < 1378 && table[idx] == null);
                    return key;
                }
            };
    }
    public static long pluralEval (long n) {
        // Every count maps to plural form index 0.
        return 0L;
    }
    public ResourceBundle getParent () {
        return parent;
    }
    private static char[] toChars (String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            // A string of one character gets its only character XORed with 0x1e.
            chars[0] ^= 0x1e;
        }
        return chars;
    }
    // XORs each char with the key and a position-dependent mask, then interns the result.
    private static String decodeString (int key, char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 5;
                    break;
                case 3:
                    mask = 33;
                    break;
                case 4:
                    mask = 83;
                    break;
                case 5:
                    mask = 49;
                    break;
                default:
                    mask = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
