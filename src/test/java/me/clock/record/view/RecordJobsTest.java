/*
 * Drives the record, idea, listen and alarm screens through Robolectric as two registered users,
 * checking both what the screens show and what the server then returns. A fake microphone feeds a
 * steady tone that keeps pace with Robolectric's clock, and hold() moves that clock while giving
 * the recorder and encoder threads real time to keep up. Every MediaPlayer the app creates is
 * collected in order, so tests can check what played and from which file. Uploaded takes are
 * downloaded again, and their length is measured from the MP3 frame headers.
 */
package me.clock.record.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.buihha.audiorecorder.DataEncodeThread;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.clock.DTTestBase;
import me.clock.center.view.DTCenterOtherNewActivity;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.LoginUser;
import me.clock.core.model.PushAlertUserInfo;
import me.clock.core.model.RankList;
import me.clock.core.model.RecordList;
import me.clock.core.model.UserInfo;
import me.clock.db.DTSqlite;
import me.clock.main.view.DTMainActivity;
import me.clock.util.DTFileNameUtil;
import me.clock.util.image.FileFetcher;
import me.zenroria.R;

/** Record and send wake-up voices, listen to a voice, end to end. */
public class RecordJobsTest extends DTTestBase {

	/**
	 * Filled by the create listener set in twoUsersAndMedia, in creation order, so the last entry
	 * is the player made most recently.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private LoginUser mA, mB;

	@Before
	public void twoUsersAndMedia() throws Exception {
		// Every data source reports a 1000 ms duration and no preparation delay, so playback
		// starts without waiting for preparation.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// External storage is reported as mounted so that the app's file paths for takes and
		// cached voices can be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// B is registered first so that A, logged in afterwards, can follow B and pick B from the
		// friend list.
		mB = register("13900000002", "123456", "小B");
		mA = register("13900000001", "123456", "小A");
		as(mA);
	}

	// ---- record for friends or for everyone -----------------------------------------------------

	@Test
	public void recordForAFriendShowsSecondsAndVolumePlaysBackAndSendsAnMp3OfThatLength() throws Exception {
		// A take for B: the time label is expected to read 57 after 3 s held, and 6 s in all gives
		// a 6 s voice.
		Activity rec = openRecorderFromHome();
		tick(rec, "小B");
		View vol = rec.findViewById(R.id.record_vol_bg);
		int rest = vol.getWidth();
		speak(12000);
		click(rec, R.id.record_btn);
		hold(3000);
		assertEquals(rec.getString(R.string.record_time, "57"), text(rec, R.id.record_time));
		// The volume bar's width is read before and after the tone so the test can see it respond
		// to the microphone's amplitude.
		assertTrue("the volume bar grows", vol.getWidth() > rest);
		hold(3000);
		stopAndSave(rec);
		assertEquals(View.VISIBLE, rec.findViewById(R.id.record_publish).getVisibility());

		click(rec, R.id.record_ctrl_btn);
		MediaPlayer player = last();
		assertTrue(player.isPlaying());
		// Playback must come from the record file the encoder just wrote, not from a downloaded
		// copy.
		assertEquals(DataSource.toDataSource(DTFileNameUtil.getRecordFile()), shadowOf(player).getDataSource());
		click(rec, R.id.record_ctrl_btn);
		assertFalse("a second tap stops it", player.isPlaying());

		click(rec, R.id.record_publish);
		waitFor("the upload", () -> "上传成功".equals(lastToast()));
		as(mB);
		// Logged in as B, the server's chosen voice must be A's private 6 s take, and the MP3 it
		// serves must decode to 6 s within 0.15 s.
		PushAlertUserInfo got = soundFor();
		assertEquals("小A", got.getFrom_user().getNickname());
		assertEquals(1, got.getIs_privated());
		assertEquals(6, got.getSound_duration(), 0);
		assertEquals(6, mp3Seconds(fetch(got.getSound_address_mp3())), 0.15);
	}

	/**
	 * A 3 s take is refused as too short and hides publish; a 5 s take with no friend ticked is
	 * refused on publish; confirming cancel restores the record button, and A has sent nothing.
	 */
	@Test
	public void aShortTakeOrNoTickedFriendIsRefusedAndCancelDiscardsTheTake() throws Exception {
		Activity rec = openRecorderFromHome();
		speak(12000);
		click(rec, R.id.record_btn);
		hold(3000);
		stopAndSave(rec);
		assertEquals(rec.getString(R.string.record_time_short), lastToast());
		assertEquals(View.GONE, rec.findViewById(R.id.record_publish).getVisibility());

		speak(12000);
		click(rec, R.id.record_btn);
		hold(5000);
		stopAndSave(rec);
		click(rec, R.id.record_publish);
		assertEquals(rec.getString(R.string.record_friend_text), lastToast());

		click(rec, R.id.record_cancel);
		// Cancel asks for confirmation first; the looper is idled afterwards so the dialog's
		// handler runs before the views are checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, rec.findViewById(R.id.record_publish).getVisibility());
		assertEquals(View.VISIBLE, rec.findViewById(R.id.record_btn).getVisibility());
		assertEquals(0, sentBy(mA).size());
	}

