/*
 * Shows the example_activity layout, whose RateView the tests look up by the id rate_view and
 * configure only through its attributes.
 */
package com.ixvofen.ratebolt.example;

import android.app.Activity;
import android.os.Bundle;

import com.ixvofen.ratebolt.R;

/**
 * How an app uses the library: its layout holds a RateView with app: attributes.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_activity);
    }
}
