/*
 * Exercises the write paths of BITContainer on an in-memory container. It covers its output stream
 * in replace and append modes, the serializer methods and their chaining, a condition raised
 * inside a chunked write, and the UTF-8 string deserializer on long and empty input. Each check
 * reads the data back as UTF-8 text.
 */
package com.ibm.cics.jcicsx;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

import stubs.InMemoryBITContainer;

class WritableBITContainerTest {

	private static final Serializer<String> UTF8 = (value, out) -> out.write(value.getBytes(UTF_8));

	private static String text(BITContainer container) throws CICSConditionException {
		return new String(container.get(), UTF_8);
	}

	@Test
	void outputStreamReplacesOrAppendsThroughASmallBuffer() throws Exception {
		BITContainer container = new InMemoryBITContainer("STREAM");
		container.put("old".getBytes(UTF_8));
		// With false the data is replaced, so "old" is gone after close, even though the 2-byte
		// buffer forces "abcdef" out in several writes.
		try (OutputStream out = container.asOutputStream(false, 2)) {
			out.write("abcde".getBytes(UTF_8));
			out.write('f');
		}
		assertEquals("abcdef", text(container));
		try (OutputStream out = container.asOutputStream(true, 2)) {
			// Offset 1, length 2 of "ghi" gives "hi", appended after "abcdef".
			out.write("ghi".getBytes(UTF_8), 1, 2);
		}
		assertEquals("abcdefhi", text(container));

		OutputStream out = container.asOutputStream(true, 2);
		// Each call breaks a bound on the 4-byte array: a negative offset, a negative length, 4+2
		// past the end, and 1+4=5 past the end.
		assertThrows(IndexOutOfBoundsException.class, () -> out.write(new byte[4], -1, 2));
		assertThrows(IndexOutOfBoundsException.class, () -> out.write(new byte[4], 0, -2));
		assertThrows(IndexOutOfBoundsException.class, () -> out.write(new byte[4], 4, 2));
		assertThrows(IndexOutOfBoundsException.class, () -> out.write(new byte[4], 1, 4));
	}

	@Test
	void serializersPutAppendAndPrepend() throws Exception {
		BITContainer container = new InMemoryBITContainer("SERIAL");
		// Both methods return the container itself, so calls can be chained.
		BITContainer chained = container.putWith(UTF8, "xy").appendWith(UTF8, "z");
		assertSame(container, chained);
		assertEquals("xyz", text(container));

		// Even with a size of 2, smaller than the 3-byte values, put replaces "xyz" as a whole and
		// append adds after it, giving "cdefgh".
		chained = container.putWith(UTF8, 2, "cde").appendWith(UTF8, 2, "fgh");
		assertSame(container, chained);
		assertEquals("cdefgh", text(container));

		// prepend writes in front: "b" and then "a" turn "cdefgh" into "abcdefgh", with or without
		// a size.
		container.with(UTF8).prepend("b");
		container.with(UTF8, 2).prepend("a");
		assertEquals("abcdefgh", text(container));
	}

	@Test
	void chunkedWriteRethrowsTheContainersCondition() {
		BITContainer failing = new InMemoryBITContainer("FAILING") {
			@Override
			public BITContainer put(byte[] value) throws CICSConditionException {
				// Every put fails with RESP 16 and RESP2 3, and the chunked putWith must surface
				// these as a CICSConditionException with the same codes.
				throw new CICSConditionException(16, 3, null);
			}
		};
		CICSConditionException e = assertThrows(CICSConditionException.class, () -> failing.putWith(UTF8, 2, "abcd"));
		assertEquals(16, e.getRespCode());
		assertEquals(3, e.getResp2());
	}

	@Test
	void stringDeserializerReadsPastItsBufferAndGivesNullForNothing() throws Exception {
		Deserializer<String> deserializer = Deserializers.stringDeserializer(UTF_8);
		StringBuilder longText = new StringBuilder();
		// Each pass adds 5 chars and 10 UTF-8 bytes (2+3+4+1, the emoji being a surrogate pair).
		// The loop stops after 1001 passes at 5005 chars, which is 10010 bytes with multi-byte
		// characters throughout.
		while (longText.length() <= 5000) {
			longText.append("\u00e9\u20ac\ud83d\ude00x");
		}
		String expected = longText.toString();
		assertEquals(expected, deserializer.deserialize(new ByteArrayInputStream(expected.getBytes(UTF_8))));
		// Empty input gives null, not an empty string.
		assertNull(deserializer.deserialize(new ByteArrayInputStream(new byte[0])));
	}
}
