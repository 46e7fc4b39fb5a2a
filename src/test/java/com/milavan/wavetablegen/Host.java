package com.milavan.wavetablegen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Cordova's part: an activity, the microphone granted, two inputs that give a sine, and the
 * plugin made, started and called as the web page calls it.
 */
final class Host {

	/** The sine's amplitude. */
	static final float LOUD = 0.5f;

	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
	final RecorderPlugin plugin = new RecorderPlugin();

	Host() {
		shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
		shadowOf(activity.getSystemService(AudioManager.class)).setInputDevices(
			List.of(input(0x80000004, "Phone", 1), input(0x80001000, "Desk", 2))
		);
		// Each block takes about 10 ms, as a device blocks until it has the samples.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			long given;

			@Override public int readInFloatArray(float[] samples, int offset, int count, boolean blocking) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int s = 0; s < count; ++s)
					samples[offset + s] = LOUD * (float) Math.sin(given++ / record.getChannelCount() * 0.05);
				return count;
			}
		});
		plugin.privateInitialize(cordova);
	}

	/** An input device of the given internal type, as the system lists it. */
	private static AudioDeviceInfo input(int type, String name, int id) {
		AudioDevicePort port = AudioDevicePort.createForTesting(type, name, "");
		ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
		return new AudioDeviceInfo(port);
	}

	/** Call the action as the web page does. */
	CallbackContext call(String action, Object... args) throws JSONException {
		CallbackContext cb = new CallbackContext();
		if (!plugin.execute(action, new JSONArray(args), cb)) throw new AssertionError(action);
		return cb;
	}

	/** Run the UI and control threads until the check finds something. */
	<T> T await(Supplier<T> check) throws InterruptedException {
		for (int tries = 0; tries < 500; ++tries) {
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(plugin.control.getLooper()).idle();
			T found = check.get();
			if (found != null) return found;
			Thread.sleep(10);
		}
		throw new AssertionError("Nothing came");
	}

	PluginResult result(CallbackContext cb) throws InterruptedException {
		return await(cb.results::poll);
	}

	JSONObject answer(CallbackContext cb) throws Exception {
		return new JSONObject(result(cb).getMessage());
	}

	/** The next message to the listener that holds the key, passing over the others. */
	JSONObject heard(CallbackContext listener, String key) throws Exception {
		JSONObject message;
		do message = answer(listener); while (!message.has(key));
		return message;
	}

	/** Let the audio come for a while, then send the meter. */
	void tick() throws InterruptedException {
		Thread.sleep(200);
		shadowOf(plugin.control.getLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Close the input and end the plugin, as the host does when it goes. */
	void close() throws InterruptedException {
		plugin.onPause(false);
		shadowOf(plugin.control.getLooper()).idle();
		plugin.onDestroy();
	}
}
