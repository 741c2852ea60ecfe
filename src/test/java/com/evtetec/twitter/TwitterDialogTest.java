/*
 * Drives TwitterDialog under Robolectric in both of its forms, against a local TwitterApiServer
 * that twitter4j reaches through its REST base URL. The tweet form is checked for its title,
 * button, prefilled message and screenshot preview. It must also post the edited text together
 * with the screenshot file's exact bytes. The login form is checked for loading the authorize URL
 * in a WebView and for closing on the callback URL or on a load error. One listener turns every
 * outcome into a string in results, so a single queue shows the order of callbacks.
 */
package com.evtetec.twitter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.TwitterApiServer;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitterDialogTest {
    private TwitterApiServer server;
    private Activity activity;
    private TwitterApp twitter;
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    private final TwitterApp.TwDialogListener listener = new TwitterApp.TwDialogListener() {
        // The complete or error prefix tells the test which callback fired and with what value.
        public void onComplete(String value) { results.add("complete " + value); }
        public void onError(String value) { results.add("error " + value); }
    };

    @Before
    public void setUp() throws Exception {
        server = new TwitterApiServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Consumer and access tokens are fixed, so posting needs no OAuth exchange. The REST base
        // URL sends API calls to the local server.
        twitter = new TwitterApp(new TwitterFactory(new ConfigurationBuilder()
                .setRestBaseURL(server.url())
                .setOAuthConsumerKey("consumer").setOAuthConsumerSecret("consumer-secret")
                .setOAuthAccessToken("token").setOAuthAccessTokenSecret("token-secret")
                .build()).getInstance(), listener);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A depth-first search that collects visible views of one type in tree order, so get(0) is the
     * first such view in the dialog's layout. Hidden or gone views are not collected, but their
     * children are still searched.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    @Test
    public void tweetDialogPostsTheEditedMessageWithTheScreenshot() throws Exception {
        // The dialog is expected to pick up this fixed file on external storage as its screenshot.
        // A 4x4 JPEG is enough to give a drawable and bytes to compare.
        File screenshot = new File(Environment.getExternalStorageDirectory(), "screenshot.jpg");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        TwitterDialog dialog = new TwitterDialog(twitter, activity, "Subject", "I found it!", null, listener);
        dialog.show();
        View content = dialog.getWindow().getDecorView();

        // The first visible TextView is the title.
        assertTrue(views(content, TextView.class).get(0).getText().toString().equals("Twitter/Send Tweet"));
        Button button = views(content, Button.class).get(0);
        assertNotNull(button.getBackground());
        EditText message = views(content, EditText.class).get(0);
        assertEquals("I found it!", message.getText().toString());
        assertNotNull(views(content, ImageView.class).get(0).getDrawable());

        // The text is edited before the click, which proves the posted text is read from the field
        // at click time, not taken from the message first passed in.
        message.setText("I found it in 3 moves!");
        button.performClick();
        // The dialog is already closed right after the click, before the post result arrives in
        // the queue.
        assertFalse(dialog.isShowing());
        assertEquals("complete I found it in 3 moves!", results.poll(20, TimeUnit.SECONDS));
        assertEquals("I found it in 3 moves!", server.lastText);
        // The server records the last status text and media bytes. The upload must be the
        // screenshot file unchanged.
        assertArrayEquals(Files.readAllBytes(screenshot.toPath()), server.lastImage);
    }

    @Test
    public void loginDialogEndsOnTheCallbackOrAnError() throws Exception {
        String url = "http://127.0.0.1/oauth/authorize?oauth_token=t";
        TwitterDialog dialog = new TwitterDialog(twitter, activity, url, listener);
        dialog.show();
        WebView web = views(dialog.getWindow().getDecorView(), WebView.class).get(0);
        // The shadow records the URL the dialog loaded when shown.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/oauth/next"));
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "wheres://disney?oauth_verifier=v"));
        assertFalse(dialog.isShowing());

        // A fresh dialog, because the first one is dismissed.
        dialog = new TwitterDialog(twitter, activity, url, listener);
        dialog.show();
        web = views(dialog.getWindow().getDecorView(), WebView.class).get(0);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The description string is what reaches onError.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup failed", url);
        assertFalse(dialog.isShowing());
        // Copied into a list to compare the whole queue in order: the callback, then the error,
        // and nothing else.
        assertEquals(Arrays.asList("complete wheres://disney?oauth_verifier=v", "error host lookup failed"), new ArrayList<String>(results));
    }
}
