package com.milavan.wavetablegen;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records from the device's audio inputs into the native library and opens, shares and produces
 * wavetables through {@link TablePlugin}.
 *
 * <p>The app keeps an {@value #ASKED} setting to know whether it has already asked for the
 * {@value #MIC} permission, and opens the app's settings once the system no longer shows its own
 * dialog. It closes the input whenever the app is paused, the chosen input disappears or fails, or
 * the permission is missing.</p>
 */
public class RecorderPlugin extends TablePlugin {

	/** The preference key to show that the app has already asked for the microphone. */
	private static final String ASKED = "askedForMicrophone";

	/** The identifier of the system permission to record from the microphone. */
	private static final String MIC = "android.permission.RECORD_AUDIO";

	/** How often the meter is sent to the interface, in milliseconds. */
	private static final int TICK_MS = 50;

	/** The sample rate asked of the input in frames per second. */
	private static final int RATE = 48000;

	/** The frames read from the input at a time. */
	private static final int BLOCK_FRAMES = 480;

	/** The frames the input buffers, a quarter of a second at {@link #RATE}. */
	private static final int BUFFER_FRAMES = RATE / 20 * 5;

	/** The request code for picking a document to open. */
	private static final int OPEN = 1;

	/** The request code for the microphone permission. */
	private static final int RECORD_AUDIO = 0;

	/** The actions that {@link #onControl(String)} claims. */
	private static final List<String> CONTROL_ACTIONS = Arrays
		.asList("listen", "choose", "ask", "record", "stop", "state");

	/** Load the native recorder library and follow changes to the audio devices. */
	@Override
	protected void pluginInitialize() {
		// The native library is loaded first, so the native methods are bound before anything
		// later in start-up can reach them.
		System.loadLibrary("wtgen_recorder");
		super.pluginInitialize();
		forgetGrants(null);

		devicesChanged = new AudioDeviceCallback() {
			@Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
				guarded("devices", RecorderPlugin.this::update);
			}

			@Override public void onAudioDevicesRemoved(AudioDeviceInfo[] gone) {
				guarded("devices", RecorderPlugin.this::update);
			}
		};
		// Device changes arrive on the control handler, so update runs on the same thread as the
		// meter ticks and posted work.
		audio().registerAudioDeviceCallback(devicesChanged, control);
	}

	@Override protected boolean onControl(String action) {
		return CONTROL_ACTIONS.contains(action);
	}

	@Override protected Body body(String action, JSONArray args, CallbackContext cb) {

		switch(action) {
			case "open":
				return () -> pick(
					cb, OPEN, new Intent(Intent.ACTION_OPEN_DOCUMENT)
						.addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*")
				);
			case "share":
				return () -> share(cb, Uri.parse(args.getString(0)));
			case "produce":
				return () -> cb
					.success(new JSONObject(nativeProduce(args.getInt(0), args.getInt(1), args.getInt(2))));
			case "mark":
				return () -> cb.success(new JSONObject(nativeMark(args.getString(0), args.getInt(1))));
			case "picture":
				return () -> cb.success(new JSONObject(nativePicture(args.getInt(0))));
			case "preview":
				return () -> cb.success(nativePreview(args.getInt(0)));
			case "listen":
				return () -> listen(cb, key(args));
			case "choose":
				return () -> {
					pick = key(args);
					update();
					cb.success(ok());
				};
			case "ask":
				// Asking for a permission and opening the settings both start activities, so this
				// runs on the UI thread.
				return () -> cordova.getActivity().runOnUiThread(() -> guard("ask", cb, () -> {
					cb.success(ask());
				}));
			case "record":
				return () -> cb.success(new JSONObject(nativeRecord()));
			case "stop":
				return () -> cb.success(new JSONObject(nativeStop()));
			default:
				return null;
		}
	}

	/** Complete a document picked for {@link #OPEN}, and leave other requests to the parent. */
	@Override protected JSONObject picked(int request, Uri file) throws JSONException {
		return request == OPEN ? opened(file) : super.picked(request, file);
	}

	/** Load a document from the system picker in the native library. */
	private JSONObject opened(Uri file) throws JSONException {
		return open(file, RecorderPlugin::nativeLoad);
	}

	/** Show the system share sheet for a WAV document. */
	private void share(CallbackContext cb, Uri save) {
		Intent put = new Intent(Intent.ACTION_SEND)
			.setType("audio/x-wav")
			.putExtra(Intent.EXTRA_STREAM, save)
			.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The clip data carries the read grant to the app chosen in the share sheet.
		put.setClipData(ClipData.newRawUri("", save));
		Intent share = Intent.createChooser(put, null);
		cordova.getActivity().runOnUiThread(
			() -> guard(
				"share", cb,
				() -> {
					Io<Void> shown = external(
						"Could not show the share sheet", () -> {
							cordova.getActivity().startActivity(share);
							return null;
						}
					);
					// A failure to show the sheet is returned through success, like every other
					// failure here.
					cb.success(shown.failure != null ? shown.failure : ok());
				}
			)
		);
	}

	/**
	 * Send the inputs and the meter to the callback from now on, asking for the microphone first if
	 * the app never has.
	 */
	private void listen(CallbackContext cb, String pick) throws Exception {
		listener = cb;
		this.pick = pick;
		// This asks on its own only once. After that, only the "ask" action can prompt again.
		if (!cordova.hasPermission(MIC) && !prefs().getBoolean(ASKED, false)) {
			cordova.getActivity().runOnUiThread(() -> guarded("ask", () -> {
				JSONObject said = ask();
				if (!said.getBoolean("ok")) Log.w("WavetablePlugin", said.toString());
			}));
		}
		update();
	}

	/**
	 * Ask for the microphone, or open the app's settings once the system would no longer show its
	 * dialog.
	 */
	private JSONObject ask() throws JSONException {
		Activity ui = cordova.getActivity();
		Io<Void> on;
		boolean request = false;
		// The system dialog is requested the first time, and again whenever it would show a
		// rationale. Otherwise it would no longer appear, so the app's settings are opened
		// instead.
		if (!prefs().getBoolean(ASKED, false)) request = true;
		else if (ui.shouldShowRequestPermissionRationale(MIC)) request = true;
		if (request) {
			// This is saved before the request, so a later ask that shows no rationale goes to the
			// settings.
			prefs().edit().putBoolean(ASKED, true).apply();
			on = external(
				"Could not ask for the microphone", () -> {
					cordova.requestPermission(this, RECORD_AUDIO, MIC);
					return null;
				}
			);
		} else on = external(
			"Could not show the app's settings",
			() -> {
				ui.startActivity(
					new Intent(
						Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.fromParts("package", ui.getPackageName(), null)
					)
				);
				return null;
			}
		);
		return on.failure != null ? on.failure : ok();
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>Refresh the inputs and open or close the microphone for the new permission.</p>
	 */
	@Override public void onRequestPermissionsResult(int request, String[] names, int[] allow) {
		// The result itself is ignored. The update reads the permission again.
		post("permission", this::update);
	}

	@Override public void onDestroy() {
		audio().unregisterAudioDeviceCallback(devicesChanged);
		super.onDestroy();
	}

	/**
	 * List the inputs, open or close the chosen one and tell the interface about the card and any
	 * failure.
	 */
	@Override protected void update() throws JSONException {
		// With no listener and no open input, there is no one to tell, so the inputs are not
		// listed.
		if (listener == null && capture == null) {
			return;
		}

		Io<AudioDeviceInfo[]> ears = external(
			"Could not list the audio inputs",
			() -> audio().getDevices(AudioManager.GET_DEVICES_INPUTS));
		AudioDeviceInfo[] inputs = ears.value != null ? ears.value : new AudioDeviceInfo[0];
		card = inputs(inputs);
		boolean allow = cordova.hasPermission(MIC);
		// This is null when paused, without the permission, or when the native library chose no
		// device. The device lookup throws if the library returns an identifier that was not
		// listed.
		AudioDeviceInfo chosen = paused || !allow || card.isNull("device") ? null : device(inputs, card.getInt("device"));

		// Close the input when nothing should record or another input was chosen.
		if (capture != null && (chosen == null || capture.device.getId() != chosen.getId()))
			stopCapture();

		// A failure is worked out only when no input is open, so a running input keeps the
		// previous value. The permission is checked before a listing failure, and both before
		// opening. An allowed, listed state with nothing chosen clears the failure.
		if (capture == null) {
			JSONObject no = null;
			if (!allow) no = failure("NO_PERMISSION", "Recording needs the microphone permission.");
			else if (ears.failure != null) no = ears.failure;
			else if (chosen != null) no = startCapture(chosen);
			failure = no;
		}

		tellCard();
	}

	/** Hand the inputs to the native library, which answers with the card and the chosen device. */
	private JSONObject inputs(AudioDeviceInfo[] devices) throws JSONException {
		int all = devices.length;
		// These arrays run in parallel, so index c describes the same device in each. A missing
		// product name becomes an empty string.
		int[] ids = new int[all];
		int[] kinds = new int[all];
		String[] names = new String[all];
		for (int c = 0; c < all; ++c) {
			ids[c] = devices[c].getId();
			kinds[c] = devices[c].getType();
			CharSequence title = devices[c].getProductName();
			names[c] = title != null ? title.toString() : "";
		}
		return new JSONObject(nativeInputs(ids, kinds, names, pick));
	}

	/** Find the listed input with the given identifier. */
	private static AudioDeviceInfo device(AudioDeviceInfo[] inputs, int id) {
		for (AudioDeviceInfo c : inputs) if (c.getId() == id) return c;
		throw new IllegalStateException("No input " + id + " was listed");
	}

	/**
	 * Open the given input in stereo floating point with a buffer of {@link #BUFFER_FRAMES} frames
	 * and start reading from it, or return why that failed.
	 */
	private JSONObject startCapture(AudioDeviceInfo device) throws JSONException {
		AudioFormat format = new AudioFormat.Builder()
			.setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
			.setSampleRate(RATE)
			.setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build();
		int source = source();
		// The buffer is 48000 / 20 * 5 = 12000 frames, or a quarter second. Stereo float frames
		// take 8 bytes, so this asks for 96000 bytes.
		Io<AudioRecord> opened = external(
			"Could not open the input",
			() -> new AudioRecord.Builder().setAudioSource(source).setAudioFormat(format)
				.setBufferSizeInBytes(BUFFER_FRAMES * format.getFrameSizeInBytes()).build()
		);
		if (opened.failure != null) return opened.failure;
		AudioRecord record = opened.value;
		JSONObject failed = null;
		if (record.getState() == AudioRecord.STATE_INITIALIZED) failed = startOn(record, device);
		else failed = failure("IO", "The input could not be opened.");
		// A record that was built but could not start is released here rather than kept.
		if (failed != null) {
			record.release();
			return failed;
		}

		// The library is set up with the rate and channels the record reports, not the constants
		// asked for.
		nativeBegin(record.getSampleRate(), record.getChannelCount());
		// The capture is assigned before its thread starts, so the thread's failure posts can
		// compare against it.
		capture = new Capture(record, device);
		capture.start();
		control.postDelayed(ticker, TICK_MS);
		return null;
	}

	/** Route the record to the device and start it, or return why that failed. */
	private static JSONObject startOn(AudioRecord record, AudioDeviceInfo device)
		throws JSONException {
		Io<Boolean> yes = external(
			"Could not choose the input",
			() -> record.setPreferredDevice(device)
		);
		if (yes.failure != null) return yes.failure;
		if (!yes.value) return failure("IO", "The input could not be chosen.");
		Io<Void> on = external("Could not start the input", () -> {
			record.startRecording();
			return null;
		});
		if (on.failure != null) return on.failure;
		if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
			return failure("IO", "The input did not start.");
		return null;
	}

	/** Use the unprocessed source where the device supports it, else voice recognition. */
	private int source() throws JSONException {
		Io<String> has = external(
			"Could not ask for an unprocessed input",
			() -> audio().getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED)
		);
		if (has.failure != null) Log.w("WavetablePlugin", has.failure.toString());
		// A null value from a failed lookup also falls back to voice recognition.
		return "true".equals(has.value)
			? MediaRecorder.AudioSource.UNPROCESSED : MediaRecorder.AudioSource.VOICE_RECOGNITION;
	}

	/** Stop the meter, close the input and send the last meter. */
	private void stopCapture() throws JSONException {
		Capture ending = capture;
		if (ending == null) {
			return;
		}
		// The field is cleared first, so a failure posted late by the ending thread finds another
		// capture or none, and does nothing.
		capture = null;
		control.removeCallbacks(ticker);
		// The native library is ended only after the thread has been joined, so no push can follow
		// the end.
		ending.finish();
		nativeEnd();
		meter();
	}

	/** Close the input after a failed read, unless another capture has taken its place. */
	private void readFailed(Capture capture, int received) throws JSONException {
		// A failure from a capture that has already been replaced or stopped is ignored.
		if (this.capture != capture) return;
		stopCapture();
		failure = failure("IO", "The input stopped (error " + received + ").");
		tellCard();
	}

	/** Send the meter and schedule the next one. */
	private void tick() {
		guarded(
			"meter", () -> {
				meter();
				// The next tick is posted only after the meter succeeds, so a throwing meter stops
				// the ticks.
				control.postDelayed(ticker, TICK_MS);
			}
		);
	}

	/** Send the meter and keep the screen on only while the native library is taking a sample. */
	private void meter() {
		tell(nativeMeter());
		boolean taking = nativeTaking();
		// Window flags change only when the state flips, and only on the UI thread.
		if (taking == screenOn) return;
		screenOn = taking;
		cordova.getActivity().runOnUiThread(
			taking ? () -> cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) : () -> cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		);
	}

	/** Tell the interface the card with the current failure, if any. */
	private void tellCard() throws JSONException {
		// This writes into the card itself, so "failure" is always present, as JSONObject.NULL
		// when there is none.
		tell((failure != null ? card.put("failure", failure) : card.put("failure", JSONObject.NULL)).toString());
	}

	/** The activity's private preferences. */
	private SharedPreferences prefs() {
		return cordova.getActivity().getPreferences(Context.MODE_PRIVATE);
	}

	/** The first argument, or null when it is missing or null. */
	private static String key(JSONArray args) throws JSONException {
		return args.isNull(0) ? null : args.getString(0);
	}

	private Capture capture;
	private JSONObject card;
	private JSONObject failure;
	private String pick;
	private AudioDeviceCallback devicesChanged;
	private boolean screenOn;
	private final Runnable ticker = this::tick;

	/** Reads blocks from the input and pushes them to the native library. */
	private final class Capture extends Thread {
		final AudioRecord record;
		final AudioDeviceInfo device;
		private volatile boolean running;

		Capture(AudioRecord record, AudioDeviceInfo device) {
			super("wtgen-audio");
			this.record = record;
			this.device = device;
			running = true;
		}

		@Override public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			// Stereo gives 2 * 480 = 960 floats, or 10 ms at 48000 frames per second.
			float[] samples = new float[record.getChannelCount() * BLOCK_FRAMES];
			try {
				while (running) {
					// The count is in floats across all channels, not frames, and it is passed to
					// the library as is.
					int available = record.read(samples, 0, samples.length, AudioRecord.READ_BLOCKING);
					if (available < 0) {
						// A failed read only matters while the input should still be running.
						if (running) post("read", () -> readFailed(this, available));
						return;
					}

					nativePush(samples, available);
				}
			} catch (Throwable caught) {
				Log.e("WavetablePlugin", "capture", caught);
				bug(caught);
				post(
					"capture",
					() -> {
						if (capture == this) stopCapture();
					}
				);
			}
		}

		/** Stop the input, wait for the thread to end and release the record. */
		void finish() throws JSONException {
			// Running is cleared before stop, so the read that stop ends is not reported as a
			// failure.
			running = false;
			Io<Void> stopped = external("Could not stop the input", () -> {
				record.stop();
				return null;
			});
			if (stopped.failure != null) Log.w("WavetablePlugin", stopped.failure.toString());
			boolean interrupted = false;
			// The join is retried after interruptions, so the record is released only once no read
			// can touch it.
			while (isAlive()) try {
				join();
			} catch (InterruptedException e) {
				interrupted = true;
			}
			// Restore the interrupt that was swallowed while waiting.
			if (interrupted) currentThread().interrupt();
			record.release();
		}
	}

	private static native void nativeBegin(int rate, int channels);

	private static native void nativeEnd();

	private static native String nativeInputs(
		int[] ids, int[] kinds, String[] names,
		String pick
	);

	private static native String nativeLoad(int fd, String path);

	private static native String nativeMark(String key, int frames);

	private static native String nativeMeter();

	private static native String nativePicture(int count);

	private static native byte[] nativePreview(int count);

	private static native String nativeProduce(int kind, int bits, int frames);

	private static native void nativePush(float[] samples, int count);

	private static native String nativeRecord();

	private static native String nativeStop();

	private static native boolean nativeTaking();
}
