/*
 * Starts the app by placing a Ringtones fragment in the activity's content view when the activity
 * is first created.
 */
package com.talrano.tamil.ringtones;

import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: shows the Ringtones fragment. Ringtones.loaddata fetches on the main thread, so
 * StrictMode lets it use the network there.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        // On recreation the fragment manager restores the earlier fragment, so replacing again
        // would throw that one away for a new Ringtones.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Ringtones()).commit();
        }
    }
}
