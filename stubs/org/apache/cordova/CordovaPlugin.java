// Stands in for Cordova's CordovaPlugin, which cannot run here (see README.md): the members that the
// project and its host call.
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/** A plugin that the web page calls through {@link #execute}. */
public class CordovaPlugin {

	/** The host that made the plugin. */
	public CordovaInterface cordova;

	/** Keep the host and start the plugin, as the host does once after making it. */
	public final void privateInitialize(CordovaInterface cordova) {
		this.cordova = cordova;
		pluginInitialize();
	}

	protected void pluginInitialize() {}

	/** Run an action for the page, answering false for an action that the plugin has not. */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
		throws JSONException {
		return false;
	}

	public void onPause(boolean multitasking) {}

	public void onResume(boolean multitasking) {}

	public void onDestroy() {}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
