/*
 * Lists the warning types of one alert category, received in the launching intent as a map, and
 * lets the user check any number of them. onCreate sorts the map's "CODE|order" keys by order and
 * splits them into the codes list and a parallel list of display names. It then restores the
 * checks from the "|"-joined string stored under the category key. Each tap hands off to
 * saveSelection, which rebuilds the checked codes from the list, stores them and starts a settings
 * sync.
 */
package com.selnevia.crma.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selnevia.crma.CodeOneConstants;
import com.selnevia.crma.R;
import com.selnevia.crma.util.FireForgetRequests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * One alert category's warning types as a checkable list. The checked codes are saved under the
 * category key, "|"-separated, and synced to the service on every change.
 */
public class PushNotificationsDetail extends AppCompatActivity {

    /**
     * Preference key of the category, taken from the "key" extra; the checked codes are read from
     * and written under it.
     */
    private String key;
    /**
     * Warning codes in display order; index i here is row i of the list, which both restoring and
     * saving rely on.
     */
    private final List<String> codes = new ArrayList<String>();
    private ListView listView;
    private SharedPreferences prefs;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_notifications_detail);

        key = getIntent().getStringExtra("key");
        HashMap<String, String> warnings = (HashMap<String, String>) getIntent().getSerializableExtra("map");
        ((TextView) findViewById(R.id.push_detail_name)).setText(getIntent().getStringExtra("name"));
        ((ImageView) findViewById(R.id.push_detail_icon)).setImageResource(getIntent().getIntExtra("icon", 0));

        // Entries are "CODE|order" -> name, shown by ascending order.
        List<String> entries = new ArrayList<String>(warnings.keySet());
        Collections.sort(entries, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Orders by the numeric part after "|"; for "W1|3" and "W2|1" this gives 3 - 1 =
                // 2, so W2 comes first.
                return Integer.parseInt(lhs.split("\\|")[1]) - Integer.parseInt(rhs.split("\\|")[1]);
            }
        });
        List<String> names = new ArrayList<String>();
        for (String entry : entries) {
            // Codes and names are appended together, so they stay index-aligned with the adapter
            // rows.
            codes.add(entry.split("\\|")[0]);
            names.add(warnings.get(entry));
        }

        listView = findViewById(R.id.push_detail_list);
        // Multiple-choice mode is what lets setItemChecked and isItemChecked track a check per
        // row.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));

        prefs = getSharedPreferences(CodeOneConstants.SHARED_PREFERENCE_FILE, MODE_PRIVATE);
        String saved = prefs.getString(key, null);
        // With nothing saved (null or empty), every row stays unchecked.
        if (!TextUtils.isEmpty(saved)) {
            List<String> selected = Arrays.asList(saved.split("\\|"));
            for (int i = 0; i < codes.size(); i++) {
                // Saved codes that no longer appear in the category are ignored and dropped at the
                // next save.
                listView.setItemChecked(i, selected.contains(codes.get(i)));
            }
        }

        // In multiple-choice mode the row's checked state is toggled before this listener runs, so
        // saveSelection reads the new state.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                saveSelection();
            }
        });
    }

    /**
     * No code checked removes the key, as clearing all does.
     */
    private void saveSelection() {
        List<String> selected = new ArrayList<String>();
        for (int i = 0; i < codes.size(); i++) {
            if (listView.isItemChecked(i)) selected.add(codes.get(i));
        }
        // commit writes synchronously, so the stored selection is on disk before the sync is
        // started.
        prefs.edit().putString(key, selected.isEmpty() ? null : TextUtils.join("|", selected)).commit();
        FireForgetRequests.syncSettings(this);
    }
}
