/*
 * Builds the main screen's second page: three lists in one layout, switched by showing one and
 * hiding the others. Each list has a paging callback whose page field is the server cursor. A
 * pull-to-refresh makes a fresh callback at page 0, whose reply clears the list first. Load more
 * reruns the same callback so it asks for the next page. A tab loads on its first show. The hot
 * refresh also fetches the banners for the header pager. The first show of the friend tab asks
 * once whether to upload the contacts when the stored user's isSendPhone is 0.
 */
package me.clock.main.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import me.clock.center.view.DTCenterMeNewActivity;
import me.clock.center.view.DTCenterOtherNewActivity;
import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.BannerInfo;
import me.clock.core.model.Msg;
import me.clock.core.model.MsgList;
import me.clock.core.model.RankList;
import me.clock.core.model.UserInfo;
import me.clock.db.DTSqlite;
import me.clock.friend.DTFriendAdapter;
import me.clock.friend.DTSearchActivity;
import me.clock.record.view.DTOtherRecordReplyListActivity;
import me.clock.util.DTPublicToast;
import me.clock.util.view.DTListView;
import me.clock.util.view.DTListViewListener;
import me.zenroria.R;

/**
 * 首页第二页：热门（上面是活动 banner）、红人、朋友三个列表。
 * 朋友列表前五行固定：间隔、搜索好友、间隔、邀请微信好友、分享到朋友圈；之后是通讯录好友。
 */
public class DTRankView implements View.OnClickListener {

	/**
	 * Tab numbers double as indexes into isLoaded.
	 */
	private static final int TAB_HOT = 0;
	private static final int TAB_RED = 1;
	private static final int TAB_FRIEND = 2;

	// UserInfo.isSendPhone: 0 not asked yet, 1 contacts uploaded, 2 the user said no.
	private static final int PHONE_SENT = 1;
	private static final int PHONE_REFUSED = 2;

	private DTActivity mActivity;
	private View mView;
	private RadioButton mHotBtn, mRedBtn, mFriendBtn;
	private DTListView mHotList, mRedList, mFriendList;
	private DTRankHotAdapter mHotAdapter;
	private DTRankRedAdapter mRedAdapter;
	private DTFriendAdapter mFriendAdapter;
	private ViewPager mBannerPager;
	private LinearLayout mBannerGroup;
	/**
	 * Registered with WX_APP_ID in the constructor; invite sends through it.
	 */
	private IWXAPI mWX;

	/**
	 * The callbacks in use now: replaced on refresh, reused on load more so their page carries
	 * over.
	 */
	private RankCall mHotCall;
	private RankCall mRedCall;
	private FriendCall mFriendCall;
	// Whether each tab's first page has been asked for.
	private boolean[] isLoaded = new boolean[3];
	private int mTab = TAB_HOT;
	/**
	 * 1 means this page is shown; refreshUI loads nothing otherwise.
	 */
	private int mMainIndex;
	/**
	 * Keeps the contacts dialog to once per view, even when the answer has not been stored yet.
	 */
	private boolean isPhoneAsked;

