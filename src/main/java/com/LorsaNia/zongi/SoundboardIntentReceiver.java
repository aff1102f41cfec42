/*
 * Forwards each broadcast it receives to SoundboardService. It builds an explicit service intent
 * that keeps the action, data and extras, then starts the service.
 */
package com.LorsaNia.zongi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context ctx, final Intent intent)
	{
		final Intent serviceIntent = new Intent(intent.getAction(), intent.getData(), ctx, SoundboardService.class);
		serviceIntent.putExtras(intent);
		ctx.startService(serviceIntent);
	}
}
