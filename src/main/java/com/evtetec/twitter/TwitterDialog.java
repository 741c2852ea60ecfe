/*
 * A dialog with two modes, chosen by which constructor builds it. In login mode it loads the given
 * URL in a WebView, and an inner client shows a spinner while pages load. That client passes page
 * errors to the listener, and hands the listener the URL of a redirect to the callback scheme,
 * then closes. In post mode it shows a title, a tweet button, a message field prefilled with the
 * message and the screenshot.jpg image from external storage. The button closes the dialog and
 * hands the edited text to TwitterApp before calling uploadImage. Every setUp helper appends to
 * mContent, so onCreate must create mContent first, and their call order sets the top-to-bottom
 * order of the views.
 */
package com.evtetec.twitter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TwitterDialog extends Dialog
{
  /**
   * Shared layout params that make the web view fill the content column.
   */
  static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
  /**
   * Width then height in density-independent units; onCreate picks a pair by orientation and
   * scales it by screen density.
   */
  static final float[] DIMENSIONS_LANDSCAPE = { 460.0F, 260.0F };
  static final float[] DIMENSIONS_PORTRAIT = { 280.0F, 420.0F };
  static final int MARGIN = 10;
  static final int PADDING = 2;
  private static final String TAG = "Twitter-WebView";
  private String mUrl;
  private TwitterApp.TwDialogListener mListener;
  /**
   * Created in onCreate and shown or hidden by the web client as pages start and finish loading.
   */
  private ProgressDialog mSpinner;
  private WebView mWebView;
  private LinearLayout mContent;
  private TextView mTitle;
  private EditText mEditText;
  private ImageView mImageView;
  private String mSubject;
  private String mMessage;
  private String mFilePath;
  private LinearLayout mSubContent;
  /**
   * Set by the constructors; it decides which views onCreate builds and which title text is shown.
   */
  private boolean isLogin;
  private Button mButton;
  /**
   * Each spacer added by setVerticalMargin overwrites this, so it refers to the last view
   * assigned.
   */
  private TextView mTextView;
  private TwitterApp mTwitter;

  /**
   * Login-mode constructor; the URL is loaded when onCreate builds the web view.
   */
  public TwitterDialog(TwitterApp twitter, Context context, String url, TwitterApp.TwDialogListener listener)
  {
    super(context);
    this.mUrl = url;
    this.mListener = listener;
    this.isLogin = true;
    this.mTwitter = twitter;
  }

  /**
   * Post-mode constructor; the message prefills the edit field.
   */
  public TwitterDialog(TwitterApp twitter, Context context, String subject, String message, String unused, TwitterApp.TwDialogListener listener)
  {
    super(context);
    this.mSubject = subject;
    this.mMessage = message;
    this.mListener = listener;
    this.isLogin = false;
    this.mTwitter = twitter;
  }

  /**
   * twitt reads this field's text at send time, so whatever the user edits here is what gets
   * posted.
   */
  private void setUpEditTextView()
  {
    this.mEditText = new EditText(getContext());
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    this.mEditText.setLayoutParams(layoutParams);
    this.mEditText.setGravity(Gravity.TOP);
    this.mEditText.setTextSize(13.0F);
    this.mEditText.setText(this.mMessage);
    this.mContent.addView(this.mEditText);
  }

  /**
   * If screenshot.jpg exists at the root of external storage it is decoded into the view;
   * otherwise, or if reading fails, the view is added empty with the same padding.
   */
  private void setUpImageView()
  {
    this.mImageView = new ImageView(getContext());
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(0, 0, 0, 0);
    this.mImageView.setLayoutParams(layoutParams);
    String path = Environment.getExternalStorageDirectory().getPath();
    if (new File(path + "/screenshot.jpg").exists())
    {
      try
      {
        Bitmap bitmap;
        // try-with-resources closes the stream even when decoding throws.
        try (FileInputStream inputStream = new FileInputStream(path + "/screenshot.jpg"))
        {
          bitmap = BitmapFactory.decodeStream(inputStream);
        }
        this.mImageView.setImageBitmap(bitmap);
        Log.e("", "IMAGE VIEW SET!!!");
      }
      catch (Exception exception)
      {
      }
    }
    this.mImageView.setPadding(0, 0, 0, 20);
    this.mContent.addView(this.mImageView);
  }

  private void setUpTextTextView()
  {
    this.mTextView = new EditText(getContext());
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    this.mTextView.setLayoutParams(layoutParams);
    this.mTextView.setText(this.mMessage);
    this.mTextView.setTextColor(Color.BLACK);
    this.mTextView.setTypeface(Typeface.DEFAULT);
    this.mTextView.setTextSize(12.0F);
    this.mTextView.setBackgroundColor(Color.TRANSPARENT);
    this.mTitle.setPadding(12, 10, 10, 10);
    this.mContent.addView(this.mTextView);
  }

  /**
   * Replaces the window's title bar with a text label at the top of the content; in login mode
   * onPageFinished may later overwrite the label with the page title.
   */
  private void setUpTitle()
  {
    // The title bar must be removed before any content is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    try
    {
      if (this.isLogin)
      {
        try (InputStream icon = getContext().getResources().getAssets().open("Textures/icon.png"))
        {
          Drawable.createFromStream(icon, null);
        }
      }
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
    }
    this.mTitle = new TextView(getContext());
    this.mTitle.setTextSize(16.0F);
    this.mTitle.setText("Twitter");
    this.mTitle.setTextColor(Color.WHITE);
    this.mTitle.setTypeface(Typeface.DEFAULT_BOLD);
    // Same colour as the content background set in onCreate, so the label has no separate band.
    this.mTitle.setBackgroundColor(0xFFBBD7E9);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.setMargins(MARGIN, MARGIN, MARGIN, 0);
    this.mTitle.setLayoutParams(layoutParams);
    this.mContent.setGravity(Gravity.CENTER_HORIZONTAL);
    this.mContent.addView(this.mTitle);
    // Setting the text after the label is attached still updates what is shown.
    if (!this.isLogin)
      this.mTitle.setText("Twitter/Send Tweet");
  }

  /**
   * If the button image asset cannot be opened, the error is printed and the drawable stays null,
   * so the button has no background image.
   */
  private void setUpTweetButton()
  {
    this.mButton = new Button(getContext());
    Drawable drawable = null;
    try
    {
      try (InputStream button = getContext().getResources().getAssets().open("Mickey/ui_button_tweet.png"))
      {
        drawable = Drawable.createFromStream(button, null);
      }
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
    }
    float density = getContext().getResources().getDisplayMetrics().density;
    this.mButton.setBackgroundDrawable(drawable);
    // Density is rounded to a whole number before scaling: at density 1.5, (int)(2.0) is 2, giving
    // 180 by 62 pixels; at 1.0, (int)(1.5) is 1, giving 90 by 31.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(density + 0.5F) * 90, (int)(density + 0.5F) * 31);
    this.mButton.setLayoutParams(layoutParams);
    this.mButton.setPadding(0, 0, 0, 0);
    this.mButton.setText("");
    this.mContent.addView(this.mButton);
    // The button exists only in post mode, so twitt runs only when mEditText has been created.
    this.mButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        TwitterDialog.this.twitt();
      }
    });
  }

  /**
   * Loading starts before the view is added to the layout; JavaScript is enabled for the sign-in
   * page, and redirects are handled by TwitterWebViewClient.
   */
  private void setUpWebView()
  {
    this.mWebView = new WebView(getContext());
    // Clears SSL decisions the WebView would otherwise remember from earlier certificate errors.
    this.mWebView.clearSslPreferences();
    this.mWebView.setVerticalScrollBarEnabled(false);
    this.mWebView.setHorizontalScrollBarEnabled(false);
    this.mWebView.setWebViewClient(new TwitterWebViewClient());
    this.mWebView.getSettings().setJavaScriptEnabled(true);
    this.mWebView.loadUrl(this.mUrl);
    this.mWebView.setLayoutParams(FILL);
    this.mWebView.requestFocus(View.FOCUS_DOWN);
    // Returning false lets the web view still handle the touch itself after focus is requested.
    this.mWebView.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View view, MotionEvent event)
      {
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
          // Let the web view take focus so its input fields receive the keyboard
          if (!view.hasFocus())
            view.requestFocus();
          break;
        default:
          break;
        }
        return false;
      }
    });
    this.mContent.addView(this.mWebView);
  }

  /**
   * Adds an invisible spacer whose height is in raw pixels, e.g. setVerticalMargin(20) gives a
   * 20-pixel gap at any density.
   */
  private void setVerticalMargin(int height)
  {
    this.mTextView = new EditText(getContext());
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
    this.mTextView.setLayoutParams(layoutParams);
    this.mTextView.setText("  ");
    this.mTextView.setTextColor(Color.BLACK);
    this.mTextView.setTypeface(Typeface.DEFAULT);
    this.mTextView.setTextSize(12.0F);
    // INVISIBLE keeps the spacer's height, where GONE would collapse it.
    this.mTextView.setVisibility(View.INVISIBLE);
    this.mTextView.setBackgroundColor(Color.TRANSPARENT);
    this.mContent.addView(this.mTextView);
  }

  /**
   * Closes the dialog first, then stores the edited text on TwitterApp before uploadImage, which
   * depends on that message being set.
   */
  private void twitt()
  {
    dismiss();
    try
    {
      this.mTwitter.setMessageToPost(this.mEditText.getText().toString());
      this.mTwitter.uploadImage();
    }
    catch (Exception exception)
    {
    }
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The spinner must exist before the web view starts loading, because onPageStarted shows it.
    this.mSpinner = new ProgressDialog(getContext());
    this.mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.mSpinner.setMessage("One moment please...");
    this.mContent = new LinearLayout(getContext());
    this.mContent.setBackgroundColor(0xFFBBD7E9);
    this.mContent.setOrientation(LinearLayout.VERTICAL);
    // Spacers, title and mode-specific views are appended in this order, which is their order on
    // screen.
    setVerticalMargin(20);
    setUpTitle();
    if (!this.isLogin)
    {
      setVerticalMargin(20);
      setUpTweetButton();
      setVerticalMargin(30);
      setUpEditTextView();
      setVerticalMargin(20);
      setUpImageView();
    }
    else
    {
      setUpWebView();
    }
    Display display = getWindow().getWindowManager().getDefaultDisplay();
    float density = getContext().getResources().getDisplayMetrics().density;
    float[] dimensions;
    // A taller-than-wide display counts as portrait; a square one uses the landscape size.
    if (display.getWidth() < display.getHeight())
      dimensions = DIMENSIONS_PORTRAIT;
    else
      dimensions = DIMENSIONS_LANDSCAPE;
    // Adding 0.5 rounds to the nearest pixel: at density 2.0 in portrait, 0.5 + 2 × 280 = 560.5
    // becomes 560 wide and 0.5 + 2 × 420 = 840.5 becomes 840 high.
    addContentView(this.mContent, new FrameLayout.LayoutParams((int)(0.5F + density * dimensions[0]), (int)(0.5F + density * dimensions[1])));
  }

  /**
   * Links the web view's loading events to the spinner, the title label and the listener.
   */
  private class TwitterWebViewClient extends WebViewClient
  {
    private TwitterWebViewClient()
    {
    }

    /**
     * Shows the page title only when it is non-empty, so a page without a title keeps the previous
     * label.
     */
    public void onPageFinished(WebView view, String url)
    {
      super.onPageFinished(view, url);
      String title = TwitterDialog.this.mWebView.getTitle();
      if ((title != null) && (title.length() > 0))
        TwitterDialog.this.mTitle.setText(title);
      TwitterDialog.this.mSpinner.dismiss();
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      Log.d(TAG, "Loading URL: " + url);
      super.onPageStarted(view, url, favicon);
      TwitterDialog.this.mSpinner.show();
    }

    /**
     * Reports only the error description to the listener, then closes the dialog.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      Log.d(TAG, "Page error: " + description);
      super.onReceivedError(view, errorCode, description, failingUrl);
      TwitterDialog.this.mListener.onError(description);
      TwitterDialog.this.dismiss();
    }

    /**
     * Any SSL error cancels the load, and the listener is not notified.
     */
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
      handler.cancel();
    }

    /**
     * Returns true only for the callback URL, which stops the web view from loading it; every
     * other URL loads in the view as usual.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      boolean handled = false;
      Log.d(TAG, "Redirecting URL " + url);
      // The app's callback scheme marks the end of the authorization flow
      if (url.startsWith("wheres://disney"))
      {
        // The listener receives the full redirect URL before the dialog closes.
        TwitterDialog.this.mListener.onComplete(url);
        TwitterDialog.this.dismiss();
        handled = true;
      }
      else if (url.startsWith("authorize"))
      {
      }
      return handled;
    }
  }
}
