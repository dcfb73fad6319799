/*
 * Robolectric tests drive AudioTagDemo against AudioTagReceiver through the host set up by
 * AudioTagDemoRun.start, which feeds the given samples to the microphone and then silence. Tone
 * and code build audio in the receiver's encoding, one symbol per 1024-sample block. A test clicks
 * Search and waits for the next toast, or sends the service's broadcasts directly. The microphone
 * source keeps its read position across searches, so each search begins at the block after the one
 * where the previous search returned.
 */
package com.galvadex.audiotag;

import static com.galvadex.audiotag.AudioTagDemoRun.awaitToast;
import static com.galvadex.audiotag.AudioTagDemoRun.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioRecord;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.galvadex.audiotag2.R;
import com.galvadex.services.AudioTagReceiver;

@RunWith(RobolectricTestRunner.class)
public class AudioTagDemoTest {
	private static final String FIND_ID = "com.galvadex.services.SOUND_CODE_FIND_ID";

	private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

	/** Writes the tone of a symbol in a band over one 1024-sample block. */
	private static void tone(short[] audio, int block, int band, int symbol) {
		for (int j = 0; j < 1024; j++) {
			// Each sine fits a whole number of cycles into the block at bin 48*(band+1)+2*symbol,
			// so the receiver's power ratio comes out near 1, well over 0.5; for example, band 1
			// with the marker is bin 128.
			audio[block * 1024 + j] = (short) (8000
				* Math.sin(2 * Math.PI * (48 * (band + 1) + 2 * symbol) * j / 1024));
		}
	}

	/** Writes the code of an id from a block on: the marker, then four digits. */
	private static void code(short[] audio, int block, int band, int id) {
		tone(audio, block, band, 16);
		for (int i = 1; i <= 4; i++) {
			// Digits go most significant first: 0xBEEF shifts by 12, 8, 4 and 0, giving 11, 14, 14
			// and 15.
			tone(audio, block + i, band, (id >> (16 - 4 * i)) & 15);
		}
	}

	private static String search(AudioTagDemo activity) throws InterruptedException {
		// The count taken before the click makes awaitToast wait for a toast newer than any
		// already shown.
		int shown = ShadowToast.shownToastCount();
		activity.findViewById(R.id.butSearch).performClick();
		return awaitToast(shown);
	}

	/** Sends a broadcast as the service does; returns the toast it shows, or null. */
	private static String send(Intent intent) throws InterruptedException {
		int shown = ShadowToast.shownToastCount();
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
		// Null means idling the looper raised no toast; otherwise awaitToast returns at once with
		// the newest toast's text.
		return ShadowToast.shownToastCount() == shown ? null : awaitToast(shown);
	}

	@Test
	public void startStartsAndBindsTheServiceAndShowsTheModes() {
		AudioTagDemo activity = start(new short[0]).get();
		assertEquals(AudioTagReceiver.class.getName(),
			app.getNextStartedService().getComponent().getClassName());
		assertTrue(activity.bound);
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		int[] modes = {R.id.radioButton1, R.id.radioButton2, R.id.radioButton3, R.id.radioButton4};
		for (int i = 0; i < 4; i++) {
			// Only the second mode button starts checked, and a search before any press finds
			// band-1 codes.
			assertEquals(i == 1, ((RadioButton) activity.findViewById(modes[i])).isChecked());
		}
		assertTrue(activity.findViewById(R.id.butSearch).isShown());
	}

	@Test
	public void stopStopsTheServiceAndDestroyUnregistersTheReceiver() throws Exception {
		ActivityController<AudioTagDemo> controller = start(new short[0]).stop();
		assertEquals(AudioTagReceiver.class.getName(),
			app.getNextStoppedService().getComponent().getClassName());
		// A quick restart finds the service still running, so no bind is made and none is undone.
		controller.restart();
		// Any later unbind attempt now throws.
		app.setUnbindServiceShouldThrowIllegalArgument(true);
		controller.stop().destroy();
		// After destroy, no receiver is left to turn the broadcast into a toast.
		assertNull(send(new Intent("com.galvadex.services.SOUND_CODE_INIT_FAILED")));
	}

