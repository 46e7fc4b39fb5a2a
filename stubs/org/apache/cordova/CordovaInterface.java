// Stands in for Cordova's CordovaInterface, which cannot run here (see README.md): the members that
// the project calls.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

/** What the host offers its plugins. */
public interface CordovaInterface {

	Activity getActivity();

	ExecutorService getThreadPool();

	void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

	void requestPermission(CordovaPlugin plugin, int requestCode, String permission);

	boolean hasPermission(String permission);
}
