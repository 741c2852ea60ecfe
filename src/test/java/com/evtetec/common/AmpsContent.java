/*
 * Builds the content tree that AmpsContentServer serves and polls the recorded Engine.calls list,
 * so tests can wait for work the app finishes on other threads. put lays files out as
 * root/app/asset/version/fileName. await and count match call strings exactly, so arguments must
 * be spelled exactly as the engine receives them.
 */
package com.evtetec.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.Engine;

import static org.junit.Assert.assertTrue;

/** Content files for the AMPS server stand-in, and waiting for what the engine is told. */
public class AmpsContent {
    /** A zip holding the given entries when the file name ends in .zip, else a text file. */
    public static File put(File root, String app, String asset, String version, String fileName, String... entries) throws IOException {
        // Example: app wmm-lotw-domestic, asset week12 and version 1.0 give
        // root/wmm-lotw-domestic/week12/1.0/. The result of mkdirs is ignored, so a folder that
        // already exists is fine.
        File dir = new File(root, app + "/" + asset + "/" + version);
        dir.mkdirs();
        File file = new File(dir, fileName);
        if (!fileName.endsWith(".zip")) {
            // The text body is the asset and version, for example "extra 1.0\n", so a test can
            // tell which version arrived; any entries passed are ignored here.
            Files.write(file.toPath(), (asset + " " + version + "\n").getBytes(StandardCharsets.UTF_8));
            return file;
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Each entry holds its own name plus the version, so an unpacked file shows which
                // archive version it came from.
                zip.write((entry + " " + version + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** Waits up to 15 seconds until the engine has been told the call the given number of times. */
    public static void await(String call, int times) throws InterruptedException {
        // 300 polls of 50 ms give the 15 second limit, and the loop stops early once enough calls
        // are seen.
        for (int i = 0; i < 300 && count(call) < times; i++) {
            Thread.sleep(50);
        }
        // The message lists every recorded call, so a timeout shows what the engine was told
        // instead.
        assertTrue(call + " x" + times + " in " + Engine.calls, count(call) >= times);
    }

    public static int count(String call) {
        int found = 0;
        // Only exact matches count, so the same call with other arguments is not counted.
        for (String made : Engine.calls) {
            found += made.equals(call) ? 1 : 0;
        }
        return found;
    }
}
