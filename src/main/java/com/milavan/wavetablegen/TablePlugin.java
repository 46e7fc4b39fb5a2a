package com.milavan.wavetablegen;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs each action of a plugin on the control thread or the thread pool, answers every failure
 * through success, and picks and opens documents for the plugins of the app.
 */
public abstract class TablePlugin extends CordovaPlugin {

	/** The work of an action, of posted work and of guards. */
	interface Body {
		void run() throws Exception;
	}

	/** Reads an open document in the native library and answers with JSON. */
	interface Loader {
		String load(int fd, String path);
	}

	/** What a call outside the app gave, or why it failed. */
	static final class Io<T> {
		T value;
		JSONObject failure;
	}

	/** Runs the control actions and posted work one after another. */
	protected Handler control;
	protected CallbackContext listener;
	protected boolean paused;
	private HandlerThread thread;
	private CallbackContext picking;

	/** Whether the action runs on the control thread rather than the thread pool. */
	protected abstract boolean onControl(String action);

	/** The work of an action, or null when the plugin has no such action. */
	protected abstract Body body(String action, JSONArray args, CallbackContext cb);

	@Override protected void pluginInitialize() {
		thread = new HandlerThread("wtgen-control");
		thread.start();
		control = new Handler(thread.getLooper());
	}

	@Override public void onDestroy() {
		thread.quitSafely();
	}

	/** Run the action on its thread, answering false when there is no such action. */
	@Override public boolean execute(String action, JSONArray args, CallbackContext cb) {
		Body body = body(action, args, cb);
		// The state has no body of its own: it sends the card again.
		if (body == null && "state".equals(action)) body = () -> {
			update();
			cb.success(ok());
		};
		if (body == null) return false;
		Body run = body;
		if (onControl(action)) control.post(() -> guard(action, cb, run));
		else cordova.getThreadPool().execute(() -> guard(action, cb, run));
		return true;
	}

	@Override public void onPause(boolean multitasking) {
		post("pause", () -> {
			paused = true;
			update();
		});
	}

	@Override public void onResume(boolean multitasking) {
		post("resume", () -> {
			paused = false;
			update();
		});
	}

	/** Tell the listener the state of the plugin, which has none here. */
	protected void update() throws JSONException {}

	/** Send a message to the listener, if any, keeping its callback for more. */
	protected void tell(String message) {
		CallbackContext to = listener;
		if (to == null) return;
		PluginResult result = new PluginResult(PluginResult.Status.OK, message);
		result.setKeepCallback(true);
		to.sendPluginResult(result);
	}

	/** Tell the listener about an unexpected failure. */
	protected void bug(Throwable caught) {
		try {
			tell(failure("BUG", String.valueOf(caught)).toString());
		} catch (Throwable lost) {
			Log.e("WavetablePlugin", "bug", lost);
		}
	}

	/** Run the body, telling the listener if it fails. */
	protected void guarded(String name, Body body) {
		try {
			body.run();
		} catch (Throwable caught) {
			Log.e("WavetablePlugin", name, caught);
			bug(caught);
		}
	}

	/** Run the body, answering the callback if it fails. */
	protected void guard(String name, CallbackContext cb, Body body) {
		try {
			body.run();
		} catch (Throwable caught) {
			Log.e("WavetablePlugin", name, caught);
			guarded(name, () -> cb.success(failure("BUG", String.valueOf(caught))));
		}
	}

	/** Run the body later on the control thread. */
	protected void post(String name, Body body) {
		control.post(() -> guarded(name, body));
	}

	/** Make a call outside the app, keeping its exception as an IO failure. */
	static <T> Io<T> external(String what, Callable<T> call) throws JSONException {
		Io<T> io = new Io<>();
		try {
			io.value = call.call();
		} catch (Exception caught) {
			io.failure = failure("IO", what + ": " + caught);
		}
		return io;
	}

	static JSONObject failure(String code, String message) throws JSONException {
		return new JSONObject().put("ok", false).put("code", code).put("message", message);
	}

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("ok", true);
	}

	AudioManager audio() {
		return (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
	}

	/** Start the intent for a result on the UI thread, and answer the callback when it comes. */
	protected void pick(CallbackContext cb, int request, Intent intent) {
		picking = cb;
		cordova.getActivity().runOnUiThread(
			() -> guard("pick", cb, () -> cordova.startActivityForResult(this, intent, request))
		);
	}

	@Override public void onActivityResult(int request, int result, Intent intent) {
		CallbackContext cb = picking;
		Uri file = intent != null ? intent.getData() : null;
		cordova.getThreadPool().execute(() -> guard("picked", cb, () -> cb.success(
			file != null ? picked(request, file) : failure("CANCELLED", "Nothing was picked.")
		)));
	}

	protected JSONObject picked(int request, Uri file) throws JSONException {
		return failure("REQUEST", "Nothing handles request " + request + ".");
	}

	/**
	 * Keep a read grant on the document, forget the others, and load it with the loader, which
	 * answers with JSON.
	 */
	protected JSONObject open(Uri file, Loader loader) throws JSONException {
		ContentResolver resolver = cordova.getActivity().getContentResolver();
		Io<ParcelFileDescriptor> opened = external("Could not open the document", () -> {
			resolver.takePersistableUriPermission(file, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			return resolver.openFileDescriptor(file, "r");
		});
		if (opened.failure != null) return opened.failure;
		forgetGrants(file);
		try {
			return new JSONObject(loader.load(opened.value.getFd(), file.toString()));
		} finally {
			external("Could not close the document", () -> {
				opened.value.close();
				return null;
			});
		}
	}

	/** Release every persisted document grant but the one to keep, which may be null. */
	protected void forgetGrants(Uri keep) {
		ContentResolver resolver = cordova.getActivity().getContentResolver();
		for (UriPermission grant : resolver.getPersistedUriPermissions())
			if (!grant.getUri().equals(keep))
				resolver.releasePersistableUriPermission(grant.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}
}
