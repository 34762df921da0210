// Stand-in for the maker's crash reporter (its library is not to be had): it logs.
package com.smsbackupandroid.lib;

import android.util.Log;

public class ExceptionHandler {

	public ExceptionHandler(Throwable t, String where) {
		Log.e("ExceptionHandler", where, t);
	}
}
