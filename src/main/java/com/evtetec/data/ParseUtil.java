/*
 * Static helpers for an Android client. They wrap an HTML fragment in a page with a charset meta
 * tag, read typed JSON fields with fallback values, check email format, turn a name into a
 * filename, and compute MD5 hex digests. They also fetch a URL's body as UTF-8 text, parse it as a
 * JSON object or array, and download and decode a remote image. The JSON field readers and the
 * download helpers log the errors they catch and return a default, an empty string or null
 * instead, so callers check the results.
 */
package com.evtetec.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ParseUtil
{
	/**
	 * Used as the log tag for URL and JSON parsing failures.
	 */
	private static final String CLASS_NAME = "Jordan\u00b4s Utility";
	private static final String EMAIL_REGEXP = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
	private static final int BUFFER_SIZE = 1024;

	public static String createHtmlDocWithEncoding(String html, String charSet)
	{
		String htmlStr = "";
		// The fragment is inserted as is, and charSet goes into the content attribute, so "utf-8"
		// gives content="text/html; charset=utf-8".
		htmlStr = "<html>" + "<head>"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charSet + "\">" + "</head>"
				+ "<body>" + html + "</body>" + "</html>";
		return htmlStr;
	}

	// ////////////////////////////////////////////////////////////////////
	// JSON
	// ////////////////////////////////////////////////////////////////////
	public static boolean getBooleanFromJSON(JSONObject object, String variable)
	{
		// Stays false when the key is missing or its value isn't a boolean; because any Exception
		// is caught, a null object also gives false.
		boolean data = false;
		try
		{
			data = object.getBoolean(variable);
		}
		catch (Exception e)
		{
			Log.e("CxClient", "An error ocurred getting a long from JSONObject: " + Log.getStackTraceString(e));
		}
		return data;
	}

	public static double getDoubleFromJSON(JSONObject object, String variable)
	{
		// Returns -1 on any failure, so a stored -1 can't be told apart from a missing key; the
		// int and long readers below work the same way.
		double data = -1;
		try
		{
			data = object.getDouble(variable);
		}
		catch (Exception e)
		{
			Log.e("CxClient", "An error ocurred getting a long from JSONObject: " + Log.getStackTraceString(e));
		}
		return data;
	}

	public static int getIntFromJSON(JSONObject object, String variable)
	{
		int data = -1;
		try
		{
			data = object.getInt(variable);
		}
		catch (Exception e)
		{
			Log.e("CxClient", "An error ocurred getting an int from JSONObject: " + Log.getStackTraceString(e));
		}
		return data;
	}

	public static long getLongFromJSON(JSONObject object, String variable)
	{
		long data = -1;
		try
		{
			data = object.getLong(variable);
		}
		catch (Exception e)
		{
			Log.e("CxClient", "An error ocurred getting a long from JSONObject: " + Log.getStackTraceString(e));
		}
		return data;
	}

	public static JSONObject getObjectFromJSON(JSONObject object, String variable)
	{
		JSONObject data = null;
		try
		{
			data = object.getJSONObject(variable);
		}
		catch (Exception e)
		{
			Log.e("CxClient", "An error ocurred getting a object from JSONObject: " + Log.getStackTraceString(e));
		}
		return data;
	}

	public static String getStringFromJSON(JSONObject object, String variable)
	{
		// Falls back to an empty string, and the object reader above falls back to null.
		String data = "";
		try
		{
			data = object.getString(variable);
		}
		catch (Exception e)
		{
			Log.e("CxClient", "An error ocurred getting a string from JSONObject: " + Log.getStackTraceString(e));
		}
		return data;
	}

	public static ArrayList<String> getStringArrayFromJSON(JSONObject object, String variable)
	{
		// Only JSONException is caught here, so a null object throws; if an element fails
		// part-way, the items added before it stay in the returned list.
		ArrayList<String> list = new ArrayList<String>();
		try
		{
			JSONArray array = object.getJSONArray(variable);
			for (int i = 0; i < array.length(); i++)
			{
				list.add(array.getString(i));
			}

		}
		catch (JSONException e)
		{
			Log.e("CxClient", "An error ocurred getting a string array from JSONObject: " + Log.getStackTraceString(e));
			e.printStackTrace();
		}
		return list;
	}

	// ////////////////////////////////////////////////////////////////////
	// Email
	// ////////////////////////////////////////////////////////////////////

	/**
	 * @param email
	 *            String to be checked if it is a valid email address
	 * @return whether the String submitted is a valid email or not.
	 */
	public static boolean isValidEmailAddress(String email)
	{
		return email != null ? email.matches(EMAIL_REGEXP) : false;
	}

	// ////////////////////////////////////////////////////////////////////
	// File
	// ////////////////////////////////////////////////////////////////////
	public static String getSafeFileString(String fileName)
	{
		// A null name throws NullPointerException; " my file.v2@x " becomes "my_file_v2_x".
		fileName = fileName.trim();
		return fileName.replace("/", "_").replace(".", "_").replace("@", "_").replace(":", "_").replace("%20", "_")
				.replace(" ", "_").trim();
	}

	// ////////////////////////////////////////////////////////////////////
	// JSON Download
	// ////////////////////////////////////////////////////////////////////
	private static String getResponseMessage(String url)
	{
		// Stays empty on failure, and an empty body gives the same result.
		String response = "";
		try
		{
			ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();
			URL myUrl = new URL(url);

			// A URL whose connection is not an HttpURLConnection throws ClassCastException, which
			// neither catch below handles.
			HttpURLConnection con = (HttpURLConnection) myUrl.openConnection();

			InputStream initialStream = con.getInputStream();

			byte[] buffer = new byte[BUFFER_SIZE];

			// Fill buffer with data available
			int x = -1;
			// The bytes are joined first and decoded as UTF-8 once, so a character split between
			// two reads stays whole.
			while ((x = initialStream.read(buffer)) != -1)
			{
				messageBuffer.write(buffer, 0, x);
			}
			initialStream.close();

			byte[] newBytes = messageBuffer.toByteArray();
			response = EncodingUtils.getString(newBytes, "utf-8");
		}
		catch (MalformedURLException e)
		{
			Log.e(CLASS_NAME, "Incorrect url");
			e.printStackTrace();
		}
		catch (IOException e)
		{
			Log.e("Jordans", e.getMessage());
			Log.e("jordans", "Error: Can't connect...");
			e.printStackTrace();
		}
		return response;
	}

	public static JSONObject getJSONObject(String url)
	{
		String message = getResponseMessage(url);
		JSONObject object = null;
		// getResponseMessage never returns null, so only the empty case is tested; an empty or
		// failed response gives null.
		if (!message.equals(""))
		{
			try
			{
				// Text that parses as something other than an object throws JSONException, which
				// is logged and gives null; getJSONArray below does the same for arrays.
				object = new JSONObject(new JSONTokener(message));
			}
			catch (JSONException e)
			{
				Log.e(CLASS_NAME, "The .json file might be incorrect");
				e.printStackTrace();
			}
		}
		return object;
	}

	public static JSONArray getJSONArray(String url)
	{
		String message = getResponseMessage(url);
		JSONArray array = null;
		if (message != null && !"".equals(message))
		{
			try
			{
				array = new JSONArray(new JSONTokener(message));
			}
			catch (JSONException e)
			{
				Log.e(CLASS_NAME, "The .json file might be incorrect");
				e.printStackTrace();
			}

		}

		return array;
	}

	/**
	 * @param src
	 *            url as a String to be used
	 * @return the return will be a new Bitmap just using the src
	 */
	public static Bitmap setRemoteImage(String src)
	{
		// Null or empty input returns null without opening a connection.
		if (src != null && !"".equals(src))
		{
			try
			{
				URL url = new URL(src);
				URLConnection conn = url.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is, BUFFER_SIZE);
				// decodeStream returns null when the bytes can't be decoded, so a null result may
				// mean either a network error or bad image data.
				Bitmap bm = BitmapFactory.decodeStream(bis);
				bis.close();
				is.close();
				return bm;
			}
			catch (IOException e)
			{
				Log.e("Utility.setRemoteImage", e.toString());
				return null;
			}
		}
		return null;
	}

	// ////////////////////////////////////////////////////////////////////
	// MD5 Hash
	// ////////////////////////////////////////////////////////////////////

	/**
	 * @param phrase
	 *            the String to be converted into an MD5 Hash
	 * @return a String that is the MD5 Hashed version of the string passed in
	 */
	public static String md5(String phrase)
	{
		String result = "";

		try
		{
			// Create MD5 Hash
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// on different defaults; a null phrase throws.
			digest.update(phrase.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
			{
				// Masking with 0xFF turns the signed byte into 0–255: byte -1 gives "ff", and 10
				// gives "a", which is padded to "0a", so the 16-byte digest becomes 32 hex
				// characters.
				String appended = Integer.toHexString(0xFF & messageDigest[i]);
				while (appended.length() < 2)
					appended = "0" + appended;
				hexString.append(appended);
			}

			result = hexString.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		// Empty when MD5 is unavailable.
		return result;
	}
}
