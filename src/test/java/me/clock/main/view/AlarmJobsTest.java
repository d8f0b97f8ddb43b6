/*
 * Drives the alarm feature end to end under Robolectric, checking what each step leaves behind in
 * several places. Those places are the alarm stored in DTSqlite, the alertTime and interTime
 * values in clock_info.xml, the services started and stopped, the media players, the vibrator and
 * the wake locks. Each test seeds the stored alarm, opens screens with home() or next(), and acts
 * on their views. Time moves only when the main looper is idled. ring() hands every
 * started-service intent to one ZenroRiaService controller and idles in 30-second steps until an
 * activity is started, then opens it. The players list is filled by the create listener set in
 * @Before, so index 0 is the first player the app made. friendSendsMeAVoice leaves the recipient
 * logged in.
 */
package me.clock.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import me.clock.DTTestBase;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.Alarm;
import me.clock.core.model.LoginUser;
import me.clock.db.DTSqlite;
import me.clock.record.view.DTOtherRecordReplyListActivity;
import me.clock.record.view.DTRecordNewActivity;
import me.clock.service.ZenroRiaService;
import me.clock.util.AlarmAlertWakeLock;
import me.clock.util.DTDateTimeUtil;
import me.clock.util.image.FileFetcher;
import me.clock.util.view.DTScrollLayout;
import me.clock.util.view.DTSwitch;
import me.clock.util.view.DTWheelView;
import me.zenroria.R;

/**
 * The alarm path: home screen, setting the alarm, ringing with a friend's
 * voice, snooze and stop. The app's classes are instrumented so that their System.currentTimeMillis
 * is Robolectric's clock (now()): time passes only as the main looper is idled (the clock starts at
 * 1970-01-01 00:00 UTC, a Thursday).
 */
@Config(instrumentedPackages = "me.clock")
public class AlarmJobsTest extends DTTestBase {

	/**
	 * One minute in milliseconds. It is the resolution for assertMinute and the grace period
	 * ring() allows after the expected time.
	 */
	private static final long MINUTE = 60 * 1000;
	/**
	 * The action that every start and stop intent for the alarm service must carry; ring() asserts
	 * it on each start intent it consumes.
	 */
	private static final String SERVICE_ACTION = "me.zenroria.dev.CLOCK_SERVICE";

	/** Every player the app made, in order. */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Built once from the first start intent in ring() and reused for later starts, so every start
	 * in a test reaches the same service instance. It stays null until ring() runs.
	 */
	private ServiceController<ZenroRiaService> service;

