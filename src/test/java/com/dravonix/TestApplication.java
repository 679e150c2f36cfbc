package com.dravonix;

import com.dravonix.activity.SnapApplication;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * The app's own application for the tests: the app sets Picasso's singleton once per process,
 * while Robolectric makes an application per test in one process, so the singleton is forgotten
 * before the app's onCreate sets it again. Named in robolectric.properties.
 */
public class TestApplication extends SnapApplication {
    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
