/*
 * Broadcast receiver that handles only the service-deinit action, passing its "delay" extra (0
 * when absent) and the owning service to SipService.deinit.
 */
package com.jaltelin.tunnel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DeinitReceiver extends BroadcastReceiver {
	final SipService service;
	DeinitReceiver(SipService service) {
		this.service = service;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		if ("com.jaltelin.tunnel.service.SERVICE_DEINIT".equals(intent.getAction())) {
			SipService.deinit(service, intent.getIntExtra("delay", 0));
		}
	}
}
