/*
 * Application startup sets up logging and schedules the update-check alarm to run immediately on
 * each process start.
 */
package com.evdaro.voicemail;

import android.app.Application;

import com.evdaro.id.logger.Logger;
import com.evdaro.id.updater.UpdaterService;

public class VMApplication extends Application {
	@Override
	public void onCreate()
	{
		super.onCreate();
		Logger.initialize(this);
		UpdaterService.schedule(this, true);
	}
}