	@Test
	public void broadcastsShowTheirToasts() throws Exception {
		start(new short[0]);
		String extra = "SOUND_CODE_FIND_ID_EXTRA_PARAMETR";
		// An extra with only two elements shows no toast; the third element is the counter, and
		// 125 shows as 12.5 seconds.
		assertNull(send(new Intent(FIND_ID).putExtra(extra, new int[] {48879, 125})));
		assertEquals("SOUNDCODE DETECTED \nCONTENT ID  [48879]\nCOUNTER        [3]\n"
			+ "TIMESTAMP   [12.5] sec.",
			send(new Intent(FIND_ID).putExtra(extra, new int[] {48879, 125, 3})));
		assertEquals("CANNOT INIT AUDIO!",
			send(new Intent("com.galvadex.services.SOUND_CODE_INIT_FAILED")));
		assertEquals("AUDIO SEARCH\nSERVICE_UNAVAILABLE!",
			send(new Intent("com.galvadex.services.SOUND_CODE_SERVICE_UNAVAILABLE")));
	}

	@Test
	public void searchShowsEachCodeWithItsCounter() throws Exception {
		short[] audio = new short[40 * 1024];
		code(audio, 10, 1, 0xBEEF);
		code(audio, 30, 1, 0x1234);
		AudioTagDemo activity = start(audio).get();
		// The marker is at block 10, so the timestamp is 10*1024*10/44100 = 2 tenths. The second
		// code's marker, at block 30, is block 15 of the next search: 3 tenths.
		assertEquals("SOUNDCODE DETECTED \nCONTENT ID  [48879]\nCOUNTER        [1]\n"
			+ "TIMESTAMP   [0.2] sec.", search(activity));
		// The second search starts at block 15, where the first one ended.
		assertEquals("SOUNDCODE DETECTED \nCONTENT ID  [4660]\nCOUNTER        [2]\n"
			+ "TIMESTAMP   [0.3] sec.", search(activity));
	}

	@Test
	public void modeButtonsPickTheBands() throws Exception {
		short[] audio = new short[55 * 1024];
		for (int i = 0; i < 5; i++) {
			// Ids 101 to 105 start at blocks 0, 10, 20, 30 and 40, alternating between band 0 and
			// band 1. The id each search finds shows which bands are on.
			code(audio, 10 * i, i % 2, 101 + i);
		}
		code(audio, 50, 0, 106);
		AudioTagDemo activity = start(audio).get();
		// The band-0 code at block 0 is passed over, and 102 at block 10 is found.
		assertTrue(search(activity).contains("[102]"));
		activity.findViewById(R.id.radioButton1).performClick();
		assertTrue(search(activity).contains("[103]"));
		activity.findViewById(R.id.radioButton1).performClick();
		activity.findViewById(R.id.radioButton2).performClick();
		assertTrue(((RadioButton) activity.findViewById(R.id.radioButton1)).isChecked());
		assertFalse(((RadioButton) activity.findViewById(R.id.radioButton2)).isChecked());
		// This search starts at block 25 and passes over the band-1 code 104 at block 30.
		assertTrue(search(activity).contains("[105]"));
		activity.findViewById(R.id.radioButton1).performClick();
		assertTrue(search(activity).contains("[106]"));
	}

	@Test
	public void aCodeBrokenBySilenceIsDropped() throws Exception {
		short[] audio = new short[20 * 1024];
		// Block 1 is silent, so the open code closes. The tones in blocks 2 to 5 come with no
		// marker and are ignored.
		tone(audio, 0, 1, 16);
		for (int block = 2; block < 6; block++) {
			tone(audio, block, 1, 10);
		}
		code(audio, 10, 1, 0xBEEF);
		assertEquals("SOUNDCODE DETECTED \nCONTENT ID  [48879]\nCOUNTER        [1]\n"
			+ "TIMESTAMP   [0.2] sec.", search(start(audio).get()));
	}

	@Test
	public void initAndReadFailuresShowTheirToasts() throws Exception {
		AudioTagDemo activity = start(new short[0]).get();
		// Without RECORD_AUDIO the service broadcasts SOUND_CODE_INIT_FAILED before it opens the
		// microphone.
		app.denyPermissions(Manifest.permission.RECORD_AUDIO);
		assertEquals("CANNOT INIT AUDIO!", search(activity));
		app.grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Any negative read result makes the service broadcast
				// SOUND_CODE_SERVICE_UNAVAILABLE and stop searching.
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		assertEquals("AUDIO SEARCH\nSERVICE_UNAVAILABLE!", search(activity));
	}
}
