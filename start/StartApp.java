/*
 * Runs as a single Robolectric test that drives the real LauncherActivity and its renderer by
 * hand. It then prints to standard output the child views of the game screen and their visibility,
 * every call collected in Engine.calls, and every file written under the app's amps folder. The
 * content comes from stubs/data/amps.
 */
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evtetec.ZeDetective.LauncherActivity;
import com.evtetec.common.WMWRenderer;
import com.evtetec.common.WMWView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import standin.AmpsContentServer;
import standin.Engine;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric: the content server stand-in on this machine, the launcher
 * activity, the GL thread's part for a few frames and the start-up downloads, then prints what the
 * game screen holds and what start-up produced. Run it with the command in README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AmpsContentServer server = new AmpsContentServer(new File("stubs/data/amps"));
        // Set before the activity is built, so start-up requests go to the local server.
        System.setProperty("amps.server", server.url());
        // The device's free space, as the host would report it: 4 GB in 4 KB blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);

        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // The first child of the content frame is the game screen layout, and its first child is
        // the WMWView.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WMWRenderer renderer = ((WMWView) screen.getChildAt(0)).getRenderer();
        // With no GL thread, the renderer callbacks are called directly with null arguments, in
        // the order a GL thread would use: created, then changed with the layout's size, then five
        // frames.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, screen.getWidth(), screen.getHeight());
        for (int frame = 0; frame < 5; frame++) {
            renderer.onDrawFrame(null);
        }

        // The downloads have finished when the engine has heard nothing new for two seconds.
        for (int heard = -1, waited = 0; heard != Engine.calls.size() && waited < 60; waited++) {
            // A snapshot taken before sleeping, which the loop condition compares with the size
            // afterwards. The starting value of -1 forces at least one pass, and 60 passes of 2
            // seconds cap the wait at about two minutes.
            heard = Engine.calls.size();
            Thread.sleep(2000);
        }
        // Runs tasks posted to the main looper during start-up before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();

        System.out.println("Game screen:");
        for (int i = 0; i < screen.getChildCount(); i++) {
            View view = screen.getChildAt(i);
            String[] shown = { "visible", "invisible", "gone" };
            // The visibility constants are 0, 4 and 8, so dividing by 4 indexes the array: GONE
            // (8) gives index 2.
            System.out.println("  " + view.getClass().getName() + " (" + shown[view.getVisibility() / 4] + ")");
        }
        System.out.println("Engine calls:");
        for (String call : Engine.calls) {
            System.out.println("  " + call);
        }
        System.out.println("Downloaded content:");
        // The folder the start-up downloads write into, under the app's external data folder.
        File amps = new File(Environment.getExternalStorageDirectory(), "Android/data/" + activity.getPackageName() + "/amps");
        try (Stream<java.nio.file.Path> files = Files.walk(amps.toPath())) {
            // Paths are printed relative to the amps folder, and only regular files are listed.
            files.filter(Files::isRegularFile).forEach(file -> System.out.println("  " + amps.toPath().relativize(file)));
        }
    }
}
