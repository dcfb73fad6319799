package com.galvadex.audiotag;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Collections;

import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.galvadex.audiotag2.R;
import com.galvadex.services.AudioTagReceiver;

/**
 * The start: Robolectric, as Android's host, runs AudioTagDemo with the microphone fed from the
 * WAV file named by -Dwav (44.1 kHz, mono, 16-bit), presses the mode buttons named by -Dpress,
 * then Search, and prints each toast.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTagDemoRun {

	@Test
	public void run() throws Exception {
		// AudioSystem strips the WAV header, and the frames are read as little-endian 16-bit
		// samples, as WAV stores them.
		byte[] wav = AudioSystem.getAudioInputStream(new File(System.getProperty("wav")))
			.readAllBytes();
		ShortBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		short[] samples = new short[buffer.remaining()];
		buffer.get(samples);
		ActivityController<AudioTagDemo> controller = start(samples);
		AudioTagDemo activity = controller.get();
		int[] buttons = {R.id.radioButton1, R.id.radioButton2, R.id.radioButton3, R.id.radioButton4};
		// Each character 1 to 4 clicks that radio button, in the given order.
		for (char c : System.getProperty("press", "").toCharArray()) {
			activity.findViewById(buttons[c - '1']).performClick();
		}
		activity.findViewById(R.id.butSearch).performClick();
		// No toast has shown before the search, so any toast is its result.
		String text = awaitToast(0);
		System.out.println(text == null ? "No sound code found." : text);
		controller.stop().destroy();
	}

	/**
	 * The host's part, as Android does it: grants RECORD_AUDIO, creates AudioTagReceiver and hands
	 * its binder to bindService, feeds the microphone the samples and then silence, starts the
	 * activity through its lifecycle and lists the service as running.
	 */
	static ActivityController<AudioTagDemo> start(final short[] samples) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ComponentName name = new ComponentName(app, AudioTagReceiver.class);
		// Any bind to AudioTagReceiver gets this one created instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(name,
			Robolectric.buildService(AudioTagReceiver.class).create().get().onBind(null));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The position is kept across reads and searches, so each search reads on from where
			// the last one stopped.
			private int at = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, at++) {
					// Past the end the microphone gives silence, so a search without a code runs
					// its full 431 blocks instead of failing.
					data[offset + i] = at < samples.length ? samples[at] : 0;
				}
				// This is always a full read and never an error.
				return size;
			}
		});
		ActivityController<AudioTagDemo> controller =
			Robolectric.buildActivity(AudioTagDemo.class).setup();
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = name;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
			.setServices(Collections.singletonList(info));
		return controller;
	}

	/**
	 * Idles the main looper, for up to 15 s, until more than the shown number of toasts have
	 * shown; returns the latest toast's text, or null when none more showed.
	 */
	static String awaitToast(int shown) throws InterruptedException {
		// 300 rounds of 50 ms give the 15 s limit, which is above the receiver's 10 s search.
		for (int i = 0; i < 300 && ShadowToast.shownToastCount() == shown; i++) {
			Thread.sleep(50);
			// Broadcasts sent from the search thread are delivered only when the main looper
			// idles.
			ShadowLooper.idleMainLooper();
		}
		return ShadowToast.shownToastCount() == shown ? null : ((TextView) ShadowToast
			.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
	}
}
