/*
 * An UpdaterActivity subclass that, once super.onCreate has run, starts a CheckForUpdateThread
 * with a new UpdateThreadHandler; UpdaterActivityTest opens it to get the update prompt.
 */
package com.evdaro.id.updater;

import android.os.Bundle;

/** The README's example: an app's own activity that checks for updates when it opens. */
public class UpdateCheckActivity extends UpdaterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new CheckForUpdateThread(new UpdateThreadHandler(), this).start();
    }
}
