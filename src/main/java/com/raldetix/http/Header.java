/*
 * An ordered list of header fields that HttpSocketConnectionLoader copies into its request after
 * its own fields.
 */
package com.raldetix.http;

import java.util.List;

/**
 * Header fields of an HTTP message, in the order they were added.
 */
public interface Header {

	void add(String name, String value);

	/** Each field as {name, value}. */
	List<String[]> getFields();
}
