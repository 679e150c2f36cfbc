package com.dravonix;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravonix.activity.MainActivity;
import com.dravonix.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens the app the way a user does, with Robolectric as the host and the backend
 * replacement running. It builds SplashActivity, follows each activity that the app starts and
 * prints each screen's activity and visible texts. With -Dlaunch.login=e-mail:password a user is
 * first registered at the backend and stored as the app stores it after login.
 * Run: mvn -B test -Dtest=Launcher [-Dlaunch.login=me@example.com:secret]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        TestBackend.pointApp();
        String login = System.getProperty("launch.login", "");
        if (login.contains(":")) {
            TestBackend.storeUser(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        }
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int screens = 0; activity != null && screens < 10; screens++) {
            System.out.println("SCREEN " + activity.getClass().getName() + " " + texts(activity.getWindow().getDecorView()));
            if (activity instanceof MainActivity) {
                MainActivity main = (MainActivity) activity;
                for (int tab = 0; tab < MainActivity.TAB_COUNT; tab++) {
                    main.goToTab(tab);
                    shadowOf(android.os.Looper.getMainLooper()).idle();
                    System.out.println("  PAGE " + tab + " " + main.getFragmentAtTab(tab).getClass().getSimpleName());
                }
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            activity = next == null || next.getComponent() == null ? null : start(next);
        }
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
