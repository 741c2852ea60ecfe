/*
 * Tests ParseUtil: the typed JSON getters and their defaults, a few string helpers, and fetching
 * JSON and images over HTTP from a local IapServer. Native graphics mode makes Robolectric really
 * encode and decode the PNG. A temporary folder holds the files the server serves, and is removed
 * after the test.
 */
package com.evtetec.data;

import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import standin.IapServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParseUtilTest {
    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    @Test
    public void gettersGiveTheirValueOrTheirDefault() throws Exception {
        // One key per getter type. l is 9000000000, beyond int range, so getLongFromJSON must keep
        // it as a long.
        JSONObject json = new JSONObject("{\"b\":true,\"d\":1.5,\"i\":7,\"l\":9000000000,\"o\":{},\"s\":\"x\",\"a\":[\"p\",\"q\"]}");
        assertTrue(ParseUtil.getBooleanFromJSON(json, "b"));
        assertEquals(1.5, ParseUtil.getDoubleFromJSON(json, "d"), 0);
        assertEquals(7, ParseUtil.getIntFromJSON(json, "i"));
        assertEquals(9000000000L, ParseUtil.getLongFromJSON(json, "l"));
        assertEquals(0, ParseUtil.getObjectFromJSON(json, "o").length());
        assertEquals("x", ParseUtil.getStringFromJSON(json, "s"));
        assertEquals(Arrays.asList("p", "q"), ParseUtil.getStringArrayFromJSON(json, "a"));

        // The defaults are false, -1 for numbers, null for objects, the empty string and an empty
        // list. A key of the wrong type (s read as an int) and a null object also give -1.
        assertFalse(ParseUtil.getBooleanFromJSON(json, "missing"));
        assertEquals(-1, ParseUtil.getDoubleFromJSON(json, "missing"), 0);
        assertEquals(-1, ParseUtil.getIntFromJSON(json, "s"));
        assertEquals(-1, ParseUtil.getLongFromJSON(null, "l"));
        assertNull(ParseUtil.getObjectFromJSON(json, "missing"));
        assertEquals("", ParseUtil.getStringFromJSON(json, "missing"));
        assertEquals(Collections.emptyList(), ParseUtil.getStringArrayFromJSON(json, "missing"));
    }

    @Test
    public void textHelpers() {
        assertTrue(ParseUtil.isValidEmailAddress("detective@example.com"));
        assertFalse(ParseUtil.isValidEmailAddress("detective@"));
        assertFalse(ParseUtil.isValidEmailAddress(null));
        // The expected results show the outer spaces trimmed and each space, at sign, dot, colon
        // and slash turned into an underscore. In the second case %20 becomes a single underscore
        // ("b%20c" gives "b_c").
        assertEquals("my_file_2x_png", ParseUtil.getSafeFileString(" my file@2x.png "));
        assertEquals("http___a_b_c_d", ParseUtil.getSafeFileString("http://a/b%20c.d"));
        // The MD5 of "abc" as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ParseUtil.md5("abc"));
    }

    @Test
    public void remoteJsonAndImagesOrNull() throws Exception {
        File root = files.getRoot();
        // A JSON object, a JSON array and a body that is neither, for the success and null cases
        // below.
        Files.write(new File(root, "object.json").toPath(), "{\"level\":3}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "array.json").toPath(), "[1,2]".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "bad.txt").toPath(), "<html>".getBytes(StandardCharsets.UTF_8));
        // The two bytes of the accented letter are bytes 1024 and 1025 of the answer.
        String word = new String(new char[1017]).replace('\0', 'a') + "\u00e9";
        // Checked below: a reader that decoded each 1024-byte chunk on its own would split the
        // letter and break the equality.
        Files.write(new File(root, "wide.json").toPath(), ("{\"s\":\"" + word + "\"}").getBytes(StandardCharsets.UTF_8));
        try (FileOutputStream out = new FileOutputStream(new File(root, "image.png"))) {
            // A 3x2 PNG, so a decoded width of 3 proves the bytes were really decoded as an image.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        IapServer server = new IapServer(root, "key");
        try {
            assertEquals(3, ParseUtil.getJSONObject(server.url("object.json")).getInt("level"));
            assertEquals(2, ParseUtil.getJSONArray(server.url("array.json")).length());
            assertEquals(word, ParseUtil.getJSONObject(server.url("wide.json")).getString("s"));
            assertEquals(3, ParseUtil.setRemoteImage(server.url("image.png")).getWidth());
            // Every failure gives null rather than throwing: HTML read as JSON, an object where an
            // array is asked for, text read as an image, and a file that is not there.
            assertNull(ParseUtil.getJSONObject(server.url("bad.txt")));
            assertNull(ParseUtil.getJSONArray(server.url("object.json")));
            assertNull(ParseUtil.setRemoteImage(server.url("bad.txt")));
            assertNull(ParseUtil.getJSONObject(server.url("missing.json")));
        } finally {
            // Stopped in finally, so a failed assert does not leave the server's port open.
            server.stop();
        }
    }
}
