package com.selnevia.crma;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the terms of use; Back returns to account creation.
 */
public class TermsOfUse extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back gets the default handling, which finishes this activity and shows the screen below.
        setContentView(R.layout.activity_terms_of_use);
    }
}
