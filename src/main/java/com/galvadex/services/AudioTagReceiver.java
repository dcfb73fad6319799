package com.galvadex.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.IBinder;

/**
 * Listens on the microphone for a sound code and broadcasts what it finds. In band b (0..3) the
 * symbol s (0..16) is a tone at DFT bin 48*(b+1) + 2*s of a 1024-sample block; a code is the
 * marker 16 followed by four hex digits, most significant first: the content id.
 */
public class AudioTagReceiver extends Service {
	/**
	 * Bin k of a 1024-sample block is k*44100/1024, about 43 Hz per bin, so band 0 spans about 2.1
	 * to 3.4 kHz and band 3 about 8.3 to 9.6 kHz.
	 */
	private static final int SAMPLE_RATE = 44100;
	private static final int BLOCK = 1024;
	// About 10 s of blocks without a code ends a search.
	private static final int MAX_BLOCKS = 431;
	private static final int MARKER = 16;

	private final IBinder mBinder = new LocalBinder();

	/** 4-bit mask of the bands searched: bit b turns band b on. */
	private volatile int mode_SNFC = 2;
	private volatile boolean destroyed = false;
	/** Codes found since the service was created. */
	private int counter = 0;

	public class LocalBinder extends Binder {
		public AudioTagReceiver getService() {
			return AudioTagReceiver.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// A running search ends at its next block.
		destroyed = true;
		super.onDestroy();
	}

	/** Set the bands searched */
	public void change_mode(int mode) {
		// The field is volatile, and a running search reads it for every band of every block, so a
		// change applies from the next block on.
		mode_SNFC = mode;
	}

	/** Start one search on a background thread */
	public void run_search() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				search();
			}
		}).start();
	}

	private void search() {
		if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
			!= PackageManager.PERMISSION_GRANTED) {
			sendBroadcast(new Intent("com.galvadex.services.SOUND_CODE_INIT_FAILED"));
			return;
		}
		// The buffer size is in bytes. At least 2048 bytes holds one block of 16-bit samples, and
		// a negative error from getMinBufferSize loses to it.
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
			AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(BLOCK * 2,
			AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT)));
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			sendBroadcast(new Intent("com.galvadex.services.SOUND_CODE_INIT_FAILED"));
			return;
		}
		record.startRecording();
		short[] block = new short[BLOCK];
		// Per band: digits read since the marker (-1 when no code is open), id so far, marker block.
		int[] digits = {-1, -1, -1, -1};
		int[] id = new int[4];
		int[] marker = new int[4];
		// From here on every exit, including the returns below, stops and releases the recorder.
		try {
			for (int n = 0; n < MAX_BLOCKS && !destroyed; n++) {
				int read = record.read(block, 0, BLOCK);
				if (read < 0) {
					sendBroadcast(new Intent(
						"com.galvadex.services.SOUND_CODE_SERVICE_UNAVAILABLE"));
					return;
				}
				for (int b = 0; b < 4; b++) {
					if ((mode_SNFC & (1 << b)) == 0) {
						continue;
					}
					int symbol = symbol(block, b);
					// A marker always restarts the code, even in the middle of one. A block with
					// no symbol closes an open code, and digits seen while none is open are
					// ignored.
					if (symbol == MARKER) {
						digits[b] = 0;
						id[b] = 0;
						marker[b] = n;
					} else if (digits[b] >= 0 && symbol < 0) {
						digits[b] = -1;
					} else if (digits[b] >= 0) {
						// Digits arrive most significant first: BEEF builds 11, 190, 3054, 48879.
						id[b] = id[b] * 16 + symbol;
						if (++digits[b] == 4) {
							Intent intent = new Intent("com.galvadex.services.SOUND_CODE_FIND_ID");
							// The time is the marker's block since this search began, in tenths of
							// a second, truncated: block 10 gives 102400 / 44100 = 2, that is 0.2
							// s. The counter numbers codes from 1.
							intent.putExtra("SOUND_CODE_FIND_ID_EXTRA_PARAMETR", new int[] {id[b],
								(int) ((long) marker[b] * BLOCK * 10 / SAMPLE_RATE), ++counter});
							sendBroadcast(intent);
							return;
						}
					}
				}
			}
		} finally {
			record.stop();
			record.release();
		}
	}

	/**
	 * The symbol that a block carries in a band: the one whose bin holds over half of the block's
	 * energy (Goertzel power 2*|X_k|^2 / (N * sum of x^2)), or -1 for none.
	 */
	private static int symbol(short[] block, int band) {
		double energy = 0;
		for (short x : block) {
			energy += (double) x * x;
		}
		// Silence gives -1 and never divides by zero.
		for (int s = 0; s <= MARKER && energy > 0; s++) {
			double coeff = 2 * Math.cos(2 * Math.PI * (48 * (band + 1) + 2 * s) / BLOCK);
			double s1 = 0, s2 = 0;
			for (short x : block) {
				// This is the Goertzel recurrence. After the last sample, s1*s1 + s2*s2 -
				// coeff*s1*s2 is |X_k|^2.
				double s0 = x + coeff * s1 - s2;
				s2 = s1;
				s1 = s0;
			}
			// A full-block sine of amplitude A on bin k gives |X_k| = A*N/2 and a sum of x^2 of
			// A^2*N/2, so the ratio is 1. Below N/2 the ratios of all bins sum to at most 1, so at
			// most one symbol can pass 0.5.
			if (2 * (s1 * s1 + s2 * s2 - coeff * s1 * s2) / (BLOCK * energy) > 0.5) {
				return s;
			}
		}
		return -1;
	}
}
