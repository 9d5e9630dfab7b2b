/*
 * Runs a ViewPager over the tutorial pages with a single button that advances one page or, on the
 * last page, opens MainActivity in a new, cleared task. The button label is recomputed after each
 * page change and once at start, so it reads done only while the pager is on the final page.
 */
package com.selnevia.crma.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.selnevia.crma.R;
import com.selnevia.crma.adapters.ScreenPageAdapter;

/**
 * First-run tutorial: the pages of ScreenPageAdapter, then the main screen.
 */
public class Tutorial extends AppCompatActivity {

    private ViewPager pager;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        pager = findViewById(R.id.tutorial_pager);
        pager.setAdapter(new ScreenPageAdapter(this));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButton();
            }
        });

        nextButton = findViewById(R.id.tutorial_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLastPage()) {
                    showMainActivity();
                } else {
                    // Moving the pager fires onPageSelected, which updates the button label.
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });
        // onPageSelected is not called for the initial page, so the label is set here; with a
        // one-page adapter it reads done at once.
        updateButton();
    }

    private boolean isLastPage() {
        // The last index is count - 1; with 4 pages, page 3 is the last.
        return pager.getCurrentItem() == pager.getAdapter().getCount() - 1;
    }

    private void updateButton() {
        nextButton.setText(isLastPage() ? R.string.tutorial_done : R.string.tutorial_next);
    }

    /**
     * Clears the task, as account creation does, so Back does not return to the sign-in screens.
     */
    private void showMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
