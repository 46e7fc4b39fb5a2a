// Stands in for Cordova's PluginResult, which cannot run here (see README.md): the members that the
// project and its host call.
package org.apache.cordova;

import java.util.Base64;

import org.json.JSONObject;

/** One result for the web page: its text, and whether more follow on the same callback. */
public class PluginResult {

	public enum Status { OK }

	private final String message;
	private boolean keepCallback;

	public PluginResult(Status status, String message) {
		this.message = message;
	}

	public PluginResult(Status status, JSONObject message) {
		this(status, message.toString());
	}

	/** Bytes go to the page as Base64. */
	public PluginResult(Status status, byte[] data) {
		this(status, Base64.getEncoder().encodeToString(data));
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}

	public String getMessage() {
		return message;
	}
}
