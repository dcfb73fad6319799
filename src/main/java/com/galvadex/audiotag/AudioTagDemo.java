/*
 * Lets the user run audio-tag searches against the AudioTagReceiver service and see what it
 * detects. onStart starts and binds the service if it is not already running, and onStop unbinds
 * it (when this activity bound it) and stops it. The service reports back through broadcasts,
 * which the receiver turns into messages shown in one reused custom toast. The search button and
 * the four toggle buttons call the service only when it is running and the bind callback has set
 * bound.
 */
package com.galvadex.audiotag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galvadex.audiotag2.R;
import com.galvadex.services.AudioTagReceiver;

public class AudioTagDemo extends Activity {
	// Constant LOG tag
	public static final String TAG = "AudioTagDemo";

	/**
	 * Set in onServiceConnected and kept after a disconnect, so callers check bound before using
	 * it.
	 */
	private AudioTagReceiver AudioTagReceiverService;

	/**
	 * Built once in onCreate; displayToast only swaps the text of text_Toast, which lives inside
	 * this toast's view.
	 */
	private Toast mToast;
	private TextView text_Toast;

	private ServiceConnection sConn;
	/**
	 * True from onServiceConnected until onServiceDisconnected or an unbind in
	 * stopAudioTagService; bindService alone does not set it.
	 */
	boolean bound = false;
	// Set while this activity holds the bind made in onStart, so onStop unbinds only that.
	private boolean bindCalled = false;

	/**
	 * Each flag is one bit of the mode mask: button 1 is 1, button 2 is 2, button 3 is 4 and
	 * button 4 is 8. The starting values give a mask of 2.
	 */
	private boolean prev_state_rbut1 = false;
	private boolean prev_state_rbut2 = true;
	private boolean prev_state_rbut3 = false;
	private boolean prev_state_rbut4 = false;

