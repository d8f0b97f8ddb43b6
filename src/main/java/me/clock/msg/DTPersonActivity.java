/*
 * A one-to-one chat screen: it loads the history with the user handed over by interActivity, sends
 * text and held-button voice messages, and fetches newer messages when a push from that user
 * arrives. Text is posted straight away by SendMsgCallBack. A voice message goes through
 * VoiceTokenModel (upload token), then doMsgSound (file upload), then SendSoundCallBack (posts the
 * file address and length). Recording ticks from a Timer thread and push events both reach
 * timeHandler, which tells them apart by msg.what. GetMsgList pages older history on pull-down,
 * and GetRefreshMsgList appends messages sent after mRefreshPage.
 */
package me.clock.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.FileToken;
import me.clock.core.model.PersonMsg;
import me.clock.core.model.PersonMsgList;
import me.clock.core.model.UserInfo;
import me.clock.push.DTPushReceiver;
import me.clock.util.DTFileNameUtil;
import me.clock.util.DTLog;
import me.clock.util.DTPublicToast;
import me.clock.util.DTRecordUtil;
import me.clock.util.qiniu.auth.JSONObjectRet;
import me.clock.util.qiniu.io.IO;
import me.clock.util.qiniu.io.PutExtra;
import me.clock.util.qiniu.utils.InputStreamAt;
import me.clock.util.view.DTListView;
import me.clock.util.view.DTListViewListener;
import me.zenroria.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with DTPushReceiver.ehList only between onResume and onPause, so pushes reach
 * onMessage only while the screen is in front.
 */
