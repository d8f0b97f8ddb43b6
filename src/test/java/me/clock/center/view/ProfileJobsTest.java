/*
 * Robolectric tests of the profile screens: your own profile, the edit screen, another user's
 * profile, and the background picture. Each test prepares users and server data through the base
 * helpers and direct HTTP calls, then walks screens with click and openNext and drives dialogs
 * with press. It checks both the server's copy (serverMe, otherUser) and the local database.
 * Camera and gallery results go through MediaStoreProvider, which mediaStore must register and
 * empty before such a step. sidewaysPicture writes a landscape JPEG whose EXIF asks for a quarter
 * turn, and isPortrait then shows whether the app honoured that turn.
 */
package me.clock.center.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import me.clock.DTTestBase;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.Alarm;
import me.clock.core.model.LoginUser;
import me.clock.core.model.UserInfo;
import me.clock.db.DTSqlite;
import me.clock.main.view.DTAlertActivity;
import me.clock.main.view.DTMainActivity;
import me.clock.main.view.DTProvinceList;
import me.clock.main.view.DTRegActivity;
import me.clock.main.view.DTSetUserActivity;
import me.clock.util.image.FileFetcher;
import me.zenroria.R;

/**
 * Native graphics give real bitmap encoding and decoding, so the picture sizes checked below are
 * real pixel sizes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends DTTestBase {

	@Test
	public void myProfileFromHomeShowsTheServersCopyAndOpensItsScreens() throws Exception {
		// This user is only registered, not stored, so the follow below is sent with the second
		// user's session.
		LoginUser me = register("13800000901", "123456", "阿明");
		loginAs("13800000902", "小红");
		follow(me.getUser().getId());
		logout();
		// From here requests carry the first user's session, so putProfile writes that user's
		// profile.
		DTSqlite.getInstance().insertUser(me.getUser(), me.getSession_id());
		putProfile(me.getUser().getId(), "1990年3月2日", "杭州", "第一中学", "浙江大学", "早起");
		// The getup time shown on the profile is expected to follow this locally stored alarm, as
		// "06:45".
		Alarm alarm = DTSqlite.getInstance().getClock();
		alarm.hour = 6;
		alarm.minute = 45;
		DTSqlite.getInstance().updateClock(alarm);

		click(home(), R.id.relativeLayout4);
		final Activity profile = openNext();
		assertEquals(DTCenterMeNewActivity.class, profile.getClass());
		// The fan count can only reach 1 from the server, through the follow made above.
		waitFor("the refreshed profile", () -> text(profile, R.id.center_fans_count).equals("粉丝 1"));
		assertEquals("阿明", text(profile, R.id.center_nickname));
		assertEquals("早起", text(profile, R.id.center_desc));
		assertEquals("06:45", text(profile, R.id.center_getup_time));
		assertEquals("ID：" + me.getUser().getId() + "\n生日：1990年3月2日\n城市：杭州\n高中：第一中学\n大学：浙江大学",
				text(profile, R.id.center_data));
		// The refresh also wrote the server's city into the local user.
		assertEquals("杭州", DTSqlite.getInstance().getUser().getCity());

		assertOpens(profile, R.id.set, "me.clock.set.DTSetActivity");
		assertOpens(profile, R.id.center_edit, DTSetUserActivity.class.getName());
		assertOpens(profile, R.id.center_i_called, DTMyRecordActivity.class.getName());
		assertOpens(profile, R.id.center_wake_me, DTWakeUserRecordActivity.class.getName());
		assertOpens(profile, R.id.center_msg_btn, "me.clock.msg.DTMsgActivity");
		click(profile, R.id.center_avatar);
		final Activity large = openNext();
		// The large image is read only after its progress bar is gone.
		waitFor("the large avatar", () -> large.findViewById(R.id.progressBar2).getVisibility() == View.GONE);
		Bitmap avatar = ((BitmapDrawable) ((ImageView) large.findViewById(R.id.large_image)).getDrawable()).getBitmap();
		assertEquals(120, avatar.getWidth());
	}

	@Test
	public void editingMyProfileSavesEveryFieldAndAnUprightCameraAvatar() throws Exception {
		LoginUser me = loginAs("13800000911", "阿明");
		String oldAvatar = me.getUser().getAvatar();

		// Right after registering with "complete info": only the nickname changes, then home.
		DTSetUserActivity.interActivity(open(DTRegActivity.class, new Intent()), DTSetUserActivity.RSG);
		Activity edit = openNext();
		((TextView) edit.findViewById(R.id.user_nickname)).setText("明明");
		// A save the server refuses (it doesn't know the session) keeps the screen and the edits.
		DTSqlite.getInstance().insertUser(me.getUser(), "00000000000000000000000000000000");
		// The stored session is all zeros, which the server does not know, so this save is
		// refused.
		click(edit, R.id.ok);
		// Waits for the refusal toast and for the progress dialog to be closed.
		waitFor("the refusal", () -> "请先登录".equals(lastToast()) && !ShadowDialog.getLatestDialog().isShowing());
		assertFalse("the screen closed", edit.isFinishing());
		// Nothing was started, so a refused save leaves the user on the edit screen.
		assertEquals(null, nextActivityName());
		// Restores the real session before saving again.
		DTSqlite.getInstance().insertUser(me.getUser(), me.getSession_id());
		click(edit, R.id.ok);
		// After the post-registration save the next screen is home.
		waitFor("home", () -> DTMainActivity.class.getName().equals(nextActivityName()));
		assertEquals("明明", serverMe().getNickname());
		// Only the nickname changed; the avatar is untouched both on the server and locally.
		assertEquals(oldAvatar, serverMe().getAvatar());
		assertEquals(oldAvatar, DTSqlite.getInstance().getUser().getAvatar());

		// From my profile: every field and a new avatar from the camera.
		Activity profile = open(DTCenterMeNewActivity.class, new Intent());
		// Opens the same edit screen, this time from the profile.
		click(profile, R.id.center_edit);
		final Activity set = openNext();
		((TextView) set.findViewById(R.id.user_nickname)).setText("阿明2");
		((TextView) set.findViewById(R.id.user_desc)).setText("爱早起");
		((TextView) set.findViewById(R.id.user_highschool)).setText("第二中学");
		((TextView) set.findViewById(R.id.user_college)).setText("复旦大学");
		click(set, R.id.user_sex_layout);
		// The sex dialog sets the value read later as MALE.
		press(ShadowDialog.getLatestDialog().findViewById(R.id.man));
		click(set, R.id.user_birthday_layout);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based here: month 0 with day 20 is shown as 1995年1月20日.
		picker.updateDate(1995, 0, 20);
		press(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
		assertEquals("1995年1月20日", text(set, R.id.user_birthday));

		click(set, R.id.user_city_layout);
		IntentForResult cityRequest = shadowOf(set).getNextStartedActivityForResult();
		// The city list is opened by hand from the captured request, and its result is handed back
		// with receiveResult.
		DTProvinceList cities = open(DTProvinceList.class, cityRequest.intent);
		// Province row 1, then city row 0, gives the city the assertion below expects.
		pickRow(cities, R.id.listview_province, 1);
		pickRow(cities, R.id.listview_city, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
		shadowOf(set).receiveResult(cityRequest.intent, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
		assertEquals("天津", text(set, R.id.user_city));

		// Must come before the camera step, so the capture Uri resolves to a path in the
		// provider's list.
		mediaStore();
		click(set, R.id.user_avatar);
		press(ShadowDialog.getLatestDialog().findViewById(R.id.image_camera));
		IntentForResult camera = shadowOf(set).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Writes the sideways picture into the file the capture Uri stands for.
		takeSidewaysPicture((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Null data, since the picture is delivered through EXTRA_OUTPUT.
		shadowOf(set).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The file is 80 x 48, so a portrait avatar means the EXIF turn was applied.
		waitFor("the upright avatar", () -> isPortrait(((ImageView) set.findViewById(R.id.user_avatar)).getDrawable()));

		click(set, R.id.ok);
		waitFor("the save", set::isFinishing);
		UserInfo saved = serverMe();
		assertTrue(saved.getAvatar(), saved.getAvatar().startsWith("http://files.example/jpg/"));
		// Every edited field, joined in the order fields uses.
		assertEquals("阿明2|爱早起|MALE|1995年1月20日|天津|第二中学|复旦大学", fields(saved));
		// The local user must match the server, avatar included.
		assertEquals(fields(saved) + saved.getAvatar(), fields(DTSqlite.getInstance().getUser())
				+ DTSqlite.getInstance().getUser().getAvatar());
		File uploaded = FileFetcher.downloadFile(RuntimeEnvironment.getApplication(), saved.getAvatar());
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		// Bounds-only decoding ignores EXIF, so a height above the width means the uploaded pixels
		// themselves were turned.
		BitmapFactory.decodeFile(uploaded.getPath(), size);
		// outMimeType is "image/jpeg"; dropping its first six characters leaves "jpeg".
		assertEquals("jpeg", size.outMimeType.substring(6));
		assertTrue("the uploaded avatar is upright", size.outHeight > size.outWidth);
	}

	@Test
	public void aPickedAvatarAndTheDescriptionOutliveTheEditScreenBeingRecreated() throws Exception {
		loginAs("13800000951", "阿明");
		click(open(DTCenterMeNewActivity.class, new Intent()), R.id.center_edit);
		final Activity set = openNext();
		((TextView) set.findViewById(R.id.user_desc)).setText("爱早起");
		mediaStore();
		click(set, R.id.user_avatar);
		press(ShadowDialog.getLatestDialog().findViewById(R.id.image_camera));
		IntentForResult camera = shadowOf(set).getNextStartedActivityForResult();
		// Android recreates the edit screen in a new process while the camera is open.
		final Activity again = recreatedInNewProcess(set);
		takeSidewaysPicture((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The result goes straight to the new instance with the CAMERA request code, since the
		// request was started by the old one.
		shadowOf(again).callOnActivityResult(DTSetUserActivity.CAMERA, Activity.RESULT_OK, null);
		waitFor("the avatar", () -> isPortrait(((ImageView) again.findViewById(R.id.user_avatar)).getDrawable()));

		// The city list opens, and meanwhile Android recreates the edit screen once more.
		click(again, R.id.user_city_layout);
		Activity last = recreatedInNewProcess(again);
		// The typed description survived two recreations.
		assertEquals("爱早起", text(last, R.id.user_desc));
		click(last, R.id.ok);
		waitFor("the save", last::isFinishing);
		assertTrue(serverMe().getAvatar(), serverMe().getAvatar().startsWith("http://files.example/jpg/"));
		assertEquals("爱早起", serverMe().getDescription());
	}

	@Test
	public void anotherUsersProfileShowsWhatWasPassedThenTheServersCopyAndActsOnThem() throws Exception {
		LoginUser other = loginAs("13800000921", "小红");
		// Runs with this user's session, so the profile and the clock below belong to the user
		// shown later.
		putProfile(other.getUser().getId(), "", "上海", "", "", "早起的鸟儿");
		// Alarm 7:05, which the other profile shows as "07:05" once the server answers.
		DTHttpClient.postinfo("post", DTHttpUrl.CLOCK, new String[] { "hour", "minute", "weekday", "is_on", "type" },
				new Object[] { 7, 5, "1111111", true, 0 });
		logout();
		loginAs("13800000922", "阿明");

		// Only the id and nickname are passed, so the nickname shows at once and the rest waits
		// for the server.
		UserInfo passed = new UserInfo();
		passed.setId(other.getUser().getId());
		passed.setNickname("小红");
		DTCenterOtherNewActivity.interActivity(home(), passed);
		final Activity page = openNext();
		assertEquals("小红", text(page, R.id.center_nickname));
		waitFor("the server's copy", () -> text(page, R.id.center_desc).equals("早起的鸟儿"));
		assertEquals("07:05", text(page, R.id.center_getup_time));
		assertTrue(text(page, R.id.center_data).endsWith("城市：上海"));

		click(page, R.id.center_follow);
		waitFor("the follow", () -> "关注成功".equals(lastToast()));
		assertTrue(otherUser(passed.getId()).isIs_followed());
		click(page, R.id.center_follow);
		// Unfollowing asks first; the positive button confirms.
		press(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor("the unfollow", () -> "已取消关注".equals(lastToast()));
		assertFalse(otherUser(passed.getId()).isIs_followed());

		assertOpens(page, R.id.center_msg_btn, "me.clock.msg.DTPersonActivity");
		assertOpens(page, R.id.center_wake_other, "me.clock.record.view.DTRecordTaActivity");
		assertOpens(page, R.id.center_i_called, DTMyRecordActivity.class.getName());
		assertOpens(page, R.id.center_avatar, DTImageActivity.class.getName());

		// Android recreates the page and the voices list after the process was killed.
		assertEquals("小红", text(recreatedInNewProcess(page, "mNextUser"), R.id.center_nickname));
		// The original page is still in use after its recreated copy was checked.
		click(page, R.id.center_i_called);
		// Clearing mNextUser on the voices screen checks that its title comes from saved state.
		Activity voices = recreatedInNewProcess(openNext(), "mNextUser");
		assertEquals(voices.getString(R.string.ta_record_title), text(voices, R.id.title));
	}

	@Test
	public void aProfileLeftBehindFollowsTheUserItShows() throws Exception {
		LoginUser shown = loginAs("13800000941", "小红");
		putProfile(shown.getUser().getId(), "", "", "", "", "早起的鸟儿");
		// Registered only, so the session stays with the first user.
		LoginUser next = register("13800000942", "123456", "小刚");
		logout();
		loginAs("13800000943", "阿明");
		DTCenterOtherNewActivity.interActivity(home(), shown.getUser());
		Activity page = openNext();
		waitFor("the server's copy", () -> text(page, R.id.center_desc).equals("早起的鸟儿"));
		// A second profile opened from the first page must not change the user the first page acts
		// on.
		DTCenterOtherNewActivity.interActivity(page, next.getUser());
		openNext();

		// Following from the first page follows only the user it shows.
		click(page, R.id.center_follow);
		waitFor("the follow", () -> "关注成功".equals(lastToast()));
		assertTrue(otherUser(shown.getUser().getId()).isIs_followed());
		assertFalse(otherUser(next.getUser().getId()).isIs_followed());
	}

	@Test
	public void aGalleryBackgroundShowsOnHomeAlarmAndProfilesUntilTheDefaultIsChosen() throws Exception {
		LoginUser me = loginAs("13800000931", "阿明");
		click(home(), R.id.relativeLayout4);
		click(openNext(), R.id.center_edit);
		final Activity set = openNext();

		click(set, R.id.user_bg);
		// The dialog's gallery entry starts an ACTION_PICK for a result.
		press(ShadowDialog.getLatestDialog().findViewById(R.id.update_bg_photo));
		IntentForResult pick = shadowOf(set).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		mediaStore();
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		sidewaysPicture(picture);
		// The picked item is a provider Uri whose DATA row is the picture's path.
		shadowOf(set).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(MediaStoreProvider.add(picture.getPath())));
		waitFor("the background", () -> isPortrait(set.getWindow().getDecorView().getBackground()));
		// The saved setting points at a copy that exists on disk.
		assertTrue(new File(set.getSharedPreferences("clock_info.xml", Context.MODE_PRIVATE).getString("bgurl", "")).exists());

		assertTrue(isPortrait(homeBackground()));
		assertTrue(isPortrait(windowBackground(DTCenterMeNewActivity.class)));
		DTCenterOtherNewActivity.interActivity(set, me.getUser());
		assertTrue(isPortrait(openNext().getWindow().getDecorView().getBackground()));
		// Gives every media source 1000 ms length and no preparation delay, so the alarm screen's
		// player can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		DTAlertActivity.interActivity(set);
		assertTrue(isPortrait(openNext().getWindow().getDecorView().getBackground()));

		click(set, R.id.user_bg);
		// Choosing the default empties bgurl and removes the picture from every screen.
		press(ShadowDialog.getLatestDialog().findViewById(R.id.update_bg));
		assertEquals("", set.getSharedPreferences("clock_info.xml", Context.MODE_PRIVATE).getString("bgurl", null));
		assertFalse(isPortrait(set.getWindow().getDecorView().getBackground()));
		assertFalse(isPortrait(homeBackground()));
		assertFalse(isPortrait(windowBackground(DTCenterMeNewActivity.class)));
	}

	/**
	 * The device's media store as the camera and the gallery use it: a scanned file gets a content
	 * Uri, whose DATA column is the file's path.
	 */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Paths by content id: an id is its index in this list.
		 */
		static final List<String> files = new ArrayList<String>();

		static Uri add(String path) {
			files.add(path);
			// The id is the path's new index, so the first path added gets 0.
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() - 1);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * Any call registers arg as a path and returns its new Uri under EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(arg));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The row has one value, so the projection is expected to name a single column, the
			// DATA path.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { files.get((int) ContentUris.parseId(uri)) });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void mediaStore() {
		// Ids restart at zero for each test that calls this.
		MediaStoreProvider.files.clear();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** The camera: takes a sideways picture into the file the media store keeps for uri. */
	private static void takeSidewaysPicture(Uri uri) throws Exception {
		sidewaysPicture(new File(MediaStoreProvider.files.get((int) ContentUris.parseId(uri))));
	}

	/** A landscape JPEG whose EXIF says it was taken turned a quarter: upright it is portrait. */
	private static void sidewaysPicture(File file) throws Exception {
		// Creates the picture's directory if it is not there yet.
		file.getParentFile().mkdirs();
		// 80 x 48 is landscape; after the EXIF quarter turn it is 48 x 80, portrait.
		Bitmap bitmap = Bitmap.createBitmap(80, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366AA);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
	}

	private static boolean isPortrait(Drawable d) {
		// Non-bitmap drawables, such as a default background, count as not portrait.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
				&& ((BitmapDrawable) d).getBitmap().getHeight() > ((BitmapDrawable) d).getBitmap().getWidth();
	}

	private static Drawable homeBackground() {
		// The background is read from the first page of the main pager.
		return ((ViewGroup) home().findViewById(R.id.main_pager)).getChildAt(0).getBackground();
	}

	private static Activity home() {
		// Each call builds a new home screen, so it reads the current settings.
		return open(DTMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), DTMainActivity.class));
	}

	private static Drawable windowBackground(Class<? extends Activity> type) {
		return open(type, new Intent()).getWindow().getDecorView().getBackground();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps a view of a dialog; the dialog's own handler then runs. */
	private static void press(View view) {
		// Idling runs what the click posted before the test goes on.
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertOpens(Activity activity, int id, String screen) {
		click(activity, id);
		// nextActivityName removes the intent it reads, so each call sees only newer starts.
		assertEquals(screen, nextActivityName());
	}

	private static void pickRow(Activity activity, int listId, int row) {
		ListView list = (ListView) activity.findViewById(listId);
		// Position and id are both the row index.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	private static String fields(UserInfo u) {
		// Joined with "|" so one assertion compares every field.
		return u.getNickname() + "|" + u.getDescription() + "|" + u.getSex() + "|" + u.getBirthday() + "|" + u.getCity()
				+ "|" + u.getHighschool() + "|" + u.getCollege();
	}

	private static void follow(int id) throws Exception {
		// Sent with the session stored at the time of the call.
		DTHttpClient.postinfo("post", DTHttpUrl.FOLLOW, new String[] { "to_user_id" }, new Object[] { id });
	}

	/** Sets the logged-in user's profile on the server, as the edit screen's save does. */
	private static void putProfile(int id, String birthday, String city, String highschool, String college,
			String desc) throws Exception {
		// "put" on the user path updates the profile of the session's user.
		DTHttpClient.postinfo("put", DTHttpUrl.GET_ME,
				new String[] { "id", "birthday", "city", "highschool", "college", "description" },
				new Object[] { id, birthday, city, highschool, college, desc });
	}

	private static UserInfo serverMe() throws Exception {
		// The response is read as a LoginUser, and its user is the profile.
		return new Gson().fromJson(DTHttpClient.getinfo("get", DTHttpUrl.GET_ME), LoginUser.class).getUser();
	}

	private static UserInfo otherUser(int id) throws Exception {
		return new Gson().fromJson(DTHttpClient.getinfo("get", String.format(DTHttpUrl.GET_OTHER, id)),
				LoginUser.class).getUser();
	}
}
