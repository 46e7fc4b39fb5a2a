/*
 * Walks the plugin through one session in order (listen, record, meter, stop, mark, picture,
 * produce, preview) and prints each answer; mark, picture, produce and preview work on the sound
 * that stop made, so the order matters.
 */
package com.milavan.wavetablegen;

import java.util.Base64;

import org.apache.cordova.CallbackContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the host makes the plugin and calls it as the web page does, printing each answer. */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample {

	@Test public void run() throws Exception {
		Host host = new Host();
		CallbackContext ear = host.call("listen");
		System.out.println("card: " + host.heard(ear, "inputs"));
		System.out.println("record: " + host.answer(host.call("record")));
		for (int tick = 0; tick < 3; ++tick) {
			host.tick();
			System.out.println("meter: " + host.heard(ear, "levels"));
		}
		System.out.println("stop: " + host.answer(host.call("stop")));
		System.out.println("mark: " + host.answer(host.call("mark", "start", 4800)));
		System.out.println("picture: " + host.answer(host.call("picture", 4)));
		System.out.println("produce: " + host.answer(host.call("produce", 0, 16, 8)));
		// The preview answers with bytes, which reach the callback as Base64 text, so only their
		// decoded length is printed.
		System.out.println("preview: " + Base64.getDecoder().decode(host.result(host.call("preview", 1)).getMessage()).length
			+ " bytes");
		host.close();
	}
}
