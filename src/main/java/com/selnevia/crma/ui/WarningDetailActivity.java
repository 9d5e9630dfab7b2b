/*
 * Shows a single warning's title, issuer, start and end times and message. handleIntent runs for
 * the first intent and for any later one delivered to the running instance. It empties the push
 * queue when the intent carries the queue flag, then either shows the serialized Warning extra
 * directly or fetches the warning by its "aid" while a progress dialog shows. The pending call is
 * kept so onDestroy can cancel it, and canceled failures are ignored.
 */
package com.selnevia.crma.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.ErrorManager;
import com.selnevia.crma.R;
import com.selnevia.crma.util.PushQueue;
import com.selnevia.crma.util.RetrofitAdapter;
import com.selnevia.crma.util.Util;
import com.selnevia.crma.util.WarningModel;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows one warning: the one passed by a list or map, or the one a notification names by its id.
 */
public class WarningDetailActivity extends AppCompatActivity {

    private static final String TAG = "Warning Detail Activity";

    private Call<WarningModel> warningCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning_detail);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then see the newest intent rather than the one that first started
        // the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The flag marks an intent from a notification; consume clears every queued id, not only
        // this warning's.
        if (intent.getBooleanExtra(CodeOneConstants.SP_KEY_PUSH_QUEUE, false)) {
            PushQueue.consume(this);
        }

        WarningModel.Warning warning = (WarningModel.Warning) intent.getSerializableExtra("Warning");
        if (warning != null) {
            showWarning(warning);
        } else {
            // Without a serialized warning, the id carried by the intent is loaded from the
            // service.
            fetchWarning(intent.getStringExtra("aid"));
        }
    }

    private void fetchWarning(final String aid) {
        ErrorManager.showLoginDialog(this, getString(R.string.please_wait), getString(R.string.loading_latest_warnings));
        warningCall = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI).getWarningDetails(
                CodeOneConstants.getTimestamp(),
                CodeOneConstants.APPLICATION,
                aid);
        warningCall.enqueue(new Callback<WarningModel>() {
            @Override
            public void onResponse(Call<WarningModel> call, Response<WarningModel> response) {
                ErrorManager.hideLoginDialog();
                WarningModel body = response.body();
                // Only a SUCCESS code with at least one warning counts, and only the first warning
                // is shown; anything else, an HTTP error with no body included, goes to showError
                // with the HTTP status for the log.
                if (body != null && body.code == CodeOneConstants.SUCCESS && body.data != null
                        && body.data.warnings != null && !body.data.warnings.isEmpty()) {
                    showWarning(body.data.warnings.get(0));
                } else {
                    showError("Warning " + aid + " not loaded, code " + response.code());
                }
            }

            @Override
            public void onFailure(Call<WarningModel> call, Throwable t) {
                // A cancel from onDestroy also lands here; skipping it keeps dialogs off a
                // finished activity.
                if (!call.isCanceled()) {
                    ErrorManager.hideLoginDialog();
                    showError("Warning " + aid + " not loaded: " + t);
                }
            }
        });
    }

    private void showError(String log) {
        // The detail text goes only to the debug log; the user sees a fixed general message.
        Log.d(TAG, log);
        ErrorManager.showCustomMessageError(this, getString(R.string.error_general_title),
                getString(R.string.error_loading_selected_warning), TAG);
    }

    private void showWarning(WarningModel.Warning warning) {
        if (warning.phenomenaTitle == null) {
            // A warning without a title has it set by convertPhenomenaTitleString before the views
            // are filled.
            CodeOneConstants.convertPhenomenaTitleString(warning, this);
        }
        ((TextView) findViewById(R.id.warning_detail_title)).setText(warning.phenomenaTitle);
        ((TextView) findViewById(R.id.warning_detail_issuer)).setText(getString(R.string.warning_detail_issuer, warning.issuer));
        ((TextView) findViewById(R.id.warning_detail_starts)).setText(getString(R.string.warning_detail_starts, formatDate(warning.starts)));
        ((TextView) findViewById(R.id.warning_detail_ends)).setText(getString(R.string.warning_detail_ends, formatDate(warning.ends)));
        ((TextView) findViewById(R.id.warning_detail_message)).setText(warning.message);
    }

    /**
     * The service's UTC date as local "MM/dd/yyyy hh:mm a"; a missing date reads empty.
     */
    private static String formatDate(String serviceDate) {
        // A string that Util.getDateFromString cannot turn into a Date also reads empty.
        Date date = serviceDate != null ? Util.getDateFromString(serviceDate) : null;
        return date != null ? Util.getFormattedDateString(date) : "";
    }

    @Override
    protected void onDestroy() {
        // Cancelling first sends the pending callback to onFailure with isCanceled true, where it
        // is ignored; the dialog is then closed in case the request was still running.
        if (warningCall != null) warningCall.cancel();
        ErrorManager.hideLoginDialog();
        super.onDestroy();
    }
}
