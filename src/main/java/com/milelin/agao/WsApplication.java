/*
 * Application subclass whose onCreate only calls the superclass.
 */
package com.milelin.agao;

import android.app.Application;

public class WsApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}

}
