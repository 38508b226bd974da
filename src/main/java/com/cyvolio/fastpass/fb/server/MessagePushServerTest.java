/*
 * An Android Service that refuses binding, since onBind returns null.
 */
package com.cyvolio.fastpass.fb.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessagePushServerTest extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
