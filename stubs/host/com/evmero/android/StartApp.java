package com.evmero.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmero.android.ui.ConversationListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.Socket;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android host, which Robolectric plays here: starts the app as its launcher
 * would, on a fresh install, and prints what the screen shows. Not part of the test run; started
 * with `mvn -B -q test -Dtest=StartApp [-Dsms=JSON]` (see README). It starts the local server
 * replacement from stubs/ when nothing listens on port 443, and stops it again at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Process server = serverRunning() ? null : new ProcessBuilder("java", "stubs/StubServer.java",
                System.getProperty("serverFlags", ".ACK."))
                .redirectOutput(new File("target/stub-server.log")).redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !serverRunning(); i++) Thread.sleep(100);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            String sms = System.getProperty("sms");
            // A device launcher sends no extras, so the sms extra is added only when the sms
            // system property is set to a non-empty value.
            if (sms != null && !sms.isEmpty()) launch.putExtra("sms", sms);
            Activity activity = Robolectric.buildActivity(ConversationListActivity.class, launch).setup().get();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            for (int i = 0; i < 100 && !preferences.getBoolean("fcm_registered", false); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            print(activity);
            Intent next;
            // On a device, each started activity would open by itself, but under Robolectric the
            // started intents are only recorded, so this loop builds and prints each one in turn.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) continue; // the permission request

                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                print(Robolectric.buildActivity(type, next).setup().get());
            }
            System.out.println("Push registration: registered=" + preferences.getBoolean("fcm_registered", false)
                    + " api_token=" + preferences.getString("api_token", "")
                    + " server_flags=" + preferences.getString("server_flags", ""));
        } finally {
            if (server != null) server.destroyForcibly().waitFor();
        }
    }

    private static boolean serverRunning() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean list = view.getClass().getSimpleName().endsWith("RecyclerView");
            if (list) System.out.println(indent + "[list of " + group.getChildCount() + " rows]");
            String inner = list ? indent + "  | " : indent;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), inner);
        }
    }
}