	/**
	 * With the world button pressed, recording is not stopped by hand: after 59 s the time label
	 * is still shown, and 3 s more must end the take by itself.
	 */
	@Test
	public void aTakeForEveryoneStopsByItselfAfterTheCountdownAndIsPublic() throws Exception {
		Activity rec = openRecorderFromHome();
		click(rec, R.id.record_world_btn);
		speak(12000);
		click(rec, R.id.record_btn);
		hold(59000);
		assertEquals(View.VISIBLE, rec.findViewById(R.id.record_time).getVisibility());
		hold(3000);
		waitFor("the take to be saved", RecordJobsTest::saved);
		assertEquals("it stopped by itself", View.VISIBLE, rec.findViewById(R.id.record_publish).getVisibility());

		click(rec, R.id.record_publish);
		waitFor("the upload", () -> "上传成功".equals(lastToast()));
		as(mB);
		PushAlertUserInfo got = soundFor();
		// A take for everyone is stored as not private, and its reported duration must match the
		// length of the served MP3.
		assertEquals(0, got.getIs_privated());
		assertEquals(got.getSound_duration(), mp3Seconds(fetch(got.getSound_address_mp3())), 0.15);
	}

	// ---- what can I say -------------------------------------------------------------------------

	@Test
	public void suggestedSentencesShowOneByOneAndALibraryClipPlaysAndIsSentAsShown() throws Exception {
		Activity rec = openRecorderFromHome();
		tick(rec, "小B");
		// The sentence and clip lists are fetched straight from the server, so the test can
		// compare each one the screen shows with its index.
		RankList says = new Gson().fromJson(DTHttpClient.getinfo("get", DTHttpUrl.IDEA_TEXT), RankList.class);
		RankList clips = new Gson().fromJson(DTHttpClient.getinfo("get", DTHttpUrl.IDEA_RECORD), RankList.class);

		ideaMenu(rec).getChildAt(0).performClick();
		waitFor("a sentence", () -> says.getResources().get(0).getSentence().equals(text(rec, R.id.record_topic_text)));
		click(rec, R.id.record_idea_text_change);
		// Each change tap moves to the next entry, here from index 0 to index 1.
		assertEquals(says.getResources().get(1).getSentence(), text(rec, R.id.record_topic_text));
		click(rec, R.id.record_idea_text_close);

		ideaMenu(rec).getChildAt(1).performClick();
		waitFor("a clip", () -> label(clips, 0).equals(text(rec, R.id.record_idea_record_time)));
		click(rec, R.id.record_idea_record_change);
		assertEquals(label(clips, 1), text(rec, R.id.record_idea_record_time));
		click(rec, R.id.record_idea_record_play);
		waitFor("the clip to play", () -> !players.isEmpty() && last().isPlaying());
		File clip = FileFetcher.downloadFile(rec, clips.getSoundlibs().get(1).getSound_address_mp3());
		assertEquals(DataSource.toDataSource(clip.getPath()), shadowOf(last()).getDataSource());

		click(rec, R.id.record_idea_record_send);
		waitFor("the send", () -> "上传成功".equals(lastToast()));
		// sentBy returns the newest voice first, so get(0) is the clip just sent.
		assertEquals(clips.getSoundlibs().get(1).getSound_address_mp3(), sentBy(mA).get(0).getSound_address_mp3());

		// Opening the clips again shows the clip last shown; sending now sends that one.
		ideaMenu(rec).getChildAt(1).performClick();
		// The label still shows clip 1 from before, and the second send must carry that clip's
		// duration.
		String shown = text(rec, R.id.record_idea_record_time);
		click(rec, R.id.record_idea_record_send);
		waitFor("the second send", () -> sentBy(mA).size() == 2);
		assertEquals(shown, (int) sentBy(mA).get(0).getSound_duration() + "s");

		// The last clip fetched is shown: sending sends it too.
		for (int shownClip = 2; shownClip < clips.getSoundlibs().size(); shownClip++) {
			// Starting from clip 1, this taps change once for each remaining index, so the clip
			// shown at the end is the last in the list.
			click(rec, R.id.record_idea_record_change);
		}
		click(rec, R.id.record_idea_record_send);
		waitFor("the third send", () -> sentBy(mA).size() == 3);
		assertEquals(clips.getSoundlibs().get(clips.getSoundlibs().size() - 1).getSound_address_mp3(),
				sentBy(mA).get(0).getSound_address_mp3());
	}

