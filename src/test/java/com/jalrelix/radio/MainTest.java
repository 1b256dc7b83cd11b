/*
 * Runs Main against a real PlayService under Robolectric. setUp creates the service and registers
 * its binder, so Main's bindService connects to it in-process. A create listener collects every
 * shadowed MediaPlayer in creation order, and a TextWatcher added after launch records each status
 * text. Tests launch, press the toggle, then poll with await, which idles the main looper so the
 * service's replies reach Main's handler.
 */
package com.jalrelix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalrelix.main.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app as it joins here: Main launched, PlayService bound, the toggle turned. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Copy-on-write because the create listener may run on a thread other than the test's, while
	 * the test reads the list.
	 */
	private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
	private Application app;
	private String url;
	private ServiceController<PlayService> service;
	private Main main;
	// Every text that Main's status shows, in order
	private final List<String> shown = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		url = app.getString(R.string.radio_url);
		// Index 0 is the first player created, index 1 the next; state() and the tests rely on
		// this order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The system's part: create PlayService and hand its binder to bindService.
		service = Robolectric.buildService(PlayService.class).create();
		Intent intent = new Intent(app, PlayService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PlayService.class), service.get().onBind(intent));
	}

	private void knownStream() {
		// Registers the stream address as a 60000 ms medium with no preparation delay; without it
		// the shadow cannot open the source, which unknownStreamToastsAndReportsTheSetupError
		// uses.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	private void launch() {
		// setup() runs create, start and resume; idling then delivers the pending
		// onServiceConnected, so mService is set before any toggle.
		main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) main.findViewById(R.id.status)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
	}

	private void toggle() {
		((ToggleButton) main.findViewById(R.id.play)).performClick();
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 tries 10 ms apart, about five seconds, idling the main looper each time; the
		// final assert fails if the condition never became true.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private boolean state(int index, State state) {
		// False, not an exception, while fewer than index + 1 players exist.
		return players.size() > index && shadowOf(players.get(index)).getState() == state;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private void playing() throws InterruptedException {
		knownStream();
		launch();
		toggle();
		await(() -> state(0, State.STARTED));
	}

	@Test
	public void startPutsTheRadioUrlAndBindsPlayService() {
		launch();
		assertEquals(url, ParamGeralMemory.getInstance().radioURL);
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void playStartsTheStream() throws InterruptedException, RemoteException {
		playing();
		ShadowMediaPlayer player = shadowOf(players.get(0));
		assertEquals(DataSource.toDataSource(url), player.getDataSource());
		assertEquals(AudioManager.STREAM_MUSIC, player.getTheAudioStreamType());

		// Playing again replaces the stream: the first player is released, not left playing
		Message again = Message.obtain(null, 0);
		// Sent straight to the service's Messenger, so a second play arrives while the first
		// player is started.
		again.replyTo = main.mMessenger;
		service.get().mMessenger.send(again);
		await(() -> state(1, State.STARTED));
		// END means the first player was released.
		assertEquals(State.END, player.getState());
	}

	@Test
	public void bufferingShowsThePercentThenPlaying() throws InterruptedException {
		playing();
		// The listener the service set is read by reflection from MediaPlayer's field and called
		// directly with 42, then 100.
		OnBufferingUpdateListener listener = ReflectionHelpers.getField(players.get(0), "mOnBufferingUpdateListener");
		listener.onBufferingUpdate(players.get(0), 42);
		// Matches Main's format, which takes percent as a String, so "42" here.
		await(() -> shown.contains(app.getString(R.string.status_buffering, "42")));
		listener.onBufferingUpdate(players.get(0), 100);
		await(() -> shown.contains(app.getString(R.string.status_playing)));
	}

	@Test
	public void stopReleasesThePlayerAndStopsTheService() throws InterruptedException {
		playing();
		toggle();
		await(() -> shown.contains(app.getString(R.string.status_stopped)));
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void stopWhileTheStreamOpensNeitherCrashesNorFallsBack() throws InterruptedException {
		// A slow stream: opening it waits until the stop has been handled
		CountDownLatch stopped = new CountDownLatch(1);
		// Every source lookup blocks until the latch opens, for at most five seconds, keeping the
		// stream opening while both toggles are handled.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				stopped.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions from any thread, including the service's worker, for the check
		// below.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			launch();
			toggle();
			// The second press sends STOP while the open is still blocked.
			toggle();
			shadowOf(Looper.getMainLooper()).idle();
			// Read after idling, so it holds the thread that is opening; counting down then
			// joining lets that open finish before the checks.
			Thread worker = ReflectionHelpers.getField(service.get(), "thread");
			stopped.countDown();
			worker.join(5000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		// No exception, no toast and a single player mean the late open caused neither a crash nor
		// a fallback player.
		assertEquals(List.of(), uncaught);
		assertNull(ShadowToast.getLatestToast());
		assertEquals(1, players.size());
	}

	@Test
	public void streamErrorFallsBackThenReportsBothCodes() throws InterruptedException {
		playing();
		// MEDIA_ERROR_UNKNOWN with extra -1004 on player 0 leads to a looping fallback player at
		// index 1.
		shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
		await(() -> state(1, State.STARTED));
		assertTrue(players.get(1).isLooping());
		await(() -> shown.contains(app.getString(R.string.status_playing)));

		// A second error, on the fallback, is reported with both codes through message 1, and the
		// service stops itself.
		shadowOf(players.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, -110);
		await(() -> shown.contains(app.getString(R.string.status_error, MediaPlayer.MEDIA_ERROR_SERVER_DIED, -110)));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void fallbackPreparesAFreshPlayerWhenCreateFails() throws InterruptedException {
		// The player that MediaPlayer.create builds, the second, cannot open the stream
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			if (players.size() == 2) {
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
				shadow.setState(State.ERROR);
			}
		});
		playing();
		shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
		// Joining the fallback thread and idling lets every reply reach Main before the checks.
		Thread fallback = ReflectionHelpers.getField(service.get(), "thread");
		fallback.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		// The fresh player's onPrepared comes last: it tells the client that it plays
		assertEquals(3, players.size());
		assertEquals(app.getString(R.string.status_playing), shown.get(shown.size() - 1));
	}

	@Test
	public void unknownStreamToastsAndReportsTheSetupError() throws InterruptedException {
		launch();
		toggle();
		// No media info is registered for the address here, so opening the stream fails.
		await(() -> ShadowToast.getLatestToast() != null);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		// Message 6 shows the failure's own text, none of the app's status strings.
		List<String> statuses = List.of(app.getString(R.string.status_playing), app.getString(R.string.status_buffering, "0"));
		// Waits for any non-empty text that is neither playing nor buffering at "0".
		await(() -> shown.stream().anyMatch(text -> !text.isEmpty() && !statuses.contains(text)));
	}

	@Test
	public void destroyReleasesThePlayerAndCancelsTheNotification() throws InterruptedException {
		playing();
		// isRunning is static, read without an instance.
		assertTrue(PlayService.isRunning());
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		assertEquals(app.getString(R.string.service_started), n.tickerText.toString());
		assertEquals(R.drawable.play, n.icon);
		// Runs onDestroy, which must release player 0 and cancel the single notification.
		service.destroy();
		assertFalse(PlayService.isRunning());
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertEquals(0, notifications().size());
	}
}