	public DTRankView(DTActivity activity) {
		mActivity = activity;
		mView = LayoutInflater.from(activity).inflate(R.layout.dt_rank, null);
		mHotBtn = (RadioButton) mView.findViewById(R.id.rank_hot);
		mRedBtn = (RadioButton) mView.findViewById(R.id.rank_reds);
		mFriendBtn = (RadioButton) mView.findViewById(R.id.rank_friend);
		mHotList = (DTListView) mView.findViewById(R.id.rank_hot_list);
		mRedList = (DTListView) mView.findViewById(R.id.rank_reds_list);
		mFriendList = (DTListView) mView.findViewById(R.id.rank_friend_list);
		mHotBtn.setOnClickListener(this);
		mRedBtn.setOnClickListener(this);
		mFriendBtn.setOnClickListener(this);

		// The banner pager sits above the hot list as its header.
		View banner = LayoutInflater.from(activity).inflate(R.layout.rank_banner, null);
		mBannerPager = (ViewPager) banner.findViewById(R.id.banner_viewpager);
		mBannerGroup = (LinearLayout) banner.findViewById(R.id.banner_viewgroup);
		// Hidden until showBanners gets at least one banner.
		mBannerPager.setVisibility(View.GONE);
		mHotList.addHeaderView(banner);

		mHotAdapter = new DTRankHotAdapter(activity);
		mHotList.setPullRefreshEnable(true);
		mHotList.setPullLoadEnable(true);
		mHotList.setXListViewListener(new HotListener());
		mHotList.setAdapter(mHotAdapter);
		mHotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list's own header and the banner come first.
				int index = position - 2;
				// Header rows and anything past the adapter's items open nothing; position 2 opens
				// item 0.
				if (index >= 0 && index < mHotAdapter.getCount()) {
					DTOtherRecordReplyListActivity.interActivity(mActivity, mHotAdapter.getItem(index));
				}
			}
		});

		mRedAdapter = new DTRankRedAdapter(activity);
		mRedList.setPullRefreshEnable(true);
		mRedList.setPullLoadEnable(true);
		mRedList.setXListViewListener(new RedListener());
		mRedList.setAdapter(mRedAdapter);
		mRedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The red list has only its own header, so position 1 is item 0.
				int index = position - 1;
				if (index >= 0 && index < mRedAdapter.getCount()) {
					openUser(mRedAdapter.getItem(index).getFrom_user());
				}
			}
		});

		// The fixed rows go in before the adapter is attached, so the list never shows without
		// them.
		mFriendAdapter = new DTFriendAdapter(activity, mActivity.mUser.getId());
		addFixedRows();
		mFriendList.setPullRefreshEnable(true);
		mFriendList.setPullLoadEnable(true);
		mFriendList.setXListViewListener(new FriendListener());
		mFriendList.setAdapter(mFriendAdapter);
		mFriendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list's header takes position 0, so position 1 is fixed row 0.
				onFriendItem(position - 1);
			}
		});

		mWX = WXAPIFactory.createWXAPI(activity, DTApplicationContext.WX_APP_ID, true);
		mWX.registerApp(DTApplicationContext.WX_APP_ID);

		// Placeholders; the first refresh of each tab replaces them.
		mHotCall = new RankCall(true);
		mRedCall = new RankCall(false);
		mFriendCall = new FriendCall();
	}

	public View getView() {
		return mView;
	}

	public void setmMainIndex(int index) {
		mMainIndex = index;
	}

	/** Stops any voice the lists are playing. */
	public void onPause() {
		// Called on tab switches as well, so a voice never keeps playing in a hidden list.
		mHotAdapter.stopPlay();
		mRedAdapter.stopPlay();
	}

	/** Loads the shown tab the first time this page comes into view. */
	public void refreshUI() {
		if (mMainIndex == 1) {
			// Shows the last chosen tab, which loads it only if it was never loaded.
			showTab(mTab);
		}
	}

	/** Switches to the friends tab (the main page's avatars lead here). */
	public void onFriendView() {
		// setChecked does not go through onClick, so the tab is switched here as well.
		mFriendBtn.setChecked(true);
		showTab(TAB_FRIEND);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rank_hot:
			showTab(TAB_HOT);
			break;
		case R.id.rank_reds:
			showTab(TAB_RED);
			break;
		case R.id.rank_friend:
			showTab(TAB_FRIEND);
			break;
		}
	}

	private void showTab(int tab) {
		// Playback stops only on a real switch, not when the same tab is shown again.
		if (mTab != tab) {
			onPause();
		}
		mTab = tab;
		mHotList.setVisibility(tab == TAB_HOT ? View.VISIBLE : View.GONE);
		mRedList.setVisibility(tab == TAB_RED ? View.VISIBLE : View.GONE);
		mFriendList.setVisibility(tab == TAB_FRIEND ? View.VISIBLE : View.GONE);
		if (!isLoaded[tab]) {
			// Marked before the request, so a failed first load is retried only by
			// pull-to-refresh.
			isLoaded[tab] = true;
			switch (tab) {
			case TAB_HOT:
				new HotListener().onDTListRefresh();
				break;
			case TAB_RED:
				new RedListener().onDTListRefresh();
				break;
			case TAB_FRIEND:
				new FriendListener().onDTListRefresh();
				break;
			}
		}
		// Needs a stored user; the dialog comes only while the stored status is 0 and not yet
		// asked in this view.
		if (tab == TAB_FRIEND && !isPhoneAsked && DTSqlite.getInstance().getUser().getIsSendPhone() == 0) {
			isPhoneAsked = true;
			askContacts();
		}
	}

	private void execute(DTCallBack call) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DTAsyncTask(call).executeOnExecutor(DTApplicationContext.EXECUTOR);
		} else {
			new DTAsyncTask(call).execute();
		}
	}

	private void openUser(UserInfo user) {
		// The own id opens the own center page instead of the other-user page.
		if (user.getId() == mActivity.mUser.getId()) {
			DTCenterMeNewActivity.interActivity(mActivity);
		} else {
			DTCenterOtherNewActivity.interActivity(mActivity, user);
		}
	}

	/** The five rows DTFriendAdapter draws with its fixed layouts. */
	private void addFixedRows() {
		// Order fixes the indexes onFriendItem relies on: empty rows at 0 and 2, search at 1, chat
		// invite at 3, timeline at 4.
		mFriendAdapter.addItem(new Msg());
		Msg search = new Msg();
		search.setIcon_id(R.drawable.icon_searching_friends);
		search.setMsg_name(mActivity.getString(R.string.friend_search));
		mFriendAdapter.addItem(search);
		mFriendAdapter.addItem(new Msg());
		Msg weixin = new Msg();
		weixin.setIcon_id(R.drawable.icon_wechat);
		weixin.setMsg_name(mActivity.getString(R.string.friend_weixin));
		mFriendAdapter.addItem(weixin);
		Msg timeline = new Msg();
		timeline.setIcon_id(R.drawable.icon_friend_cycle);
		timeline.setMsg_name(mActivity.getString(R.string.friend_weixin_timeline));
		mFriendAdapter.addItem(timeline);
	}

	private void onFriendItem(int index) {
		// Covers negative positions from the header and rows past the end.
		if (index < 0 || index >= mFriendAdapter.getCount()) {
			return;
		}
		switch (index) {
		case 1:
			DTSearchActivity.interActivity(mActivity);
			break;
		case 3:
			invite(SendMessageToWX.Req.WXSceneSession);
			break;
		case 4:
			invite(SendMessageToWX.Req.WXSceneTimeline);
			break;
		case 0:
		case 2:
			break;
		default:
			Msg msg = mFriendAdapter.getItem(index);
			// read_time gets create_time and the row is redrawn before the profile opens.
			msg.setRead_time(msg.getCreate_time());
			mFriendAdapter.notifyDataSetChanged();
			openUser(msg.getTo_user());
			break;
		}
	}

	/** Invites friends to the app through WeChat (a chat or the timeline). */
	private void invite(int scene) {
		WXWebpageObject page = new WXWebpageObject();
		page.webpageUrl = DTHttpUrl.DT_CLOCK_DOWNLOAD;
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = mActivity.getString(R.string.invite_text_title);
		msg.description = mActivity.getString(R.string.invite_text);
		msg.setThumbImage(BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.dt_icon_weixin));
		msg.mediaObject = page;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Current milliseconds as the transaction tag, distinct per send.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = scene;
		mWX.sendReq(req);
	}

	/** Asks once whether the contacts may be used to find friends; the answer is kept. */
	private void askContacts() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("允许读取通讯录，找到也在用闹钟的朋友吗？");
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The upload runs in the background; the status is stored only after it succeeds.
				execute(new PhoneCall());
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				UserInfo me = DTSqlite.getInstance().getUser();
				// Stored as 2, so later starts skip the question.
				me.setIsSendPhone(PHONE_REFUSED);
				DTSqlite.getInstance().updateSendPhoneStatus(me);
			}
		});
		// Not cancelable, so the user must pick yes or no.
		builder.setCancelable(false);
		builder.create().show();
	}

	private void showBanners(ArrayList<BannerInfo> list) {
		mBannerGroup.removeAllViews();
		if (list == null || list.size() == 0) {
			mBannerPager.setVisibility(View.GONE);
			return;
		}
		// Full screen width at banner 0's proportions, as DTBannerHotAdapter sizes its pages.
		int width = mActivity.getResources().getDisplayMetrics().widthPixels;
		// Double math before the cast: banner 0 at 640×200 on a 1080-pixel screen gives 1080 × 200
		// / 640 = 337.5, stored as 337.
		mBannerPager.getLayoutParams().height =
				(int) ((double) list.get(0).getOuter_height() * width / list.get(0).getOuter_width());
		mBannerPager.setVisibility(View.VISIBLE);
		mBannerPager.setAdapter(new DTBannerHotAdapter(mActivity, list));
		// One dot per banner; final so the page listener can reach them.
		final ImageView[] dots = new ImageView[list.size()];
		// 8 dp in pixels: density 2 gives 16 px dots with 8 px margins on each side.
		int size = (int) (8 * mActivity.getResources().getDisplayMetrics().density);
		for (int i = 0; i < dots.length; i++) {
			dots[i] = new ImageView(mActivity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(size / 2, 0, size / 2, 0);
			dots[i].setLayoutParams(params);
			// The first dot starts filled because the pager opens on page 0.
			dots[i].setBackgroundResource(i == 0 ? R.drawable.sign_white_oval : R.drawable.sign_white_trans_oval);
			mBannerGroup.addView(dots[i]);
		}
		mBannerPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Refills every dot so only the selected page's dot is solid.
				for (int i = 0; i < dots.length; i++) {
					dots[i].setBackgroundResource(i == position ? R.drawable.sign_white_oval
							: R.drawable.sign_white_trans_oval);
				}
			}
		});
	}

	/** One page of a paged list, or null after the error was toasted (runs off the UI thread). */
	private Object fetchPage(String url, double page, Class<?> type) {
		try {
			// The cursor goes out as String.valueOf(double), so page 0 is sent as "0.0".
			String result = DTHttpClient.getinfo("get", url,
					new String[] { "page" }, new String[] { String.valueOf(page) });
			return new Gson().fromJson(result, type);
		} catch (DTException e) {
			// The error is toasted through runOnUiThread because this runs on the background
			// thread.
			toast(e);
			return null;
		}
	}

	private void toast(final DTException e) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DTPublicToast.makeText(e.getMsg());
			}
		});
	}

	class HotListener implements DTListViewListener {

		@Override
		public void onDTListRefresh() {
			// A new callback starts again at page 0, which clears the list; banners come too.
			mHotCall = new RankCall(true);
			execute(mHotCall);
			// The banners reload with every hot refresh, on their own task.
			execute(new BannerCall());
		}

		@Override
		public void onDTListLoadMore() {
			// The same callback keeps its page, so this asks for the next one.
			execute(mHotCall);
		}
	}

	class RedListener implements DTListViewListener {

		@Override
		public void onDTListRefresh() {
			mRedCall = new RankCall(false);
			execute(mRedCall);
		}

		@Override
		public void onDTListLoadMore() {
			execute(mRedCall);
		}
	}

	class FriendListener implements DTListViewListener {

		@Override
		public void onDTListRefresh() {
			mFriendCall = new FriendCall();
			execute(mFriendCall);
		}

		@Override
		public void onDTListLoadMore() {
			execute(mFriendCall);
		}
	}

	/** One page of the hot list (RANK_HOT_LIST, RankList.hotlist) or the red list (RANK_RED_LIST, RankList.redlist). */
	class RankCall implements DTCallBack {
		/**
		 * 0 until a reply brings a nonzero cursor; that 0 tells onCallBackFinish to clear the
		 * list.
		 */
		private double page;
		private final boolean hot;

		RankCall(boolean hot) {
			this.hot = hot;
		}

		@Override
		public Object onCallBackStart(Object... obj) {
			return fetchPage(hot ? DTHttpUrl.RANK_HOT_LIST : DTHttpUrl.RANK_RED_LIST, page, RankList.class);
		}

		@Override
		public void onCallBackFinish(Object obj) {
			DTListView list = hot ? mHotList : mRedList;
			if (obj != null) {
				RankList record = (RankList) obj;
				// A reply to the first request of a fresh callback replaces the list instead of
				// adding to it.
				if (page == 0) {
					if (hot)
						mHotAdapter.clearList();
					else
						mRedAdapter.clearList();
				}
				// A reply page of 0 leaves the cursor as it was.
				if (record.getPage() != 0)
					page = record.getPage();
				if (hot) {
					mHotAdapter.add(record.getHotlist());
					mHotAdapter.notifyDataSetChanged();
				} else {
					mRedAdapter.add(record.getRedlist());
					mRedAdapter.notifyDataSetChanged();
				}
			}
			// Both indicators stop whatever the result, since either action may have started this
			// call.
			list.stopRefresh();
			list.stopLoadMore();
		}
	}

	/** One page of friends from the phone contacts (PHONE_FRIEND, reply MsgList.msg_list). */
	class FriendCall implements DTCallBack {
		private double page;

		@Override
		public Object onCallBackStart(Object... obj) {
			return fetchPage(DTHttpUrl.PHONE_FRIEND, page, MsgList.class);
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if (obj != null) {
				MsgList list = (MsgList) obj;
				// clearList removes the fixed rows too, so they go back first to keep indexes 0 to
				// 4.
				if (page == 0) {
					mFriendAdapter.clearList();
					addFixedRows();
				}
				if (list.getPage() != 0)
					page = list.getPage();
				mFriendAdapter.add(list.getMsg_list());
				mFriendAdapter.notifyDataSetChanged();
			}
			mFriendList.stopRefresh();
			mFriendList.stopLoadMore();
		}
	}

	/** The banners (BANNER, reply {"banner":[BannerInfo…]}). */
	class BannerCall implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			try {
				String result = DTHttpClient.getinfo("get", DTHttpUrl.BANNER);
				JSONObject json = new JSONObject(result);
				Gson gson = new Gson();
				// Only the "banner" array is handed to Gson; the TypeToken keeps the element type
				// for the generic list.
				return gson.fromJson(json.getString("banner"), new TypeToken<ArrayList<BannerInfo>>() {
				}.getType());
			} catch (DTException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onCallBackFinish(Object obj) {
			// obj is null or the list built above; showBanners handles both.
			showBanners((ArrayList<BannerInfo>) obj);
		}
	}

	/** Uploads the contacts' names and numbers (PHONE, key phone_list = [{"name","phone"}…]). */
	class PhoneCall implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			JSONArray phones = new JSONArray();
			// The projection fixes the column order: 0 is the name, 1 the number.
			Cursor c = mActivity.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			if (c != null) {
				try {
					while (c.moveToNext()) {
						JSONObject phone = new JSONObject();
						phone.put("name", c.getString(0));
						phone.put("phone", c.getString(1));
						phones.put(phone);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				c.close();
			}
			try {
				// The array is passed as an Object, so the form body carries its JSON text under
				// phone_list.
				return DTHttpClient.postinfo("post", DTHttpUrl.PHONE,
						new String[] { "phone_list" }, new Object[] { phones });
			} catch (DTException e) {
				toast(e);
			}
			return null;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			// Any response text counts as success: status 1 is stored and the friend list
			// refreshes to show the matches.
			if (obj != null) {
				UserInfo me = DTSqlite.getInstance().getUser();
				me.setIsSendPhone(PHONE_SENT);
				DTSqlite.getInstance().updateSendPhoneStatus(me);
				new FriendListener().onDTListRefresh();
			}
		}
	}
}
