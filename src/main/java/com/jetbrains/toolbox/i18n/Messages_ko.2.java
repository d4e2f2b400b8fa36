package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ko extends ResourceBundle {

    // Open-addressing hash table holding keys at even indices and their values
    // at the following odd indices.
    private final static Object table[];
    // Decoded string pool.
    private final static String pool[];

    public static final String[] get_msgid_plural_table() {
        String[] msgid_plural_table = new String[8];
        String[] pool = Messages_ko.pool;
        msgid_plural_table[0] = pool[103];
        msgid_plural_table[1] = pool[179];
        msgid_plural_table[2] = pool[426];
        msgid_plural_table[3] = pool[338];
        msgid_plural_table[4] = pool[77];
        msgid_plural_table[5] = pool[555];
        msgid_plural_table[6] = pool[496];
        msgid_plural_table[7] = pool[101];
        return msgid_plural_table;
    }

    public Object lookup(final String msgid) {
        int idx;
        {
            int hcode = msgid.hashCode();
            // Masking the sign bit keeps the index non-negative, and doubling lands on a key slot;
            // e.g. hash 1000 gives 1000 % 689 = 311, index 622.
            idx = ((hcode & 0x7FFFFFFF) % 689) << 1;
        }
        Object found = table[idx];
        if (found == null)
            {return null;}
        if (msgid.equals(found))
            {return table[idx + 1];}
        // The step is even and never zero, so probing stays on key slots; hash 1000 gives (313 +
        // 1) * 2 = 628. The loop ends only on a match or an empty slot.
        int incr = (((msgid.hashCode() & 0x7FFFFFFF) % 687) + 1) << 1;
        for (;;) {
            idx += incr;
            // Wraps over the 689 key/value pairs.
            if (idx >= 1378)
                {idx -= 1378;}
            found = table[idx];
            if (found == null)
                {return null;}
            if (msgid.equals(found))
                {return table[idx + 1];}
        }
    }

    @Override
    public Object handleGetObject(final String msgid) throws MissingResourceException {
        final Object value = lookup(msgid);
        // Plural entries are stored as String arrays, and this returns the first form, matching
        // pluralEval.
        return value instanceof String[] ? ((String[])value)[0] : value;
    }

    @Override
    public Enumeration getKeys() {
        return new Enumeration() {
            private int idx;
            {
                ApplicationHandler[] handlers = Messages_zh_CN.getApplicationHandlers();
                idx = 0;
                while (idx < 1378 && table[idx] == null) {
                    idx += 2;
                    if (handlers == null)
                        {break;}
                }
            }
            @Override
            public boolean hasMoreElements() {
                return idx < 1378;
            }
            @Override
            public Object nextElement() {
                // After reading the key, this skips to the next filled slot so hasMoreElements
                // sees the end.
                Object key = table[idx];
                do
                    {idx += 2;}
                while (idx < 1378 && table[idx] == null);
                return key;
            }
        };
    }

    // Every count selects the first plural form.
    public static long pluralEval(long n) {
        return 0L;
    }

    public ResourceBundle getParent() {
        return parent;
    }

    private static char[] toXorChars(final String data) {
        char[] encrypted = data.toCharArray();
        if (encrypted.length < 2) encrypted[0] ^= 0x72;
        return encrypted;
    }

    private static String decodeString(int keyIndex, char[] encrypted) {
        for (int i = 0; i < encrypted.length; i++) {
            int key;
            switch (i % 7) {
                case 0: key = 9; break;
                case 1: key = 10; break;
                case 2: key = 27; break;
                case 3: key = 70; break;
                case 4: key = 92; break;
                case 5: key = 87; break;
                default: key = 114; break;
            }
            // Each character's key depends on its position modulo 7 and on keyIndex.
            encrypted[i] ^= keyIndex ^ key;
        }
        return new String(encrypted).intern();
    }

}
