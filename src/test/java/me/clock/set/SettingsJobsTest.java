/*
 * Robolectric tests of the settings screen and the screens and effects it leads to: the
 * notification switches, log out, the update check, rating, feedback and the about page. Each test
 * logs in, and openSettings opens my profile, waits until the profile's fetch has stored the
 * server's settings in the clock_set preferences, and taps set. This way DTSetActivity starts from
 * the server's values, not from defaults. The checks read the two preference files, the server's
 * GET_ME answer, toasts, a stopped service and the screens started next.
 */
package me.clock.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.clock.DTTestBase;
import me.clock.center.view.DTCenterMeNewActivity;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.Alarm;
import me.clock.core.model.LoginUser;
import me.clock.core.model.Setting;
import me.clock.db.DTSqlite;
import me.clock.main.view.DTLoginActivity;
import me.clock.main.view.DTProtocalActivity;
import me.clock.main.view.DTWelcomeActivity;
import me.clock.util.view.DTSwitch;
import me.zenroria.R;

/** Settings, log out, update check, rating, feedback, about. */
public class SettingsJobsTest extends DTTestBase {

	private static SharedPreferences clockSet() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("clock_set.xml", Context.MODE_PRIVATE);
	}

	private static SharedPreferences clockInfo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("clock_info.xml", Context.MODE_PRIVATE);
	}

	/** My profile, once its fetch has stored the server's settings, then its set button. */
	private static DTSetActivity openSettings() {
		DTCenterMeNewActivity me = open(DTCenterMeNewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DTCenterMeNewActivity.class));
		// Without this wait, the switches could be set up before the server's values were stored.
		waitFor("the profile's settings", () -> clockSet().contains("notify_follow"));
		click(me, R.id.set);
		return (DTSetActivity) openNext();
	}

	private static Setting serverSetting() throws Exception {
		return new Gson().fromJson(DTHttpClient.getinfo("get", DTHttpUrl.GET_ME), LoginUser.class).getSetting();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void switchesAreStoredAtOnceSentOnBackAndBroughtBackByTheNextLogIn() throws Exception {
		loginAs("13800001101", "阿设");
		DTSetActivity set = openSettings();
		assertTrue(((DTSwitch) set.findViewById(R.id.set_follow_switch)).isChecked());
		click(set, R.id.set_follow_switch);
		click(set, R.id.set_person_switch);
		click(set, R.id.set_voice_switch);
		// Each getBoolean default is the opposite of the expected value, so a key that was never
		// stored fails the check. The reply switch, left untouched, stays on.
		assertFalse(clockSet().getBoolean("notify_follow", true));
		assertTrue(clockSet().getBoolean("notify_reply", false));
		assertFalse(clockSet().getBoolean("notify_person", true));
		assertFalse(clockSet().getBoolean("notify_voice", true));

		set.onBackPressed();
		// The upload happens after back is pressed and is not immediate, so the server is polled.
		// The lambda cannot throw serverSetting's checked exception, so it rethrows the exception
		// unchecked.
		waitFor("the settings upload", () -> {
			try {
				return serverSetting().getFollow_type() == 0;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Setting sent = serverSetting();
		// With the person switch off the test expects pri_type 0; with the reply switch still on
		// it expects review_type 1.
		assertEquals(0, sent.getPri_type());
		assertEquals(1, sent.getReview_type());

		logout();
		// The local switches are cleared so that the values seen after the log-in can only come
		// from the server.
		clockSet().edit().clear().commit();
		DTLoginActivity login = open(DTLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), DTLoginActivity.class));
		((EditText) login.findViewById(R.id.user_number)).setText("13800001101");
		((EditText) login.findViewById(R.id.user_pas)).setText("123456");
		click(login, R.id.login_btn);
		waitFor("the log-in", () -> DTSqlite.getInstance().isLogin());
		assertFalse(clockSet().getBoolean("notify_follow", true));
		assertTrue(clockSet().getBoolean("notify_reply", false));
		assertFalse(clockSet().getBoolean("notify_person", true));
	}

	@Test
	public void logOutSwitchesTheAlarmOffAndShowsTheWelcomeButtons() throws Exception {
		loginAs("13800001102", "阿退");
		Alarm alarm = DTSqlite.getInstance().getClock();
		alarm.is_on = true;
		DTSqlite.getInstance().updateClock(alarm);
		// The alarm time is set one hour (3,600,000 ms) ahead.
		clockInfo().edit().putLong("alertTime", System.currentTimeMillis() + 3600000).commit();
		DTSetActivity set = openSettings();

		click(set, R.id.set_logout);
		assertFalse(DTSqlite.getInstance().isLogin());
		assertFalse(DTSqlite.getInstance().getClock().is_on);
		// The value must be reset to 0, not removed, because a removed key would read as the
		// default -1.
		assertEquals(0, clockInfo().getLong("alertTime", -1));
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("me.zenroria.dev.CLOCK_SERVICE", shadowOf(app).getNextStoppedService().getAction());
		assertTrue(set.isFinishing());

		Activity welcome = openNext();
		assertTrue(welcome instanceof DTWelcomeActivity);
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.user_reg).getVisibility());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.user_login).getVisibility());
	}

	@Test
	public void theUpdateCheckSaysThereIsNoNewVersionAndRefusesASecondTapWhileOneIsPending() throws Exception {
		loginAs("13800001103", "阿新");
		DTSetActivity set = openSettings();
		assertEquals("", text(set, R.id.set_update_text));
		// Two taps in a row, with the main looper not yet run, make the second tap find the first
		// check still pending.
		set.findViewById(R.id.set_update).performClick();
		set.findViewById(R.id.set_update).performClick();
		assertEquals(set.getString(R.string.UMToast_IsUpdating), lastToast());
		// Running the main looper delivers the check's answer, which is the "no new version"
		// toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(set.getString(R.string.version), lastToast());
		// With nothing pending any more, a third tap gets the answer again instead of the "is
		// updating" toast.
		click(set, R.id.set_update);
		assertEquals(set.getString(R.string.version), lastToast());
	}

	@Test
	public void rateOpensTheMarketPageOrSaysThereIsNoMarket() throws Exception {
		loginAs("13800001105", "阿评");
		DTSetActivity set = openSettings();
		// As on a phone: an intent no installed app takes throws ActivityNotFoundException.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(set, R.id.set_rating);
		assertEquals(set.getString(R.string.rating_market), lastToast());
		assertEquals(null, nextActivityName());

		Uri page = Uri.parse("market://details?id=" + set.getPackageName());
		ResolveInfo market = new ResolveInfo();
		market.activityInfo = new ActivityInfo();
		market.activityInfo.packageName = "market.app";
		market.activityInfo.name = "market.app.Details";
		// Once an app can take the market intent, the same tap starts it with the details URI
		// instead of showing the toast.
		shadowOf(set.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), market);
		click(set, R.id.set_rating);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(page, started.getData());
	}

	@Test
	public void adviceOpensTheFeedbackScreen() throws Exception {
		loginAs("13800001106", "阿馈");
		DTSetActivity set = openSettings();
		click(set, R.id.set_advice);
		Activity feedback = openNext();
		assertEquals("com.umeng.fb.FeedbackActivity", feedback.getClass().getName());
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheAgreement() throws Exception {
		loginAs("13800001107", "阿关");
		DTSetActivity set = openSettings();
		click(set, R.id.set_about_me);
		Activity about = openNext();
		assertTrue(about instanceof DTAboutUsActivity);
		String versionName = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
		assertTrue(text(about, R.id.dt_version).contains(versionName));

		click(about, R.id.dt_protocal);
		Activity agreement = openNext();
		assertTrue(agreement instanceof DTProtocalActivity);
		assertEquals(about.getString(R.string.clock_pro_title), text(agreement, R.id.title));
		String url = shadowOf((WebView) agreement.findViewById(R.id.tb_protocol_web)).getLastLoadedUrl();
		assertEquals(DTHttpUrl.CLOCK_PROCOTAL, url);
		// This opens a real HTTP connection to the agreement address, so the test needs network
		// access.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		try (InputStream in = page.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("用户协议"));
		}
	}
}
