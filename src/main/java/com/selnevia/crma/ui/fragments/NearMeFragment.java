/*
 * Shows a list of warnings for this device, first from a JSON copy kept in shared preferences and
 * then from a remote service called through Retrofit. While loading, a status panel shows progress
 * and the host window ignores touches; the cache error, no-connection, response and failure paths
 * each hide the panel and clear that flag. A successful response replaces the adapter and the
 * cached JSON. Removing a row sets a static flag, so onPause writes the adapter's current list
 * back under the same preference key. The adapter, editor and flag are static, so clearList works
 * without an instance, but only after some instance has built an adapter.
 */
package com.selnevia.crma.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.DeviceInfo;
import com.selnevia.crma.ErrorManager;
import com.selnevia.crma.R;
import com.selnevia.crma.adapters.WarningListAdapter;
import com.selnevia.crma.ui.WarningDetailActivity;
import com.selnevia.crma.util.RetrofitAdapter;
import com.selnevia.crma.util.WarningModel;
import com.selnevia.crma.widgets.AnimatingRelativeLayout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NearMeFragment extends ListFragment {

    /**
     * Static so clearList can reach it; it holds whichever adapter any instance of this fragment
     * set last.
     */
    private static WarningListAdapter mAdapter;
    /**
     * Assigned in onViewCreated before any adapter can exist, so clearList, which needs a non-null
     * adapter, always finds it set.
     */
    protected static SharedPreferences.Editor prefsEditor;
    protected SharedPreferences prefs;
    /**
     * Marks that the shown list differs from the cache; removal and clearList set it, and onPause
     * saves the list and resets it.
     */
    public static boolean listStateChanged = false;
    private boolean DEVELOPER_MODE = CodeOneConstants.DEVELOPER_MODE;
    private AnimatingRelativeLayout statusRelativeLayout;

    /**
     * Kept so onDestroy and onDetach can cancel a request that is still running.
     */
    private Call<WarningModel> getMyWarningsCall;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        return inflater.inflate(R.layout.activity_nearme_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        statusRelativeLayout = view.findViewById(R.id.status_window);
        statusRelativeLayout.showProgressBar(true);

        // The preferences and editor must exist before getContent, which reads the cached list and
        // later writes through the editor.
        prefs = getActivity().getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        getContent();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    public void getContent() {
        try {
            // The whole window stops taking touch input until a load path clears this flag.
            statusRelativeLayout.show(getString(R.string.please_wait), getString(R.string.loading_warnings_near_you));
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            // A cached list is shown at once so the screen has content while the network request
            // runs; a cache with no warnings list leaves no adapter set.
            String myWarnings = prefs.getString(CodeOneConstants.SP_KEY_SAVED_LIST, null);
            if (myWarnings != null) {
                WarningModel response = new Gson().fromJson(myWarnings, WarningModel.class);
                if (response != null && response.data != null && response.data.warnings != null) {
                    setWarningListAdapter(response);
                }
            }

            initConnection();
            // Registering the list lets a long press on a row open the near_me_delete menu.
            registerForContextMenu(getListView());
        } catch (Exception ex) {
            // Any exception here, such as a JSON parse error, ends loading: the panel hides and
            // touch is restored, and if the throw came before initConnection no request is sent.
            ErrorManager.showCouldNotLoadMyWarningsError(getActivity());
            statusRelativeLayout.hide(true);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }


    private void initConnection() {

        // Without a data connection no request is made; the else branch shows the error and
        // unblocks the window.
        if (DeviceInfo.getDataConnection(getActivity())) {

            new DeviceInfo(getActivity());
            final String uniqueId = DeviceInfo.mUniqueId;

            // Defaults to 0 when never stored, and the response handler treats 0 as a full
            // refresh, so on a first run the list is cleared before new warnings arrive.
            final int last = prefs.getInt("lastWarningId", 0);

            // This string is only logged in developer mode; the request itself is built from
            // separate parameters.
            String url = "Warnings?did=" + uniqueId + "&last=" + last;

            if (DEVELOPER_MODE) Log.d("GET", url);

            // The LA County build asks the state base URI through getMyStateWarnings; every other
            // application uses the default base URI, with the same timestamp, application, device
            // id and last values.
            if (CodeOneConstants.APPLICATION == CodeOneConstants.APPLICATION_LA_COUNTY) {
                getMyWarningsCall = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI_STATE).getMyStateWarnings(
                        CodeOneConstants.getTimestamp(),
                        CodeOneConstants.APPLICATION,
                        uniqueId,
                        last);
            } else {
                getMyWarningsCall = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI).getMyWarnings(
                        CodeOneConstants.getTimestamp(),
                        CodeOneConstants.APPLICATION,
                        uniqueId,
                        last);
            }

            // The callbacks run later on completion, possibly after the user has left this screen.
            getMyWarningsCall.enqueue(new Callback<WarningModel>() {

                @Override
                public void onResponse(Call<WarningModel> call, Response<WarningModel> fullResponse) {
                    WarningModel response = null;

                    if (fullResponse != null && fullResponse.body() != null) {
                        response = fullResponse.body();
                    }

                    // Success needs the HTTP status to equal SUCCESS, a body, a true success flag
                    // and a non-zero body code; anything else goes to the else branch.
                    if (fullResponse != null && fullResponse.code() == CodeOneConstants.SUCCESS &&
                            response != null && response.success && response.code != 0) {

                        // last = 0 represents a full refresh, clear local cache
                        if (last == 0) clearList();

                        // sort new warnings by DateTime descending
                        if (response.data.warnings != null && response.data.warnings.size() != 0) {
                            // Newest first by DateTime; a pair where either side has no DateTime
                            // compares as equal.
                            Collections.sort(response.data.warnings, new Comparator<WarningModel.Warning>() {
                                @Override
                                public int compare(WarningModel.Warning lhs, WarningModel.Warning rhs) {

                                    if (lhs.getDateTime() != null && rhs.getDateTime() != null) {
                                        return rhs.getDateTime().compareTo(lhs.getDateTime());
                                    } else {
                                        return 0;
                                    }
                                }
                            });
                        }

                        // A response whose data carries no warnings list adds nothing.
                        if (response.data.warnings != null) {
                            for (WarningModel.Warning warning : response.data.warnings) {
                                // Audio is dropped from each warning before it is shown or
                                // serialized.
                                if (warning.audio != null) warning.audio = null;

                                // Titles are converted in place before the warning reaches any
                                // adapter.
                                CodeOneConstants.convertPhenomenaTitleString(warning, getActivity());

                                // Each warning is appended to the current adapter, if any;
                                // setWarningListAdapter below then replaces that adapter with one
                                // backed by the sorted response list.
                                if (getListAdapter() != null) {
                                    ((WarningListAdapter) getListAdapter()).add(warning);
                                    ((WarningListAdapter) getListAdapter()).notifyDataSetChanged();
                                }

                                // reset the stored last warning id when a newer warning arrives
                                if (warning.aid > prefs.getInt("lastWarningId", 0)) {
                                    prefsEditor.putInt("lastWarningId", 0);
                                    prefsEditor.commit();
                                }
                            }
                        }

                        if (response.data.warnings != null) {
                            // The new adapter is built on the response's own list, so the shown
                            // rows are exactly this response's warnings.
                            setWarningListAdapter(response);
                        }
                        // add the latest set of warnings to local cache
                        String myWarnings = new Gson().toJson(response, WarningModel.class);
                        // The whole response replaces the saved list, so the next getContent
                        // starts from it.
                        prefsEditor.putString(CodeOneConstants.SP_KEY_SAVED_LIST, myWarnings);
                        prefsEditor.commit();

                    } else if (response == null || response.code != 0) {

                        // Reached when the success test failed and there is either no body or a
                        // non-zero body code; a body with code 0 shows no dialog.
                        if (!isDetached()) {

                            statusRelativeLayout.hide(true);
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                            // This 404 is the code inside the body, not the HTTP status.
                            if (response != null && response.code == 404) {
                                ErrorManager.showCustomMessageError(getActivity(),
                                        getString(R.string.error_general_title),
                                        getString(R.string.error_no_device_id),
                                        null);
                            } else {
                                ErrorManager.showCustomMessageError(getActivity(),
                                        getString(R.string.error_general_title),
                                        getString(R.string.error_loading_warnings),
                                        null);
                            }
                        }
                    }

                    // Runs after every response outcome, including a body code of 0 that showed no
                    // dialog.
                    statusRelativeLayout.hide(true);
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }

                @Override
                public void onFailure(Call<WarningModel> call, Throwable t) {

                    // A cancelled call also arrives here, so UI work is skipped once the fragment
                    // is detached.
                    if (!isDetached()) {
                        statusRelativeLayout.hide(true);
                        // Clearing the window flag and showing a dialog both need a live,
                        // non-finishing activity.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            ErrorManager.showCustomMessageError(getActivity(),
                                    getString(R.string.error_general_title),
                                    getString(R.string.error_loading_warnings),
                                    null);
                        }
                    }
                }
            });
        } else {
            // Offline, the cached list stays visible, and the panel and touch block are removed.
            ErrorManager.showNoConnectivityError(getActivity());
            statusRelativeLayout.hide(true);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    public void onPause() {
        try {
            // Only a changed list is written; the saved model carries just data.warnings, with the
            // other fields left at their defaults.
            if (listStateChanged) {
                WarningModel myWarnings = new WarningModel();
                myWarnings.data = myWarnings.new AlertData();
                // A copy of the adapter's list is serialized, so later adapter changes do not
                // alter what was saved.
                myWarnings.data.warnings = new ArrayList<WarningModel.Warning>(((WarningListAdapter) getListAdapter()).getList());
                String saveList = new Gson().toJson(myWarnings, WarningModel.class);

                prefsEditor.putString(CodeOneConstants.SP_KEY_SAVED_LIST, saveList);
                prefsEditor.commit();

                listStateChanged = false;
            }
        } catch (Exception ex) {
            // Any failure while saving, such as no adapter having been set yet, is reported
            // silently and super.onPause still runs.
            ErrorManager.silentError(getActivity());
        }

        super.onPause();
    }

    public void setWarningListAdapter(WarningModel response) {
        // The static field is updated too, so clearList acts on this new adapter.
        setListAdapter(mAdapter = new WarningListAdapter(getActivity(), response.data.warnings));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Intent intent = new Intent(getActivity(), WarningDetailActivity.class);
        // The detail screen gets the result type as an ordinal, the row position and the warning
        // itself.
        intent.putExtra("type", CodeOneConstants.ResultType.NEARME.ordinal());
        intent.putExtra("position", position);

        Bundle bundle = new Bundle();
        // The row item goes in as a Serializable extra, so the detail screen receives a copy
        // rather than the adapter's object.
        bundle.putSerializable("Warning", (WarningModel.Warning) l.getItemAtPosition(position));
        intent.putExtras(bundle);

        getActivity().startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.near_me_delete, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the position of the row that was long-pressed.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.remove_item:
                // Removal changes only the adapter; the flag defers writing the cache until
                // onPause.
                WarningModel.Warning warning = (WarningModel.Warning) getListAdapter().getItem(info.position);
                ((WarningListAdapter) getListAdapter()).remove(warning);
                ((WarningListAdapter) getListAdapter()).notifyDataSetChanged();
                listStateChanged = true;

                return true;
            default:
                // Other menu items are left for other handlers.
                return false;
        }
    }

    /**
     * Empties the shared adapter and stores null under the saved-list key, which removes that key,
     * so the next getContent finds no cache; with no adapter set it does nothing.
     */
    public static void clearList() {
        if (mAdapter != null) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            prefsEditor.putString(CodeOneConstants.SP_KEY_SAVED_LIST, null);
            prefsEditor.commit();

            // Setting the flag makes onPause save the now empty list under the key again.
            listStateChanged = true;
        }
    }

    @Override
    public void onDestroy() {

        // cancel any running request
        if (getMyWarningsCall != null) getMyWarningsCall.cancel();

        super.onDestroy();
    }

    @Override
    public void onDetach() {

        // Cancelling here and in onDestroy covers whichever runs first; a cancelled Retrofit call
        // reports to onFailure, whose isDetached check skips the UI work.
        super.onDetach();

        // cancel any running request
        if (getMyWarningsCall != null) getMyWarningsCall.cancel();
    }
}
