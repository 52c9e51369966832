/*
 * Starts the game the way the launcher would and checks the activity it gets. launch looks up the
 * launch intent declared for this package, loads the named activity class, and brings it through
 * create, start and resume with Robolectric. Each test in AppActivityJobsTest calls launch first.
 * The tests here confirm that the activity is AppActivity, asks for sensor portrait, shows the
 * Cocos2d-x GL view as its content, and is created once per launch.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StartGameTest {

    /** Starts the manifest's launcher activity as Android does: create, start, resume. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Going through the launch intent tests the manifest's launcher entry instead of naming
        // AppActivity directly.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create and resume and makes the activity visible, so
        // its views report being shown.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void startsTheGameInPortraitWithItsGlView() throws Exception {
        Activity activity = launch();

        assertTrue(activity instanceof AppActivity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // The content frame's first child is the view passed to setContentView, which must be the
        // GL view and visible.
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue(content.getChildAt(0).isShown());
    }

    @Test
    public void startsTheEngineOnlyOncePerLaunch() throws Exception {
        AtomicInteger creations = new AtomicInteger();
        // Registered before launch so that onActivityCreated is counted for the launched activity;
        // only creations are counted, and the other callbacks do nothing.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity a, Bundle state) { creations.incrementAndGet(); }
                    @Override public void onActivityStarted(Activity a) {}
                    @Override public void onActivityResumed(Activity a) {}
                    @Override public void onActivityPaused(Activity a) {}
                    @Override public void onActivityStopped(Activity a) {}
                    @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
                    @Override public void onActivityDestroyed(Activity a) {}
                });

        launch();

        // A single creation means launch built one activity and nothing recreated it.
        assertEquals(1, creations.get());
    }
}
