/*
 * Exercises the home screen's social page and the screens it leads to, against the server through
 * DTHttpClient. Those screens are the search, an event banner, recording, profiles and the list of
 * woken users. Several users are registered. as() stores another user's session in DTSqlite to act
 * for them on the server, then stores me again (set by signIn). Screens are opened with open and
 * openNext. Lists are read through count() and row(), which allow for header rows. waitFor and
 * settle() wait for background work. Sent share requests collect in WXApiStandIn.SENT.
 */
package me.clock.main.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXApiStandIn;
import com.tencent.mm.sdk.openapi.WXMusicObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import me.clock.DTTestBase;
import me.clock.banner.DTEvenActivity;
import me.clock.center.view.DTCenterMeNewActivity;
import me.clock.center.view.DTWakeUserListActivity;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.LoginUser;
import me.clock.db.DTSqlite;
import me.clock.friend.DTSearchActivity;
import me.clock.record.view.DTRecordTaActivity;
import me.clock.util.view.DTScrollLayout;
import me.zenroria.R;

/** The social page (DTRankView) and what its rows and the search screen do. */
public class SocialJobsTest extends DTTestBase {

	@After
	public void clearStandIns() {
		// SENT and the audio record source are static, so they are cleared after each test to keep
		// one test's shares and recording source out of the next.
		WXApiStandIn.SENT.clear();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void browseHotRedAndFriendTabsWithBannersRefreshAndLoadMore() throws Exception {
		LoginUser ming = register("13900000001", "123456", "阿明");
		LoginUser hong = register("13900000002", "123456", "小红");
		int mingVoice = postVoice(ming, 0);
		postVoice(hong, 0);
		// The second user praises the first user's voice and then PUTs it, both under their own
		// session through as().
		as(hong, () -> DTHttpClient.postinfo("post", DTHttpUrl.SOUND_PRAISE, new String[] { "sound_id" },
				new Object[] { mingVoice }));
		as(hong, () -> DTHttpClient.postinfo("put", String.format(DTHttpUrl.PUT_SOUND, mingVoice)));
		signIn("13900000009", "我");
		// The first contact's number has spaces; the friend list still matches it to the
		// registered user, whom row 5 shows.
		contacts(new Object[][] { { "明哥", "139 0000 0001" }, { "没注册", "13700000000" } });
		DTMainActivity main = openMain();
		ListView hot = (ListView) main.findViewById(R.id.rank_hot_list);
		// Two public voices were posted, so the hot list must reach two rows.
		waitFor("the hot list", () -> count(hot) == 2);
		assertEquals("阿明", nickname(row(hot, 0)));
		ViewPager banners = (ViewPager) main.findViewById(R.id.banner_viewpager);
		waitFor("the banners", () -> banners.getAdapter() != null);
		assertEquals(3, banners.getAdapter().getCount());
		// Dragging up at the end asks for more. Only one page exists, so after settle() the count
		// must stay at two with nothing repeated.
		drag(hot, -400);
		settle();
		assertEquals("one page only: nothing was repeated", 2, count(hot));
		postVoice(ming, 0);
		// A third voice is posted, then dragging down refreshes the list from the server, and it
		// must grow to three.
		drag(hot, 400);
		waitFor("the refresh", () -> count(hot) == 3);

		click(main, R.id.rank_reds);
		ListView red = (ListView) main.findViewById(R.id.rank_reds_list);
		waitFor("the red list", () -> count(red) == 1);
		assertEquals("阿明", nickname(row(red, 0)));

		main.findViewById(R.id.avatar_image).performClick(); // page 0's "add friend" avatar
		ListView friends = (ListView) main.findViewById(R.id.rank_friend_list);
		assertEquals(View.VISIBLE, friends.getVisibility());
		// Accepting the dialog sends the contacts: the stored user's isSendPhone becomes 1 and the
		// matched contact appears as row 5 of six.
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor("the contact friend", () -> count(friends) == 6);
		assertEquals(1, DTSqlite.getInstance().getUser().getIsSendPhone());
		assertEquals(main.getString(R.string.friend_search), text(row(friends, 1), R.id.text));
		assertEquals("阿明", text(row(friends, 5), R.id.friend_nickname));
		assertEquals("通讯录：明哥", text(row(friends, 5), R.id.friend_school));
		assertEquals(main.getString(R.string.friend_phone), text(row(friends, 5), R.id.friend_cate));
		// Item 1 opens the search, item 4 sends a timeline share request, and item 5 opens the
		// matched user's profile.
		itemClick(friends, 1);
		assertEquals(DTSearchActivity.class.getName(), nextActivityName());
		itemClick(friends, 4);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXApiStandIn.SENT.get(0)).scene);
		itemClick(friends, 5);
		assertEquals("阿明", ((TextView) openNext().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void anEventBannerListsItsVoicesAndTakesAJoinersVoiceOtherBannersOpenTheirUser() throws Exception {
		LoginUser ming = register("13900000011", "123456", "阿明");
		// The first banner's activity_id is read from the server, and one voice is posted for that
		// event and one without an event.
		int event = new JSONObject(as(ming, () -> DTHttpClient.getinfo("get", DTHttpUrl.BANNER)))
				.getJSONArray("banner").getJSONObject(0).getInt("activity_id");
		postVoice(ming, event);
		postVoice(ming, 0);
		signIn("13900000019", "我");
		DTMainActivity main = openMain();
		ViewPager banners = (ViewPager) main.findViewById(R.id.banner_viewpager);
		waitFor("the banners", () -> banners.getAdapter() != null);
		shownBanner(banners, 0).performClick();
		DTEvenActivity even = (DTEvenActivity) openNext();
		assertEquals("早起打卡周", ((TextView) even.findViewById(R.id.title)).getText().toString());
		ListView voices = (ListView) even.findViewById(R.id.dt_list);
		waitFor("the event's voices", () -> count(voices) == 1);
		// The event list shows the first rank as two digits, "01".
		assertEquals("01", text(row(voices, 0), R.id.rank_order));

		// OK on the event screen opens the record screen titled with the event's name.
		click(even, R.id.ok);
		DTRecordTaActivity record = (DTRecordTaActivity) openNext();
		assertEquals("早起打卡周", ((TextView) record.findViewById(R.id.title)).getText().toString());
		recordAndPublish(record);
		// After the recording is published, dragging down refreshes the event's voices to two.
		drag(voices, 400);
		waitFor("the joined voice", () -> count(voices) == 2);

		// The third banner opens a user's profile rather than an event.
		shownBanner(banners, 2).performClick();
		assertEquals("闹钟小妹", ((TextView) openNext().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void searchFindsByNicknameOrPhoneWithEscapedCharactersAndOpensTheProfile() throws Exception {
		register("13900000021", "123456", "阿明");
		register("13900000022", "123456", "A&B+C#1%/?=");
		signIn("13900000029", "我自己");
		DTSearchActivity search = open(DTSearchActivity.class, new Intent());
		ListView results = (ListView) search.findViewById(R.id.search_list);
		EditText edit = (EditText) search.findViewById(R.id.search_edit);
		// A space and a newline typed into the field are dropped, as the next line's assertion
		// shows.
		edit.setText("阿 明\n");
		assertEquals("阿明", edit.getText().toString());
		click(search, R.id.search_btn);
		settle();
		assertEquals(1, count(results));
		assertEquals("阿明", nickname(row(results, 0)));
		// A phone number finds the user, and so does part of a nickname full of characters that
		// have a meaning in URLs, which the search request must escape.
		searchFor(search, "13900000022", results, "A&B+C#1%/?=");
		searchFor(search, "B+C#1%/?", results, "A&B+C#1%/?=");
		itemClick(results, 0);
		assertEquals("A&B+C#1%/?=", ((TextView) openNext().findViewById(R.id.title)).getText().toString());
		// Finding oneself and clicking the row opens DTCenterMeNewActivity instead of another
		// user's profile.
		searchFor(search, "我自己", results, "我自己");
		itemClick(results, 0);
		assertEquals(DTCenterMeNewActivity.class.getName(), nextActivityName());
	}

	@Test
	public void followAndUnfollowFromSearchRedListFriendsWokenUsersAndProfile() throws Exception {
		LoginUser ming = register("13900000031", "123456", "阿明");
		int his = postVoice(ming, 0);
		signIn("13900000039", "我");
		int mine = postVoice(me, 0);
		// Each user PUTs the other's voice; afterwards the woken-user list of my voice holds one
		// entry.
		as(me, () -> DTHttpClient.postinfo("put", String.format(DTHttpUrl.PUT_SOUND, his)));
		as(ming, () -> DTHttpClient.postinfo("put", String.format(DTHttpUrl.PUT_SOUND, mine)));
		contacts(new Object[][] { { "明哥", "13900000031" } });
		int id = ming.getUser().getId();

		DTSearchActivity search = open(DTSearchActivity.class, new Intent());
		ListView results = (ListView) search.findViewById(R.id.search_list);
		searchFor(search, "阿明", results, "阿明");
		flip(id, results, 0, R.id.friend_btn);

		DTMainActivity main = openMain();
		click(main, R.id.rank_reds);
		ListView red = (ListView) main.findViewById(R.id.rank_reds_list);
		waitFor("the red list", () -> count(red) == 2);
		// The red list holds both voices in an order the test does not fix, so the row is picked
		// by nickname.
		flip(id, red, "阿明".equals(nickname(row(red, 0))) ? 0 : 1, R.id.record_follow);

		click(main, R.id.rank_friend);
		answer(AlertDialog.BUTTON_POSITIVE);
		ListView friends = (ListView) main.findViewById(R.id.rank_friend_list);
		waitFor("the contact friend", () -> count(friends) == 6);
		flip(id, friends, 5, R.id.friend_btn);

		// Opens the woken-user list for my voice's id.
		DTWakeUserListActivity.interActivity(main, mine);
		Activity woken = openNext();
		ListView wokenList = (ListView) woken.findViewById(R.id.dt_list);
		waitFor("the woken user", () -> count(wokenList) == 1);
		flip(id, wokenList, 0, R.id.friend_btn);

		itemClick(wokenList, 0);
		ImageView button = (ImageView) openNext().findViewById(R.id.center_follow);
		// The profile's follow button is checked by its background and uses its own pair of
		// drawables, not those of the list rows.
		flip(id, () -> button, () -> shadowOf(button.getBackground()).getCreatedFromResId(),
				R.drawable.btn_cancel_focus_btn, R.drawable.btn_add_focus_btn);
	}

	@Test
	public void praiseAndUnpraiseAVoiceFromTheHotList() throws Exception {
		LoginUser ming = register("13900000041", "123456", "阿明");
		postVoice(ming, 0);
		signIn("13900000049", "我");
		DTMainActivity main = openMain();
		ListView hot = (ListView) main.findViewById(R.id.rank_hot_list);
		waitFor("the hot list", () -> count(hot) == 1);
		// The first click praises the voice: the count shows 1, the icon is the pressed thumb, and
		// the server agrees. The second click undoes all three.
		row(hot, 0).findViewById(R.id.record_praise_layout).performClick();
		waitFor("the praise", () -> "1".equals(text(row(hot, 0), R.id.record_praise_count)));
		assertEquals(R.drawable.icon_thumb_press, iconOf(row(hot, 0), R.id.record_praise_icon));
		assertTrue(hotVoice(0).getBoolean("is_praised"));
		assertEquals(1, hotVoice(0).getInt("praise_count"));
		row(hot, 0).findViewById(R.id.record_praise_layout).performClick();
		waitFor("the un-praise", () -> "0".equals(text(row(hot, 0), R.id.record_praise_count)));
		assertEquals(R.drawable.icon_thumb, iconOf(row(hot, 0), R.id.record_praise_icon));
		assertFalse(hotVoice(0).getBoolean("is_praised"));
		assertEquals(0, hotVoice(0).getInt("praise_count"));
	}

	@Test
	public void shareAVoiceToAWeChatChatOrToMoments() throws Exception {
		LoginUser ming = register("13900000051", "123456", "阿明");
		int voice = postVoice(ming, 0);
		signIn("13900000059", "我");
		DTMainActivity main = openMain();
		ListView hot = (ListView) main.findViewById(R.id.rank_hot_list);
		waitFor("the hot list", () -> count(hot) == 1);
		row(hot, 0).findViewById(R.id.record_more_layout).performClick();
		// In the more dialog, more_wx sends the first request (chat scene) and more_session the
		// second (timeline scene), as the assertions below check.
		ShadowDialog.getLatestDialog().findViewById(R.id.more_wx).performClick();
		row(hot, 0).findViewById(R.id.record_more_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.more_session).performClick();
		assertEquals(2, WXApiStandIn.SENT.size());
		SendMessageToWX.Req chat = (SendMessageToWX.Req) WXApiStandIn.SENT.get(0);
		SendMessageToWX.Req moments = (SendMessageToWX.Req) WXApiStandIn.SENT.get(1);
		assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		assertEquals(main.getString(R.string.invite_sound_text), moments.message.description);
		for (SendMessageToWX.Req req : Arrays.asList(chat, moments)) {
			WXMusicObject music = (WXMusicObject) req.message.mediaObject;
			assertEquals(hotVoice(0).getString("sound_address_mp3"), music.musicDataUrl);
			// The music link is WEBAUTH's share_sound page for the voice's id. Fetching it must
			// return a page that names the sender.
			assertEquals(DTHttpUrl.WEBAUTH + "share_sound?sound_id=" + voice, music.musicUrl);
			assertEquals(main.getString(R.string.invite_sound_title), req.message.title);
			assertTrue(req.message.thumbData.length > 0);
		}
		assertTrue(DTHttpClient.getinfo("get", ((WXMusicObject) chat.message.mediaObject).musicUrl).contains("阿明"));
	}

	@Test
	public void deleteOnesOwnVoiceAfterConfirmingAndReportAnothers() throws Exception {
		LoginUser ming = register("13900000061", "123456", "阿明");
		int his = postVoice(ming, 0);
		// With the praise, row 0 is the other user's voice, where the more dialog offers report,
		// and row 1 is my own, where it offers delete.
		as(ming, () -> DTHttpClient.postinfo("post", DTHttpUrl.SOUND_PRAISE, new String[] { "sound_id" },
				new Object[] { his }));
		signIn("13900000069", "我");
		postVoice(me, 0);
		DTMainActivity main = openMain();
		ListView hot = (ListView) main.findViewById(R.id.rank_hot_list);
		waitFor("the hot list", () -> count(hot) == 2);

		row(hot, 0).findViewById(R.id.record_more_layout).performClick();
		Dialog more = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.dialog_report), text(more.getWindow().getDecorView(), R.id.more_do));
		more.findViewById(R.id.more_do).performClick();
		waitFor("the report", () -> main.getString(R.string.report_success).equals(lastToast()));

		row(hot, 1).findViewById(R.id.record_more_layout).performClick();
		more = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.dialog_delete), text(more.getWindow().getDecorView(), R.id.more_do));
		more.findViewById(R.id.more_do).performClick();
		// Delete asks for confirmation first; only the positive button removes the voice.
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor("the deletion", () -> count(hot) == 1);
		assertEquals(his, hotVoice(0).getInt("id"));
		// The server's hot list also has only the remaining voice.
		assertEquals(1, hotList().length());
	}

	// ---- helpers ------------------------------------------------------------------------------

	/** The user the screens are opened as (null before signIn). */
	private LoginUser me;

	private void signIn(String phone, String nickname) throws Exception {
		// me is the user every screen runs as, and as() restores it after acting for someone else.
		me = loginAs(phone, nickname);
	}

	/** Runs call with who's session stored, then stores me again (if signed in). */
	private String as(LoginUser who, Callable<String> call) throws Exception {
		// Logging out first leaves only who's session stored during the call.
		logout();
		DTSqlite.getInstance().insertUser(who.getUser(), who.getSession_id());
		try {
			return call.call();
		} finally {
			logout();
			if (me != null) {
				DTSqlite.getInstance().insertUser(me.getUser(), me.getSession_id());
			}
		}
	}

	/** Posts a public voice as who (for an event when activity is not 0); returns its id. */
	private int postVoice(LoginUser who, int activity) throws Exception {
		return Integer.parseInt(as(who, () -> {
			DTHttpClient.postinfo("post", DTHttpUrl.VOICE_TO_SERVER,
					new String[] { "sound_duration", "sound_address_mp3", "is_privated", "activity" },
					new Object[] { 6, "http://files.example/mp3/" + System.nanoTime() + ".mp3", 0, activity });
			JSONArray mine = new JSONObject(DTHttpClient.getinfo("get",
					String.format(DTHttpUrl.MY_RECORD_LIST, who.getUser().getId()), new String[] { "page" },
					new String[] { "0" })).getJSONArray("clock_push_list");
			// The id of the first entry on page 0 of who's record list is taken as the new voice's
			// id. It travels through as() as a String and is parsed by the caller.
			return String.valueOf(mine.getJSONObject(0).getInt("id"));
		}));
	}

	/** The phone's contacts, as the contacts provider answers DTRankView's query. */
	private static void contacts(Object[][] rows) {
		// A cursor with name and number columns. setCursor answers queries on Phone.CONTENT_URI
		// with it.
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
		cursor.setResults(rows);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, cursor);
	}

