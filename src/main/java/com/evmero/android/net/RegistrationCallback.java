/*
 * Callback for registration requests; lastResponse holds the reply before onSuccess runs.
 */
package com.evmero.android.net;

import org.json.JSONObject;

public abstract class RegistrationCallback {

	protected JSONObject lastResponse = null;

	public RegistrationCallback()
	{
	}

	public abstract void onSuccess();
	public abstract void onFailure();

}
