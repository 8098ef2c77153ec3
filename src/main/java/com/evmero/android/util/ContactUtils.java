/*
 * Provides static helpers for contacts: name and photo lookups by phone number and the owner's
 * profile photo. It also formats numbers and times, rounds badges, and loads a photo URI as a
 * bitmap or drawable. All lookups share one query path that reads the first row's single requested
 * column.
 */
package com.evmero.android.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.View;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Contact lookups through ContactsContract, which give null when there is no such contact or no
 * access to the contacts, and the display forms of numbers and times.
 */
public final class ContactUtils {

    private ContactUtils() {
    }

    public static String getContactName(Context context, String phone) {
        return lookUp(context, phone, ContactsContract.PhoneLookup.DISPLAY_NAME);
    }

    public static String getContactPhotoUri(Context context, String phone) {
        return lookUp(context, phone, ContactsContract.PhoneLookup.PHOTO_URI);
    }

    /** The photo of the device owner's profile. */
    public static String getProfilePhotoUri(Context context, Uri profileUri) {
        return query(context, profileUri, ContactsContract.Profile.PHOTO_URI);
    }

    private static String lookUp(Context context, String phone, String column) {
        // A null or empty number skips the query and gives null.
        if (phone == null || phone.isEmpty()) {
            return null;
        }
        // The number is URI-encoded before it is appended to the filter URI, so characters such as
        // "+" or spaces stay part of the path segment.
        return query(context, Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phone)), column);
    }

    private static String query(Context context, Uri uri, String column) {
        // Only the requested column is projected, so the value is always at index 0. A null cursor
        // or an empty result gives null, and try-with-resources closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The number formatted for the device's country, or as it is when it can't be. */
    public static String getDisplayName(String phone) {
        // Formats for the default locale's country; a null result from formatNumber keeps the
        // input as it came.
        String formatted = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
        return formatted != null ? formatted : phone;
    }

    /** The time for today's dates, the date for older ones. */
    public static String formatTime(Context context, Date date) {
        // Both the date and the time use the short style.
        return DateUtils.formatSameDayTime(date.getTime(), System.currentTimeMillis(),
                DateFormat.SHORT, DateFormat.SHORT).toString();
    }

    public static void applyBadgeOutline(View view) {
        view.setOutlineProvider(new ContactBadgeOutlineProvider());
        // The outline only takes effect on the drawing once clipping to it is turned on.
        view.setClipToOutline(true);
    }

    public static Bitmap loadThumbnail(String uri, Activity activity) {
        if (uri == null) {
            return null;
        }
        // A null URI, a failure to open, or any exception while reading gives null. decodeStream
        // also returns null for data it cannot decode.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(uri))) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public static Drawable getAvatarDrawable(String uri, Activity activity) {
        Bitmap bitmap = loadThumbnail(uri, activity);
        // Null whenever loadThumbnail gave no bitmap.
        return bitmap == null ? null : new BitmapDrawable(activity.getResources(), bitmap);
    }
}
