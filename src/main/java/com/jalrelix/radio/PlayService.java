package com.jalrelix.radio;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.jalrelix.main.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Bound service that plays one radio stream with MediaPlayer on a worker thread. It reports to a
 * single client Messenger, mClient, which is set by the first PLAY message.
 */
public class PlayService extends Service {

	private static boolean isRunning = false;

	ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	int mValue = 0;
	static final int MSG_PLAY = 1;
	static final int MSG_STOP = 2;

	/**
	 * IncomingHandler is created on the thread that builds the service, so incoming client
	 * messages are handled on that thread's Looper.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler()); // Target
																		// we
																		// publish
																		// for
																		// clients
																		// to
																		// send
																		// messages
																		// to
																		// IncomingHandler.
	private Messenger mClient;

	private volatile MediaPlayer player;
	private Thread thread;
	// Notification manager
	private NotificationManager nm;
	private Intent binderIntent;

	@Override
	public IBinder onBind(Intent intent) {
		// Only the intent from the latest bind is kept. showNotification later uses it as the
		// target of the content PendingIntent.
		this.binderIntent = intent;
		return mMessenger.getBinder();
	}

	// Destroys the service.
	private void destroyService() {
		Log.i("SERVICE", "DESTROY");
		// Stops playback and releases the player
		stopPlayer();

		// Stops this service
		stopSelf();
	}

	/** Stops playing the current audio stream, if any. */
	public void stopPlayer() {

		Log.i("RADIO", "Finalizando stream");
		// Each teardown step has its own try block, so a failure in one step (for example, stop()
		// in an invalid state) does not skip the later reset() and release().
		try {
			if (player != null) {
				player.pause();
			}
		}catch (Exception e) {
			
		}
		try {
			if (player != null) {
				player.stop();
			}
		}catch (Exception e) {
			
		}
		try {
			if (player != null) {
				player.reset();
			}
		}catch (Exception e) {
			
		}
		try {
			if (player != null) {
				player.release();
			}
		}catch (Exception e) {
			
		}
		
		
		// Nulling the field lets every later call find no player, so this method can be called
		// repeatedly.
		player = null;
	}