	/** The home screen, swiped to its social page. */
	private static DTMainActivity openMain() {
		DTMainActivity main = open(DTMainActivity.class, new Intent());
		((DTScrollLayout) main.findViewById(R.id.main_pager)).snapToScreen(1);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static JSONObject hotVoice(int index) throws Exception {
		return hotList().getJSONObject(index);
	}

	private static JSONArray hotList() throws Exception {
		// Page 0 of the hot list as the logged-in user sees it.
		return new JSONObject(DTHttpClient.getinfo("get", DTHttpUrl.RANK_HOT_LIST, new String[] { "page" },
				new String[] { "0" })).getJSONArray("hotlist");
	}

	private static boolean following(int id) throws Exception {
		// is_followed is seen from the logged-in user's side, so this reads whether me follows the
		// user with this id.
		return new JSONObject(DTHttpClient.getinfo("get", String.format(DTHttpUrl.GET_OTHER, id)))
				.getJSONObject("user").getBoolean("is_followed");
	}

	/** Follows with the button, then unfollows after confirming; checks icon, toast and server. */
	private static void flip(int id, Supplier<ImageView> button, IntSupplier icon, int followed, int unfollowed)
			throws Exception {
		// The flip starts from the unfollowed icon. The first click follows with no dialog; the
		// second asks for confirmation before unfollowing.
		assertEquals(unfollowed, icon.getAsInt());
		button.get().performClick();
		waitFor("the follow", () -> icon.getAsInt() == followed);
		// Each step checks that the icon changed, that the matching toast appeared and that the
		// server's is_followed agrees.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.follow_success), lastToast());
		assertTrue(following(id));
		button.get().performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor("the unfollow", () -> icon.getAsInt() == unfollowed);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.follow_no_success), lastToast());
		assertFalse(following(id));
	}

	/** flip with the follow button of a list row, drawn as btn_focus(ed)_btn. */
	private static void flip(int id, ListView list, int index, int buttonId) throws Exception {
		// The row and its button are looked up again on each call, since the list may rebuild its
		// rows after a change.
		flip(id, () -> (ImageView) row(list, index).findViewById(buttonId), () -> iconOf(row(list, index), buttonId),
				R.drawable.btn_focused_btn, R.drawable.btn_focus_btn);
	}

	/** Clicks a button of the alert dialog shown last. */
	private static void answer(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", dialog);
		// Clicking a button of a dismissed dialog would prove nothing, so the dialog must still be
		// showing.
		assertTrue(dialog.isShowing());
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void searchFor(DTSearchActivity search, String typed, ListView results, String nickname) {
		((EditText) search.findViewById(R.id.search_edit)).setText(typed);
		click(search, R.id.search_btn);
		settle();
		// Exactly one result is required; the typed text is the failure message.
		assertEquals(typed, 1, count(results));
		assertEquals(nickname, nickname(row(results, 0)));
	}

	/** Items in the list's adapter (without its own header and footer rows). */
	private static int count(ListView list) {
		// With five rows, one header and one footer, this gives 3 items.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row of adapter item index, as the list shows it. */
	private static View row(ListView list, int index) {
		shadowOf(Looper.getMainLooper()).idle();
		// The header rows come before the items: with one header, item 0 is position 1. getChildAt
		// counts from the first visible position, so an off-screen row is null.
		int position = index + list.getHeaderViewsCount();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + index + " is not shown", row);
		return row;
	}

	private static void itemClick(ListView list, int index) {
		int position = index + list.getHeaderViewsCount();
		// The click passes the row view, its position and its adapter id, as a real tap on the row
		// would.
		list.performItemClick(row(list, index), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String nickname(View row) {
		View v = row.findViewById(R.id.record_nickname);
		// Hot, red and search rows carry record_nickname; friend rows carry friend_nickname
		// instead.
		return text(row, v != null ? R.id.record_nickname : R.id.friend_nickname);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int iconOf(View row, int id) {
		// The row icons are image drawables, not backgrounds, so getDrawable is read.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Waits until every background task started so far has ended and its result is shown. */
	private static void settle() {
		// AsyncTask's THREAD_POOL_EXECUTOR is a ThreadPoolExecutor. The work is done when the
		// completed-task count equals the task count.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// A task handed to a new worker thread is not counted until the thread starts: give it time.
		long started = System.currentTimeMillis() + 300;
		// The 300 ms delay is real time, measured with System.currentTimeMillis.
		waitFor("the background tasks", () -> System.currentTimeMillis() > started
				&& pool.getCompletedTaskCount() == pool.getTaskCount());
	}

	/** A finger drag over the list: down (dy &gt; 0) pulls to refresh, up at the end loads more. */
	private static void drag(ListView list, int dy) {
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		float y = list.getHeight() / 2f;
		// A drag is a down event at the list's centre, ten moves a tenth of dy apart, then an up
		// event 120 ms later. For dy 400 the moves reach y + 40 through y + 400.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The banner page shown after paging to index. */
	private static View shownBanner(ViewPager pager, int index) {
		// Paging without animation. The page shown is the child whose left edge equals the pager's
		// scroll position.
		pager.setCurrentItem(index, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("banner " + index + " is not shown");
	}

	/** Records a loud six-second take on the record screen and publishes it. */
	private static void recordAndPublish(DTRecordTaActivity record) {
		// Recording needs external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Every byte read is 100, a loud signal. Each read also sleeps 20 ms of real time.
				Arrays.fill(data, offset, offset + size, (byte) 100);
				SystemClock.sleep(20);
				return size;
			}
		});
		click(record, R.id.record_btn);
		// 70 steps of 100 ms give seven seconds of looper time. The 5 ms real sleeps give the
		// recording thread time to run.
		for (int i = 0; i < 70; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// The second click stops the recording, which shows the publish button.
		click(record, R.id.record_btn);
		assertEquals(View.VISIBLE, record.findViewById(R.id.record_publish).getVisibility());
		click(record, R.id.record_publish);
		// Publishing uploads in the background; the test waits until the last toast is the
		// expected success text.
		waitFor("the published voice", () -> "上传成功".equals(lastToast()));
	}
}
