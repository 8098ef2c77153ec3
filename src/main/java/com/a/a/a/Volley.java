package com.a.a.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public final class Volley {
	/**
	 * Creates a request queue cached in the "volley" cache directory and
	 * calls {@link RequestQueue#start()} on it.
	 * 
	 * @param context
	 *            A {@link Context} to use for creating the cache dir.
	 * @param stack
	 *            The {@link Network} to use for the network.
	 * @return A started {@link RequestQueue}.
	 */
	private static RequestQueue newRequestQueue(Context context,
			Network stack) {
		// The cache lives in a "volley" subdirectory of the app cache directory.
		File file = new File(context.getCacheDir(), "volley");

		RequestQueue requestQueue = new RequestQueue(new DiskBasedCache(file), stack);
		// The queue is already started when returned, so callers only add requests to it.
		requestQueue.start();
		return requestQueue;
	}

	/**
	 * Creates a request queue cached in the "volley" cache directory and
	 * calls {@link RequestQueue#start()} on it.
	 * 
	 * @param context
	 *            A {@link Context} to use for creating the cache dir.
	 * @param stack
	 *            An {@link HttpStack} to use for the network.
	 * @return A started {@link RequestQueue}.
	 */
	@Deprecated
	public static RequestQueue newRequestQueue(
			Context context, HttpStack stack) {
		// The HttpStack is wrapped in BasicNetwork to get the Network the private overload takes.
		return newRequestQueue(context, new BasicNetwork(stack));
	}

	/**
	 * Creates a request queue cached in the "volley" cache directory and
	 * calls {@link RequestQueue#start()} on it.
	 * 
	 * @param context
	 *            A {@link Context} to use for creating the cache dir.
	 * @return A started {@link RequestQueue}.
	 */
	public static RequestQueue newRequestQueue(Context context) {
		Network stack;
		// API 9 and later use HurlStack. Older releases use HttpClientStack over AndroidHttpClient.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			stack = new BasicNetwork(new HurlStack());
		} else {
			// Below API 9 the Apache HTTP client is used, with the package
			// name and version code as user agent.
			String userAgent = "volley/0";
			// If the package lookup fails, the user agent stays "volley/0".
			try {
				String packageName = context.getPackageName();
				PackageInfo info = context.getPackageManager().getPackageInfo(
						packageName, 0);
				userAgent = packageName + "/" + info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}

			stack = new BasicNetwork(
					new HttpClientStack(AndroidHttpClient.newInstance(userAgent)));
		}

		return newRequestQueue(context, stack);
	}
}
