package com.selnevia.crma;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import alertservice.AlertService;

/**
 * The start command (see README): starts the alert service replacement, launches the app at its
 * launcher screen and follows each screen it opens, printing its texts and saving a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AlertService service = AppDriver.startService();
        try {
            Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
            // Stops after 10 screens, or sooner when no screen opens another (launchNext gives
            // null).
            for (int screen = 1; activity != null && screen <= 10; screen++) {
                // Gives each screen time to load its data before the screenshot and texts are
                // taken.
                AppDriver.settle(1500);
                String name = screen + "-" + activity.getClass().getSimpleName();
                System.out.println("== Screen " + name + " (" + AppDriver.screenshot(activity, name) + ")");
                for (String text : AppDriver.visibleTexts(activity)) {
                    System.out.println("   " + text);
                }
                activity = AppDriver.launchNext();
            }
        } finally {
            // Stopped even when a screen fails, so the service does not outlive the run.
            service.stop();
        }
    }
}
