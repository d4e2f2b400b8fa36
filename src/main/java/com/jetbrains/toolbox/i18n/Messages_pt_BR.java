package com.jetbrains.toolbox.i18n;

import com.jetbrains.toolbox.ApplicationHandler;

@SuppressWarnings("all")
public class Messages_pt_BR
	extends java.util.ResourceBundle
{

	// Hash table of alternating keys and values
	private static Object[] table;
	private static String[] decodedStrings;

	// Tables and utility functions for plural selection
	public static final String[] get_msgid_plural_table() {
		return new String[] {
			decodedStrings[124],
			decodedStrings[42],
			decodedStrings[68],
			decodedStrings[92],
			decodedStrings[139],
			decodedStrings[533],
			decodedStrings[158],
			decodedStrings[433],
		};
	}

	// Look up a message.
	public Object lookup (String msgid)
	{
		// Clearing the sign bit keeps the modulo non-negative, even for Integer.MIN_VALUE.
		int hash = msgid.hashCode() & 0x7fffffff;
		// Each slot is an even index holding a key, with its value just after, so the 689 slots
		// fill indices 0 to 1377.
		int slot = (hash % 689) << 1;
		// Note: The Hashtable is never full, so probing by double hashing always ends.
		Object found = table[slot];
		if (found == null)
			// Not found.
			return null;
		if (msgid.equals(found))
			// Found it at the given hash position.
			return table[slot + 1];
		// Rehash the target string.
		int incr = ((hash % 687) + 1) << 1;
		for (;;)
		{
			slot += incr;
			if (slot >= 1378)
				slot -= 1378;
			found = table[slot];
			if (found == null)
				// Not found.
				return null;
			if (msgid.equals(found))
				// Found it at another hash position.
				return table[slot + 1];
		}
	}

	// Contents as Strings
	public Object handleGetObject (String msgid)
		throws java.util.MissingResourceException
	{
		Object value = lookup(msgid);
		if (value instanceof String[])
		{
			// Plural entries are String arrays, and only the first form is returned here.
			return ((String[])value)[0];
		}
		return value;
	}

	// Enumerating the resource keys.
	public java.util.Enumeration getKeys ()
	{
		return new java.util.Enumeration ()
		{
			private int i;
			{
				ApplicationHandler[] handlers = Messages_zh_CN.getHandlers();
				i = 0;
				while (i < 1378 && table[i] == null)
				{
					i += 2;
					if (handlers == null)
						break;
				}
			}
			public boolean hasMoreElements ()
			{
				return (i < 1378);
			}
			public Object nextElement ()
			{
				Object key = table[i];
				// Skips empty slots so the next call lands on a key.
				do i += 2; while (i < 1378 && table[i] == null);
				return key;
			}
		};
	}

	// Parent bundle
	public java.util.ResourceBundle getParent ()
	{
		return parent;
	}

	// Plural forms information for a given number of items
	public static long pluralEval (long n)
	{
		// 0 and 1 select form 0; 2 and more select form 1.
		return n > 1 ? 1 :
			0;
	}

	// String decoders
	private static char[] prepareChars(String str) {
		char[] xorred = str.toCharArray();
		if (xorred.length < 2) {
			xorred[0] ^= 22;
		}
		return xorred;
	}
	private static String decodeString(int k, char[] xorred) {
		char[] chars = xorred;
		for (int i = 0, length = xorred.length; length > i; i++) {
			int mask = 22;
			switch(i % 7) {
			case 0:
				mask = 71;
				break;
			case 1:
				mask = 55;
				break;
			case 2:
				mask = 105;
				break;
			case 3:
				mask = 117;
				break;
			case 4:
				mask = 12;
				break;
			case 5:
				mask = 91;
				break;
			}
			// The mask cycles every 7 characters, and position 6 keeps 22.
			chars[i] = (char) (chars[i] ^ (k ^ mask));
		}
		return new String(chars).intern();
	}
}
