// Stands in for Cordova's CallbackContext, which cannot run here (see README.md): the members that
// the project calls, with a queue in place of the web page.
package org.apache.cordova;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/** Answers one call of the web page. */
public class CallbackContext {

	/** The results on their way to the page, read by the host. */
	public final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

	public void sendPluginResult(PluginResult pluginResult) {
		results.add(pluginResult);
	}

	public void success(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void success(byte[] message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}
}
