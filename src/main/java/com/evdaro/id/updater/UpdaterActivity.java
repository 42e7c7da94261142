/*
 * An abstract base Activity that prompts the user about an available update. A check thread calls
 * UpdateThreadHandler, which moves to the UI thread and calls showDialog with the forced or
 * optional id. onCreateDialog builds the matching dialog. Its install button clears the update
 * notification and opens ConfigurationActivity.
 */
package com.evdaro.id.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evdaro.id.logger.Logger;

public abstract class UpdaterActivity extends Activity {

    /**
     * Dialog ids for showDialog. onCreateDialog maps 1 to the forced dialog and 2 to the optional
     * one, and returns null for any other id.
     */
    protected static final int DIALOG_FORCE_UPDATE = 1;

    /**
     * Derived from the forced id so the two ids stay distinct (1 and 2).
     */
    protected static final int DIALOG_UPDATE = DIALOG_FORCE_UPDATE + 1;

    private Logger log = Logger.getLogger(UpdaterActivity.class);

	@Override
	protected Dialog onCreateDialog(int id) {
			Dialog dialog = null;
			switch (id) {
				case DIALOG_FORCE_UPDATE:
					dialog = createUpdateDialog(this, true);
					dialog.show();
					break;
				case DIALOG_UPDATE:
					dialog = createUpdateDialog(this, false);
					dialog.show();
					break;
				default:
					break;
			}
			return dialog;
	
	}

	/**
	 * The force flag picks the message text and decides whether a skip button exists. The dialog
	 * is not cancelable, so the back key cannot dismiss it and the user must press a button.
	 */
	private Dialog createUpdateDialog(Context ctx, boolean force) {
		LayoutInflater inflater = getLayoutInflater();
		View dView = inflater.inflate(R.layout.updater_dialog, null);

		TextView tv = (TextView) dView.findViewById(R.id.dialog_body);

		tv.setText(force ? R.string.update_force_dialog_msg : R.string.update_dialog_msg);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The title format string is filled with the application's own label.
		builder.setCancelable(false).setTitle(

		String.format(getString(R.string.update_dialog_title), getString(getApplicationInfo().labelRes)))

		.setView(dView)

		.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				NotificationManager nmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Id 0 is the id UpdaterService posts its update notification under, so choosing
				// install removes that notification.
				nmgr.cancel(0);

				Intent i = new Intent(UpdaterActivity.this, ConfigurationActivity.class);
				i.putExtra("com.evdaro.ce.updater.EXTRA_NO_PROMPT", true);
				startActivity(i);

				dialog.dismiss();
			}
		});

		// add negative button only for dialog not forcing upgrade
		if (!force) {
			// The listener is empty because the button press alone closes the dialog.
			builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}

		return builder.create();
	}
	
    /** this happens on a different thread */
    public class UpdateThreadHandler implements CheckForUpdateThread.UpdateHandler {
        public void execute(String packageName, String versionName, boolean force) {

            log.e("UpdateThreadHandler.execute() ");
            
            // execute runs off the UI thread, so the showDialog call is posted to the UI thread.
            UpdaterActivity.this.runOnUiThread(new Runnable() {

                public void run() {                    
                    if (force) {
                        showDialog(UpdaterActivity.DIALOG_FORCE_UPDATE);
                    } else {
                        showDialog(UpdaterActivity.DIALOG_UPDATE);
                    }
                }
            });

        }

        /**
         * No cleanup is needed here once the check ends.
         */
        public void onFinished() {
            // no-op
        }
    }
}
