/*
 * Sends HTTP requests on background threads and reports each outcome to a NetResultHandler as a
 * NetworkResponse. Callers get the singleton from getInstance and call a request method, which
 * stores the verification key in a static field and starts a NetworkThread; the call returns at
 * once, and the handler later runs on that worker thread. Every worker joins one shared
 * ThreadGroup, which closeNetwork interrupts and drops and getInstance recreates. Each worker
 * builds its own client, replays cookies kept from earlier replies and sends the request. For IAP
 * replies it checks the sp header against a digest of body plus key, then hands the JSON body to
 * JSONResponseParser.
 */
package com.evtetec.data;

import android.content.Context;
import android.util.Log;



import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetworkController {

	/**
	 * Command codes carried as reqCmd: both turn on the sp header check in run and tell
	 * JSONResponseParser how to read the reply.
	 */
	public static final int CMD_IAP_AD_INFO = 0;
	public static final int CMD_IAP_PROMO = 1;	
	/**
	 * Milliseconds: 30000 gives 30 s to open a connection, and TIMEOUT_SOCKET's 40000 gives 40 s
	 * of waiting for data; run applies both to every worker's client.
	 */
	public static final int TIMEOUT_CONNECTION = 30000;
	public static final int TIMEOUT_SOCKET = 40000;
	// Network Statuses
	public static final int NET_RES_SUCCESS = 1;
	/**
	 * NET_RES_FAILURE is 0, the int default, so a NetworkResponse whose status is never set reads
	 * as a failure.
	 */
	public static final int NET_RES_FAILURE = 0;
	public static final int NET_CONN_FAILURE = 2;
	public static final int NET_TIME_OUT = 3;
	public static final int NET_ERROR_NULL = 4;
	public static final int NET_ERROR_INCORRECT_FORMAT = 5;
	// Connectivity states
	public final static int ONLINE_WIFI = 0;
	public final static int ONLINE_CARRIER = 1;
	public final static int OFFLINE = 2;
	// Http methods
	public final static int HTTP_POST = 0;
	public final static int HTTP_GET = 1;
	public final static int HTTP_PUT = 2;
	public final static int HTTP_POST_FILE = 3;
	public final static int HTTP_POST_BINARY = 4;
	public final static int HTTP_POST_JSON = 5;

	private final static String HTTP = "http://";
	private final static String HTTPS = "https://";
	private static final String TAG = "WMM-Data";
	private static final String NET_THREAD_GROUP_NAME = "wmw.netgroup";
	private static final String NET_THREAD_NAME = "wmw.netthread";
	
	/**
	 * Shared by every worker; closeNetwork sets it to null and getInstance builds a new one, so
	 * threads started after a close join a group only if getInstance ran again first.
	 */
	private static ThreadGroup networkThreads = null;
	/**
	 * Cookies gathered from every reply and replayed into each new client; each reply appends all
	 * cookies in its client's store, replayed ones included, and nothing here removes entries.
	 */
	public static ArrayList<Cookie> appCookies = new ArrayList<Cookie>();
	private static NetworkController networkController = null;	
	/**
	 * One value for all requests: each request method overwrites it before starting its thread and
	 * run reads it when verifying, so it holds the key from the most recent request call.
	 */
	public static String mIapAdServerVerifyKey = "";

	private NetworkController(){
		networkThreads = new ThreadGroup(NET_THREAD_GROUP_NAME);
	}
	
	/**
	 * Besides creating the singleton once, rebuilds the thread group when closeNetwork has cleared
	 * it.
	 */
	public static NetworkController getInstance(){
		if (networkController == null) {
			networkController = new NetworkController();
		}
		if(networkThreads == null)
			networkThreads = new ThreadGroup(NET_THREAD_GROUP_NAME);
		
		return networkController;
	}
	
	/**
	 * Interrupts every live worker in the group, not just the caller; every failing worker calls
	 * this, so one network error interrupts other requests in flight. A call made while the group
	 * is already null throws inside the try, and the error is only printed.
	 */
	public void closeNetwork(){
		try {
			networkThreads.interrupt();
			networkThreads = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns once the thread starts; the result reaches handler from the worker thread after the
	 * reply is checked against skey.
	 */
	public void requestIapAdInfoGetTransaction(String reqUrlOrXml, String skey, NetResultHandler handler) {
		Log.i(TAG, "###requestIapAdInfoGetTransaction: " + reqUrlOrXml);
		
		mIapAdServerVerifyKey = skey;
		NetworkThread nt = new NetworkThread(reqUrlOrXml, CMD_IAP_AD_INFO, HTTP_GET, handler);
		nt.start();
	}
	

	/**
	 * Takes the same path as the ad-info request and differs only in the command code.
	 */
	public void requestIapPromoGetTransaction(String reqUrlOrXml, String skey, NetResultHandler handler) {
		Log.i(TAG, "###requestIapPromoGetTransaction: " + reqUrlOrXml);
		
		mIapAdServerVerifyKey = skey;
		NetworkThread nt = new NetworkThread(reqUrlOrXml, CMD_IAP_PROMO, HTTP_GET, handler);
		nt.start();
	}
	
	
	
	/***
	 * The worker thread inner class. Dispatches http request and return http response.
	 */
	private class NetworkThread extends Thread {

		/**
		 * reqUrlOrXml is read only by the GET branch, reqPostUrl by the three POST branches, and
		 * xml only as the HTTP_POST_FILE body.
		 */
		String reqUrlOrXml, reqPostUrl, xml;
		JSONObject json;
		int reqCmd, httpMethod;
		long timeSpan=0;
		NetResultHandler handler;
		HttpResponse response;
		/**
		 * Holds the two timeouts; in run it replaces the client's parameters.
		 */
		HttpParams httpParameters = new BasicHttpParams();                   
		
		public Context context;
		HashMap<String,String> parameters;
	
		@SuppressWarnings("deprecation")
		DefaultHttpClient httpclient = new DefaultHttpClient();
		
		
		//Constructor for GET and other sort of method (e.g. PUT)
		public NetworkThread(String url, int command, int httpPostOrGet, NetResultHandler handler) {
			// Joins the shared group, which must be non-null here for closeNetwork to reach this
			// thread.
			super(networkThreads, NET_THREAD_NAME);
			
			reqUrlOrXml = url;
			reqCmd = command;
			this.handler = handler;
			this.httpMethod = httpPostOrGet;
		}
		
		public NetworkThread(String url, int command, int httpPostOrGet, long timeSpan, NetResultHandler handler) {
			super(networkThreads, NET_THREAD_NAME);
			
			reqUrlOrXml = url;
			reqCmd = command;
			this.handler = handler;
			this.httpMethod = httpPostOrGet;
			this.timeSpan = timeSpan;
		}

		/**
		 * Sets reqPostUrl and xml, the fields the HTTP_POST_FILE branch reads.
		 */
		public NetworkThread(String url, String xml, int command, int httpMethod, NetResultHandler handler) {
			super(networkThreads, NET_THREAD_NAME);
			
			reqPostUrl = url;
			this.xml = xml;
			reqCmd = command;
			this.handler = handler;
			this.httpMethod = httpMethod;
		}

		/**
		 * Sets reqPostUrl and parameters, the fields the HTTP_POST branch reads.
		 */
		public NetworkThread(String url, HashMap<String,String> params, int command, int httpPostOrGet, NetResultHandler handler) {
			super(networkThreads, NET_THREAD_NAME);
			
			this.reqPostUrl = url;
			this.parameters = params;
			this.reqCmd = command;
			this.handler = handler;
			this.httpMethod = httpPostOrGet;
		}


		public void run() {
			try {

				@SuppressWarnings("deprecation")
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// Plain sockets on port 80 and SSL sockets on port 443 are the only schemes this
				// client can open.
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				
				HttpParams httpParams = new BasicHttpParams();
				// Pool limits of 30 connections in total and per route, and no Expect:
				// 100-continue handshake before a body.
				httpParams.setParameter("http.conn-manager.max-total", 30);
				httpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
				httpParams.setParameter("http.protocol.expect-continue", false);
				
				HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
				
				// Each run builds a new client with a single-connection manager, so requests never
				// share connections.
				SingleClientConnManager singleCMmanager = new SingleClientConnManager(httpParams, schemeRegistry);
				httpclient = new DefaultHttpClient(singleCMmanager, httpParams);		            

				
				HttpConnectionParams.setConnectionTimeout(httpParameters, 
						TIMEOUT_CONNECTION);
				// Set the default socket timeout (SO_TIMEOUT) 
				// in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
				
				// setParams swaps in httpParameters, so from here the client uses the timeouts
				// above and the cookie policy set next on that same object.
				httpclient.setParams(httpParameters);
				httpclient.getParams().setParameter(
						ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
				
				// Seeds the new client with earlier cookies so they go out with this request.
				if (!appCookies.isEmpty()) {
					for (int i = 0; i < appCookies.size(); i++) {
						httpclient.getCookieStore().addCookie(appCookies.get(i));
					}
				}
		        
				
				if (this.httpMethod == HTTP_POST_FILE){
					
					Log.i("", "REQUEST: " + reqPostUrl);
					
					HttpPost httppost = new HttpPost(reqPostUrl);
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Content-Type", "application/xml");
					Log.i("", "XML: " + xml);
					try {
						// getBytes() encodes with the platform default charset. If execute fails,
						// the error is only printed and response stays null, so
						// response.getEntity() below throws and the outer catch reports
						// NET_RES_FAILURE.
						httppost.setEntity(new ByteArrayEntity(
								xml.getBytes()));
						response = httpclient.execute(httppost);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				
				}else if (this.httpMethod == HTTP_POST_JSON){
					Log.i("", "REQUEST: " + reqPostUrl);
					
					HttpPost httpost = new HttpPost(reqPostUrl);
					
					httpost.setHeader("Accept", "application/json");
					httpost.setHeader("Content-Type", "application/json");

					Log.e("", "JSON: " + json);
					
                    try {
                    	httpost.setEntity(new StringEntity(json.toString()));
                    	response = httpclient.execute(httpost);
                    } catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}	

				}
				else if(this.httpMethod == HTTP_POST){
					
					HttpPost httpost = new HttpPost(reqPostUrl);
					
					List <NameValuePair> nvps = new ArrayList <NameValuePair>();
					try{
						for (Map.Entry<String, String> entry : parameters.entrySet()) {
							nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));							
						}
					}catch(Exception e){
						e.printStackTrace();
					}	

					for (Map.Entry<String, String> entry : parameters.entrySet()) {
						httpost.addHeader(entry.getKey(), entry.getValue());
					}	
					
                    try {
						// UTF-8 form encoding, for example an entry a with value "b c" is sent as
						// a=b+c.
						httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					} catch (UnsupportedEncodingException e){
						e.printStackTrace();
					}
					
                    // This call is outside any inner try, so a timeout, unknown host or socket
                    // error here reaches the outer catches and reports NET_CONN_FAILURE.
                    response = httpclient.execute(httpost);					
					
				}else{
					
					// Every method code not matched above, HTTP_GET included, is sent as a GET to
					// reqUrlOrXml.
					Log.i(TAG, "REQUEST: " + reqUrlOrXml);

					HttpGet hget = new HttpGet(reqUrlOrXml);
					hget.setHeader("Accept", "application/json");
					response = httpclient.execute(hget);
				}
				

				HttpEntity resEntity = response.getEntity();
				
				// Copies the store's cookies, including those seeded above, into appCookies for
				// later requests.
				List<Cookie> cookies = httpclient.getCookieStore().getCookies();
				
				
				if (cookies.isEmpty()) {
					Log.d(TAG, "None");
				} else {
					for (int i = 0; i < cookies.size(); i++) {
						Log.d(TAG, "- " + cookies.get(i).toString());
						appCookies.add(cookies.get(i));
					}
				}  
				
				
				InputStream in = resEntity.getContent();
				// readLine drops line breaks, so a body of "ab\ncd" becomes "abcd", and that
				// joined text is both hashed and parsed.
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						in));
				StringBuilder str = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					str.append(line);
				}
				Log.d(TAG, "recv length: " + str.length());
				Log.d(TAG, "response: " + str.toString());
				
				try {
					// parse the response
					// compare the sp
					if (reqCmd == CMD_IAP_AD_INFO || reqCmd == CMD_IAP_PROMO) {
						String sp = "";
						// If several sp headers arrive, the last one wins; if there are none, sp
						// keeps its initial value.
						for (Header h : this.response.getHeaders("sp")) {
							Log.i(TAG, "HTTP HEADER SP: "+ h.getValue() + "!!!!!");
							sp = h.getValue();
						}
						// The expected digest is ParseUtil.md5 of the joined body followed by the
						// key, so a body {} with key K hashes "{}K"; the case-insensitive compare
						// accepts upper- or lower-case hex.
						String compareSpStr = str.toString() + NetworkController.mIapAdServerVerifyKey;
						Log.i(TAG, "string to encode in md5: "+ str.toString() +"  !!!");
						String md5String = ParseUtil.md5(compareSpStr);
						Log.i(TAG, "md5 encoded hexcode: "+ md5String +"  !!!");
						if (!sp.equalsIgnoreCase(md5String)) {
							// This failure response leaves cmd at 0, the CMD_IAP_AD_INFO code,
							// even for a promo request; returning here skips the parser and the
							// close at the end of the try.
							NetworkResponse resp = new NetworkResponse(null ,
									false);
							resp.responseStatus = NET_RES_FAILURE;
							Log.e(TAG, "Error! SP doens't match");
							if (handler != null)
								handler.netResultReceived(resp);
							in.close();
							return;
						}
					}
					
					response = null;
					JSONObject jobj = null;
					// it's JSON type
					String strJsonObject = str.toString();
					// An empty body skips parsing and hands the parser a null object.
					if(!strJsonObject.equals(""))
					{
						try{
							jobj = new JSONObject(new JSONTokener(strJsonObject));
						}catch(JSONException e){
							jobj = new JSONObject();

							// A malformed body reports NET_RES_FAILURE with cmd unset and stops
							// without calling the parser.
							NetworkResponse resp = new NetworkResponse(null,
									false);
							resp.responseStatus = NET_RES_FAILURE;
							if (handler != null)
								handler.netResultReceived(resp);
							Log.e("CxClient",
									"The .json file might be incorrect: "
									+ Log.getStackTraceString(e));
							in.close();
							return;
						}
											
					}
					
					// The parser, chosen by reqCmd, supplies through getResponse what the handler
					// receives.
					JSONResponseParser parser = new JSONResponseParser(reqCmd);					
					parser.parse(jobj);
					NetworkResponse result = parser.getResponse();
					if (handler != null)
						handler.netResultReceived(result);

				} catch (Exception e) {
					// Any error during verification or parsing lands here and gives a failure
					// response, so the connection-level catches below only see errors raised
					// before this inner try.
					e.printStackTrace();
					NetworkResponse result = new NetworkResponse(null,
							false);
					if (handler != null)
						handler.netResultReceived(result);
				}
				in.close();
								

			} catch (ConnectTimeoutException cte) {
				// ConnectTimeoutException, UnknownHostException and SocketException are
				// IOException subclasses, so they must stay above the catch of Exception to report
				// NET_CONN_FAILURE rather than NET_RES_FAILURE.
				cte.printStackTrace();
				if (handler != null) {
					NetworkResponse result = new NetworkResponse();
					result.cmd = reqCmd;
					result.responseStatus = NET_CONN_FAILURE;
					// The exception message rides in response1 in place of a payload.
					result.response1 = cte.getMessage();	
					handler.netResultReceived(result);
				}
				closeNetwork();
			} catch (UnknownHostException uhe) {
				uhe.printStackTrace();
				if (handler != null) {
					NetworkResponse result = new NetworkResponse();
					result.cmd = reqCmd;
					result.responseStatus = NET_CONN_FAILURE;
					result.response1 = uhe.getMessage();	
					handler.netResultReceived(result);
				}
				closeNetwork();
			} catch (SocketException se) {
				se.printStackTrace();
				if (handler != null) {
					NetworkResponse result = new NetworkResponse();
					result.cmd = reqCmd;
					result.responseStatus = NET_CONN_FAILURE;
					result.response1 = se.getMessage();	
					handler.netResultReceived(result);
				}
				closeNetwork();
			} catch (Exception e) {
				e.printStackTrace();
				if (handler != null) {
					NetworkResponse result = new NetworkResponse();
					result.cmd = reqCmd;
					result.responseStatus = NET_RES_FAILURE;
					result.response1 = e.getMessage();	
					handler.netResultReceived(result);
				}
				closeNetwork();
			} catch (OutOfMemoryError oom) {
				// An Error, not an Exception, so the catch above misses it; after reporting, the
				// thread asks the VM for a garbage collection.
				oom.printStackTrace();
				if (handler != null) {
					NetworkResponse result = new NetworkResponse();
					result.cmd = reqCmd;
					result.responseStatus = NET_RES_FAILURE;
					result.response1 = oom.getMessage();	
					handler.netResultReceived(result);
				}
				closeNetwork();
				Runtime.getRuntime().gc();
			}
		}
	}
}
