/*
 * Posts the message set through setMessageToPost as one status update with an image attached,
 * using the client and listener given at construction. The message must be set before uploadImage,
 * and the worker thread reads it only when it runs.
 */
package com.evtetec.twitter;

import android.os.Environment;

import java.io.File;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;

/**
 * Posts the player's tweet with the last screenshot through an authorised Twitter client.
 */
public class TwitterApp
{
  private Twitter mTwitter;
  private TwDialogListener mListener;
  private String mMessageToPost;

  public TwitterApp(Twitter twitter, TwDialogListener listener)
  {
    this.mTwitter = twitter;
    this.mListener = listener;
  }

  public void setMessageToPost(String message)
  {
    this.mMessageToPost = message;
  }

  /**
   * Posts the message with screenshot.jpg from the storage root on a worker thread, then reports
   * the posted text or the error to the listener from that thread.
   */
  public void uploadImage()
  {
    new Thread()
    {
      public void run()
      {
        try
        {
          StatusUpdate update = new StatusUpdate(TwitterApp.this.mMessageToPost);
          update.setMedia(new File(Environment.getExternalStorageDirectory(), "screenshot.jpg"));
          Status status = TwitterApp.this.mTwitter.updateStatus(update);
          TwitterApp.this.mListener.onComplete(status.getText());
        }
        catch (Exception exception)
        {
          // Every failure, from building the update to the network call, lands here, and
          // getMessage may be null.
          TwitterApp.this.mListener.onError(exception.getMessage());
        }
      }
    }.start();
  }

  public static interface TwDialogListener
  {
    /**
     * onComplete gets the text of the posted status as the service returns it.
     */
    public void onComplete(String value);

    public void onError(String value);
  }
}
