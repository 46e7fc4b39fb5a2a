/*
 * Calls each action as the page does through a fresh host per test, which runs the UI and control
 * loopers and waits on the callback queues. A sound reaches the plugin by writing a small WAV file
 * to the cache and handing its URI back as the picker's result, so open takes the full pick and
 * onActivityResult path.
 */
package com.milavan.wavetablegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job of the plugin, called as the web page calls it. The native library keeps its sound for
 * the whole run, so the tests run by name and the one that first finds no sound comes before
 * those that make one.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecorderPluginTest {

	/** Four frames whose means are 0.25, -0.5, 0.25 and 0.5. */
	private static final short[] SOUND = {16384, 0, -16384, -16384, 8192, 8192, 0, 32767};

	private final Host host = new Host();

	@After public void close() throws Exception {
		host.close();
	}

	/** Write a 16-bit stereo WAV file of the samples at 8000 frames per second and open it. */
	private JSONObject open(short... samples) throws Exception {
		// 44 bytes of header, then 2 bytes per sample; the RIFF size counts all but the first 8
		// bytes, hence 36 plus the data.
		ByteBuffer file = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
		// PCM, 2 channels, 8000 frames a second, 32000 bytes a second (8000 frames of 4 bytes),
		// 4-byte blocks, 16-bit samples.
		file.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16)
			.putShort((short) 1).putShort((short) 2).putInt(8000).putInt(32000).putShort((short) 4)
			.putShort((short) 16).put("data".getBytes()).putInt(2 * samples.length);
		for (short sample : samples) file.putShort(sample);
		File sound = new File(host.activity.getCacheDir(), "sound.wav");
		Files.write(sound.toPath(), file.array());
		return pick(new Intent().setData(Uri.fromFile(sound)));
	}

	/** Call open, and answer the system picker with the result. */
	private JSONObject pick(Intent result) throws Exception {
		CallbackContext cb = host.call("open");
		// pick starts the picker through runOnUiThread, so await idles the main looper until the
		// request shows up.
		Intent picker = host.await(() -> shadowOf(host.activity).getNextStartedActivityForResult()).intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		// CordovaInterfaceImpl hands this to the plugin that started the picker; a null intent
		// leads to CANCELLED without calling picked.
		host.cordova.onActivityResult(1, Activity.RESULT_OK, result);
		return host.answer(cb);
	}

	@Test public void askRequestsTheMicrophoneThenOpensTheSettings() throws Exception {
		assertTrue(host.answer(host.call("ask")).getBoolean("ok"));
		assertEquals(
			"android.permission.RECORD_AUDIO",
			shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]
		);
		assertTrue(host.answer(host.call("ask")).getBoolean("ok"));
		assertEquals(
			Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			shadowOf(host.activity).getNextStartedActivity().getAction()
		);
	}

	@Test public void chooseSwitchesTheInputAndClosesAGoneOne() throws Exception {
		CallbackContext ear = host.call("listen");
		assertEquals(1, host.heard(ear, "inputs").getInt("device"));
		assertTrue(host.answer(host.call("choose", "11:Desk")).getBoolean("ok"));
		JSONObject card = host.heard(ear, "inputs");
		assertEquals(2, card.getInt("device"));
		assertTrue(card.isNull("failure"));
		// A key naming no listed input is expected to close the input: first an empty meter, then
		// a card with no device.
		host.call("choose", "11:Gone");
		assertEquals(0, host.heard(ear, "levels").getJSONArray("levels").length());
		assertTrue(host.heard(ear, "inputs").isNull("device"));
	}

	@Test public void listenSendsTheCardAndTheMeter() throws Exception {
		CallbackContext ear = host.call("listen");
		JSONObject card = host.heard(ear, "inputs");
		assertEquals("15:Phone", card.getJSONArray("inputs").getJSONObject(0).getString("key"));
		assertEquals(2, card.getJSONArray("inputs").length());
		assertEquals(1, card.getInt("device"));
		host.tick();
		JSONArray levels = host.heard(ear, "levels").getJSONArray("levels");
		assertEquals(2, levels.length());
		assertEquals(Host.LOUD, levels.getDouble(1), 0.01);
	}

	@Test public void makeTableNeedsASoundThenPreviewsIt() throws Exception {
		// With no sound yet produce fails with NO_SOUND; name order runs this before the tests
		// that open or record a sound.
		assertEquals("NO_SOUND", host.answer(host.call("produce", 0, 16, 4)).getString("code"));
		open(SOUND);
		// A depth of 12 bits is refused with BITS, while 16 is expected to give a table of size
		// 2048.
		assertEquals("BITS", host.answer(host.call("produce", 0, 12, 4)).getString("code"));
		assertEquals(2048, host.answer(host.call("produce", 0, 16, 4)).getInt("size"));
		ByteBuffer wav = ByteBuffer.wrap(Base64.getDecoder().decode(host.result(host.call("preview", 1)).getMessage()))
			.order(ByteOrder.LITTLE_ENDIAN);
		// Offset 40 holds the data size in a 44-byte header: 4 × 2048 samples of 2 bytes, 16384.
		assertEquals(4 * 2048 * 2, wav.getInt(40));
		int peak = 0;
		// Scans every 16-bit sample after the header; the loudest is expected at full scale,
		// 32767.
		for (int at = 44; at < wav.limit(); at += 2) peak = Math.max(peak, Math.abs(wav.getShort(at)));
		assertEquals(32767, peak);
	}

	@Test public void openMarksAndDrawsTheSoundOrSaysWhyNot() throws Exception {
		JSONObject sound = open(SOUND);
		assertEquals(4, sound.getInt("frames"));
		assertEquals(8000, sound.getInt("rate"));
		// An end of 100 lies past the 4 frames and comes back as 4.
		assertEquals(4, host.answer(host.call("mark", "end", 100)).getInt("end"));
		// Two columns of two frames each: means 0.25 and -0.5 give [-0.5,0.25], means 0.25 and 0.5
		// give [0.25,0.5].
		assertEquals(
			"[[-0.5,0.25],[0.25,0.5]]",
			host.answer(host.call("picture", 2)).getJSONArray("peaks").toString()
		);
		File junk = new File(host.activity.getCacheDir(), "junk.wav");
		Files.write(junk.toPath(), "no sound".getBytes());
		assertEquals("FORMAT", pick(new Intent().setData(Uri.fromFile(junk))).getString("code"));
		assertEquals("CANCELLED", pick(null).getString("code"));
	}

	@Test public void pauseClosesTheInputAndResumeOpensIt() throws Exception {
		CallbackContext ear = host.call("listen");
		// Pausing is expected to send an empty meter and a card without failure; after resuming
		// and a tick both inputs have levels again.
		host.plugin.onPause(false);
		assertEquals(0, host.heard(ear, "levels").getJSONArray("levels").length());
		assertTrue(host.heard(ear, "inputs").isNull("failure"));
		host.plugin.onResume(false);
		host.tick();
		assertEquals(2, host.heard(ear, "levels").getJSONArray("levels").length());
	}

	@Test public void recordThenStopMakesTheSound() throws Exception {
		host.call("listen");
		assertTrue(host.answer(host.call("record")).getBoolean("ok"));
		// The sine source takes about 10 ms a block, so this lets frames gather before stopping.
		Thread.sleep(300);
		JSONObject sound = host.answer(host.call("stop"));
		assertEquals(48000, sound.getInt("rate"));
		assertTrue(sound.getInt("frames") > 0);
		assertEquals("EMPTY", host.answer(host.call("stop")).getString("code"));
	}

	@Test public void shareShowsTheSheetWithAReadGrant() throws Exception {
		Uri save = Uri.parse("content://tables/table.wav");
		assertTrue(host.answer(host.call("share", save.toString())).getBoolean("ok"));
		// The started activity holds the shared intent under EXTRA_INTENT, which must carry the
		// saved URI and a read grant.
		Intent put = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(save, put.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
		assertTrue((put.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test public void stateSendsTheCardAgain() throws Exception {
		CallbackContext ear = host.call("listen");
		host.heard(ear, "inputs");
		// With no body for state from the plugin, TablePlugin's fallback calls update and answers
		// ok, so the listener hears the card again.
		assertTrue(host.answer(host.call("state")).getBoolean("ok"));
		assertEquals(1, host.heard(ear, "inputs").getInt("device"));
	}

	@Test public void unknownActionAnswersFalse() throws Exception {
		// execute answers false for any action without a body other than state, and posts nothing.
		assertFalse(host.plugin.execute("hum", new JSONArray(), new CallbackContext()));
	}
}
