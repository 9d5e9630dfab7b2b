/*
 * Handles activity-recognition intents to keep a boolean in-vehicle flag in shared preferences.
 * Each intent's most probable activity is added to a short history, stored as JSON under numbered
 * keys, after entries 150 seconds old or more are dropped; on-foot readings wipe that history. The
 * flag turns true for an in-vehicle reading at 50% confidence or more, or while such a reading
 * remains in the history, and false otherwise. The fields are set at the start of each intent and
 * read by the helpers, which rely on the call order in onHandleIntent.
 */
package com.selnevia.crma.util;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.selnevia.crma.CodeOneConstants;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class DetectionService extends IntentService {
    // Instance variables
    private SharedPreferences prefs, prefsInVehicle;
    /**
     * prefs and prefsEditor hold the history (a count plus numbered entries); prefsInVehicle and
     * its editor hold only the IN_VEHICLE flag.
     */
    private SharedPreferences.Editor prefsEditor, prefsEditorInVehicle;
    /**
     * confidence and activityType describe the intent being handled; count is the stored history
     * size read by getStoredActivityTypes.
     */
    private int confidence, activityType, count;
    /**
     * Mirror of the last flag decided, read only by the log writers.
     */
    private boolean inVehicle = false;

    /**
     * The system creates the service through this no-argument constructor; the string names the
     * worker thread.
     */
    public DetectionService() {
        super("Activity Detection");
    }

    public DetectionService(String name) {
        // Used to name the worker thread, important only for debugging.
        super("Activity Detection");
    }

    /**
     * Intents without recognition data are ignored. History is loaded and pruned before the new
     * reading is stored, so the decision below sees only readings from the last 150 seconds plus
     * the current one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Check whether the Intent contains activity recognition data
        if (ActivityRecognitionResult.hasResult(intent)) {
            // If data is available, then extract the ActivityRecognitionResult from the Intent
            prefs = getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_VEHICLE, DetectionService.MODE_PRIVATE);
            // Both preference files are opened again on every intent, before any helper uses the
            // editors.
            prefsEditor = prefs.edit();
            prefsInVehicle = getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, DetectionService.MODE_PRIVATE);
            prefsEditorInVehicle = prefsInVehicle.edit();

            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            // Get the most probable DetectedActivity
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            // Get the confidence % (probability)
            confidence = mostProbableActivity.getConfidence();

            // Get the type, one of the DetectedActivity constants
            activityType = mostProbableActivity.getType();

            // Check if the recent activity is outdated
            List<Detected> savedActivities = removeOutdatedActivities(getStoredActivityTypes());

            // Remember the activity that just came
            savedActivities = setSavedActivities(savedActivities);

            // Walking, running or generic on-foot readings clear the flag at once, whatever their
            // confidence.
            if (activityType == DetectedActivity.ON_FOOT || activityType == DetectedActivity.RUNNING || activityType == DetectedActivity.WALKING) {
                prefsEditorInVehicle.putBoolean(CodeOneConstants.IN_VEHICLE, false);
                inVehicle = false;
            }
            // Save the in vehicle state when the confidence is 50% or more
            else if (activityType == DetectedActivity.IN_VEHICLE && confidence >= 50) {
                prefsEditorInVehicle.putBoolean(CodeOneConstants.IN_VEHICLE, true);
                inVehicle = true;
            /* Below 50% confidence, check the recently saved activities to determine the state */
            }
            else if (checkLastMinute(savedActivities)){
                // A weak in-vehicle reading or any other type still sets the flag if the pruned
                // history holds a strong in-vehicle reading; e.g. one stored 100 s ago at 70%,
                // then a STILL reading at 90%, gives true.
                prefsEditorInVehicle.putBoolean(CodeOneConstants.IN_VEHICLE, true);
                inVehicle = true;
            }
            else {
                // No in-vehicle reading at 50% or more is in the window, so the flag is cleared.
                prefsEditorInVehicle.putBoolean(CodeOneConstants.IN_VEHICLE, false);
                inVehicle = false;
            }
            // commit writes synchronously, so the flag is stored before the worker thread takes
            // the next intent.
            prefsEditorInVehicle.commit();
        }
    }

    /**
     * Rebuilds the history from keys DETECTED+1 through DETECTED+count, skipping keys that are
     * missing, so the list can be shorter than count; with no stored count the list is empty.
     */
    private List<Detected> getStoredActivityTypes() {
        List<Detected> savedList = new ArrayList<>();
        String value;
        // Same date format as setSavedActivities, so stored times read back.
        Gson gson = new GsonBuilder().setDateFormat("MMM dd, yyyy HH:mm:ss").create();
        count = prefs.getInt(CodeOneConstants.COUNT_STORED, 0);
        for (int i = 1; i <= count; i++) {
            value = prefs.getString(CodeOneConstants.DETECTED + i, null);
            if (value != null) {
                savedList.add(gson.fromJson(value, Detected.class));
            }
        }
        return savedList;
    }

    /**
     * Drops entries aged 150 s or more from both the list and the history store and returns the
     * same list. cnt counts every entry visited, removed or not, so cnt+1 is the entry's position
     * in the loaded list.
     */
    private List<Detected> removeOutdatedActivities(List<Detected> savedList) {
        // Check if the recent activity is not outdated to store the next activity
        ListIterator<Detected> iterator = savedList.listIterator();
        Detected detected;
        Date saved;
        for (int cnt = 0; iterator.hasNext(); cnt++) {
            // remove the outdated activity from the list and SharedPref
            try {
                detected = iterator.next();
                saved = detected.time;

                // Age is in whole seconds: an entry stored 150 s ago is removed, one stored 149 s
                // ago stays.
                if ((getCurrentTime().getTime() - saved.getTime()) / 1000 >= 150) {
                    prefsEditor.remove(CodeOneConstants.DETECTED + (cnt + 1));
                    iterator.remove();
                }
            } catch (Exception ex) {
                if (CodeOneConstants.DEVELOPER_MODE) ex.printStackTrace();

                // An entry that cannot be checked, such as one with no time, is treated as
                // outdated and removed.
                prefsEditor.remove(CodeOneConstants.DETECTED + (cnt + 1));
                iterator.remove();
            }
        }
        // Removals are committed before setSavedActivities rewrites the keys.
        prefsEditor.commit();
        return savedList;
    }

    /**
     * Stores the current reading and returns the list with it appended. In the store the newest
     * reading is always key 1, and older survivors follow from key 2.
     */
    private List<Detected> setSavedActivities(List<Detected> savedList) {
        Gson gson = new GsonBuilder().setDateFormat("MMM dd, yyyy HH:mm:ss").create();
        Detected detected;
        if (activityType == DetectedActivity.ON_FOOT || activityType == DetectedActivity.RUNNING || activityType == DetectedActivity.WALKING) {
            // An on-foot reading wipes the whole history store; afterwards count is 1 and the list
            // holds only this reading.
            prefsEditor.clear().commit();
            detected = new Detected(activityType, confidence, getCurrentTime());
            prefsEditor.putString(CodeOneConstants.DETECTED + "1", gson.toJson(detected));
            prefsEditor.putInt(CodeOneConstants.COUNT_STORED, 1);
            savedList.clear();
        } else {
            // Survivors each move up one key to free key 1: with two survivors they go to keys 2
            // and 3, the new reading to key 1, and count becomes 3.
            for (int i = 0; i < savedList.size(); i++) {
                prefsEditor.putString(CodeOneConstants.DETECTED + (i + 2), gson.toJson(savedList.get(i)));
            }
            detected = new Detected(activityType, confidence, getCurrentTime());
            prefsEditor.putString(CodeOneConstants.DETECTED + "1", gson.toJson(detected));
            prefsEditor.putInt(CodeOneConstants.COUNT_STORED, savedList.size() + 1);
        }
        // The list keeps load order with the newest reading last, while the store puts it at key
        // 1.
        savedList.add(detected);
        prefsEditor.commit();
        return savedList;
    }

    /**
     * Device-local current time, used both to stamp readings and to age them.
     */
    private Date getCurrentTime() {
        return Calendar.getInstance().getTime();
    }

    /**
     * True when any reading in the list is in-vehicle with confidence of 50 or more; an empty list
     * gives false. The list spans up to 150 seconds of readings.
     */
    private boolean checkLastMinute(List<Detected> savedList){
        for (int i = 0; i < savedList.size();i++) {
            if (savedList.get(i).activityType == DetectedActivity.IN_VEHICLE && savedList.get(i).confidence >= 50) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a line with time, confidence, activity label, flag and list size to
     * log_driving_cr.txt. The file goes in the external storage root when it is mounted, otherwise
     * in the app's private files directory. Errors are printed, those from the outer block only in
     * developer mode.
     */
    private void logInVehicle(int confidence, int activityType, boolean inVehicle, int listSize) {
        Date time = Calendar.getInstance().getTime();
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File log = new File(Environment.getExternalStorageDirectory() + File.separator + "log_driving_cr.txt");
                if (!log.exists()) {
                    log.createNewFile();
                }
                if (log.exists()) {
                    // Opened in append mode, so earlier lines are kept.
                    FileWriter logFile = new FileWriter(log, true);
                    BufferedWriter output = new BufferedWriter(logFile);
                    output.newLine();
                    output.append("\n\nTime: " + time + "\t Confidence: " + confidence + "\t Activity: " + activityTypeToString(activityType) + "\t Vehicle: " + inVehicle + "\t ListSize: " + listSize);
                    output.newLine();
                    output.flush();
                    output.close();
                }
            } else {
                try {
                    File log = new File(getFilesDir() + File.separator + "log_driving_cr.txt");
                    if (!log.exists()) {
                        log.createNewFile();
                    }
                    if (log.exists()) {
                        FileWriter logFile = new FileWriter(log, true);
                        BufferedWriter output = new BufferedWriter(logFile);
                        output.newLine();
                        output.append("\n\nTime: " + time + "\t Confidence: " + confidence + "\t Activity: " + activityTypeToString(activityType) + "\t Vehicle: " + inVehicle + "\t ListSize: " + listSize);
                        output.newLine();
                        output.flush();
                        output.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            if (CodeOneConstants.DEVELOPER_MODE) ex.printStackTrace();
        }
    }

    /**
     * Writes one line per entry of detectedActivities to log_activities_cr.txt, with its
     * confidence, label, list index, the current flag and the most probable activity. The storage
     * choice and error handling match logInVehicle.
     */
    private void logProbableActivities(List<DetectedActivity> detectedActivities, DetectedActivity mostProbable) {
        Date time = Calendar.getInstance().getTime();
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File log = new File(Environment.getExternalStorageDirectory() + File.separator + "log_activities_cr.txt");
                if (!log.exists()) {
                    log.createNewFile();
                }
                if (log.exists()) {
                    FileWriter logFile = new FileWriter(log, true);
                    BufferedWriter output = new BufferedWriter(logFile);
                    for (int i = 0; i < detectedActivities.size(); i++) {
                        output.newLine();
                        output.append("\n\nTime: " + time + "\t Confidence: " + detectedActivities.get(i).getConfidence() + "\t Activity: " + activityTypeToString(detectedActivities.get(i).getType()) + "\t Vehicle: " + inVehicle + "\tList: " + i + "\tMost Prob: " + mostProbable);
                        output.newLine();
                    }
                    output.flush();
                    output.close();
                }
            } else {
                try {
                    File log = new File(getFilesDir() + File.separator + "log_activities_cr.txt");
                    if (!log.exists()) {
                        log.createNewFile();
                    }
                    if (log.exists()) {
                        FileWriter logFile = new FileWriter(log, true);
                        BufferedWriter output = new BufferedWriter(logFile);
                        for (int i = 0; i < detectedActivities.size(); i++) {
                            output.newLine();
                            output.append("\n\nTime: " + time + "\t Confidence: " + detectedActivities.get(i).getConfidence() + "\t Activity: " + activityTypeToString(detectedActivities.get(i).getType()) + "\t Vehicle: " + inVehicle + "\tList: " + i + "\tMost Prob: " + mostProbable);
                            output.newLine();
                        }
                        output.flush();
                        output.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            if (CodeOneConstants.DEVELOPER_MODE) ex.printStackTrace();
        }
    }

    /**
     * Maps a DetectedActivity type constant to its name for the log files; value 6 has its own
     * label and any other unmatched value gets the generic one.
     */
    private String activityTypeToString(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return "IN_VEHICLE";
            case DetectedActivity.ON_BICYCLE:
                return "ON_BICYCLE";
            case DetectedActivity.ON_FOOT:
                return "ON_FOOT";
            case DetectedActivity.STILL:
                return "STILL";
            case DetectedActivity.UNKNOWN:
                return "UNKNOWN";
            case DetectedActivity.TILTING:
                return "TILTING";
            case DetectedActivity.RUNNING:
                return "RUNNING";
            case DetectedActivity.WALKING:
                return "WALKING";
            case 6:
                return "Default Case 6";
            default:
                return "Default Case";
        }
    }
}
