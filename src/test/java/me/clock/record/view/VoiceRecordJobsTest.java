/*
 * Robolectric tests of the voice-record screens, driven the way several accounts would drive them.
 * The helpers make the same server calls the users' apps make: sending a voice, ringing the alarm,
 * praising and replying. Each test then opens a screen and checks its rows, its counts and the
 * screen it starts next. The acting user is the one stored in DTSqlite; use stores one user at a
 * time, and newestVoice reads the stored user's id. Positions differ between helpers: rows drops
 * the list's header and footer, so its item 0 is the row that rowView and tapRow reach at position
 * 1, as the follow check in the second test shows.
 */
package me.clock.record.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.clock.DTTestBase;
import me.clock.center.view.DTCenterMeNewActivity;
import me.clock.center.view.DTCenterOtherNewActivity;
import me.clock.center.view.DTMyRecordActivity;
import me.clock.center.view.DTWakeUserListActivity;
import me.clock.center.view.DTWakeUserRecordActivity;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.LoginUser;
import me.clock.core.model.Msg;
import me.clock.core.model.PushAlertUserInfo;
import me.clock.core.model.RecordReply;
import me.clock.db.DTSqlite;
import me.clock.main.view.DTMainActivity;
import me.clock.msg.DTReplyMsgActivity;
import me.zenroria.R;

public class VoiceRecordJobsTest extends DTTestBase {

	@Test
	public void repliesOnAVoiceFromTheAlarmPageByPageWithAReplyToOneReplierOnTop() throws Exception {
		logout();
		loginAs("13800000011", "阿明");
		LoginUser b = register("13800000012", "123456", "小红");
		sendVoice(1, b.getUser().getId());
		int sound = newestVoice();
		// Twenty-one replies are one more than the 20 rows the page's first load shows, so exactly
		// one reply is left for the second page.
		for (int i = 1; i <= 21; i++) {
			reply(sound, "第" + i + "条");
		}
		use(b);
		// The plain activity only serves as the context that starts the reply page. ring sets the
		// alert flag on the voice info, and with it the ok button below is visible; when the same
		// page is opened from a list instead, the button is gone.
		DTOtherRecordReplyListActivity.interActivity(Robolectric.setupActivity(Activity.class), ring());
		Activity page = openNext();
		ListView list = (ListView) page.findViewById(R.id.list);
		waitFor("the first page of replies", () -> rows(list).getCount() == 20);
		assertEquals(View.VISIBLE, page.findViewById(R.id.ok).getVisibility());
		assertEquals("阿明", text(page, R.id.record_nickname));
		assertEquals("21", text(page, R.id.record_reply_count));

		// Sending while the box is still empty must add nothing; the exact count of 21 after the
		// real reply below proves that it added nothing.
		click(page, R.id.reply_send);
		// Tapping a reply row makes the next reply go to that row's author, so the hint names 阿明
		// and the sent reply carries him as to_user.
		tapRow(list, 2);
		EditText input = input(page);
		assertEquals("回复阿明：", input.getHint().toString());
		// The newlines are stripped before sending, so "早上\n好\n\n" arrives as "早上好".
		input.setText("早上\n好\n\n");
		click(page, R.id.reply_send);
		waitFor("the new reply", () -> rows(list).getCount() >= 21);
		assertEquals("the empty reply was sent", 21, rows(list).getCount());
		RecordReply top = (RecordReply) rows(list).getItem(0);
		assertEquals("早上好", top.getText());
		assertEquals("阿明", top.getTo_user().getNickname());
		assertEquals("22", text(page, R.id.record_reply_count));
		assertEquals("", input.getText().toString());
		// The next page starts below the first page's oldest reply, whatever came in since.
		loadMore(list);
		// Worked example: the server now has 22 replies and 21 rows are shown, so only 第1条 is
		// missing. A next page counted as page 1 of 20 would bring the two oldest, 第2条 and 第1条,
		// one of which is already shown, and the count would reach 23.
		waitFor("the second page", () -> rows(list).getCount() >= 22);
		assertEquals("a reply came twice", 22, rows(list).getCount());

		click(page, R.id.ok);
		assertEquals(DTMainActivity.class.getName(), nextActivityName());
	}

