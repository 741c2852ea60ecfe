/*
 * Plain JUnit checks of the IOUtil stream helpers and of MathUtil's gcd and lcm, each with small
 * in-memory inputs and known answers.
 */
package com.evtetec.common.utils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UtilsTest {
    @Test
    public void ioUtilCopiesAndReadsWholeStreams() throws Exception {
        // 2500 bytes, so a copy that stopped after a single smaller read would fail the length
        // check. The cast wraps values past 127, so the bytes are not all one value.
        byte[] data = new byte[2500];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // copy returns the number of bytes it moved, which must equal the whole input.
        assertEquals(2500, IOUtil.copy(new ByteArrayInputStream(data), out));
        assertArrayEquals(data, out.toByteArray());
        assertArrayEquals(data, IOUtil.toByteArray(new ByteArrayInputStream(data)));

        StringWriter writer = new StringWriter();
        // For a Reader the count is in characters.
        assertEquals(5, IOUtil.copy(new StringReader("clues"), writer));
        assertEquals("clues", writer.toString());

        // An array, so the anonymous subclass can set the flag. It records whether toString closes
        // the stream it was handed.
        final boolean[] closed = { false };
        ByteArrayInputStream text = new ByteArrayInputStream("a detective".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        assertEquals("a detective", IOUtil.toString(text));
        assertTrue(closed[0]);
    }

    @Test
    public void mathUtilGivesGcdAndLcm() {
        // gcd(12, 18) is 6, so the lcm is 12 * 18 / 6 = 36. The coprime pairs give gcd 1 and, for
        // 3 and 5, lcm 15.
        assertEquals(6, MathUtil.determineGcd(12, 18));
        assertEquals(1, MathUtil.determineGcd(7, 9));
        assertEquals(36, MathUtil.determineLCM(12, 18));
        assertEquals(15, MathUtil.determineLCM(3, 5));
    }
}