	// ---- record for one user --------------------------------------------------------------------

	@Test
	public void wakeTaFromAProfileSendsTheTakePrivatelyToThatUser() throws Exception {
		// B's profile is loaded from the server the same way the app would get it, then opened
		// from the home screen.
		UserInfo b = new Gson().fromJson(new JSONObject(DTHttpClient.getinfo("get",
				String.format(DTHttpUrl.GET_OTHER, mB.getUser().getId()))).getString("user"), UserInfo.class);
		DTCenterOtherNewActivity.interActivity(home(), b);
		Activity profile = openNext();
		click(profile, R.id.center_wake_other);
		Activity rec = openNext();
		// Opened from a profile, the record screen uses its second title, and the take goes only
		// to that user.
		assertEquals(rec.getString(R.string.record_title_two), text(rec, R.id.title));

		speak(12000);
		click(rec, R.id.record_btn);
		hold(7000);
		stopAndSave(rec);
		click(rec, R.id.record_publish);
		waitFor("the upload", () -> "上传成功".equals(lastToast()));
		as(mB);
		PushAlertUserInfo got = soundFor();
		assertEquals("小A", got.getFrom_user().getNickname());
		assertEquals(1, got.getIs_privated());
		assertEquals(7, mp3Seconds(fetch(got.getSound_address_mp3())), 0.15);
	}

	// ---- listen ---------------------------------------------------------------------------------

