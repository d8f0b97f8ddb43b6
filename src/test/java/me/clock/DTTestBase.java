package me.clock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;

import org.json.JSONObject;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import me.clock.core.model.FileToken;
import me.clock.core.model.Token;
import me.clock.util.qiniu.auth.JSONObjectRet;
import me.clock.util.qiniu.io.IO;
import me.clock.util.qiniu.io.PutExtra;
import me.clock.util.qiniu.utils.InputStreamAt;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.LoginModel;
import me.clock.core.model.LoginUser;
import me.clock.db.DTSqlite;
import me.clock.util.DTMD5;
import stub.server.StubServer;

/**
 * Runs each test in Robolectric with the stand-in backend in-process and its state fresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DTTestBase {

	@Before
	public void startBackend() {
		StubServer.start();
		StubServer.reset();
	}

	/** Lets the main looper and the background tasks run until the condition holds (10 s at most). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers a user on the stand-in, as the register screen would. */
	public static LoginUser register(String phone, String password, String nickname) throws Exception {
		String body = DTHttpClient.postinfo("post", DTHttpUrl.GET_ME,
				new String[] { "phone", "password", "nickname", "sex" },
				new Object[] { phone, DTMD5.md5(password), nickname, "1" });
		return new Gson().fromJson(body, LoginModel.class).getSession();
	}

	/** Registers a user and stores it as the logged-in user, as a log-in does. */
	public static LoginUser loginAs(String phone, String nickname) throws Exception {
		LoginUser session = register(phone, "123456", nickname);
		DTSqlite.getInstance().insertUser(session.getUser(), session.getSession_id());
		return session;
	}

	/** Uploads the bytes through the app's upload client with a fresh mp3 token; returns the key. */
	public static String upload(byte[] data) throws Exception {
		String json = DTHttpClient.getinfo("get", DTHttpUrl.TOKEN);
		Token token = new Gson().fromJson(new JSONObject(json).getString("token"), FileToken.class).getMp3();
		AtomicReference<Object> result = new AtomicReference<Object>();
		PutExtra extra = new PutExtra();
		extra.checkCrc = 1;
		IO.put(token.getAuth(), token.getFilename(), InputStreamAt.fromInputStream(RuntimeEnvironment.getApplication(),
				new ByteArrayInputStream(data)), extra, new JSONObjectRet() {
					@Override
					public void onSuccess(JSONObject resp) {
						result.set(resp);
					}

					@Override
					public void onFailure(Exception ex) {
						result.set(ex);
					}
				});
		waitFor("the upload", () -> result.get() != null);
		assertTrue(String.valueOf(result.get()), result.get() instanceof JSONObject);
		return token.getFilename();
	}

	/** Logs out the stored user, so the next request carries another session. */
	public static void logout() {
		DTSqlite.getInstance().exitLogin();
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * The screen as Android recreates it after the app's process was killed in the background: its
	 * state is saved, the static fields it was handed over in are gone, and a new one is created
	 * from the saved state.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T recreatedInNewProcess(T screen, String... handOvers) throws Exception {
		Bundle state = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(screen, state);
		for (String name : handOvers) {
			Field field = screen.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, field.getType() == int.class ? (Object) 0 : null);
		}
		T again = Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent()).setup(state).get();
		shadowOf(Looper.getMainLooper()).idle();
		return again;
	}

	/** The activity the app started last, opened as Android would open it. */
	public static Activity openNext() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("no activity was started", next != null);
		try {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			return open(type, next);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static String nextActivityName() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue("no view " + id, view != null);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
