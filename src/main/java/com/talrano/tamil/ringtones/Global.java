/*
 * Static fields here live for the whole process, so Global.ringtones keeps its contents across
 * screens until something clears it. The two helpers take a Context and keep nothing.
 */
package com.talrano.tamil.ringtones;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * State shared by the list and the player. url is the server's base URL, the one setting; by
 * default it is the server stand-in in stubs/ on this machine.
 */
public class Global {

    public static String url = "http://localhost:8080/";
    public static ArrayList<Model_ringtones> ringtones = new ArrayList<>();
    public static int song_start_min, song_start_sec, song_end_min, song_end_sec, progress;

    public static boolean isNetworkavailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network means no connection, so the check answers false rather than
        // throwing.
        return info != null && info.isConnected();
    }

    /**
     * The dialog is only built and given its message; the caller must call show() and later
     * dismiss it.
     */
    public static ProgressDialog showSpinner(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        return dialog;
    }
}