	@Before
	public void seedAlarmAndSounds() {
		// DTSqlite is a static singleton whose database and user cache outlive a test.
		logout();
		// Seeds 08:30, all seven days (Sunday first), switched off, interval index 0, so each test
		// starts from a known alarm.
		setClock(8, 30, "1111111", false, 0);
		// Every media source reports a 1000 ms duration with no preparation delay, so a
		// non-looping player completes after one second of idled time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Records each player in creation order; the tests identify the lead-in, the voice and the
		// clock sound by their index in this list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void homeShowsTheAlarmSwitchesItAndLeadsToItsScreens() throws Exception {
		// The first user sends the second a person message. The second user's session is then
		// stored directly in DTSqlite, so the home screen opens as the recipient with one new
		// message waiting.
		loginAs("13800000061", "阿明");
		LoginUser me = register("13800000062", "123456", "小红");
		DTHttpClient.postinfo("post", DTHttpUrl.SEND_PERSON_MSG, new String[] { "to_user_id", "type", "message" },
				new Object[] { me.getUser().getId(), 0, "早上好" });
		logout();
		// Storing user and session with insertUser makes this user the logged-in one without going
		// through a login screen.
		DTSqlite.getInstance().insertUser(me.getUser(), me.getSession_id());

		DTMainActivity home = home().get();
		assertEquals("08:30", text(home, R.id.main_getup_time));
		DTSwitch onOff = (DTSwitch) home.findViewById(R.id.main_switch);
		assertFalse(onOff.isChecked());
		View page = ((DTScrollLayout) home.findViewById(R.id.main_pager)).getChildAt(0);
		assertEquals(R.drawable.dt_bg, resId(page.getBackground()));
		// The message count arrives from a background request, so waitFor polls until the badge
		// becomes visible.
		waitFor("the new-message count", () -> home.findViewById(R.id.main_msg_count).getVisibility() == View.VISIBLE);
		assertEquals("1", text(home, R.id.main_msg_count));
		assertEquals(1, DTSqlite.getInstance().getMsgCount(me.getUser().getId()).getNew_msg_count());

		// Switching on stores is_on, writes alertTime, starts the alarm service and toasts the
		// time left until the alarm.
		click(home, R.id.main_switch);
		Alarm alarm = DTSqlite.getInstance().getClock();
		assertTrue(alarm.is_on);
		assertMinute(alarm.getAlarmTime(), clockInfo().getLong("alertTime", 0));
		assertEquals(SERVICE_ACTION, shadowOf(app()).getNextStartedService().getAction());
		// The expected toast is built the same way: alarm_ring formatted with getTimeText of the
		// milliseconds between the alarm time and now().
		assertEquals(home.getString(R.string.alarm_ring, DTDateTimeUtil.getTimeText(alarm.getAlarmTime() - now())),
				lastToast());
		// Switching off sets alertTime to 0 and stops the service; getNextStoppedService consumes
		// that stop intent.
		click(home, R.id.main_switch);
		assertFalse(DTSqlite.getInstance().getClock().is_on);
		assertEquals(0, clockInfo().getLong("alertTime", -1));
		assertEquals(SERVICE_ACTION, shadowOf(app()).getNextStoppedService().getAction());

		click(home, R.id.main_getup_layout);
		assertEquals(DTSetAlarmActivity.class.getName(), nextActivityName());
		click(home, R.id.main_recoding_btn);
		assertEquals(DTRecordNewActivity.class.getName(), nextActivityName());

		DTScrollLayout pager = (DTScrollLayout) home.findViewById(R.id.main_pager);
		// Paging to screen 1 swaps the two page indicators, and back on screen 1 returns to screen
		// 0 instead of leaving.
		pager.snapToScreen(1);
		assertEquals(R.drawable.sign_trans_oval, resId(home.findViewById(R.id.main_page_sign_one).getBackground()));
		assertEquals(R.drawable.sign_gray_oval, resId(home.findViewById(R.id.main_page_sign_two).getBackground()));
		home.onBackPressed();
		assertEquals(0, pager.getCurrentPageIndex());
		assertEquals(R.drawable.sign_gray_oval, resId(home.findViewById(R.id.main_page_sign_one).getBackground()));
		// The avatars on page 0 (here the "add friend" one) lead to the friend list on page 1.
		page.findViewById(R.id.avatar_image).performClick();
		// The click posts its page change, so the looper must run before the page index is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentPageIndex());
		assertEquals(View.VISIBLE, home.findViewById(R.id.rank_friend_list).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.rank_hot_list).getVisibility());
	}

	@Test
	public void setTheAlarmStoresSyncsAndSchedulesIt() throws Exception {
		loginAs("13800000063", "小红");
		ActivityController<DTMainActivity> home = home();
		click(home.get(), R.id.main_getup_layout);
		// The home screen is paused and stopped the way Android would when the set-alarm screen
		// covers it. It is restarted at the end, so its refresh on resume can be checked.
		home.pause().stop();
		ActivityController<? extends Activity> controller = next();
		Activity set = controller.get();

		((DTWheelView) set.findViewById(R.id.clock_time_hour)).setCurrentItem(6);
		((DTWheelView) set.findViewById(R.id.clock_time_minute)).setCurrentItem(45);
		// Repeat days, Sunday first: Sunday and Saturday off.
		click(set, R.id.clock_week_layout);
		// The weekday dialog's list. Unchecking row 0 (Sunday) and row 6 (Saturday) yields the
		// "0111110" asserted below.
		ListView days = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.set_list);
		rowAt(days, 0).findViewById(R.id.set_week_check).performClick();
		rowAt(days, 6).findViewById(R.id.set_week_check).performClick();
		days.findViewById(R.id.set_week_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Snooze interval: the third row, 15 minutes.
		click(set, R.id.clock_inter_layout);
		ListView inter = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.set_list);
		// The third row is index 2, and index 2 is what the alarm stores as clock_inter.
		shadowOf(inter).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(set.getResources().getStringArray(R.array.set_inter_list)[2], text(set, R.id.clock_sleep_inter));
		// Ring voice: friends' voices, male; applied when the dialog is closed.
		click(set, R.id.clock_ring_layout);
		Dialog ring = ShadowDialog.getLatestDialog();
		// Female is clicked before male, so the later choice wins. After the dialog closes, the
		// stored type is 1, where setClock had set 0.
		ring.findViewById(R.id.ring_female).performClick();
		ring.findViewById(R.id.ring_male).performClick();
		ring.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(set.getString(R.string.ring_friend) + "," + set.getString(R.string.ring_man), text(set, R.id.clock_ring_way));
		click(set, R.id.set_alert_shake_switch);
		// The shake switch writes alert_shake to clock_set.xml at once, not on OK.
		assertFalse(set.getSharedPreferences("clock_set.xml", Context.MODE_PRIVATE).getBoolean("alert_shake", true));

		// OK stores the alarm, switches it on, toasts the time left, sends it to the server and
		// finishes the screen.
		click(set, R.id.ok);
		assertTrue(set.isFinishing());
		Alarm alarm = DTSqlite.getInstance().getClock();
		assertEquals(6, alarm.hour);
		assertEquals(45, alarm.minute);
		assertEquals("0111110", alarm.weekday);
		assertEquals(2, alarm.clock_inter);
		assertEquals(1, alarm.type);
		assertTrue(alarm.is_on);
		// Thursday 00:00 now: it rings today at 06:45.
		assertMinute(6 * 60 * MINUTE + 45 * MINUTE, alarm.getAlarmTime());
		assertEquals(set.getString(R.string.alarm_ring, DTDateTimeUtil.getTimeText(alarm.getAlarmTime() - now())),
				lastToast());
		AtomicReference<Alarm> synced = new AtomicReference<Alarm>();
		// The upload to the server runs in the background; serverClock returns null until the
		// alarm is there, so waitFor polls.
		waitFor("the alarm on the server", () -> {
			synced.set(serverClock());
			return synced.get() != null;
		});
		assertEquals(6, synced.get().hour);
		assertEquals(45, synced.get().minute);
		assertEquals("0111110", synced.get().weekday);
		assertEquals(1, synced.get().type);

		controller.pause().stop().destroy();
		// On restart and resume the home screen reads the stored alarm again: it shows 06:45 and
		// rewrites alertTime.
		home.restart().resume();
		assertEquals("06:45", text(home.get(), R.id.main_getup_time));
		assertMinute(alarm.getAlarmTime(), clockInfo().getLong("alertTime", 0));
	}

	@Test
	public void itRingsWithTheVoiceAFriendSentMe() throws Exception {
		String voice = friendSendsMeAVoice();
		// 00:02 every day, switched on, so the home screen schedules it and ring(2 * MINUTE)
		// expects it at 120,000 ms.
		setClock(0, 2, "1111111", true, 0);
		home();
		ActivityController<DTAlertActivity> controller = ring(2 * MINUTE);
		DTAlertActivity alert = controller.get();

		assertEquals("00:02", text(alert, R.id.alert_time));
		String second = text(alert, R.id.alert_second);
		// One second of looper time must change the seconds field, which shows that the alert
		// screen's clock ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(second.equals(text(alert, R.id.alert_second)));
		assertTrue(shadowOf((Vibrator) alert.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		// The lead-in (a second long here) plays first, then the friend's mp3, downloaded, looped.
		waitFor("the friend's voice", () -> players.size() == 2 && shadowOf(players.get(1)).isReallyPlaying());
		assertEquals(R.raw.clock_lead, shadowOf(players.get(0)).getSourceResId());
		// downloadFile here returns the file already fetched, and its path must be exactly what
		// the second player was given.
		File file = FileFetcher.downloadFile(app(), voice);
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(players.get(1)).getDataSource());
		assertTrue(players.get(1).isLooping());
		assertEquals(alert.getString(R.string.alert_text, "阿明"), text(alert, R.id.alert_text));
		assertEquals(View.VISIBLE, alert.findViewById(R.id.alert_text).getVisibility());
		assertEquals(View.VISIBLE, alert.findViewById(R.id.alert_avatar).getVisibility());
		// Hearing the voice is reported to the server in the background; the heard-voices list
		// must grow to one entry.
		waitFor("the server to know the voice was heard", () -> heardVoices().length() == 1);
	}

	@Test
	public void aFriendsVoiceThatCannotBePlayedGivesWayToTheClockSound() throws Exception {
		String voice = friendSendsMeAVoice();
		// Any player given the cached file's path throws IOException. Players are then 0 the
		// lead-in, 1 the failed voice and 2 the clock sound.
		ShadowMediaPlayer.addException(DataSource.toDataSource(FileFetcher.downloadFile(app(), voice).getPath()),
				new IOException("unreadable"));
		setClock(0, 2, "1111111", true, 0);
		home();
		ring(2 * MINUTE);
		waitFor("the clock sound", () -> players.size() == 3 && shadowOf(players.get(2)).isReallyPlaying());
		assertEquals(R.raw.clock, shadowOf(players.get(2)).getSourceResId());
	}

	@Test
	public void snoozeClosesTheAlarmAndRingsAgainAfterTheInterval() throws Exception {
		loginAs("13800000064", "小红");
		// Interval index 1: 5 x (1 + 1) = 10 minutes.
		setClock(0, 2, "1111111", true, 1);
		home();
		// No friend sent a voice in this test, so only one player, the built-in clock sound, is
		// expected.
		ActivityController<DTAlertActivity> controller = ring(2 * MINUTE);
		DTAlertActivity alert = controller.get();
		// No voice waiting: the built-in clock sound loops.
		waitFor("the clock sound", () -> players.size() == 1);
		assertEquals(R.raw.clock, shadowOf(players.get(0)).getSourceResId());
		assertTrue(shadowOf(players.get(0)).isReallyPlaying());
		assertTrue(players.get(0).isLooping());

		// The snooze button finishes the alert screen. pressed is read right after, so the
		// expected snooze time is counted from the press.
		click(alert, R.id.alert_wake_btn);
		assertTrue(alert.isFinishing());
		long pressed = now();
		controller.pause().stop().destroy();
		// Index 1 gives 10 minutes, and both interTime and alertTime must land in the minute of
		// pressed + 600,000 ms.
		assertMinute(pressed + 10 * MINUTE, clockInfo().getLong("interTime", 0));
		assertMinute(pressed + 10 * MINUTE, clockInfo().getLong("alertTime", 0));
		assertFalse(shadowOf(players.get(0)).isReallyPlaying());
		assertFalse(shadowOf((Vibrator) alert.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// sCpuWakeLock is a private static field of AlarmAlertWakeLock, so it is read by
		// reflection with a null receiver.
		Field alarmLock = AlarmAlertWakeLock.class.getDeclaredField("sCpuWakeLock");
		alarmLock.setAccessible(true);
		assertFalse("the alarm lets the CPU sleep", ((PowerManager.WakeLock) alarmLock.get(null)).isHeld());
		// After a minute the service has made its own check; the latest wake lock created anywhere
		// must be released by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertFalse("the service's check lets it sleep", ShadowPowerManager.getLatestWakeLock().isHeld());

		// The alarm must ring again in the snooze minute, neither earlier nor more than a minute
		// later.
		ring(pressed + 10 * MINUTE);
	}

	@Test
	public void stopSwitchesAOneOffAlarmOffAndOpensTheFriendsVoice() throws Exception {
		friendSendsMeAVoice();
		// No day is set in "0000000", so this is a one-off alarm.
		setClock(0, 2, "0000000", true, 0);
		home();
		DTAlertActivity alert = ring(2 * MINUTE).get();
		waitFor("the friend's voice", () -> alert.findViewById(R.id.alert_text).getVisibility() == View.VISIBLE);

		// OK on a one-off alarm switches it off, clears both stored times and stops the service.
		// With a friend's voice waiting, it then starts the reply list.
		click(alert, R.id.alert_ok);
		assertTrue(alert.isFinishing());
		assertFalse(DTSqlite.getInstance().getClock().is_on);
		assertEquals(0, clockInfo().getLong("interTime", -1));
		assertEquals(0, clockInfo().getLong("alertTime", -1));
		assertEquals(SERVICE_ACTION, shadowOf(app()).getNextStoppedService().getAction());
		// next() consumes the started intent and opens the reply list the way Android would.
		Activity reply = next().get();
		assertTrue(reply instanceof DTOtherRecordReplyListActivity);
		assertEquals(View.VISIBLE, reply.findViewById(R.id.ok).getVisibility());
	}

	@Test
	public void stopWithoutAVoiceSetsARepeatingAlarmForTheNextDayAndGoesHome() throws Exception {
		loginAs("13800000065", "小红");
		setClock(0, 2, "1111111", true, 0);
		home();
		DTAlertActivity alert = ring(2 * MINUTE).get();
		waitFor("the clock sound", () -> players.size() == 1);

		click(alert, R.id.alert_ok);
		assertTrue(DTSqlite.getInstance().getClock().is_on);
		// With every day set, OK sets the alarm for the next day at 00:02: 86,400,000 + 120,000
		// ms.
		assertMinute(24 * 60 * MINUTE + 2 * MINUTE, clockInfo().getLong("alertTime", 0));
		assertEquals(DTMainActivity.class.getName(), nextActivityName());
	}

	/** A snooze that was never ended with OK (the alarm screen left with Home) is in the past. */
	@Test
	public void aPassedSnoozeDoesNotReplaceTheDailyAlarm() throws Exception {
		loginAs("13800000066", "小红");
		setClock(0, 2, "1111111", true, 0);
		ActivityController<DTMainActivity> home = home();
		// 30 minutes pass, so now is 1,800,000 ms and the 10-minute snooze stored next is already
		// in the past.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		// commit writes synchronously, so the value is in place before the screen resumes and
		// reads it.
		clockInfo().edit().putLong("interTime", 10 * MINUTE).commit();

		// On resume the home screen must skip the past snooze and schedule the daily alarm for
		// tomorrow's 00:02.
		home.pause().resume();
		assertMinute(24 * 60 * MINUTE + 2 * MINUTE, clockInfo().getLong("alertTime", 0));
		ring(24 * 60 * MINUTE + 2 * MINUTE);
	}

	/** A pending snooze goes with the alarm switched off on the home screen. */
	@Test
	public void switchingTheAlarmOffDropsAPendingSnooze() throws Exception {
		loginAs("13800000067", "小红");
		setClock(0, 2, "1111111", true, 0);
		ActivityController<DTMainActivity> home = home();
		// A snooze 5 minutes ahead is pending when the alarm is switched off.
		clockInfo().edit().putLong("interTime", 5 * MINUTE).commit();

		click(home.get(), R.id.main_switch);
		home.pause().resume();
		// The resume must not bring the snooze back: alertTime stays 0.
		assertEquals(0, clockInfo().getLong("alertTime", -1));
	}

	// ---- helpers --------------------------------------------------------------------------------

	/** The app's System.currentTimeMillis(): instrumented, Robolectric answers it with SystemClock's time. */
	private static long now() {
		// Robolectric's uptime equals the instrumented app's wall-clock time.
		return SystemClock.uptimeMillis();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences clockInfo() {
		// The preference file where the app keeps alertTime and interTime.
		return app().getSharedPreferences("clock_info.xml", Context.MODE_PRIVATE);
	}

	/** Both times fall in the same minute (the alarm's resolution). */
	private static void assertMinute(long expected, long actual) {
		// Integer division drops the seconds: 120,000 and 179,999 are both minute 2, while 180,000
		// is minute 3.
		assertEquals(expected / MINUTE, actual / MINUTE);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int resId(Drawable drawable) {
		// getCreatedFromResId gives the resource a drawable was inflated from, so backgrounds are
		// compared by resource id.
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** The stored alarm, as the set-alarm screen stores it. */
	private static void setClock(int hour, int minute, String weekday, boolean on, int inter) {
		// Reads the stored row, changes its fields and writes it back. type is reset to 0, so a
		// test that expects another type must set it through the UI.
		Alarm alarm = DTSqlite.getInstance().getClock();
		alarm.hour = hour;
		alarm.minute = minute;
		alarm.weekday = weekday;
		alarm.is_on = on;
		alarm.type = 0;
		alarm.clock_inter = inter;
		DTSqlite.getInstance().updateClock(alarm);
	}

	/** The activity the app started last, opened as Android would, with its controller. */
	private static ActivityController<? extends Activity> next() {
		// getNextStartedActivity removes the intent from the queue, so each started activity is
		// opened at most once.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		try {
			// asSubclass throws ClassCastException if the started component is not an Activity.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() takes the activity through create, start, resume and visible. The idle that
			// follows runs what those steps posted.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			shadowOf(Looper.getMainLooper()).idle();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The home screen, as its callers (log-in, welcome) open it: no extras. */
	private static ActivityController<DTMainActivity> home() {
		// An intent with no extras, as the screens that open home send it.
		ActivityController<DTMainActivity> controller = Robolectric.buildActivity(DTMainActivity.class,
				new Intent(app(), DTMainActivity.class)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/**
	 * Runs the alarm service the app started (Android would create it once, then hand it each
	 * start), lets the minutes pass until it rings, and opens the alarm screen its broadcast
	 * brings up. It must ring in the minute of time.
	 */
	@SuppressWarnings("unchecked")
	private ActivityController<DTAlertActivity> ring(long time) {
		Intent start;
		// Drains every queued start. Only the first creates the service; each later one is another
		// startCommand on that instance, as Android would deliver it.
		while ((start = shadowOf(app()).getNextStartedService()) != null) {
			assertEquals(SERVICE_ACTION, start.getAction());
			if (service == null) {
				service = Robolectric.buildService(ZenroRiaService.class, start).create();
			}
			service.startCommand(0, 1);
		}
		// Fails when the app never started the alarm service before this call.
		assertNotNull("the alarm service was not started", service);
		// peek leaves the intent queued for next(). The loop fails once now() reaches time +
		// MINUTE; for time 120,000 that is 180,000.
		while (shadowOf(app()).peekNextStartedActivity() == null) {
			assertTrue("it did not ring by " + time, now() < time + MINUTE);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		}
		long now = now();
		// time - time % MINUTE is the start of the expected minute; for 120,000 it is 120,000
		// itself.
		assertTrue("it rang early, at " + now, now >= time - time % MINUTE);
		// The cast is unchecked: whatever activity was started is returned as a DTAlertActivity
		// controller.
		return (ActivityController<DTAlertActivity>) next();
	}

	/**
	 * A friend (阿明) uploads an mp3 through the upload host and sends it to me alone, as the
	 * record screen does; then I (小红) am the one logged in. Returns the voice's address.
	 */
	private static String friendSendsMeAVoice() throws Exception {
		loginAs("13800000071", "阿明");
		LoginUser me = register("13800000072", "123456", "小红");
		// The voice's bytes are uploaded, and its address is the voice host plus the returned
		// name.
		String voice = "http://voice-cdn.example/" + upload(mp3());
		// The voice is private (is_privated 1) and addressed to a JSON array holding only the
		// recipient's id.
		DTHttpClient.postinfo("post", DTHttpUrl.VOICE_TO_SERVER,
				new String[] { "sound_duration", "sound_address_mp3", "to_user_id_list", "is_privated" },
				new Object[] { 1, voice, new JSONArray(Collections.singletonList(me.getUser().getId())), 1 });
		logout();
		// The recipient's stored session makes them the logged-in user for the rest of the test.
		DTSqlite.getInstance().insertUser(me.getUser(), me.getSession_id());
		return voice;
	}

	private static byte[] mp3() throws Exception {
		// The mp3 sent is the app's own clock_lead raw resource, so the bytes are a playable file.
		try (InputStream in = app().getResources().openRawResource(R.raw.clock_lead)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the copy.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** The voices that woke the logged-in user, as the server has them. */
	private static JSONArray heardVoices() {
		try {
			int id = DTSqlite.getInstance().getUser().getId();
			// Page 0 of the wake-record list for the logged-in user's id; its sound_list holds the
			// voices that woke them.
			String json = DTHttpClient.getinfo("get", String.format(DTHttpUrl.WAKE_RECORD_LIST, id),
					new String[] { "page" }, new String[] { "0" });
			return new JSONObject(json).getJSONArray("sound_list");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The logged-in user's alarm as the server has it (null before it was sent). */
	private static Alarm serverClock() {
		try {
			// The GET_ME reply is parsed into LoginUser with Gson; the alarm is null until the
			// server has one.
			return new Gson().fromJson(DTHttpClient.getinfo("get", DTHttpUrl.GET_ME), LoginUser.class).getUser().getClock();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Row position of a list in a dialog, laid out as it is shown. */
	private static View rowAt(ListView list, int position) {
		// 100 ms of looper time lets the dialog lay out its list. Rows are children counted from
		// the first visible position, so an off-screen row is null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position + " is not shown", row);
		return row;
	}
}
