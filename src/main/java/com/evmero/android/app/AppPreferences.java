/*
 * Wraps the app's default shared preferences behind one lazily created instance, which reads and
 * writes the FCM token and registration flag, an API token, a vibrate setting and server flags.
 * String reads fall back to an empty string when a key is absent. The Context passed on the first
 * getInstance call is the one used for every later lookup.
 */
package com.evmero.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evmero.android.R;

public final class AppPreferences {

  private static AppPreferences instance;
  public final SharedPreferences preferences;
  public final Context context;

  private AppPreferences(Context context) {
    this.context = context;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Not synchronized: the instance is created on the first call, and later calls ignore their
   * Context argument.
   */
  public static AppPreferences getInstance(Context context) {
    if (instance == null) {
      instance = new AppPreferences(context);
    }
    return instance;
  }

  public final String getFcmToken() {
    String key = context.getString(R.string.pref_fcm_token_key);
    String defVal = "";
    return preferences.getString(key, defVal);
  }

  public final void setFcmToken(String token) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(context.getString(R.string.pref_fcm_token_key), token);
    // commit writes synchronously and returns only after the value is stored, so a read right
    // after this call sees the new token.
    editor.commit();
  }

  public final String getApiToken() {
    String key = "api_token";
    String defVal = "";
    return preferences.getString(key, defVal);
  }

  public final boolean isNotificationVibrate() {
    String key = "notifications_new_message_vibrate";
    return preferences.getBoolean(key, true);
  }

  public final void setFcmRegistered(boolean value) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("fcm_registered", value);
    editor.commit();
  }

  public final boolean isFcmRegistered() {
    String key = "fcm_registered";
    return preferences.getBoolean(key, false);
  }

  public final String getServerFlags() {
    String key = "server_flags";
    String defVal = "";
    return preferences.getString(key, defVal);
  }
}
