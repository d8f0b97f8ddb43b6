/*
 * Drives the app's first screens under Robolectric, in the order a user meets them: the three-page
 * guide, the welcome screen, registration, log-in and the agreement page. Each test checks what
 * the screens show, such as toasts, visible buttons and started activities, and also what they
 * leave in the shared preferences, in DTSqlite and on the stub server. The helpers build on
 * DTTestBase's open, click and waitFor calls. openWelcome marks the guide as already seen, so the
 * launcher goes straight to welcome. openFromWelcome waits for welcome's buttons before clicking
 * one, starting from the logged-out state that loggedOut sets before every test.
 */
package me.clock.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import me.clock.DTTestBase;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.db.DTSqlite;
import me.clock.util.DTFileNameUtil;
import me.clock.util.view.SwitchLayout;
import me.zenroria.R;
import stub.server.StubServer;

/** The start (guide, welcome), register, log in and the agreement. */
public class StartJobsTest extends DTTestBase {

	/** Each test starts logged out (DTSqlite keeps the logged-in user in statics). */
	@Before
	public void loggedOut() {
		// Without this, a user logged in by an earlier test would send the welcome screen straight
		// to home instead of showing its register and log-in buttons.
		logout();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String text(int id) {
		return app().getString(id);
	}

	/** A finger swipe from right to left across the view (the next page). */
	private static void swipeLeft(View view) {
		// All four events share the down time t, with the later ones 100, 200 and 250 ms after it,
		// at half the view's height. x runs from 80% to 10% of the width: on a 1000-pixel-wide
		// view that is 800, then 450, then 100.
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		float from = view.getWidth() * 0.8f;
		float to = view.getWidth() * 0.1f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, to, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, to, y, 0));
		// Runs the main looper's pending tasks, so the page change, and any screen it starts, has
		// happened when the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean started() {
		// Only peeks, so the started activity stays queued and a later openNext can still take it.
		return shadowOf(app()).peekNextStartedActivity() != null;
	}

	private static void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	/** Clicks the button and waits for the toast it brings. */
	private static void clickForToast(Activity activity, int id, String toast) {
		click(activity, id);
		waitFor("the toast " + toast, () -> toast.equals(lastToast()));
	}

	/** A later start: the launcher skips the guide for the welcome screen. */
	private static Activity openWelcome() {
		// commit writes the flag synchronously, so DTSwitchActivity reads false when it opens just
		// after.
		app().getSharedPreferences("clock_info.xml", Context.MODE_PRIVATE).edit().putBoolean("isSwitchFrist", false).commit();
		open(DTSwitchActivity.class, new Intent(app(), DTSwitchActivity.class));
		return openNext();
	}

	/** Logged out: the welcome screen's button, once it shows, opens the screen. */
	private static Activity openFromWelcome(int button) {
		Activity welcome = openWelcome();
		// Polls until the button is visible, so the click never lands on a hidden view.
		waitFor("the welcome buttons", () -> welcome.findViewById(button).getVisibility() == View.VISIBLE);
		click(welcome, button);
		return openNext();
	}

	@Test
	public void firstRunShowsTheGuideWhoseEndOpensWelcomeAndLaterStartsSkipIt() {
		// The launcher intent must name DTSwitchActivity, so the test opens the same entry point
		// the launcher uses.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(DTSwitchActivity.class.getName(), launch.getComponent().getClassName());
		Activity guide = open(DTSwitchActivity.class, launch);
		SwitchLayout pages = (SwitchLayout) guide.findViewById(R.id.switchLayoutID);
		// Two left swipes move from page 0 to page 2, the last of the three, without ending the
		// guide. Only the third swipe, past the last page, finishes it and starts the welcome
		// screen.
		assertEquals(3, pages.getChildCount());
		swipeLeft(pages);
		swipeLeft(pages);
		assertEquals(2, pages.getCurrentPageIndex());
		// While the last page shows, the third child of the indicator row is expected to be
		// disabled.
		assertTrue(!((ViewGroup) guide.findViewById(R.id.linerLayoutID)).getChildAt(2).isEnabled());
		assertNull("the guide ended before its last page", shadowOf(app()).peekNextStartedActivity());

		swipeLeft(pages);
		assertTrue(guide.isFinishing());
		Activity welcome = openNext();
		assertTrue(welcome instanceof DTWelcomeActivity);
		// The default is true, so this passes only if the guide itself wrote false.
		assertTrue(!app().getSharedPreferences("clock_info.xml", Context.MODE_PRIVATE).getBoolean("isSwitchFrist", true));

		// Opened again with the same launch intent, the screen shows no guide pages and forwards
		// to the welcome screen.
		Activity again = open(DTSwitchActivity.class, launch);
		assertNull("the guide showed again", again.findViewById(R.id.switchLayoutID));
		assertEquals(DTWelcomeActivity.class.getName(), nextActivityName());
	}

	@Test
	public void welcomePostsAndClearsACrashReportThenOffersSignUpOrGoesHomeWhenLoggedIn() throws Exception {
		// The uncaught exception on a separate thread is expected to end up in the log file that
		// DTFileNameUtil names. join waits until the thread has died before the file is read.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("早先的崩溃");
		});
		crashing.start();
		crashing.join();
		File log = new File(DTFileNameUtil.getLogFile());
		assertTrue(new String(Files.readAllBytes(log.toPath()), "US-ASCII").contains("IllegalStateException"));

		Activity welcome = openWelcome();
		waitFor("the register and log-in buttons", () -> welcome.findViewById(R.id.user_reg).getVisibility() == View.VISIBLE
				&& welcome.findViewById(R.id.user_login).getVisibility() == View.VISIBLE);
		// After the report is posted, the log is expected to shrink to a single byte, which is
		// what the test counts as cleared.
		waitFor("the crash report", () -> StubServer.crashes().size() == 1 && log.length() == 1);
		Map<String, String> report = StubServer.crashes().get(0);
		assertTrue(report.get("message").contains("早先的崩溃"));
		assertEquals("android", report.get("client"));
		// The report is sent while logged out, so it carries user_id 0.
		assertEquals("0", report.get("user_id"));

		// Once logged in, welcome goes to home instead of showing its buttons. The crash count
		// must stay at 1, because the cleared log has nothing left to post.
		loginAs("13800000011", "早起的人");
		openWelcome();
		waitFor("the home screen", StartJobsTest::started);
		Activity home = openNext();
		assertTrue(home instanceof DTMainActivity);
		assertNotNull(home.findViewById(R.id.main_pager));
		assertEquals("a cleared report was posted again", 1, StubServer.crashes().size());
	}

	@Test
	public void registerRefusesBadInputShowsTheServersRefusalAndOnSuccessStoresTheUserAndGoesHome() throws Exception {
		// Registers this phone on the stub server first, so the later attempt with the same phone
		// gets the server's refusal.
		register("13800000021", "123456", "先来的");
		Activity reg = openFromWelcome(R.id.user_reg);
		// Each click fixes the previous problem, so the toasts come in the order the screen
		// checks: empty phone, a number it rejects (15412345678), a five-character password, no
		// nickname, then the server's refusal.
		clickForToast(reg, R.id.user_register, text(R.string.phone_input));
		type(reg, R.id.user_number, "15412345678");
		clickForToast(reg, R.id.user_register, text(R.string.phone_input_corrent));
		type(reg, R.id.user_number, "13800000021");
		type(reg, R.id.user_pas, "12345");
		clickForToast(reg, R.id.user_register, text(R.string.pas_input));
		type(reg, R.id.user_pas, "123456");
		clickForToast(reg, R.id.user_register, text(R.string.nickname_input));
		type(reg, R.id.user_nickname, "晨跑的猫");
		clickForToast(reg, R.id.user_register, "该手机号已注册");
		// A refused registration must neither start home nor leave anyone logged in.
		assertTrue(!started());
		assertTrue(!DTSqlite.getInstance().isLogin());

		type(reg, R.id.user_number, "13800000022");
		click(reg, R.id.user_register);
		waitFor("the home screen", StartJobsTest::started);
		assertEquals("晨跑的猫", DTSqlite.getInstance().getUser().getNickname());
		assertEquals(32, DTSqlite.getInstance().getSession().length());
		// The default is false, so this passes only if a fresh registration turned notify_follow
		// on.
		assertTrue(app().getSharedPreferences("clock_set.xml", Context.MODE_PRIVATE).getBoolean("notify_follow", false));
		assertTrue(openNext() instanceof DTMainActivity);
	}

	@Test
	public void logInRefusesEmptyFieldsShowsAWrongPasswordAndOnSuccessStoresUserSessionAndSettings() throws Exception {
		// Stores settings on the server for this account and then logs out, so the log-in below
		// has to fetch them.
		loginAs("13800000031", "老王");
		DTHttpClient.postinfo("post", DTHttpUrl.SETTING, new String[] { "follow_type", "pri_type", "review_type" },
				new Object[] { 0, 1, 0 });
		logout();

		Activity login = openFromWelcome(R.id.user_login);
		clickForToast(login, R.id.login_btn, text(R.string.phone_input));
		type(login, R.id.user_number, "13800000031");
		clickForToast(login, R.id.login_btn, text(R.string.pas_input));
		type(login, R.id.user_pas, "654321");
		clickForToast(login, R.id.login_btn, "手机号或密码错误");
		assertTrue(!started());
		assertTrue(!DTSqlite.getInstance().isLogin());

		type(login, R.id.user_pas, "123456");
		click(login, R.id.login_btn);
		waitFor("the home screen", StartJobsTest::started);
		assertEquals("老王", DTSqlite.getInstance().getUser().getNickname());
		assertEquals(32, DTSqlite.getInstance().getSession().length());
		// Each check uses the opposite of the expected value as its default, so a missing key
		// fails. follow_type 0 gives notify_follow false, pri_type 1 gives notify_person true, and
		// review_type 0 gives notify_reply false.
		SharedPreferences set = app().getSharedPreferences("clock_set.xml", Context.MODE_PRIVATE);
		assertTrue(!set.getBoolean("notify_follow", true));
		assertTrue(set.getBoolean("notify_person", false));
		assertTrue(!set.getBoolean("notify_reply", true));
		SharedPreferences info = app().getSharedPreferences("clock_info.xml", Context.MODE_PRIVATE);
		assertEquals("13800000031", info.getString("phone", ""));
		// The phone is kept for the next log-in, but no pas entry is.
		assertFalse("the password is not kept", info.contains("pas"));
		assertTrue(openNext() instanceof DTMainActivity);
	}

	@Test
	public void theAgreementLinkOpensTheAgreementUnderItsTitle() {
		Activity reg = openFromWelcome(R.id.user_reg);
		click(reg, R.id.clock_protocal);
		Activity protocol = openNext();
		assertTrue(protocol instanceof DTProtocalActivity);
		assertEquals(text(R.string.clock_pro_title), ((TextView) protocol.findViewById(R.id.title)).getText().toString());
		WebView web = (WebView) protocol.findViewById(R.id.tb_protocol_web);
		// The shadow records the URL passed to loadUrl, so this checks that the screen loads the
		// agreement address.
		assertEquals(DTHttpUrl.CLOCK_PROCOTAL, shadowOf(web).getLastLoadedUrl());
	}
}
