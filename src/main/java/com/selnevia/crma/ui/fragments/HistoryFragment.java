/*
 * Lets the user pick a past date and a range, then fetches historical warnings for the warning
 * sections saved in shared preferences and shows them on a map. onViewCreated sets up the date
 * picker, which writes each change into searchDate, and the search button, which checks that date
 * before calling startSearch. startSearch builds a comma-separated config from preferences, shows
 * a progress dialog and enqueues a Retrofit call held in historyCall. Its callback either swaps
 * the content frame for a map fragment or shows an error. onDestroy and onDetach cancel any
 * pending call.
 */
package com.selnevia.crma.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selnevia.crma.AccountManager;
import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.ErrorManager;
import com.selnevia.crma.Host.MyMapFragment;
import com.selnevia.crma.R;
import com.selnevia.crma.util.RetrofitAdapter;
import com.selnevia.crma.util.Util;
import com.selnevia.crma.util.WarningModel;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryFragment extends Fragment {

	/**
	 * Date the search uses. It starts three days before now and is replaced on each picker change,
	 * so a search without touching the picker uses that default.
	 */
	private Calendar searchDate;
	private String searchDateString;
	private String selectedRange;
	private Spinner mSpinner;
	/**
	 * Pending history request, kept so the lifecycle methods can cancel it.
	 */
	private Call<WarningModel> historyCall;
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_history_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		// startSearch reads these preferences, so they must be set before any button click.
		prefs = getActivity().getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
		DatePicker datePicker = view.findViewById(R.id.datePickerHistory);
		try{
			// Setting the week number colour can throw or be missing on some platform levels,
			// which is why NoSuchMethodError is caught too; a failure is only logged in developer
			// mode.
			datePicker.getCalendarView().setWeekNumberColor(ContextCompat.getColor(getActivity(), R.color.black));
		}
		catch(Exception | NoSuchMethodError e){
			if (CodeOneConstants.DEVELOPER_MODE) e.printStackTrace();
		}
		// Only tablets keep the calendar view shown.
		if(!getResources().getBoolean(R.bool.tablet)) datePicker.setCalendarViewShown(false);

		Calendar cal = Calendar.getInstance();
		// Default is three days back; if today is the 10th, the picker opens on the 7th.
		cal.add(Calendar.DAY_OF_MONTH, -3);
		searchDate = cal;
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				try {
					// The new Calendar starts from now, so after setting year, month and day it
					// keeps the current time of day.
					Calendar searchDate = Calendar.getInstance();
					searchDate.set(year, monthOfYear, dayOfMonth);
					HistoryFragment.this.searchDate = searchDate;
				} catch (Exception e) {
					if (CodeOneConstants.DEVELOPER_MODE)
						e.printStackTrace();
				}
			}
		});

		mSpinner = view.findViewById(R.id.spinner1);
		// Preselects the third spinner entry as the default range.
		mSpinner.setSelection(2);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Calendar minCal = Calendar.getInstance();
			minCal.add(Calendar.MONTH, -3);
			// The picker only allows dates from three months ago up to now.
			datePicker.setMinDate(minCal.getTimeInMillis());
			datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
			try{
				datePicker.getCalendarView().setShowWeekNumber(false);
			}
			catch(Exception e){
				if (CodeOneConstants.DEVELOPER_MODE) e.printStackTrace();
			}
		}

        view.findViewById(R.id.searchHistoryButton).setOnClickListener(
        	new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The date string and range are captured at click time; startSearch and the
					// response handler both read them.
					searchDateString = Util.getFormattedDateString(searchDate.getTimeInMillis());
					selectedRange = (String)mSpinner.getSelectedItem();

					Calendar beforeSearchDate = Calendar.getInstance();
					// Day count from Util.daysBetween between the click moment and the chosen
					// date; above 90 the search is refused.
					long diff = Util.daysBetween(beforeSearchDate, searchDate);
					if(diff>90){
						ErrorManager.showCustomMessageError(getActivity(), getString(R.string.error_invalid_date), getString(R.string.error_over_90_days_old), null);
					}
					else if(searchDate.after(beforeSearchDate) || searchDate.equals(beforeSearchDate)){
						// Dates at or after the click moment are refused as future dates, so only
						// earlier ones reach startSearch.
						ErrorManager.showCustomMessageError(getActivity(), getString(R.string.error_invalid_date), getString(R.string.error_cannot_future_dates), null);
					}
					else{
						 startSearch();
					}
				}
			}
        );
		super.onViewCreated(view, savedInstanceState);
	}

	private void startSearch(){
		String config = "";

		// Skips "community" and appends each non-empty stored section, adding a comma only between
		// entries. Sections "a|b" and "c" give "a|b,c", and the pipe replacement below turns that
		// into "a,b,c".
		for (String key : CodeOneConstants.SP_KEYS_WARNIGS) {
			if(!key.equals("community")) {
				String section = prefs.getString(key, null);
				if (!config.equals("") && !TextUtils.isEmpty(section)) {
					config += ",";
				}
				if (section != null && !TextUtils.isEmpty(section)) {
					config += section;
				}
			}
		}
		config = config.replace('|', ',');

		//check the config is not empty
		if(!TextUtils.isEmpty(config)){
			// The progress dialog is shown before the request, and each callback branch hides it
			// again.
			ErrorManager.showLoginDialog(getActivity(), getResources().getString(R.string.one_moment_please),
					getResources().getString(R.string.search_historical_warnings));
			// When this check passes, the state base URI is used and an extra "LAC" argument is
			// sent; otherwise the default base URI is used without it.
			if("crma" == CodeOneConstants.APPLICATION_LA_COUNTY){
				historyCall = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI_STATE).getHistoryWarnings(CodeOneConstants.getTimestamp(),
						CodeOneConstants.APPLICATION, searchDateString, config, selectedRange, "LAC");
			}
			else{
				historyCall = RetrofitAdapter.getRetroInterface(CodeOneConstants.MOBILE_SERVICE_BASE_URI).getHistoryWarnings(CodeOneConstants.getTimestamp(),
						CodeOneConstants.APPLICATION, searchDateString, config, selectedRange);
			}

			historyCall.enqueue(new Callback<WarningModel>() {
				@Override
				public void onResponse(Call<WarningModel> call, Response<WarningModel> response) {
					if (response != null && response.body() != null
							&& response.body().code == CodeOneConstants.SUCCESS) {
						WarningModel model = response.body();
						// A non-empty list builds a map fragment with the history flag, the date
						// string and the whole model. It replaces the content frame and is added
						// to the back stack, so Back returns here.
						if (model.data.warnings.size() > 0) {
							MyMapFragment mapFragment = new MyMapFragment();
							Bundle bundle = new Bundle();
							bundle.putBoolean(CodeOneConstants.SP_KEY_LOAD_HISTORY, true);
							bundle.putString(CodeOneConstants.SP_KEY_LOAD_DATE, searchDateString);
							bundle.putSerializable("Warnings", model);
							mapFragment.setArguments(bundle);

							FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
							transaction.replace(R.id.content_frame, mapFragment);
							transaction.addToBackStack(null);
							transaction.commit();
							ErrorManager.hideLoginDialog();
						} else {
							ErrorManager.showCustomMessageError(getActivity(), getString(R.string.error_no_results), getString(R.string.error_no_warnings_for_date), null);
							ErrorManager.hideLoginDialog();
						}
					} else {
						// A non-success code or an empty body ends the search with an error.
						ErrorManager.hideLoginDialog();
						ErrorManager.showRequestCouldNotBeCompletedAtThisTimeError(getActivity(), null);
					}
				}

				@Override
				public void onFailure(Call<WarningModel> call, Throwable e) {
					// An OutOfMemoryError while handling the response is reported as too many
					// results instead of the generic failure.
					if(e instanceof OutOfMemoryError){
						ErrorManager.showCustomMessageError(getActivity(), getString(R.string.error_title_too_many_results), getString(R.string.error_too_many_results), null);
						ErrorManager.hideLoginDialog();
					} else {
						ErrorManager.hideLoginDialog();
						ErrorManager.showRequestCouldNotBeCompletedAtThisTimeError(getActivity(), null);
					}
				}
			});
		}
		else{
			// With an empty config the message depends on the subscription. A valid, subscribed
			// user simply selected no warning sections; anyone else is told history needs a
			// subscription.
			if (AccountManager.SubscriptionManager.isSubscriptionValid(getActivity()) && AccountManager.SubscriptionManager.getSubscribed(getActivity())) {
				ErrorManager.showCustomMessageError(getActivity(), getString(R.string.error_nothing_to_show), getString(R.string.error_no_warnings_select), null);
			} else {
				ErrorManager.showCustomMessageError(getActivity(), getString(R.string.error_general_title), getString(R.string.error_history_no_subscription), null);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (historyCall != null) {
			historyCall.cancel();
		}
		super.onDestroy();
	}

    @Override
    public void onDetach() {
        super.onDetach();
        // The call is also cancelled here, so a pending request is stopped by whichever of detach
        // or destroy runs first.
        if (historyCall != null) {
            historyCall.cancel();
        }
    }
}
