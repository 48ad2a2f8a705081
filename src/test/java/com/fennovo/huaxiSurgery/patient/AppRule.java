package com.fennovo.huaxiSurgery.patient;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import download.HeaderManager;
import download.ResDownloadTool;
import tools.HeartRateManager;
import tools.PermissionsManger;

/**
 * Every Robolectric test class holds one: the app's X5 result arrives once per sandbox and only
 * while the looper is idled, so each test waits for it first; afterwards the activities a test
 * launched are destroyed (freeing port 6767) and the app's singletons are dropped, as a new
 * process would have them.
 */
public class AppRule extends ExternalResource {
    static final List<ActivityController<?>> LAUNCHED = new ArrayList<>();

    @Override
    protected void before() {
        boolean[] done = {false};
        X5Application.getFinsh(success -> done[0] = true);
        Page.idleUntil(() -> done[0]);
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : LAUNCHED) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        LAUNCHED.clear();
        if (HeartRateManager.isInitialized()) {
            HeartRateManager.getInstance(RuntimeEnvironment.getApplication()).destroy();
        }
        PermissionsManger.cameraCallBack = null;
        PermissionsManger.isStopActivity = false;
        clear(ResDownloadTool.class, "instance");
        clear(HeaderManager.class, "instance");
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
