/*
 * Keeps header fields as {name, value} pairs in insertion order, and repeated names are kept.
 */
package com.raldetix.http;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain list of header fields.
 */
public class SimpleHeader implements Header {
	private final List<String[]> fields = new ArrayList<String[]>();

	@Override
	public void add(String name, String value) {
		fields.add(new String[] { name, value });
	}

	@Override
	public List<String[]> getFields() {
		// Returns the list itself, so changes made through it show in this header.
		return fields;
	}

	/** The first value of the named field, ignoring case, or null. */
	public String get(String name) {
		for (String[] f : fields) {
			// The first match wins, so later fields with the same name are never returned.
			if (f[0].equalsIgnoreCase(name)) {
				return f[1];
			}
		}
		return null;
	}
}
