/*
 * Copies byte and character streams through 1024-element buffers and returns a count, the bytes or
 * the text. toString builds on the Reader copy and closes the input stream it is given, while both
 * copy methods and toByteArray leave the caller's streams open.
 */
package com.evtetec.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class IOUtil {
	public static int copy(InputStream input, OutputStream output)
			throws IOException {
		// count is an int, so copying more than Integer.MAX_VALUE bytes wraps the total to a
		// negative value; the Reader copy has the same limit.
		int count = 0;
		int in = 0;

		byte[] buffer = new byte[1024];
		while (in != -1) {
			in = input.read(buffer);
			if (in != -1) {
				count += in;
				output.write(buffer, 0, in);
			}
		}

		return count;
	}

	public static int copy(Reader input, Writer output) throws IOException {
		char[] buffer = new char[1024];

		int count = 0;
		int result = 0;

		while (-1 != (result = input.read(buffer))) {
			output.write(buffer, 0, result);
			count += result;
		}
		return count;
	}

	public static byte[] toByteArray(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		int in = 0;
		byte[] buffer = new byte[1024];
		while (in != -1) {
			in = input.read(buffer);
			if (in != -1) {
				output.write(buffer, 0, in);
			}
		}
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
		// collected bytes.
		output.close();

		return output.toByteArray();
	}

	public static String toString(InputStream input) throws IOException {
		StringWriter sw = new StringWriter();
		try {
			// InputStreamReader without a charset decodes with the platform default.
			IOUtil.copy(new InputStreamReader(input), sw);
		} finally {
			input.close();
		}
		sw.close();
		return sw.toString();
	}
}
