package com.selnevia.crma;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevia.crma.ui.MainActivity;

public class SplashScreen extends AppCompatActivity
{
    public Bitmap image;

    /**
      * Class onCreate
      * This function is used when the application starts
      * @param savedInstanceState: the saved instance state
      * @return void
      */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // Only users who skipped login have the launch counted; each pass through the splash adds
        // one to the stored count.
        SharedPreferences sp = getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, MODE_PRIVATE);
        if(sp.getBoolean(CodeOneConstants.SP_KEY_HAS_SKIPPED_LOGIN, false)) {
            int showLoginDialogCount = sp.getInt(CodeOneConstants.SKIP_DIALOG_SHOW_COUNT, 0);
            showLoginDialogCount ++;

            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(CodeOneConstants.SKIP_DIALOG_SHOW_COUNT, showLoginDialogCount);
            // commit writes synchronously, so the new count is stored before MainActivity starts.
            editor.commit();
        }

        TextView textViewVersion = findViewById(R.id.textViewVersion);
        String versionString = getString(R.string.version) + " " + BuildConfig.VERSION_NAME;

        if(textViewVersion != null) {
            textViewVersion.setText(versionString);
        }

        // Shows the splash for 500 ms before moving on.
        onFinish(500);
    }

    /**
      * Class onFinish
      * This function finalizes the splash screen after the onCreate function has been called 
      * @param timerLength: sets the time of the splash screen
      * @return void
      */
    public void onFinish(int timerLength) {
        // The Handler is bound to the main thread's looper; the callback starts MainActivity and
        // finishes the splash so Back does not return to it.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                Intent i = new Intent(SplashScreen.this, MainActivity.class);
                startActivity(i);

                // close this activity
                finish();
            }
        }, timerLength);
    }
}
