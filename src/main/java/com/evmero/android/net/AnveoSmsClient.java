/*
 * Client for an SMS provider's HTTP API: sendSms sends one text through API v1, and callApi runs
 * API v2 actions such as listing and updating DID numbers. Both build GET URLs from URL-encoded
 * parameters and swap in a test URL while the static debug flags are set. Each request is a
 * StringRequest on one shared Volley queue whose connections use TlsSocketFactory. Results arrive
 * asynchronously through the listener passed in; sendSms returns only whether the request was
 * queued, and the other calls return null.
 */
package com.evmero.android.net;

import android.content.Context;
import android.util.Log;

import com.a.a.a.StringRequest;
import com.a.a.a.Volley;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;

import com.evmero.android.app.MessageManager;
import com.evmero.android.model.DidRecord;

import sms.core.model.DidNumber;
import sms.core.model.SmsMessage;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class AnveoSmsClient extends BaseSmsClient {

	/**
	 * Starts empty, and setApiKey replaces it. Each URL builder URL-encodes it into the query, so
	 * a null key makes building throw, and the callers' catch blocks handle that.
	 */
	String				apiKey		= "";

	/**
	 * Used only to create the request queue on first use.
	 */
	Context				context;

	/*
	 * One started queue serves every call of this client, so its dispatcher threads are made once.
	 */
	RequestQueue		requestQueue;

	/*
	 * When set, API v2 calls are sent to the test URL instead of Anveo.
	 */
	static boolean		debugV2Api	= false;

	/*
	 * When set, API v1 calls are sent to the test URL instead of Anveo.
	 */
	static boolean		debugV1Api	= false;

	/**
	 * setNotifyUrl hands this template to a DID, and parseDids recognises numbers that already use
	 * it by its host and path.
	 */
	static String		notifyUrlTemplate = "https://v1.relay.example/notifySms?from=$[from]$&phonenumber=$[to]$&message=$[message]$";

	public AnveoSmsClient(Context context)
	{
		this.context = context;
	}

	public void setApiKey(String apiKey)
	{
		this.apiKey = apiKey;

		// A key counts as a test key only when it is non-null, shorter than 16 characters, starts
		// with "test" and contains "did". Any other key clears both flags, which also undoes flags
		// that PushRegistrar set from server flags.
		if (apiKey != null && apiKey.length() < 16 && apiKey.startsWith("test") && apiKey.contains("did"))
		{

			// short test keys send both API versions to the test URLs
			AnveoSmsClient.debugV1Api = true;
			AnveoSmsClient.debugV2Api = true;

		}
		else
		{
			AnveoSmsClient.debugV1Api = false;
			AnveoSmsClient.debugV2Api = false;
		}
	}

	public boolean sendSms(final SmsMessage smsMessage, final MessageManager.MessageListener listener)
	{
		try
		{

			Map<String, String> params = new HashMap<String, String>();

			Log.d("AnveoClient", " Anveo sendSms " + smsMessage.did + " to " + smsMessage.contact);

			String to = smsMessage.contact;
			// A missing contact or text fails at once through the listener and returns false, with
			// nothing queued.
			if (smsMessage == null || to == null || smsMessage.text == null)
			{
				if (listener != null)
					listener.onFailed(smsMessage);
				return false;
			}

			// Strips plus signs, parentheses, whitespace and hyphens; for example "+1 (555)
			// 123-4567" becomes "15551234567".
			String formattedNumber = to.replaceAll("[\\+\\(\\)\\s-]", "");
			// Round-tripping through long drops leading zeros. Any other non-digit, or a number
			// too large for long, throws NumberFormatException, and the outer catch turns that
			// into onFailed and false.
			long numValue = Long.parseLong(formattedNumber);

			formattedNumber = String.valueOf(numValue);
			// For example "(555) 123-4567" gives "5551234567", which has ten digits, so it becomes
			// "15551234567".
			if (formattedNumber.length() == 10) formattedNumber = "1" + formattedNumber;

			// ten-digit numbers get a leading 1; anything that is not eleven
			// digits is rejected
			if (formattedNumber.length() != 11)
			{
				if (listener != null)
					listener.onFailed(smsMessage);
				return false;
			}

			// These keys go into the v1 query as they are, and HashMap iteration decides their
			// order in the URL.
			params.put("from", smsMessage.did);

			params.put("destination", formattedNumber);

			params.put("message", smsMessage.text);

			Log.d("AnveoClient", " Anveo sendSms params " + params);

			String requestUrl = buildV1Url("sms", params);

			if (debugV1Api)
			{
				requestUrl = buildV1TestUrl("sms", params);
			}

			Log.d("AnveoClient", "sendSms " + smsMessage);

			// Any successful HTTP response counts as delivered, and its body is not read; Volley
			// errors, timeouts included, report failure.
			StringRequest request = new StringRequest(requestUrl, new Response.Listener<String>()
			{

				@Override
				public void onResponse(String response)
				{
					if (listener != null) listener.onDelivered(smsMessage);

				}

			}, new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error)
				{
					if (listener != null) listener.onFailed(smsMessage);
				}
			});

			// sendRequest creates the shared queue if needed and sets a 62.5 s timeout with no
			// retries before queuing.
			sendRequest(request);

			// True only means the request was queued; the outcome comes later through the
			// listener.
			return true;
		}
		catch (Exception cce)
		{
			// Any exception while building or queuing, such as an unparsable number, reports
			// failure and falls through to return false.
			if ( listener != null) 
				listener.onFailed(smsMessage);
		}
		return false;
	}

	public DidNumber[] listDids(final MessageManager.DidsListener listener)
	{
		try
		{
			// The DID list reaches listener.onDidsLoaded from callApi's response handler, so this
			// method itself always returns null.
			callApi("DID.LIST", null, listener);
		}
		catch (Exception cce)
		{

		}

		return null;
	}

	public static void setNotifyUrl(DidNumber d)
	{
		d.setNotifyUrl(AnveoSmsClient.notifyUrlTemplate);
	}

	public static DidNumber[] parseDids(String response)
	{
		DidNumber[] dids = null;

		try
		{
			// The response is read as XML, and each /RESPONSE/DIDS/DID element fills one array
			// slot in document order.
			InputSource source = new InputSource(new StringReader(response));
			XPath xpath = XPathFactory.newInstance().newXPath();
			String expression = "/RESPONSE/DIDS/DID";
			NodeList nodes = (NodeList) xpath.evaluate(expression, source, XPathConstants.NODESET);

			dids = new DidNumber[nodes.getLength()];

			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node n = nodes.item(i);
				// A null node leaves its slot null.
				if (n == null) continue;
				NamedNodeMap nnm = n.getAttributes();

				// every attribute of the DID element becomes an entry of the record
				DidRecord didNumber = new DidRecord();
				dids[i] = didNumber;
				// Attribute names become keys as they are, so the record holds whatever attributes
				// the element carries.
				for (int j = 0; j < nnm.getLength(); j++)
				{
					Node child = nnm.item(j);
					String key = child.getNodeName();
					String value = child.getNodeValue();
					didNumber.put(key, value);
				}

				String extra = didNumber.getExtra();
				// An extra field that points at the notify template's host and path marks the
				// number as already set up for pushes.
				if (extra != null && extra.contains("relay.example/notifySms"))
				{
					didNumber.pushEnabled = true;
				}
			}

		}
		catch (Exception e)
		{
			// On a parse error the method returns null if the array was not yet made, or a partly
			// filled array otherwise.
			Log.d("AnveoClient", "e " + e.getMessage());
		}

		return dids;
	}

	public String callApi(final String action, final Map<String, String> params, final MessageManager.DidsListener listener)
	{

		try
		{

			// v2 URLs pass the key as userkey and each parameter as param[name]=value; for
			// example, DID.LIST with null params carries only the userkey and action fields.
			String requestUrl = "https://www.anveo.com/api/v2.asp?userkey=" +
					URLEncoder.encode(apiKey, "UTF-8") + 
					"&action=" + 
					URLEncoder.encode(action, "UTF-8");

			if (params != null)
				for (String k : params.keySet())
				{
					requestUrl += "&param[" + URLEncoder.encode(k, "UTF-8") + "]=" + URLEncoder.encode(params.get(k), "UTF-8");
				}

			if (debugV2Api)
			{
				// In debug mode the whole URL is rebuilt for the test endpoint with the same key,
				// action and parameters.
				requestUrl = buildTestUrl(action, params);
			}

			HurlStack headerOverrider;

			try
			{
				final TlsSocketFactory tlsFactory = new TlsSocketFactory();

				headerOverrider = new HurlStack()
				{

					@Override
					protected HttpURLConnection createConnection(URL url) throws IOException
					{
						// The cast relies on an https URL, which every URL built here is. The
						// socket factory then applies the protocols and suites that
						// TlsSocketFactory picks.
						HttpsURLConnection httpsURLConnection = (HttpsURLConnection) super.createConnection(url);

						try
						{
							httpsURLConnection.setSSLSocketFactory(tlsFactory);
							httpsURLConnection.setRequestProperty("charset", "utf-8");
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						return httpsURLConnection;
					}
				};
			}
			catch (KeyManagementException kme)
			{
				// If TlsSocketFactory cannot be built, the request still goes out on a plain HurlStack.
				headerOverrider = new HurlStack();
			}
			catch (NoSuchAlgorithmException nsa)
			{
				headerOverrider = new HurlStack();
			}

			// Whichever of callApi or sendRequest runs first creates the queue with its stack;
			// later calls reuse that queue, and the stack they build is not used.
			if (requestQueue == null) requestQueue = Volley.newRequestQueue(context, headerOverrider);

			StringRequest stringRequest = new StringRequest(requestUrl, 
					new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					// Only DID.LIST and DID.UPDATE responses reach the listener. Responses to
					// other actions are dropped, and errors are only printed.
					if ("DID.LIST".equals(action))
					{ // the response lists the DID numbers of this account
						if (listener != null)
						{
							DidNumber[] dids = parseDids(response);
							listener.onDidsLoaded(dids);
						}
					}

					if ("DID.UPDATE".equals(action))
					{
						if (listener != null)
						{
							Log.d("AnveoClient", "anveo api response: " + response);
							listener.onComplete();
						}

					}

				}
			}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse(VolleyError error)
				{
					error.printStackTrace();
				}
			});

			// 62500 ms timeout, no retries and a zero backoff multiplier, the same as
			// sendRequest's 50 * 1250.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(62500, 0, 0f));
			requestQueue.add(stringRequest);
		}
		catch (Exception cce)
		{
			Log.d("AnveoClient", " doApiGetCall " + action + " failed " + cce.getMessage());
		}

		// Always null; results arrive through the listener.
		return null;
	}

	private String buildTestUrl(final String action, final Map<String, String> params)
			throws UnsupportedEncodingException
	{
		// Same layout as the v2 URL in callApi; only the host and path differ.
		String requestUrl = "https://api.relay.example/anveoApiTestV2.asp?userkey=" + 
				URLEncoder.encode(apiKey, "UTF-8") + 
				"&action=" + 
				URLEncoder.encode(action, "UTF-8");

		if (params != null)
			for (String k : params.keySet())
			{
				requestUrl += "&param[" + URLEncoder.encode(k, "UTF-8") + "]=" + URLEncoder.encode(params.get(k), "UTF-8");
			}
		return requestUrl;
	}

	/**
	 * Unlike the v2 builders, params must be non-null here, and each pair is added as a bare
	 * name=value.
	 */
	private String buildV1Url(final String action, final Map<String, String> params) throws UnsupportedEncodingException
	{
		String api_url = "https://www.anveo.com/api/v1.asp?apikey=" +
				URLEncoder.encode(apiKey, "UTF-8") + 
				"&action=" + 
				URLEncoder.encode(action, "UTF-8");

		for (String k : params.keySet())
		{
			api_url += "&" + URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(params.get(k), "UTF-8");
		}
		return api_url;
	}

	private String buildV1TestUrl(final String action, final Map<String, String> params)
			throws UnsupportedEncodingException
	{
		// Mirrors buildV1Url for the test endpoint.
		String requestUrl = "https://api.relay.example/anveoApiTestV1.asp?apikey=" + 
				URLEncoder.encode(apiKey, "UTF-8") + 
				"&action=" + 
				URLEncoder.encode(action, "UTF-8");

		for (String k : params.keySet())
		{
			requestUrl += "&" + URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(params.get(k), "UTF-8");
		}
		return requestUrl;
	}

	private String sendRequest(final StringRequest stringRequest)
	{
		try
		{
			// Same TLS-backed stack as callApi; if the factory cannot be built, a plain HurlStack
			// is used instead.
			HurlStack headerOverrider;

			try
			{
				final TlsSocketFactory tlsFactory = new TlsSocketFactory();

				headerOverrider = new HurlStack()
				{

					@Override
					protected HttpURLConnection createConnection(URL url) throws IOException
					{
						HttpsURLConnection httpsURLConnection = (HttpsURLConnection) super.createConnection(url);

						try
						{
							httpsURLConnection.setSSLSocketFactory(tlsFactory);
							httpsURLConnection.setRequestProperty("charset", "utf-8");
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						return httpsURLConnection;
					}
				};
			}
			catch (KeyManagementException kme)
			{
				headerOverrider = new HurlStack();
			}
			catch (NoSuchAlgorithmException nsa)
			{
				headerOverrider = new HurlStack();
			}

			if (requestQueue == null) requestQueue = Volley.newRequestQueue(context, headerOverrider);
			// 50 * 1250 = 62500 ms timeout with no retries, matching callApi.
			stringRequest.setRetryPolicy(new DefaultRetryPolicy(50 * 1250, 0, 0f));
			requestQueue.add(stringRequest);
		}
		catch (Exception cce)
		{
		}
		// Always returns null. An exception while queuing is swallowed, so the caller's listener
		// hears nothing.
		return null;
	}
}