@SuppressLint({ "SdCardPath", "HandlerLeak" })
public class DTPersonActivity extends DTActivity implements View.OnClickListener, DTListViewListener,
		TextWatcher, View.OnTouchListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener,
		DTPushReceiver.EventHandler {
	
	
	private DTListView mList;
	private EditText mText;
	private TextView mTitle;
	private ImageView mSend;
	private Button mSoundBtn;
	private Button mTypeBtn;
	private DTPersonAdapter mAdapter;
	private PopupWindow mSoundWindow;
	private TextView mTime; //声音录制时间

	private String mRecordUrl;// 录制声音文件保存路径
	private DTRecordUtil mRecordUtil;

	// Counted in timer ticks of one second. On the 91st tick timeHandler stops the recording
	// itself and sends it as exactly 90 seconds long.
	private static final int RECORDTIME = 90;// 聊天语音消息的最大长度

	// Handed over by interActivity; then the user of the chat on screen.
	private static UserInfo mShownUser;
	// Each chat keeps its own user.
	private UserInfo mToUser = mShownUser;// 参数主要为查询聊天数据所使用
	// Both models are created once and reused, because GetMsgList keeps its page and first-load
	// state between pulls.
	private GetMsgList mMsgListModel;
	private GetRefreshMsgList mRefreshMsgList;
	
	// Incremented on the Timer thread, and reset to 0 on the main thread when a recording stops.
	private int mCount; //录制声音时间统计
	private PersonMsg mMsg; //当前发送的消息
	private Dialog mOpearteDialog;
	
	
	// A new task is scheduled on each press and cancelled on release or at the limit; the single
	// Timer lives from onCreate until onDestroy.
	private TimerTask mTask;
	private Timer mTimer;
	// Wall-clock milliseconds around one recording; both are put back to 0 after it is handled.
	private long startTime=0;
	private long endTime=0;
	// The copy action reads adapter item mTextPostion - 1, so a long press at list position 3
	// copies adapter index 2.
	private int mTextPostion;
	// Holds the send_time of the last adapter item, not a page number. GetRefreshMsgList sends it
	// as "page" with reverse=true.
	private double mRefreshPage;
	
	// True when the last row of the list is visible; set only by onScroll.
	private boolean isListBottom;
	// Set when the 90-second limit already stopped the recording, so the release that follows
	// skips a second stop and send.
	private boolean isEndTime;
	// Guards GetRefreshMsgList: at most one refresh runs at a time, and a push that arrives
	// meanwhile starts nothing.
	private boolean isRunnable;
	
	
	// 七牛地址
	private static String requestdomain = "http://media.example/";
	
	// Created on the main thread when the field is initialized, so handleMessage runs there. Ticks
	// from the Timer thread (what 1) and pushes from onMessage (what 2) are both posted here.
	private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if(msg.what==1){
				// Ticks 1 to 90 only update the popup's counter, and tick 91 takes the stop
				// branch.
				if(msg.arg1 <=RECORDTIME){
					mTime.setText(getString(R.string.person_time,msg.arg1));
				}else{
					// Same stop-and-send steps as the ACTION_UP branch of onTouch, except the
					// duration is fixed at RECORDTIME instead of being measured.
					mCount = 0;
					mTask.cancel();
					mTime.setText(getString(R.string.person_time,0));
					mSoundBtn.setText(R.string.sound_up);
					mSoundBtn.setBackgroundResource(R.drawable.btn_sound_message_send);
					mSoundWindow.dismiss();
					mRecordUtil.stopRecording();
					endTime = System.currentTimeMillis();
					mMsg = new PersonMsg();
					mMsg.setFrom_user_id(mUser.getId());
					mMsg.setTo_user_id(mToUser.getId());
					mMsg.setSound_duration(RECORDTIME);
					mMsg.setSound_address(mRecordUrl);
					mMsg.setType(1);
					mMsg.setSend_time(System.currentTimeMillis()/1000);
					mAdapter.addMsg(mMsg);
					mAdapter.notifyDataSetChanged();
					mList.setSelection(mAdapter.getCount());
					new DTAsyncTask(new VoiceTokenModel(RECORDTIME)).execute();
					startTime=0;
					endTime=0;
					// The button is still held at this point, so the coming ACTION_UP must see
					// this flag and do nothing.
					isEndTime = true;
				}
			}else{
				// A push payload is JSON. Only type "1" whose from_user_id equals the open chat's
				// user triggers a refresh.
				String message = null;
				if(msg.obj !=null){
					message = (String) msg.obj;
				}
				if(!TextUtils.isEmpty(message)){
					JSONObject json;
					try {
						json = new JSONObject(message);
						String type = json.getString("type");
						if("1".equals(type)){
							String user_id = json.getString("from_user_id");
							if(Integer.parseInt(user_id) == mToUser.getId()){
								if(!isRunnable){
									isRunnable = true;
									new DTAsyncTask(mRefreshMsgList).execute();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
	};
	
	// The user is handed over through this method, because the new chat takes it when it is created.
	public static void interActivity(Activity context,UserInfo user) {
		// The static field carries the user into the new instance, whose mToUser field copies it
		// when the object is constructed, before onCreate reads it.
		mShownUser = user;
		Intent intent = new Intent(context, DTPersonActivity.class);
		context.startActivity(intent);
	}

	/** The user of the open chat, for the push receiver. */
	public static int getToUserId() {
		// Reads the static field, which onResume resets, so it names the chat most recently
		// brought to the front.
		return mShownUser.getId();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the chat partner when the screen is recreated.
		outState.putSerializable("user", mToUser);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen the system recreates, also after its process was killed, takes its user from
		// the saved state.
		if (savedInstanceState != null) {
			mToUser = (UserInfo) savedInstanceState.getSerializable("user");
		}
		setContentView(R.layout.dt_person);
		mTitle = (TextView) findViewById(R.id.title);
		mList = (DTListView) findViewById(R.id.list);
		// Only pull-down is used: it loads older history, and onDTListLoadMore is empty.
		mList.setPullLoadEnable(false);
		mList.setPullRefreshEnable(true);
		mAdapter = new DTPersonAdapter(this,mList,mToUser);
		mSend = (ImageView) findViewById(R.id.person_send_button);
		mTypeBtn = (Button) findViewById(R.id.person_send_type);
		mSoundBtn = (Button) findViewById(R.id.person_recoder_btn);
		mText = (EditText) findViewById(R.id.person_et_text);
		
		mTypeBtn.setOnClickListener(this);
		mText.addTextChangedListener(this);
		mList.setXListViewListener(this);
		mList.setOnItemLongClickListener(this);
		mList.setAdapter(mAdapter);
		// One Timer per screen, shared by every recording; onDestroy cancels it.
		mTimer = new Timer();
		
		mTitle.setText(mToUser.getNickname());
		
		mSoundBtn.setOnTouchListener(this);
		mSend.setOnClickListener(this);
		
		initmPopupWindowView();
		initOperateDialog();

		mRecordUtil = new DTRecordUtil();
		mRecordUtil.setLoop(false);
		
		mMsgListModel = new GetMsgList();
		mRefreshMsgList = new GetRefreshMsgList();
		// The first load takes the same path as a pull-down. GetMsgList's isFirst then scrolls to
		// the newest message.
		onDTListRefresh();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DTPushReceiver.ehList.add(this);
		// After coming back to an earlier chat screen, the static again names this screen's user,
		// so getToUserId matches what is shown.
		mShownUser = mToUser;
	}
	
	private void initOperateDialog(){
		mOpearteDialog = new Dialog(this,R.style.dialog);
		mOpearteDialog.setCanceledOnTouchOutside(true);
		mOpearteDialog.setContentView(R.layout.person_option);
		// The dialog offers only copy, handled by onClick under R.id.copy.
		mOpearteDialog.findViewById(R.id.copy).setOnClickListener(this);
	}
	
	public void initmPopupWindowView() {
		// 自定义布局bo_sound_dialog为弹出的PopupWindow界面
		View customView = getLayoutInflater().inflate(
				R.layout.bo_sound_dialog, null, false);
		mTime = (TextView)customView.findViewById(R.id.bo_sound_time);
		// 创建PopupWindow实例，宽高自适应内容
		mSoundWindow = new PopupWindow(customView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 输入和语音切换
		case R.id.person_send_type: {
			// 隐藏软键盘
			InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// The keyboard is hidden before switching, so it does not stay open over the voice
			// button.
			im.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			// Switches between text mode (field and send icon) and voice mode (hold-to-record
			// button). The type button's background then shows the other mode.
			if(mText.getVisibility() == View.GONE){
				mText.setVisibility(View.VISIBLE);
				mSend.setVisibility(View.VISIBLE);
				mSoundBtn.setVisibility(View.GONE);
				mTypeBtn.setBackgroundResource(R.drawable.person_sound_btn);
			}else{
				mText.setVisibility(View.GONE);
				mSend.setVisibility(View.GONE);
				mSoundBtn.setVisibility(View.VISIBLE);
				mTypeBtn.setBackgroundResource(R.drawable.person_input_btn);
			}
			break;
		}
		// 发送文字消息
		case R.id.person_send_button: {
			String text = mText.getText().toString();
			// Empty text sends nothing. The message is shown locally at once and posted in the
			// background without waiting for the reply; SendMsgCallBack ignores the result.
			if(!TextUtils.isEmpty(text)){
				mMsg = new PersonMsg();
				mMsg.setFrom_user_id(mUser.getId());
				mMsg.setText(text);
				mMsg.setTo_user_id(mToUser.getId());
				mMsg.setType(0);
				mMsg.setSend_time(System.currentTimeMillis()/1000);
				mAdapter.addMsg(mMsg);
				mAdapter.notifyDataSetChanged();
				mList.setSelection(mAdapter.getCount());
				mText.setText("");
				// From Honeycomb on, plain execute() runs tasks one after another, so the shared
				// executor is used to let the send run alongside other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new DTAsyncTask(new SendMsgCallBack()).executeOnExecutor(DTApplicationContext.EXECUTOR,text);
				}else{
					new DTAsyncTask(new SendMsgCallBack()).execute(text);
				}
			}
			break;
		}
		case R.id.copy:{
			mOpearteDialog.cancel();
			ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
			// Copies the text of the long-pressed message to the clipboard.
			cmb.setText(mAdapter.getItem(mTextPostion-1).getText());
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onDTListRefresh() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DTAsyncTask(mMsgListModel).executeOnExecutor(DTApplicationContext.EXECUTOR);
		}else{
			new DTAsyncTask(mMsgListModel).execute();
		}
	}

	@Override
	public void onDTListLoadMore() {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Walks the text from the end and deletes every newline. Math.min keeps i inside the text
		// after a deletion shortens it. Example "a\nb": i=3 keeps 'b', i=2 deletes '\n' (length
		// 2), i=min(1,2)=1 keeps 'a', giving "ab".
		for (int i = s.length(); i > 0; i = Math.min(i - 1, s.length())) {
			if (s.subSequence(i - 1, i).toString().equals("\n"))
				s.replace(i - 1, i, "");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * 声音上传
	 * @param uptoken 上传Token
	 * @param filename 文件保存名
	 * @param sound_duration 声音时长 
	 * @param recordUrl 录制的声音文件
	 */
	public void doMsgSound(String uptoken, final String filename,final double sound_duration, String recordUrl) {
		// Each message names its own file, so an upload may start while another is in flight.
		PutExtra extra = new PutExtra();
		// Turns on a CRC32 check of the uploaded data.
		extra.checkCrc = 1;// 开启crc32校验
		extra.params.put("x:arg", "value");// 增加自定义变量,"x:"为固定前缀

		// recordUrl is the path VoiceTokenModel captured for this message, not the current
		// mRecordUrl.
		final File file = new File(recordUrl);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		InputStreamAt isa = InputStreamAt.fromInputStream(this, fis);

		// Uploads under the token's filename. On success the public address requestdomain +
		// filename and the duration go to SendSoundCallBack as obj[0] and obj[1]. On failure there
		// is only a toast, and the message already added locally stays in the list.
		IO.put(uptoken, filename, isa, extra, new JSONObjectRet() {
			@Override
			public void onSuccess(JSONObject resp) {
				// 声音发送到网络 和后台交互 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new DTAsyncTask(new SendSoundCallBack()).executeOnExecutor(DTApplicationContext.EXECUTOR,requestdomain + filename,sound_duration);
				}else{
					new DTAsyncTask(new SendSoundCallBack()).execute(requestdomain + filename,sound_duration);
				}
			}

			@Override
			public void onFailure(Exception ex) {
				DTPublicToast.makeText(R.string.net_error);
			}
		});
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Each press records into a new file, so a previous message still waiting for upload
			// keeps its own file.
			mRecordUrl = DTFileNameUtil.getMsgSoundFile();
			mSoundBtn.setText(R.string.sound_down);
			mSoundBtn.setBackgroundResource(R.drawable.btn_sound_message_end);

			mRecordUtil.startRecording(mRecordUrl, null);
			
			startTime = System.currentTimeMillis();
			mSoundWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			// 开始每秒执行run方法
			mTask = new TimerTask() {
				@Override
				public void run() {
					mCount++;
					Message msg = timeHandler.obtainMessage();
					msg.what = 1;
					DTLog.info("msg.arg1 = "+mCount);
					msg.arg1 = mCount;
					timeHandler.sendMessage(msg);
				}
			};
			// First tick after one second, then one each second. Every tick posts the running
			// count to timeHandler.
			mTimer.schedule(mTask, 1000, 1000);
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Skipped when timeHandler has already stopped and sent this recording at the limit.
			if(!isEndTime){
				mCount = 0;
				mTask.cancel();
				mTime.setText(getString(R.string.person_time,0));
				mSoundBtn.setText(R.string.sound_up);
				mSoundBtn.setBackgroundResource(R.drawable.btn_sound_message_send);
				mSoundWindow.dismiss();
				mRecordUtil.stopRecording();
				endTime = System.currentTimeMillis();
				double soundTime;
				// The long division happens before the value is widened to double, so whole
				// seconds are kept. 1999 ms gives 1.0 and is rejected as too short; 2500 ms gives
				// 2.0 and is sent.
				soundTime = (endTime - startTime) / 1000;
				if (soundTime > 1) {
					mMsg = new PersonMsg();
					mMsg.setFrom_user_id(mUser.getId());
					mMsg.setTo_user_id(mToUser.getId());
					mMsg.setSound_duration(soundTime);
					mMsg.setSound_address(mRecordUrl);
					mMsg.setType(1);
					mMsg.setSend_time(System.currentTimeMillis()/1000);
					mAdapter.addMsg(mMsg);
					mAdapter.notifyDataSetChanged();
					mList.setSelection(mAdapter.getCount());
					new DTAsyncTask(new VoiceTokenModel(soundTime)).execute();
				}else{
					DTPublicToast.makeText(R.string.sound_time_short);
				}
				startTime=0;
				endTime=0;
			}
			//因为声音录制是大于90秒停止录制的，所以加这个TAG，防止up事件再次执行。
			isEndTime = false;
		}

		// Consuming every touch keeps the button from also handling it as a click.
		return true;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Matches the add in onResume; pushes stop reaching this screen while it is in the
		// background.
		DTPushReceiver.ehList.remove(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops any voice message the adapter is playing once the screen is hidden.
		mAdapter.stopPlay();
	}

	@Override
	protected void onDestroy() {
		// Cancels the Timer and any tick still scheduled, so nothing posts to this screen after it
		// is gone.
		mTimer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		mTextPostion = position;
		mOpearteDialog.show();
		return false;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// Example: first visible 5, with 10 visible rows, of 15 in total, counts as the bottom.
		if(visibleItemCount + firstVisibleItem == totalItemCount){
			isListBottom = true;
		}else{
			isListBottom = false;
		}
	}
	
	// Parses a push the same way as timeHandler. For a message from the open chat it also aborts
	// the broadcast, so lower-priority receivers do not get it.
	class MsgReceiver extends FrontiaPushMessageReceiver {

        @Override
        public void onBind(Context context, int errorCode, String appid,
                String userId, String channelId, String requestId) {
        }

        @Override
        public void onUnbind(Context context, int errorCode, String requestId) {
            
        }

        @Override
        public void onSetTags(Context context, int errorCode,
                List<String> sucessTags, List<String> failTags, String requestId) {

        }

        @Override
        public void onDelTags(Context context, int errorCode,
                List<String> sucessTags, List<String> failTags, String requestId) {
            
        }

        @Override
        public void onListTags(Context context, int errorCode,
                List<String> tags, String requestId) {
            
        }

        /**
         * 收到消息推送的回调。
         */
        @Override
        public void onMessage(Context context, String message,
                String customContentString) {
            String messageString = "透传消息 message=\"" + message
                    + "\" customContentString=" + customContentString;
            DTLog.error(messageString);
            if(!TextUtils.isEmpty(message)){
    			JSONObject json;
    			try {
    				json = new JSONObject(message);
    				String type = json.getString("type");
    				if("1".equals(type)){
        				String user_id = json.getString("from_user_id");
        				if(Integer.parseInt(user_id) == mToUser.getId()){
        					// abortBroadcast takes effect only for an ordered broadcast; it keeps
        					// the push from going on to other receivers.
        					abortBroadcast();
        					if(!isRunnable){
        						isRunnable = true;
        						new DTAsyncTask(mRefreshMsgList).execute();
        					}
    					}
        			}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}

        }

        /**
         * 通知点击的回调
         */
        @Override
        public void onNotificationClicked(Context context, String title,
                String description, String customContentString) {

        }

    }

	// Pages through older history. page keeps the last non-zero page the server returned.
	class GetMsgList implements DTCallBack{
		
		private double page;
		private boolean isFirst = true;
		public GetMsgList() {}

		@Override
		public Object onCallBackStart(Object... obj) {
			try {
				// The first call sends page 0. After that a request is made only once some
				// response has carried a non-zero page, and that value is reused on later pulls.
				if(page != 0 || isFirst){
					String result = DTHttpClient.getinfo("get",  String.format(DTHttpUrl.PERSON_MSG_LIST,mToUser.getId()), new String[]{"page"}, new String[]{page+""});
					Gson gson = new Gson();
					return gson.fromJson(result, PersonMsgList.class);
				}
			} catch (final DTException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onCallBackFinish(Object obj) {
			// Ends the pull-down animation whether the request succeeded or not.
			mList.stopRefresh();
			if(obj!=null){
				PersonMsgList list = (PersonMsgList) obj;
				if(list.getPage() != 0){
					page = list.getPage();
				}
				mAdapter.add(list.getPerson_msg());
				if(mAdapter.getCount()>0){
					// Keeps the newest known send time as the starting point for
					// GetRefreshMsgList.
					mRefreshPage = mAdapter.getItem(mAdapter.getCount()-1).getSend_time();
				}
				mAdapter.notifyDataSetChanged();
			}
			if(isFirst){
				// Only the first load jumps to the bottom, so paging older history keeps the
				// user's place.
				mList.setSelection(mAdapter.getCount());
			}
			// A first load that failed is tried again on the next pull.
			if(obj != null){
				isFirst = false;
			}
		}

	}
	
	// Fetches messages sent after mRefreshPage, requested with reverse=true.
	class GetRefreshMsgList implements DTCallBack{

		@Override
		public Object onCallBackStart(Object... obj) {
			// isRunnable is set when this is started and cleared in onCallBackFinish. Pushes that
			// arrive in between are ignored.
			PersonMsgList list = null;
			try {
				String result = DTHttpClient.getinfo("get",  String.format(DTHttpUrl.PERSON_MSG_LIST,mToUser.getId()), new String[]{"page","reverse"}, new String[]{mRefreshPage+"","true"});
				Gson gson = new Gson();
				list = gson.fromJson(result, PersonMsgList.class);
			} catch (final DTException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return list;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onCallBackFinish(Object obj) {
			// Cleared before anything else, so a failed refresh does not block the next push.
			isRunnable = false;
			if(obj!=null){
				PersonMsgList list = (PersonMsgList) obj;
				ArrayList<PersonMsg> received= new ArrayList<PersonMsg>();
				if(list.getPerson_msg() != null && list.getPerson_msg().size()>0){
					for (int i = 0; i < list.getPerson_msg().size(); i++) {
						// Own messages are dropped because they were already added locally when
						// sent and would otherwise show twice.
						if(list.getPerson_msg().get(i).getFrom_user_id() != mUser.getId()){
							received.add(list.getPerson_msg().get(i));
						}
					}
				}
				mAdapter.addLast(received);
				if(mAdapter.getCount()>0){
					// Moves the starting point forward to the newest appended message for the next
					// push.
					mRefreshPage = mAdapter.getItem(mAdapter.getCount()-1).getSend_time();
				}
				mAdapter.notifyDataSetChanged();
			}
			// Scrolls to the bottom even when nothing new came back.
			mList.setSelection(mAdapter.getCount());
		}
		
	}

	// 声音Token(申请语音消息的上传Token)

	class VoiceTokenModel implements DTCallBack {
		
		private double sound_duration;
		// The file of this message; the next press records into another one.
		private String recordUrl = mRecordUrl;
		public VoiceTokenModel(double sound_duration) {
			this.sound_duration = sound_duration;
		}
		
		@Override
		public Object onCallBackStart(Object... objects) {
			try {
				// The response's "token" field is itself a JSON string, which Gson turns into a
				// FileToken.
				String result = DTHttpClient.getinfo("get", DTHttpUrl.TOKEN);
				Gson gson = new Gson();
				JSONObject json = new JSONObject(result);
				return gson.fromJson(json.getString("token") ,FileToken.class);
			} catch (final DTException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if (obj != null) {
				FileToken token = (FileToken) obj;
				// Uses the amr entry's auth and filename for the upload of this message's own
				// file.
				doMsgSound(token.getAmr().getAuth(), token.getAmr().getFilename(),sound_duration,recordUrl);
			} else {
				DTPublicToast.makeText("七牛TOKEN失败");
			}

		}
	}
	
	
	//发送语音信息
	class SendSoundCallBack implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			String s = null;
			try {
				// obj[0] is the uploaded file's address and obj[1] its duration in seconds, in the
				// order doMsgSound passes them.
				s = DTHttpClient.postinfo("post", DTHttpUrl.SEND_PERSON_MSG,new String[]{"to_user_id","type","sound_address","sound_duration"},new Object[]{mToUser.getId(),1,obj[0],obj[1]});
			} catch (final DTException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return s;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if (obj != null) {
				
				//TODO 发送成功、进行消息处理
				PersonMsg msg = new PersonMsg();
				msg.setFrom_user_id(mUser.getId());
				msg.setText(mText.getText().toString());
				msg.setTo_user_id(mToUser.getId());
				msg.setType(0);

			}
		}

	}
	
	class SendMsgCallBack implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			String s = null;
			try {
				// obj[0] is the text that onClick passed to execute.
				s = DTHttpClient.postinfo("post", DTHttpUrl.SEND_PERSON_MSG,new String[]{"to_user_id","type","message"},new Object[]{mToUser.getId(),0,obj[0]});
			} catch (final DTException e) {
				runOnUiThread(new Runnable() {
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return s;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			
		}

	}

	// Called by DTPushReceiver while this screen is registered. The payload is posted with what 2,
	// so timeHandler parses it on the main thread.
	@Override
	public void onMessage(String message) {
		Message msg = timeHandler.obtainMessage();
		msg.what = 2;
		msg.obj = message;
		timeHandler.sendMessage(msg);
	}
}
