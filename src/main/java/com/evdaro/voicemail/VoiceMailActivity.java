/*
 * Activity that, on each start, places a call to the voicemail URI and then finishes itself.
 */
package com.evdaro.voicemail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class VoiceMailActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("voicemail:"));
		startActivity(intent);
		finish();
	}
}