	@Test
	public void whoMyVoiceWokePageByPageWithFollowAndProfile() throws Exception {
		logout();
		LoginUser a = loginAs("13800000021", "阿明");
		// The voice is public (no recipients), and each of the 21 accounts below rings it in turn,
		// so 21 users are woken by it.
		sendVoice(0);
		for (int i = 0; i < 21; i++) {
			use(register("1390000" + (1000 + i), "123456", "早起" + i));
			ring();
		}
		use(a);
		Activity records = openFromMyProfile(R.id.center_i_called);
		ListView recordList = (ListView) records.findViewById(R.id.dt_list);
		waitFor("my voice", () -> rows(recordList).getCount() == 1);
		// Row position 1 is the single voice; its large avatar opens the list of users it woke.
		rowView(recordList, 1).findViewById(R.id.record_avatar_large_layout).performClick();

		Activity woke = openNext();
		assertTrue(woke instanceof DTWakeUserListActivity);
		ListView list = (ListView) woke.findViewById(R.id.dt_list);
		waitFor("the first page of woken users", () -> rows(list).getCount() == 20);
		// The newest wake comes first: 早起20 was the last account to ring.
		assertEquals("早起20", ((Msg) rows(list).getItem(0)).getTo_user().getNickname());
		// The users another voice woke open on top; this list still loads its own voice's.
		sendVoice(0);
		DTWakeUserListActivity.interActivity(woke, newestVoice());
		openNext();
		// The newer voice woke nobody, so if this list fetched that voice's next page, the count
		// would stay at 20 and the wait would fail.
		loadMore(list);
		waitFor("the second page", () -> rows(list).getCount() == 21);

		Msg first = (Msg) rows(list).getItem(0);
		rowView(list, 1).findViewById(R.id.friend_btn).performClick();
		// The follow is seen on the Msg object the adapter holds, which the tap updates in place;
		// the server's own view is checked next through GET_OTHER.
		waitFor("the follow", () -> first.getTo_user().isIs_followed());
		JSONObject user = new JSONObject(DTHttpClient.getinfo("get",
				String.format(DTHttpUrl.GET_OTHER, first.getTo_user().getId())));
		assertTrue(user.getJSONObject("user").getBoolean("is_followed"));

		tapRow(list, 1);
		assertEquals(DTCenterOtherNewActivity.class.getName(), nextActivityName());
	}

	@Test
	public void myVoicesAndAnotherUsersVoicesOpenTheirReplyPage() throws Exception {
		logout();
		LoginUser a = loginAs("13800000031", "阿明");
		LoginUser b = register("13800000032", "123456", "小红");
		sendVoice(1, b.getUser().getId());
		use(b);
		int sound = ring().getId();
		DTHttpClient.postinfo("post", DTHttpUrl.SOUND_PRAISE, new String[] { "sound_id" }, new Object[] { sound });
		reply(sound, "好听");
		use(a);
		sendVoice(0);

		Activity records = openFromMyProfile(R.id.center_i_called);
		ListView list = (ListView) records.findViewById(R.id.dt_list);
		// There are two voices: the public one just sent (row 1, newest) and the private one sent
		// to 小红 (row 2).
		waitFor("my voices", () -> rows(list).getCount() == 2);
		assertEquals("我叫过的人", text(records, R.id.title));
		View open = rowView(list, 1);
		// Row 1 is the public voice that nobody has rung, so it shows neither a private mark nor a
		// large avatar.
		assertEquals(View.GONE, open.findViewById(R.id.record_private_img).getVisibility());
		assertEquals(View.GONE, open.findViewById(R.id.record_avatar_large_layout).getVisibility());
		View sent = rowView(list, 2);
		// A duration of 12.7 s shows as 12秒, so it is cut to whole seconds, not rounded up to 13.
		assertEquals("12秒", ((TextView) sent.findViewById(R.id.record_duration)).getText().toString());
		assertEquals(View.VISIBLE, sent.findViewById(R.id.record_private_img).getVisibility());
		// The single avatar is 小红, the only one who rang this voice; her praise and her reply 好听
		// give the two counts of 1.
		assertEquals(1, ((LinearLayout) sent.findViewById(R.id.record_avatar_layout)).getChildCount());
		assertEquals("1", ((TextView) sent.findViewById(R.id.record_praise_count)).getText().toString());
		assertEquals("1", ((TextView) sent.findViewById(R.id.record_reply_count)).getText().toString());

		tapRow(list, 2);
		Activity page = openNext();
		assertTrue(page instanceof DTPersonRecordReplyListActivity);
		ListView replies = (ListView) page.findViewById(R.id.list);
		waitFor("the reply", () -> rows(replies).getCount() == 1);
		// With no reply row tapped, the reply goes to the voice itself, so to_user is null; the
		// trailing newlines are dropped.
		input(page).setText("谢谢\n\n");
		click(page, R.id.reply_send);
		waitFor("my reply", () -> rows(replies).getCount() == 2);
		assertEquals("谢谢", ((RecordReply) rows(replies).getItem(0)).getText());
		assertEquals(null, ((RecordReply) rows(replies).getItem(0)).getTo_user());
		assertEquals("2", text(page, R.id.record_reply_count));
		// Android recreates the page after the process was killed.
		assertEquals("12s", text(recreatedInNewProcess(page, "mNextRecord"), R.id.record_duration));

		use(b);
		DTCenterOtherNewActivity.interActivity(Robolectric.setupActivity(Activity.class), a.getUser());
		Activity profile = openNext();
		click(profile, R.id.center_i_called);
		Activity theirs = openNext();
		ListView theirList = (ListView) theirs.findViewById(R.id.dt_list);
		waitFor("A's voices", () -> rows(theirList).getCount() == 2);
		assertEquals("TA叫过的人", text(theirs, R.id.title));
		// Positions from 3 on lie below the header (0) and the two voice rows (1 and 2), for
		// example the footer. tapRow skips disabled rows, and none of the remaining rows may start
		// a screen.
		for (int row = 3; row < theirList.getAdapter().getCount(); row++) {
			tapRow(theirList, row);
		}
		assertEquals("a row below the voices opened something", null, nextActivityName());
	}