	/** Plays the configured radio stream */
	@SuppressWarnings("deprecation")
	public void initStartPlayRadio() {

		// Stops and releases the player of an earlier play, if any
		stopPlayer();

		// The player is created on the caller's thread, but it is configured and prepared on the
		// worker thread below. The worker keeps its own reference: a stop or a new play may replace
		// the field meanwhile.
		final MediaPlayer mp = new MediaPlayer();
		player = mp;
		thread = new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {

				// prepare() blocks while the stream buffers, so it runs off the handler thread.
				Looper.prepare();
				try {
					mp.reset();
					// Tries to set the radio URL as the player data source
					Map<String,String> header = new HashMap<String, String>();
					header.put("User-Agent","iTunes");
					mp.setDataSource(getApplicationContext(),
							Uri.parse(ParamGeralMemory.getInstance().radioURL),
							header);
					
					// Indication that the audio stream is for music
					mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
						
						@Override
						public void onBufferingUpdate(MediaPlayer mp, int percent) {
							// Only values from 1 to 99 are sent as progress. A value of 0 or 100
							// sends message 0 instead.
							if (percent > 0 && percent <100) {
								sendMessageToUIBufferingPercent(percent);
							}else{
								sendMessageToUI(0);
							}
							Log.i("Buffering", "" + percent);
						}
					});
					

					
					mp.setOnErrorListener(new OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							Log.i("ERROR", "RADIO STREAM ERROR");
							// On a stream error, playback is rebuilt through the fallback path.
							// Returning false means the player also calls its completion listener.
							initStartPlayRadioType2();								
							return false;
						}
					});
					// Buffers the audio stream
					mp.prepare();
				} catch (Exception e) {
					// A stop or a new play released this player: there is nothing to fall back from
					if (player != mp) return;
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
					// If setup fails, the fallback path runs instead, and this worker ends here.
					initStartPlayRadioType2();
					return;
				}
				

				try {
					// Starts the audio stream playing
					mp.start();
				} catch (Exception e) {
					if (player != mp) return;
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
					initStartPlayRadioType2();
				}				

			}
		});

		// Creates a new thread to process the audio stream
		thread.start();

		// Creates a notification
		showNotification();
	}

	/** Plays the configured radio stream using the fallback player setup */
	@SuppressWarnings("deprecation")
	public void initStartPlayRadioType2() {

		// Stops playing the current audio stream
		stopPlayer();

        // The previous worker is kept so it can be stopped after the new one has started.
        Thread t = thread;
		Log.i("MediaPlayer", "INIT-TYPE2");
		thread = new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				// create() returns null when it cannot prepare the stream. In that case a fresh
				// player is set up with the User-Agent header and prepared.
				player = MediaPlayer.create(getApplicationContext(),
						Uri.parse(ParamGeralMemory.getInstance().radioURL));

				try {
					if (player == null) {
						player = new MediaPlayer();

						// Creates a media player
						Map<String, String> header = new HashMap<String, String>();
						header.put("User-Agent", "iTunes");
						try {
							player.setDataSource(getApplicationContext(),
									Uri.parse(ParamGeralMemory.getInstance().radioURL),
									header);
							player.prepare();
						} catch (Exception e) {
							sendMessageToUI(6,e.getMessage());
						}
					}

					Looper.prepare();
					// Indication that the audio stream is for music
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);

					try {
						player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
							
							@Override
							public void onBufferingUpdate(MediaPlayer mp, int percent) {
								if (percent > 0 && percent <100) {
									sendMessageToUIBufferingPercent(percent);
								}else{
									sendMessageToUI(0);
								}
								Log.i("Buffering", "" + percent);
							}
						});
					} catch (Exception e) {
					}

					try {
						player.setOnErrorListener(new OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {
								Log.i("ERROR", "RADIO STREAM ERROR");
								stopPlayer();
								sendMessageToUIError(what, extra);
								// A fallback failure does not retry. It tells the client the error
								// code pair and then stops the service.
								destroyService();
								return false;
							}
						});
					} catch (Exception e) {
					}
					
					player.setOnPreparedListener(new OnPreparedListener() {
						
						@Override
						public void onPrepared(MediaPlayer mp) {
							Log.i("MediaPlayer", "Playing");
							// Notifica a MENU principal as alterações realizadas
							// após o Thread
							sendMessageToUI(0);
							// Playback may start twice, once here and once in the unconditional
							// start() below, whichever point the player reaches first.
							player.start();
						}
					});
					
					player.setOnCompletionListener(new OnCompletionListener() {
						
						@Override
						public void onCompletion(MediaPlayer mp) {
							Log.i("MediaPlayer", "COMPLETE");
						}
					});
					
					
					// Looping restarts playback when the stream reaches its end, so the completion
					// listener only logs.
					player.setLooping(true);
				} catch (IllegalArgumentException e) {
					// Message 6 carries the exception text to the client under the key "msg".
					sendMessageToUI(6,e.getMessage());
					Log.i("ERRO", "Err"+e.getMessage());
				} catch (IllegalStateException e) {
					sendMessageToUI(6,e.getMessage());
					Log.i("ERRO", "Err"+e.getMessage());
				}
				
				try {
					Log.i("MediaPlayer", "Playing");
					// Notifica a MENU principal as alterações realizadas
					// após o Thread
					sendMessageToUI(0);
					player.start();						
				}catch (Exception e) {
					sendMessageToUI(6,e.getMessage());
					Log.i("ERRO", "Err"+e.getMessage());
				}
				
				// Resets the client's buffering display to 0 once setup finishes.
				sendMessageToUIBufferingPercent(0);
			}
		});

		// Creates a new thread to process the audio stream
		thread.start();
		
		if(t != null) {
			try {
				// Thread.stop() is deprecated and can throw UnsupportedOperationException on
				// Android. Any such failure is ignored.
				t.stop();
			} catch (Exception e) {
			}
		}		

		// Creates a notification
		showNotification();
	}

	private void sendMessageToUIBufferingPercent(int percent) {
		try {

			// Message 2 carries the buffering percent as a String under the key "percent".
			Message msg = Message.obtain(null, 2);
			Bundle b = new Bundle();
			b.putString("percent", String.valueOf(percent));
			msg.setData(b);

			// mClient is null until a PLAY message has been received.
			mClient.send(msg);

		} catch (RemoteException e) {
		}
	}

	
	
	private void sendMessageToUIError(int what, int extra) {
		try {

			// Message 1 carries the MediaPlayer error codes under the keys "what" and "extra".
			Message msg = Message.obtain(null, 1);
			Bundle b = new Bundle();
			b.putInt("what", what);
			b.putInt("extra", extra);
			msg.setData(b);

			mClient.send(msg);

		} catch (RemoteException e) {
		}
	}
	
	private void sendMessageToUI(int num, String text) {
		try {

			Message msg = Message.obtain(null, num);
			Bundle b = new Bundle();
			b.putString("msg", text);
			msg.setData(b);

			mClient.send(msg);

		} catch (RemoteException e) {
		}
	}
	
	private void sendMessageToUI(int num) {
		try {

			Message msg = Message.obtain(null, num);

			mClient.send(msg);

		} catch (RemoteException e) {
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("MyService", "Service Started.");
		isRunning = true;

	}

	/**
	 * Builds the service notification
	 */
	@SuppressWarnings("deprecation")
	private void showNotification() {
		// Instantiates a notification manager
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Creates the notification text
		CharSequence text = getText(R.string.service_started);

		// Sets the notification icon, text and timestamp
		Notification n = new Notification(R.drawable.play, text,
				System.currentTimeMillis());

		// The pending intent to launch the Streamer activity.
		PendingIntent contentIntent = null;
		// Checks whether the service was bound with an intent
		if (binderIntent != null) {
			// Notificación desde un intento
			Log.i("Create Notification", "user Bind");
			// This branch does not assign contentIntent to the notification.
			contentIntent = PendingIntent.getActivity(this, 0, binderIntent, 0);
		} else {
			// Notificación proviene desde otra notificación
			Log.i("Create Notification", "create Bind");
			Intent streamerIntent = new Intent(this, Main.class);

			// Defines the pending intent
			contentIntent = PendingIntent.getActivity(this, 0, streamerIntent,0);

			// Attaches the pending intent to the notification
			n.contentIntent = contentIntent;
		}

		// Posts the notification under the id that onDestroy cancels
		nm.notify(R.string.service_started, n);
	}

	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler { // Handler of incoming messages from
											// clients.
		@Override
		public void handleMessage(Message msg) {
			// Code 0 starts playback and registers the reply client. Code 1 stops playback,
			// acknowledges with 1, and ends the service. Code 5 is accepted and ignored.
			switch (msg.what) {
			case 0:
				Log.i("MyService", "Service PLAY.");
				mClient = msg.replyTo;
				initStartPlayRadio();
				break;
			case 1:
				Log.i("MyService", "Service STOP.");
				stopPlayer();
				sendMessageToUI(1);
				destroyService();
				break;
			case 5:
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	public static boolean isRunning() {
		return isRunning;
	}

	@Override
	public void onDestroy() {
	
		if(thread != null){
			try {
				thread.stop();
			} catch (Exception e) {
			}
		}
		
		stopPlayer();
		super.onDestroy();
		try {
			// The id is the string resource id that was used for the notification text.
			nm.cancel(R.string.service_started); // Cancels the notification.
		}catch (Exception e) {
		}
		Log.i("MyService", "Service Stopped.");
		// The static flag lets callers check whether an instance is alive without binding to it.
		isRunning = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system recreates the service after it is killed, but with a null intent.
		return START_STICKY;
	}

}
