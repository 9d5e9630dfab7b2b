/*
 * Starts the app from its splash screen and follows it into the sign-in screen.
 */
package com.selnevia.crma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.selnevia.crma.ui.MainActivity;
import com.selnevia.crma.ui.fragments.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void splashShowsVersionThenMainActivityShowsSignIn() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash shows the version straight away but starts nothing yet.
        assertEquals("Version 5.1.35", ((TextView) splash.findViewById(R.id.textViewVersion)).getText().toString());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // Only after 500 ms of looper time does the splash finish and queue MainActivity.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.isFinishing());
        Activity main = AppDriver.launchNext();
        assertTrue(main instanceof MainActivity);
        // On a fresh start, MainActivity's content frame must hold a fragment, and that fragment
        // must be the LoginFragment.
        assertNotNull(((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame));
        assertTrue(((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginFragment);
    }
}
