/*
 * Registers the device with a push relay server. Each call builds a GET or POST URL carrying the
 * stored registration token, API token, DID numbers and SDK level, and queues a JSON request on a
 * lazily created static Volley queue. The reply's status decides whether the callback's onSuccess
 * runs. Any token or server flags in the reply are saved to shared preferences, and server flags
 * can also switch AnveoSmsClient to its test APIs.
 */
package com.evmero.android.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.a.a.a.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.evmero.android.app.AppPreferences;

import sms.core.model.DidNumber;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushRegistrar {

	/**
	 * Started on the first call and shared by all later ones.
	 */
	static RequestQueue queue;

	public static void registerDevice(Context context, Collection<DidNumber> numbers, final RegistrationCallback callback)
	{
		// Both entry points pass no JSON body, so they always use GET.
		postRegistration("registerFCM", context, numbers, null, callback);
	}

	public static void enablePushes(Context context, Collection<DidNumber> numbers, final RegistrationCallback callback)
	{
		postRegistration("enablePushNotifications", context, numbers, null, callback);
	}
	
	public static void postRegistration(final String action, final Context context,
			Collection<DidNumber> numbers, JSONObject jsonParams, final RegistrationCallback callback)
	{
		if (queue == null) queue = Volley.newRequestQueue(context);
		String api_url;
		int method;
		try
		{

			URL param_url = new URL("https", "api.relay.example", 443, "/v2/" + action);
			String apiToken = AppPreferences.getInstance(context).getApiToken();
			final String registration_id = AppPreferences.getInstance(context).getFcmToken();

			// The registration token is always the first parameter; a null token makes encode
			// throw, and the catch turns that into onFailure with nothing queued.
			api_url = param_url.toURI() + "?registration_id=" + URLEncoder.encode(registration_id, "UTF-8");

			// The API token is added only when it is non-empty.
			if (apiToken != null && apiToken.length() > 0)
			{
				api_url += "&token=" + URLEncoder.encode(apiToken, "UTF-8");
			}

			if (numbers != null && numbers.size() > 0)
			{
				for (DidNumber n : numbers)
				{
					// Each number adds its own dids[] pair, so two numbers give
					// "&dids[]=A&dids[]=B" in collection order.
					api_url += "&dids[]=" + URLEncoder.encode(n.getNumber(), "UTF-8");
				}
			}
			// For example, on SDK level 30 this appends "&APP_VER=9.release.30".
			api_url += "&APP_VER=9.release." + Build.VERSION.SDK_INT;

			// GET without a JSON body, POST with one
			method = jsonParams == null ? Request.Method.GET : Request.Method.POST;
		}
		catch (Exception exc)
		{
			if (callback != null)
				callback.onFailure();
			return;
		}

		JsonObjectRequest request = new JsonObjectRequest(method, api_url, jsonParams,
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						try
						{

							// Only a status of exactly "success" stores the reply in lastResponse
							// and calls onSuccess; any other status, or none, calls neither
							// callback.
							if (response.has("status"))
							{
								String status = response.getString("status");
								if (status != null && (status.equals("success")))
								{
									if (callback != null)
									{
										callback.lastResponse = response;
										callback.onSuccess();
									}
								}
								Log.d("Client", "status=" + status);
							}
							if (response.has("token"))
							{
								String token = response.getString("token");
								Log.d("Client", "token received");
								// A non-empty token is saved as api_token, and commit writes it
								// synchronously.
								if (token != null && token.length() > 0)
								{
									SharedPreferences settings = AppPreferences.getInstance(context).preferences;
									SharedPreferences.Editor editor = settings.edit();
									editor.putString("api_token", token);
									editor.commit();
								}
							}

							if (response.has("serverFlags"))
							{
								String serverFlags = response.getString("serverFlags");
								Log.d("Client", "serverFlags=" + serverFlags);

								if (serverFlags != null && serverFlags.length() > 0)
								{
									SharedPreferences settings = AppPreferences.getInstance(context).preferences;
									SharedPreferences.Editor editor = settings.edit();
									editor.putString("server_flags", serverFlags);
									editor.commit();
									// the server can switch the SMS client
									// to the test API URLs
									if (serverFlags.indexOf("USE_DEBUG_API_V1") >= 0)
									{
										// These flags are set here but never cleared here; only
										// setApiKey with a non-test key clears them.
										AnveoSmsClient.debugV1Api = true;
									}
									if (serverFlags.indexOf("USE_DEBUG_API_V2") >= 0)
									{
										AnveoSmsClient.debugV2Api = true;
									}

								}
							}

						}
						catch (JSONException e)
						{
							// A malformed field stops the remaining checks, and no callback runs.
							Log.d("Client", e.getMessage());
						}

					}

				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// Network or HTTP errors report failure.
						if (callback != null)
							callback.onFailure();
					}
				});
		queue.add(request);
	}

}
