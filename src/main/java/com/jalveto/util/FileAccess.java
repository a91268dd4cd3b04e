/*
 * Wraps a string's bytes, in the platform default charset, as an in-memory input stream.
 */
package com.jalveto.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FileAccess {
	public static InputStream String2InputStream(final String str) {
		ByteArrayInputStream stringInputStream = new ByteArrayInputStream(
				str.getBytes());
		return stringInputStream;
	}
}
