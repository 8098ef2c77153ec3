package com.a.a.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import java.io.File;

public final class Volley {
	/**
	 * Creates a request queue cached in the "volley" cache directory and
	 * calls {@link com.a.a.o#a()} on it.
	 * 
	 * @param context
	 *            A {@link Context} to use for creating the cache dir.
	 * @param stack
	 *            The {@link com.a.a.h} to use for the network.
	 * @return A started {@link com.a.a.o}.
	 */
	private static com.a.a.o newRequestQueue(Context context,
			com.a.a.h stack) {
		// The cache lives in a "volley" subdirectory of the app cache directory.
		File file = new File(context.getCacheDir(), "volley");

		com.a.a.o requestQueue = new com.a.a.o(new e(file, (byte) 0), stack, (byte) 0);
		// The queue is already started when returned, so callers only add requests to it.
		requestQueue.a();
		return requestQueue;
	}

	/**
	 * Creates a request queue cached in the "volley" cache directory and
	 * calls {@link com.a.a.o#a()} on it.
	 * 
	 * @param context
	 *            A {@link Context} to use for creating the cache dir.
	 * @param stack
	 *            An {@link i} to use for the network.
	 * @return A started {@link com.a.a.o}.
	 */
	@Deprecated
	public static com.a.a.o newRequestQueue(
			Context context, i stack) {
		// The i stack is wrapped in c to get the h the private overload takes.
		return newRequestQueue(context, new c(stack));
	}

	/**
	 * Creates a request queue cached in the "volley" cache directory and
	 * calls {@link com.a.a.o#a()} on it.
	 * 
	 * @param context
	 *            A {@link Context} to use for creating the cache dir.
	 * @return A started {@link com.a.a.o}.
	 */
	public static com.a.a.o newRequestQueue(Context context) {
		com.a.a.h stack;
		// API 9 and later use j. Older releases use f over AndroidHttpClient.
		if (Build.VERSION.SDK_INT >= 9) {
			stack = new c(new j());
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

			stack = new c(
					new f(AndroidHttpClient.newInstance(userAgent)));
		}

		return newRequestQueue(context, stack);
	}
}
