package com.selnevia.crma.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selnevia.crma.CodeOneConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ids of pushed warnings not yet opened, kept in the app's preferences as "id|id|...".
 */
public class PushQueue {

    public static void add(Context context, String id) {
        List<String> ids = getList(context);
        // Duplicate ids are ignored, so the count is of distinct warnings.
        if (!ids.contains(id)) {
            ids.add(id);
            save(context, ids);
        }
    }

    public static int getUnconsumedCount(Context context) {
        return getList(context).size();
    }

    public static List<String> getList(Context context) {
        String queue = getPrefs(context).getString(CodeOneConstants.SP_KEY_PUSH_QUEUE, "");
        // TextUtils.split gives an empty array for "", so an empty queue yields an empty list; the
        // copy makes it mutable for add.
        return new ArrayList<>(Arrays.asList(TextUtils.split(queue, "\\|")));
    }

    /**
     * Empties the queue once the screen opened from a notification has shown its warnings.
     */
    public static void consume(Context context) {
        save(context, new ArrayList<String>());
    }

    private static void save(Context context, List<String> ids) {
        // An id must not contain "|", or it would read back as two ids.
        getPrefs(context).edit().putString(CodeOneConstants.SP_KEY_PUSH_QUEUE, TextUtils.join("|", ids)).commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
    }
}
