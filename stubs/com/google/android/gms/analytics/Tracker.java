// Stand-in for the analytics library's tracker: no analytics service runs here, so each event
// it is sent goes to the log under the tag "Tracker".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        Log.i("Tracker", hit.get("category") + " " + hit.get("action"));
    }
}
