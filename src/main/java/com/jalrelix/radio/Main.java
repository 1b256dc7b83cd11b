/*
 * Copies the stream address from resources into the shared parameter singleton, then binds
 * PlayService and forwards the toggle's state as message code 0 or 1, each carrying a reply
 * Messenger. Replies are handled by IncomingHandler on the main thread, which maps codes 0, 1, 2
 * and 6 to the status text. mService stays null until the connection completes, so a toggle made
 * before then sends nothing.
 */
package com.jalrelix.radio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalrelix.main.R;

/**
 * Main menu: binds PlayService, sends it play and stop, and shows what it reports.
 */
public class Main extends Activity {

	// Target the service replies to
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected.
	 */
	private Messenger mService;
	private TextView status;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i("MENU", "Service connected");
			mService = new Messenger(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before bindService is called below.
		ParamGeralMemory.getInstance().radioURL = getString(R.string.radio_url);
		setContentView(R.layout.main);
		status = findViewById(R.id.status);

		// On sends PLAY (0) with our Messenger; off sends STOP (1)
		ToggleButton play = findViewById(R.id.play);
		play.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				sendMessageToService(isChecked ? 0 : 1);
			}
		});

		bindService(new Intent(this, PlayService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	private void sendMessageToService(int what) {
		// Before the connection completes, or after a disconnect, the message is dropped, not
		// queued, so the toggle can show on while the service received nothing.
		if (mService == null) {
			return;
		}
		try {
			Message msg = Message.obtain(null, what);
			// replyTo lets the service answer into IncomingHandler, which updates status.
			msg.replyTo = mMessenger;
			mService.send(msg);
		} catch (RemoteException e) {
		}
	}

	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler { // Handler of messages from PlayService.
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {
			case 0:
				status.setText(R.string.status_playing);
				break;
			case 1:
				// Code 1 with both ints is an error, shown as status_error with the two codes,
				// e.g. what 100 and extra -110; without them it is a plain stop.
				if (b.containsKey("what") && b.containsKey("extra")) {
					status.setText(getString(R.string.status_error, b.getInt("what"), b.getInt("extra")));
				} else {
					status.setText(R.string.status_stopped);
				}
				break;
			case 2:
				// percent is read with getString, so it must be sent as a String, not an int.
				status.setText(getString(R.string.status_buffering, b.getString("percent")));
				break;
			case 6:
				// The service supplies this text, and it is shown as it arrives.
				status.setText(b.getString("msg"));
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinding here pairs with the bindService in onCreate.
		unbindService(mConnection);
		super.onDestroy();
	}
}