	@Test
	public void theVoicesThatWokeMeOpenTheirReplyPage() throws Exception {
		logout();
		loginAs("13800000041", "阿明");
		LoginUser b = register("13800000042", "123456", "小红");
		sendVoice(1, b.getUser().getId());
		use(b);
		ring();

		Activity records = openFromMyProfile(R.id.center_wake_me);
		assertTrue(records instanceof DTWakeUserRecordActivity);
		ListView list = (ListView) records.findViewById(R.id.dt_list);
		// 小红 was woken by 阿明's private voice when she rang, so her list holds exactly that one
		// voice.
		waitFor("the voice that woke me", () -> rows(list).getCount() == 1);
		View row = rowView(list, 1);
		assertEquals("阿明", ((TextView) row.findViewById(R.id.record_nickname)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.record_date)).getText().length() > 0);
		assertEquals("0", ((TextView) row.findViewById(R.id.record_praise_count)).getText().toString());
		assertEquals("0", ((TextView) row.findViewById(R.id.record_reply_count)).getText().toString());

		tapRow(list, 1);
		Activity page = openNext();
		assertTrue(page instanceof DTOtherRecordReplyListActivity);
		// Opened from a list rather than through ring's alert flag, the reply page hides the ok
		// button.
		assertEquals(View.GONE, page.findViewById(R.id.ok).getVisibility());
		assertEquals("阿明", text(page, R.id.record_nickname));
		assertEquals("阿明", text(recreatedInNewProcess(page, "mNextRecord"), R.id.record_nickname));
	}

	@Test
	public void aReplyPageLeftBehindStillRepliesToItsOwnVoice() throws Exception {
		logout();
		LoginUser a = loginAs("13800000061", "阿明");
		LoginUser b = register("13800000062", "123456", "小红");
		// Twenty public voices and then the private one give 阿明 21 voices. The first page of 20
		// has the private one on top, and one older voice is left for page 2.
		for (int i = 0; i < 20; i++) {
			sendVoice(0);
		}
		sendVoice(1, b.getUser().getId());
		int mine = newestVoice();
		use(b);
		ring();
		// 小红's reply gives mine one reply and gives 阿明 the reply notice used below; theirs is her
		// own public voice, which 阿明 then rings.
		reply(mine, "好听");
		sendVoice(0);
		int theirs = newestVoice();
		use(a);
		ring();

		// my voices > my voice (page 1) > who it woke > her profile > her voices > her voice (page 2)
		Activity records = openFromMyProfile(R.id.center_i_called);
		ListView list = (ListView) records.findViewById(R.id.dt_list);
		waitFor("my voices", () -> rows(list).getCount() == 20);
		tapRow(list, 1);
		Activity first = openNext();
		rowView((ListView) first.findViewById(R.id.list), 1).findViewById(R.id.record_avatar_large_layout).performClick();
		Activity woke = openNext();
		ListView wokeList = (ListView) woke.findViewById(R.id.dt_list);
		waitFor("who it woke", () -> rows(wokeList).getCount() == 1);
		tapRow(wokeList, 1);
		click(openNext(), R.id.center_i_called);
		Activity herRecords = openNext();
		ListView herList = (ListView) herRecords.findViewById(R.id.dt_list);
		waitFor("her voice", () -> rows(herList).getCount() == 1);
		tapRow(herList, 1);
		openNext();
		// The first reply page is now buried under four screens and must still send to mine. 好听
		// plus this reply makes 2.
		assertEquals(2, replyAndCount(first, "回到我的声音", mine));
		// The my-voices list is buried too and must still fetch its own second page: 20 + 1 = 21.
		loadMore(list);
		waitFor("the second page of my voices", () -> rows(list).getCount() == 21);

		// reply notices > my voice (page 1) > my profile > voices that woke me > her voice (page 2)
		Activity notices = open(DTReplyMsgActivity.class, new Intent(RuntimeEnvironment.getApplication(), DTReplyMsgActivity.class));
		ListView noticeList = (ListView) notices.findViewById(R.id.dt_list);
		waitFor("the reply notice", () -> rows(noticeList).getCount() == 1);
		tapRow(noticeList, 1);
		Activity other = openNext();
		assertTrue(other instanceof DTOtherRecordReplyListActivity);
		rowView((ListView) other.findViewById(R.id.list), 1).findViewById(R.id.record_avatar).performClick();
		click(openNext(), R.id.center_wake_me);
		Activity wokeMe = openNext();
		ListView wokeMeList = (ListView) wokeMe.findViewById(R.id.dt_list);
		waitFor("the voice that woke me", () -> rows(wokeMeList).getCount() == 1);
		tapRow(wokeMeList, 1);
		openNext();
		// Mine now has 好听, 回到我的声音 and 再回一次, which makes 3. theirs stays at 0 even though its page
		// was the last one opened.
		assertEquals(3, replyAndCount(other, "再回一次", mine));
		assertEquals(0, replyCount(theirs));
	}

	@Test
	public void pausingTheReplyPageAndMyVoicesIsAPauseToTheHost() throws Exception {
		logout();
		LoginUser a = loginAs("13800000051", "阿明");
		LoginUser b = register("13800000052", "123456", "小红");
		sendVoice(1, b.getUser().getId());
		// From here on, every pause and stop of any activity in the application is recorded in
		// order.
		final List<String> seen = new ArrayList<String>();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityPaused(Activity activity) {
				seen.add("paused " + activity.getClass().getSimpleName());
			}

			public void onActivityStopped(Activity activity) {
				seen.add("stopped " + activity.getClass().getSimpleName());
			}

			public void onActivityCreated(Activity activity, Bundle state) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
		// setupActivity only creates, starts and resumes the host, so the host adds no entry to
		// seen.
		Activity host = Robolectric.setupActivity(Activity.class);
		DTMyRecordActivity.interActivity(host, a.getUser());
		pause(DTMyRecordActivity.class);
		use(b);
		DTOtherRecordReplyListActivity.interActivity(host, ring());
		pause(DTOtherRecordReplyListActivity.class);
		// Comparing the exact list checks three things: each screen's pause is reported once under
		// its own class, nothing else is paused, and nothing is stopped.
		assertEquals(Arrays.asList("paused DTMyRecordActivity", "paused DTOtherRecordReplyListActivity"), seen);
	}

	// ---- helpers: the calls the users' own apps make ------------------------------------------

	/** Switches the stored user to one registered before. */
	private static void use(LoginUser user) {
		logout();
		DTSqlite.getInstance().insertUser(user.getUser(), user.getSession_id());
	}

	/** The current user records a 12.7 s voice, for the given users (private) or for the world. */
	private static void sendVoice(int privated, int... to) throws Exception {
		// The ids are joined inside brackets, for example {5, 9} gives "[5,9]"; with no ids, a
		// public voice sends "[]".
		StringBuilder ids = new StringBuilder();
		for (int id : to) {
			ids.append(ids.length() == 0 ? "" : ",").append(id);
		}
		DTHttpClient.postinfo("post", DTHttpUrl.VOICE_TO_SERVER,
				new String[] { "sound_duration", "sound_address_mp3", "to_user_id_list", "is_privated" },
				new Object[] { 12.7, "http://voice-cdn.example/voice.mp3", "[" + ids + "]", privated });
	}

	/** The current user's alarm rings: it fetches its voice and marks it heard, as the alarm screen does. */
	private static PushAlertUserInfo ring() throws Exception {
		String json = DTHttpClient.getinfo("get", DTHttpUrl.GET_SOUND);
		PushAlertUserInfo info = new Gson().fromJson(new JSONObject(json).getString("sound"), PushAlertUserInfo.class);
		// The alert flag is what makes the reply page show its ok button in the first test.
		info.setAlertActivity(true);
		DTHttpClient.postinfo("put", String.format(DTHttpUrl.PUT_SOUND, info.getId() + ""));
		return info;
	}

	/** The id of the current user's newest voice, as its owner's list shows it. */
	private static int newestVoice() throws Exception {
		int me = DTSqlite.getInstance().getUser().getId();
		String json = DTHttpClient.getinfo("get", String.format(DTHttpUrl.MY_RECORD_LIST, me + ""),
				new String[] { "page" }, new String[] { "0" });
		// Index 0 is taken as the newest, which relies on the server listing newest first. The
		// last test depends on this, because it sends 20 voices before the one it wants.
		return new JSONObject(json).getJSONArray("clock_push_list").getJSONObject(0).getInt("id");
	}

	private static void reply(int sound, String text) throws Exception {
		DTHttpClient.postinfo("post", DTHttpUrl.SOUND_REPLY, new String[] { "type", "text", "sound_id" },
				new Object[] { 0, text, sound });
	}

	/** Replies on a reply page; the number of replies its voice has then on the server. */
	private static int replyAndCount(Activity page, String text, int sound) throws Exception {
		ListView replies = (ListView) page.findViewById(R.id.list);
		int before = rows(replies).getCount();
		input(page).setText(text);
		click(page, R.id.reply_send);
		// The wait needs exactly one more row. After that, the count is read from the server, so
		// it covers the voice's replies from every account.
		waitFor("the reply", () -> rows(replies).getCount() == before + 1);
		return replyCount(sound);
	}

	private static int replyCount(int sound) throws Exception {
		// Only page 0 is counted, so the result equals the total only while the voice has no more
		// replies than one page holds.
		String json = DTHttpClient.getinfo("get", String.format(DTHttpUrl.SOUND_REPLY_LIST, sound + ""),
				new String[] { "page" }, new String[] { "0" });
		return new JSONObject(json).getJSONArray("sound_reply").length();
	}

	// ---- helpers: screens ---------------------------------------------------------------------

	/** Opens the screen the app started last and pauses it, as another window coming on top does. */
	private static void pause(Class<? extends Activity> type) {
		// Each call takes the next queued start from the application, which is the screen the
		// preceding interActivity started.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, next).setup();
		waitFor("the first page", () -> true);
		screen.pause();
	}

	private static Activity openFromMyProfile(int button) {
		Activity profile = open(DTCenterMeNewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DTCenterMeNewActivity.class));
		click(profile, button);
		return openNext();
	}

	/** The list's own adapter, without the list's header and footer rows. */
	private static ListAdapter rows(ListView list) {
		// ListView wraps its adapter in a HeaderViewListAdapter once a header or footer is added;
		// the cast relies on these lists having one.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static View rowView(ListView list, int position) {
		// Passing a null convertView builds a fresh row view, and positions count the header at 0.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a row; as with a finger, a row the list holds disabled is not clicked. */
	private static void tapRow(ListView list, int position) {
		// The full adapter reports header and footer rows as disabled unless they were added as
		// selectable.
		if (!list.getAdapter().isEnabled(position)) {
			return;
		}
		list.performItemClick(rowView(list, position), position, list.getItemIdAtPosition(position));
		waitFor("the tap", () -> true);
	}

	/** Taps the list's own "more" footer (its last row), as the user pulls up at the end. */
	private static void loadMore(ListView list) {
		HeaderViewListAdapter all = (HeaderViewListAdapter) list.getAdapter();
		// For a footer position, HeaderViewListAdapter returns the footer view itself, so
		// performClick fires the click listener set on it.
		all.getView(all.getCount() - 1, null, list).performClick();
	}

	/** The reply box (the reply rows use its id too). */
	private static EditText input(Activity page) {
		// A page-wide findViewById could return a reply_text inside a row, so the search is
		// limited to the parent of the send button.
		return (EditText) ((ViewGroup) page.findViewById(R.id.reply_send).getParent()).findViewById(R.id.reply_text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