	private BroadcastReceiver AudioTagBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
				"com.galvadex.services.SOUND_CODE_FIND_ID")) {
				// The extra carries the content ID at index 0, a timestamp in tenths of a second
				// at index 1, and a counter at index 2.
				int[] ret = intent.getIntArrayExtra("SOUND_CODE_FIND_ID_EXTRA_PARAMETR");
				// A missing or short array is dropped quietly rather than read out of bounds.
				if (ret == null || ret.length < 3) {
					return;
				}
				// The timestamp is divided by 10 to give seconds, so a value of 125 is shown as
				// 12.5 sec.
				displayToast("SOUNDCODE DETECTED \n" +
						 "CONTENT ID  [" + Long.toString(ret[0]) + "]\n" +
						 "COUNTER        [" + Long.toString(ret[2]) + "]\n" +
						 "TIMESTAMP   [" + Float.toString(ret[1]/10.f) + "] sec.");
			} else if (intent.getAction().equals(
				"com.galvadex.services.SOUND_CODE_INIT_FAILED")) {
				displayToast("CANNOT INIT AUDIO!");
			} else if (intent.getAction().equals(
				"com.galvadex.services.SOUND_CODE_SERVICE_UNAVAILABLE")){
				displayToast("AUDIO SEARCH\nSERVICE_UNAVAILABLE!");
			}
		}
	};

	@SuppressLint("ShowToast")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// set screen layout
		setContentView(R.layout.activity_sound_code_demo);
		// init Toaster
		LayoutInflater inflater = getLayoutInflater();

		View layout = inflater.inflate(R.layout.toast_layout,
			findViewById(R.id.toast_layout_root));
		text_Toast = layout.findViewById(R.id.toast_text);

		mToast = new Toast(getApplicationContext());
		// Anchored at the bottom centre and raised 200 pixels from the bottom edge.
		mToast.setGravity(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL , 0, 200);
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.setView(layout);

		// create IntentFilter
		IntentFilter intentFilter = new IntentFilter("com.galvadex.services.SOUND_CODE_FIND_ID");
		intentFilter.addAction("com.galvadex.services.SOUND_CODE_INIT_FAILED");
		intentFilter.addAction("com.galvadex.services.SOUND_CODE_SERVICE_UNAVAILABLE");

		// register BroadcastReceiver
		registerReceiver(AudioTagBroadcastReceiver, intentFilter);

		// Created here because onCreate always runs before onStart, which passes sConn to
		// bindService.
		sConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				AudioTagReceiverService = ((AudioTagReceiver.LocalBinder) binder)
					.getService();
				bound = true;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				bound = false;
			}
		};
	}

	/** Event on search button press */
	public void butSearch_Click(View v) {
		// A press while the service is not running or not yet bound does nothing.
		if ((isAudioTagServiceRunning(this)) && (bound == true)) {
			AudioTagReceiverService.run_search();
		}
	}

	/** Radio button 1 press */
	public void radioButton_Click1(View v) {
		int mode_SNFC;

		// The stored flag, not the button's checked state, decides whether this click checks or
		// unchecks. That makes the four buttons act as independent toggles rather than an
		// exclusive group.
		RadioButton rbut1 = findViewById(R.id.radioButton1);

		if (prev_state_rbut1 == false) {
			rbut1.setChecked(true);
			prev_state_rbut1 = true;

			mode_SNFC = 0;
			// For example, with buttons 1 and 3 on and 2 and 4 off, the mask is 1 | 4 = 5.
			mode_SNFC = mode_SNFC | ((prev_state_rbut1 == true)? 1 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut2 == true)? 2 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut3 == true)? 4 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut4 == true)? 8 : 0);

			// If the service is not reachable, the flag still changes, so the next mask that is
			// sent includes this click.
			if ((isAudioTagServiceRunning(this)) && (bound == true)) {
				AudioTagReceiverService.change_mode(mode_SNFC);
			}
		} else {
			rbut1.setChecked(false);
			prev_state_rbut1 = false;

			mode_SNFC = 0;
			mode_SNFC = mode_SNFC | ((prev_state_rbut1 == true)? 1 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut2 == true)? 2 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut3 == true)? 4 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut4 == true)? 8 : 0);

			// Only when unchecking: an all-zero mask is never kept, so button 1 is forced back on
			// and its mask is the one sent below.
			if (mode_SNFC == 0) {
				rbut1.setChecked(true);
				prev_state_rbut1 = true;
				mode_SNFC = 1;
			}

			if ((isAudioTagServiceRunning(this)) && (bound == true)) {
				AudioTagReceiverService.change_mode(mode_SNFC);
			}
		}
	}

	/** Radio button 2 press */
	public void radioButton_Click2(View v) {
		int mode_SNFC;

		// Button 1 is looked up as well, because clearing the last set bit turns button 1 back on.
		RadioButton rbut1 = findViewById(R.id.radioButton1);
		RadioButton rbut2 = findViewById(R.id.radioButton2);

		if (prev_state_rbut2 == false) {
			rbut2.setChecked(true);
			prev_state_rbut2 = true;

			mode_SNFC = 0;
			mode_SNFC = mode_SNFC | ((prev_state_rbut1 == true)? 1 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut2 == true)? 2 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut3 == true)? 4 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut4 == true)? 8 : 0);

			if ((isAudioTagServiceRunning(this)) && (bound == true)) {
				AudioTagReceiverService.change_mode(mode_SNFC);
			}
		} else {
			rbut2.setChecked(false);
			prev_state_rbut2 = false;

			mode_SNFC = 0;
			mode_SNFC = mode_SNFC | ((prev_state_rbut1 == true)? 1 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut2 == true)? 2 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut3 == true)? 4 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut4 == true)? 8 : 0);

			// Clearing the only remaining bit always falls back to button 1 (mask 1), not to the
			// button just pressed.
			if (mode_SNFC == 0) {
				rbut1.setChecked(true);
				prev_state_rbut1 = true;
				mode_SNFC = 1;
			}

			if ((isAudioTagServiceRunning(this)) && (bound == true)) {
				AudioTagReceiverService.change_mode(mode_SNFC);
			}
		}
	}

	/** Radio button 3 press */
	public void radioButton_Click3(View v) {
		int mode_SNFC;

		// Same toggle and fallback as button 2, for bit 4.
		RadioButton rbut1 = findViewById(R.id.radioButton1);
		RadioButton rbut3 = findViewById(R.id.radioButton3);

		if (prev_state_rbut3 == false) {
			rbut3.setChecked(true);
			prev_state_rbut3 = true;

			mode_SNFC = 0;
			mode_SNFC = mode_SNFC | ((prev_state_rbut1 == true)? 1 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut2 == true)? 2 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut3 == true)? 4 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut4 == true)? 8 : 0);

			if ((isAudioTagServiceRunning(this)) && (bound == true)) {
				AudioTagReceiverService.change_mode(mode_SNFC);
			}
		} else {
			rbut3.setChecked(false);
			prev_state_rbut3 = false;

			mode_SNFC = 0;
			mode_SNFC = mode_SNFC | ((prev_state_rbut1 == true)? 1 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut2 == true)? 2 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut3 == true)? 4 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut4 == true)? 8 : 0);

			if (mode_SNFC == 0) {
				rbut1.setChecked(true);
				prev_state_rbut1 = true;
				mode_SNFC = 1;
			}

			if ((isAudioTagServiceRunning(this)) && (bound == true)) {
				AudioTagReceiverService.change_mode(mode_SNFC);
			}
		}
	}

	/** Radio button 4 press */
	public void radioButton_Click4(View v) {
		int mode_SNFC;

		// Same toggle and fallback as button 2, for bit 8.
		RadioButton rbut1 = findViewById(R.id.radioButton1);
		RadioButton rbut4 = findViewById(R.id.radioButton4);

		if (prev_state_rbut4 == false) {
			rbut4.setChecked(true);
			prev_state_rbut4 = true;

			mode_SNFC = 0;
			mode_SNFC = mode_SNFC | ((prev_state_rbut1 == true)? 1 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut2 == true)? 2 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut3 == true)? 4 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut4 == true)? 8 : 0);

			if ((isAudioTagServiceRunning(this)) && (bound == true)) {
				AudioTagReceiverService.change_mode(mode_SNFC);
			}
		} else {
			rbut4.setChecked(false);
			prev_state_rbut4 = false;

			mode_SNFC = 0;
			mode_SNFC = mode_SNFC | ((prev_state_rbut1 == true)? 1 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut2 == true)? 2 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut3 == true)? 4 : 0);
			mode_SNFC = mode_SNFC | ((prev_state_rbut4 == true)? 8 : 0);

			if (mode_SNFC == 0) {
				rbut1.setChecked(true);
				prev_state_rbut1 = true;
				mode_SNFC = 1;
			}

			if ((isAudioTagServiceRunning(this)) && (bound == true)) {
				AudioTagReceiverService.change_mode(mode_SNFC);
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_sound_code_demo, menu);
        return true;
    }
	
	/**
	 * The service is started and bound only if not already running, but onStop always stops it
	 * (and unbinds it if bound here), so each visible period starts a fresh service.
	 */
	@Override
	protected void onStart() {
		//Start AudioTag service
		if (!isAudioTagServiceRunning(this)) {
			// This both starts and binds the service; bound becomes true only later, when
			// onServiceConnected runs.
			startAudioTagService(this);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		// If the service was already running at onStart, no bind was made for this activity and
		// none is undone here.
		stopAudioTagService(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate. Skipping it would leak the receiver.
		unregisterReceiver(AudioTagBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Check if service is under work
	 * @param context
	 * 			Current context of application
	 * @return
	 * 			true if service is active, otherwise false
	 */
	private static boolean isAudioTagServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
			.getSystemService(ACTIVITY_SERVICE);
		// Matches on the fully qualified class name of AudioTagReceiver, whichever component
		// started it.
		for (ActivityManager.RunningServiceInfo service : manager
			.getRunningServices(Integer.MAX_VALUE)) {
			if (AudioTagReceiver.class.getName().equals(
				service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stop AudioTag service
	 * @param context
	 *            Current context of application
	 */
	private void stopAudioTagService(Context context) {
		// Unbinding first drops this activity's bind connection, and the stopService call below
		// then asks the service to stop.
		if (bindCalled) {
			unbindService(sConn);
			bindCalled = false;
			bound = false;
		}
		Intent intent = new Intent(context, AudioTagReceiver.class);
		context.stopService(intent);
	}

	/**
	 * Start AudioTag service
	 * @param context
	 *            Current context of application
	 */
	private void startAudioTagService(Context context) {
		Intent intent = new Intent(context, AudioTagReceiver.class);
		context.startService(intent);
		// BIND_AUTO_CREATE would create the service if startService had not. The connection result
		// comes asynchronously through sConn.
		bindService(intent, sConn, Context.BIND_AUTO_CREATE);
		// Set right after bindService so the next onStop knows to unbind.
		bindCalled = true;
	}

	/** Display the result in Toast */
	private void displayToast(String toast_text) {
		// Calling show again while the toast is visible reuses the same toast, so the newest text
		// replaces the old text rather than queueing a second message.
		text_Toast.setText(toast_text);
		mToast.show();
	}
}