	@Test
	public void aVoiceIsFetchedIntoTheCachePlayedAndStoppedByASecondTap() throws Exception {
		// The first library clip is used as a voice with a known server file.
		RankList clips = new Gson().fromJson(DTHttpClient.getinfo("get", DTHttpUrl.IDEA_RECORD), RankList.class);
		PushAlertUserInfo clip = clips.getSoundlibs().get(0);
		DTOtherRecordReplyListActivity.interActivity(home(), clip);
		Activity page = openNext();
		click(page, R.id.record_play);
		waitFor("the voice to play", () -> !players.isEmpty() && last().isPlaying());
		MediaPlayer first = last();
		File cached = FileFetcher.downloadFile(page, clip.getSound_address_mp3());
		assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(first).getDataSource());
		// The second tap must stop the first player; the third must make a new player that reads
		// the cached file instead of fetching it again.
		click(page, R.id.record_play);
		assertFalse("a second tap stops it", first.isPlaying());
		click(page, R.id.record_play);
		waitFor("the cached voice to play", () -> last() != first && last().isPlaying());
		assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(last()).getDataSource());
	}

	@Test
	public void aVoiceWhoseFileIsMissingShowsVoiceError() throws Exception {
		// A voice is posted whose MP3 address points to no file, so playing it must fail.
		DTHttpClient.postinfo("post", DTHttpUrl.VOICE_TO_SERVER, new String[] { "sound_duration", "sound_address_mp3", "is_privated" },
				new Object[] { 5, "http://voice-cdn.example/mp3/never-uploaded.mp3", 0 });
		DTOtherRecordReplyListActivity.interActivity(home(), sentBy(mA).get(0));
		Activity page = openNext();
		click(page, R.id.record_play);
		waitFor("the error", () -> page.getString(R.string.voice_error).equals(lastToast()));
		// If any player was created, the error must leave it stopped.
		assertTrue(players.isEmpty() || !last().isPlaying());
	}

	// ---- end to end -----------------------------------------------------------------------------

	@Test
	public void whenBsAlarmRingsBHearsTheVoiceARecorded() throws Exception {
		Activity rec = openRecorderFromHome();
		tick(rec, "小B");
		speak(12000);
		click(rec, R.id.record_btn);
		hold(5000);
		stopAndSave(rec);
		// The raw take is read before publishing so the bytes B later hears can be compared with
		// it byte for byte.
		byte[] take = Files.readAllBytes(new File(DTFileNameUtil.getRecordFile()).toPath());
		click(rec, R.id.record_publish);
		waitFor("the upload", () -> "上传成功".equals(lastToast()));

		as(mB);
		// Logged in as B, the alarm broadcast must open the alert screen, which names A as the
		// sender.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("me.zenroria.ALARM_ALERT"));
		shadowOf(Looper.getMainLooper()).idle();
		Activity alert = openNext();
		waitFor("A's voice", () -> alert.getString(R.string.alert_text, "小A").equals(text(alert, R.id.alert_text)));
		// The main clock is moved on 1.1 s before the test waits for A's voice to play in a loop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		waitFor("A's voice to play", () -> last().isPlaying() && last().isLooping());
		File heard = FileFetcher.downloadFile(alert, sentBy(mA).get(0).getSound_address_mp3());
		assertEquals(DataSource.toDataSource(heard.getPath()), shadowOf(last()).getDataSource());
		assertTrue(java.util.Arrays.equals(take, Files.readAllBytes(heard.toPath())));
	}

	// ---- helpers --------------------------------------------------------------------------------

	/** Makes u the logged-in user. */
	private static void as(LoginUser u) {
		// Logging out first means only u's row and session are stored afterwards.
		logout();
		DTSqlite.getInstance().insertUser(u.getUser(), u.getSession_id());
	}

	/** A follows B, then the home screen's record button opens the record screen with A's friends. */
	private Activity openRecorderFromHome() throws Exception {
		// Following B first makes B appear among A's avatars on the home screen, where the test
		// waits for two children before tapping record.
		DTHttpClient.postinfo("post", DTHttpUrl.FOLLOW, new String[] { "to_user_id" }, new Object[] { mB.getUser().getId() });
		Activity home = home();
		ViewGroup friends = (ViewGroup) home.findViewById(R.id.main_avatar_layout);
		waitFor("the friends", () -> friends.getChildCount() == 2);
		click(home, R.id.main_recoding_btn);
		return openNext();
	}

	/** The home screen, opened as after a log-in, with nothing else started. */
	private static Activity home() {
		Activity home = open(DTMainActivity.class, new Intent());
		// Each activity the home screen started by itself is taken off the queue, so the next
		// openNext returns only what the test triggers.
		while (nextActivityName() != null) {
			// drop what the home screen started itself
		}
		return home;
	}

	/** Taps the friend's avatar on the record screen. */
	private static void tick(Activity rec, String nickname) {
		// The avatars are matched by their shown nickname, and the first match is tapped; if no
		// avatar matches, the test fails.
		ViewGroup items = (ViewGroup) rec.findViewById(R.id.record_avatar_layout).findViewById(R.id.item_layout);
		for (int i = 0; i < items.getChildCount(); i++) {
			View item = items.getChildAt(i);
			if (nickname.equals(((TextView) item.findViewById(R.id.avatar_text)).getText().toString())) {
				item.performClick();
				return;
			}
		}
		throw new AssertionError("no avatar for " + nickname);
	}

	/** Taps the "what can I say?" button and returns its menu. */
	private static ViewGroup ideaMenu(Activity rec) {
		View layout = rec.findViewById(R.id.record_no_idea_layout);
		layout.findViewById(R.id.control_hint).performClick();
		// Idling the main looper lets the menu finish showing before its items are returned.
		shadowOf(Looper.getMainLooper()).idle();
		return (ViewGroup) layout.findViewById(R.id.item_layout);
	}

	private static String label(RankList clips, int i) {
		// This builds the same label the screen shows: the whole seconds of the duration plus "s",
		// so 5.8 becomes "5s".
		return (int) clips.getSoundlibs().get(i).getSound_duration() + "s";
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private MediaPlayer last() {
		// This throws when no player has been made yet, so waits check players.isEmpty first.
		return players.get(players.size() - 1);
	}

	/** Puts a 440 Hz tone of the given amplitude in front of the microphone. */
	private static void speak(int amplitude) {
		final Mic mic = new Mic(amplitude);
		// The sample rate is taken from each AudioRecord that reads, so the tone matches whatever
		// rate the recorder asked for.
		ShadowAudioRecord.setSourceProvider(record -> {
			mic.rate = record.getSampleRate();
			return mic;
		});
	}

	/**
	 * A microphone hearing a tone: it hands out as many 16-bit mono samples as Robolectric's clock
	 * has moved on since it was made, and none ahead of the clock.
	 */
	static final class Mic implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Samples are counted from this Robolectric clock time, so nothing is due until the clock
		 * moves on.
		 */
		final long start = SystemClock.uptimeMillis();
		final int amplitude;
		/**
		 * rate is written on the thread that builds the source and read on the recorder's thread,
		 * which is why it is volatile.
		 */
		volatile int rate;
		/**
		 * given counts samples already handed out, so each read continues the sine wave without a
		 * jump.
		 */
		long given;

		Mic(int amplitude) {
			this.amplitude = amplitude;
		}

		@Override
		public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
			long due = 0;
			// If no sample is due yet, this sleeps 1 ms of real time for up to 20 tries while
			// another thread moves the clock; after that it returns whatever is due, possibly
			// nothing.
			for (int wait = 0; wait < 20 && due <= given; wait++) {
				// For example, at 8000 Hz, 250 ms after start gives 2000 samples due; if 1500 were
				// given, up to 500 more are handed out.
				due = (SystemClock.uptimeMillis() - start) * rate / 1000;
				if (due <= given) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						// An interrupted wait returns no bytes.
						return 0;
					}
				}
			}
			// The count is capped by the buffer, two bytes per sample, and kept at zero or more.
			int n = (int) Math.max(0, Math.min(size / 2, due - given));
			for (int i = 0; i < n; i++, given++) {
				short v = (short) (amplitude * Math.sin(2 * Math.PI * 440 * given / rate));
				// Each sample is written little-endian, low byte first; an amplitude of 12000
				// stays within the 16-bit range.
				data[offset + 2 * i] = (byte) v;
				data[offset + 2 * i + 1] = (byte) (v >> 8);
			}
			return 2 * n;
		}
	}

	/** Holds on: moves the clock on in steps of 100 ms, giving the recorder time to keep up. */
	private static void hold(long millis) throws InterruptedException {
		// For example, 3000 ms is 30 steps of 100 ms, each followed by 8 ms of real sleep so the
		// recorder and encoder threads can read and encode.
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(8);
		}
		// The last real pause gives the recorder time to catch up with the final step.
		Thread.sleep(50);
	}

	/** Taps stop and waits until the encoder has written the whole mp3. */
	private static void stopAndSave(Activity rec) {
		click(rec, R.id.record_btn);
		waitFor("the take to be saved", RecordJobsTest::saved);
	}

	private static boolean saved() {
		// A take is taken as saved once no DataEncodeThread is alive anywhere in the JVM.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof DataEncodeThread);
	}

	/** The voice the server picks to wake the logged-in user. */
	private static PushAlertUserInfo soundFor() throws Exception {
		String json = new JSONObject(DTHttpClient.getinfo("get", DTHttpUrl.GET_SOUND)).getString("sound");
		PushAlertUserInfo sound = new Gson().fromJson(json, PushAlertUserInfo.class);
		// A null result means the server picked no voice for the logged-in user.
		assertNotNull("no voice for this user", sound);
		return sound;
	}

	/** The voices u has sent, newest first. */
	private static List<PushAlertUserInfo> sentBy(LoginUser u) {
		try {
			String json = DTHttpClient.getinfo("get", String.format(DTHttpUrl.MY_RECORD_LIST, u.getUser().getId()),
					new String[] { "page" }, new String[] { "0" });
			return new Gson().fromJson(json, RecordList.class).getClock_push_list();
		} catch (DTException e) {
			// A checked DTException is turned into an AssertionError, so sentBy can be called
			// inside waitFor lambdas.
			throw new AssertionError(e.getMsg());
		}
	}

	private static byte[] fetch(String url) throws Exception {
		// The whole response body at the URL is read into memory.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Length in seconds of an MPEG audio layer III stream, from its frame headers. */
	static double mp3Seconds(byte[] b) {
		// These are the standard MP3 bitrate tables in kbps, indexed by the header's 4-bit bitrate
		// field; index 15 is not valid and has no entry.
		int[] mpeg1 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
		int[] mpeg2 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
		// Sample rates for MPEG-1 by the 2-bit rate field; they are halved for MPEG-2 and
		// quartered for MPEG-2.5.
		int[] rates = { 44100, 48000, 32000 };
		double seconds = 0;
		int p = 0;
		if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
			// An ID3v2 tag is skipped: it has a 10-byte header plus a size stored as four 7-bit
			// bytes.
			p = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
		}
		while (p + 4 <= b.length) {
			// Four bytes are packed big-endian into one header word.
			int h = (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | (b[p + 3] & 0xff);
			// Each frame must start with the 11-bit sync and layer bits 01, which mean Layer III;
			// anything else fails the test at that byte.
			assertTrue("no mp3 frame at byte " + p, (h >>> 21) == 0x7ff && ((h >> 17) & 3) == 1);
			int version = (h >> 19) & 3; // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5
			int kbps = (version == 3 ? mpeg1 : mpeg2)[(h >> 12) & 15];
			int rate = rates[(h >> 10) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
			int samples = version == 3 ? 1152 : 576;
			// For example, MPEG-1 at 128 kbps and 44100 Hz gives 1152/8 × 128000 / 44100 = 417
			// bytes, or 418 when the padding bit is set.
			int length = samples / 8 * kbps * 1000 / rate + ((h >> 9) & 1);
			// ISO-8859-1 maps each byte to one char, so searching for the tags cannot fail on
			// bytes that are not valid text.
			String body = new String(b, p, Math.min(length, b.length - p), java.nio.charset.StandardCharsets.ISO_8859_1);
			// A frame carrying a Xing or Info tag holds stream information, not audio, so it adds
			// no time.
			if (!body.contains("Xing") && !body.contains("Info")) {
				// Each audio frame adds samples/rate seconds, for example 1152/44100 ≈ 0.026 s.
				seconds += (double) samples / rate;
			}
			// The next header is found by jumping the computed frame length; a truncated last
			// frame ends the loop.
			p += length;
		}
		return seconds;
	}
}
