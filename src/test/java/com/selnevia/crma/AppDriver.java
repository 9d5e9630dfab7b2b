package com.selnevia.crma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import alertservice.AlertService;

/**
 * Plays the system's part for tests and the start command: runs the main looper while the app's
 * background calls finish, launches the activities the app starts, reads and saves what a screen shows.
 */
public final class AppDriver {
    private AppDriver() {
    }

    /** Starts the alert service replacement on the port of the app's base URL. */
    public static AlertService startService() {
        // The replacement must listen on the port the app's requests go to. A base URL without an
        // explicit port gives -1 here.
        return AlertService.start(Uri.parse(CodeOneConstants.MOBILE_SERVICE_BASE_URI).getPort());
    }

    /** Runs the main looper for the given time, letting network callbacks and delayed posts arrive. */
    public static void settle(long millis) {
        // A do-while so that even a zero or negative time runs one slice.
        long end = System.currentTimeMillis() + millis;
        do {
            // Idling for 10 ms also moves the looper clock forward, so delayed posts come due. The
            // real sleep gives background threads time to post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. The loop still runs until the time is up.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is read once more after the deadline, so a result that arrives in the last
        // slice still counts.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(20);
        }
        return condition.getAsBoolean();
    }

    /** Launches the next activity the app started, or returns null when it started none. */
    @SuppressWarnings("unchecked")
    public static Activity launchNext() throws ClassNotFoundException {
        // Taking the intent removes it from the queue, so each call launches a different start.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An intent without a component is treated as no start.
        if (next == null || next.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The texts of the visible text views of the screen and of the dialog shown over it. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // Only the latest dialog is read. An older dialog that is still showing is skipped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their texts are included. Empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Saves the screen, and the dialog over it, as PNG files under target/screens/. */
    public static File screenshot(Activity activity, String name) throws IOException {
        File file = save(activity.getWindow().getDecorView(), name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Written as "<name>-dialog.png" beside the screen file. Only the screen file is
            // returned.
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
        return file;
    }

    private static File save(View view, String name) throws IOException {
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        // A view that has not been laid out has size 0, and createBitmap rejects zero sizes, so
        // each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
