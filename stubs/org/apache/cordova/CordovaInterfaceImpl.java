// Stands in for Cordova's CordovaInterfaceImpl, which cannot run here (see README.md): the members
// that the project and its host call.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Does the host's work on its activity, and hands the results back to the plugin that asked. */
public class CordovaInterfaceImpl implements CordovaInterface {

	private final Activity activity;
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	private CordovaPlugin waitingForResult;
	private CordovaPlugin waitingForPermission;

	public CordovaInterfaceImpl(Activity activity) {
		this.activity = activity;
	}

	@Override public Activity getActivity() {
		return activity;
	}

	@Override public ExecutorService getThreadPool() {
		return threadPool;
	}

	@Override public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		waitingForResult = command;
		activity.startActivityForResult(intent, requestCode);
	}

	@Override public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
		waitingForPermission = plugin;
		activity.requestPermissions(new String[] {permission}, requestCode);
	}

	@Override public boolean hasPermission(String permission) {
		return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** The activity's result, which the host's activity receives. */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (waitingForResult != null) waitingForResult.onActivityResult(requestCode, resultCode, intent);
	}

	/** The permission answer, which the host's activity receives. */
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		if (waitingForPermission != null)
			waitingForPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
