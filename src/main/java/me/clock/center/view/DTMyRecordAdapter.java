/*
 * Binds a user's recordings to list rows and handles the actions on them: play, praise toggle,
 * recipient list, sharing to WeChat chat or timeline, and deleting one's own recording or
 * reporting another's. Each clickable view carries its record as a tag, and onClick routes on the
 * view id for both row views and the options dialog. The row's more button stores its record in
 * mRecordInfo, which the dialog's share, delete and report actions then read. Network actions run
 * as DTCallBack classes on DTAsyncTask; their finish steps update the record or list and call
 * notifyDataSetChanged. WeChat results come back through onResp as toasts.
 */
package me.clock.center.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;

import java.util.ArrayList;

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.PushAlertUserInfo;
import me.clock.core.model.UserInfo;
import me.clock.db.DTSqlite;
import me.clock.util.DTLog;
import me.clock.util.DTPublicToast;
import me.clock.util.DTRecordUtil;
import me.clock.util.view.CircleImage;
import me.zenroria.R;

@SuppressLint("SimpleDateFormat")
public class DTMyRecordAdapter extends BaseAdapter implements View.OnClickListener,IWXAPIEventHandler
{
	private DTActivity              activity;
	private ArrayList<PushAlertUserInfo> list     =new ArrayList<PushAlertUserInfo>();
	private DTRecordUtil            mRecord;
	private Typeface                fontFace;
	private LinearLayout.LayoutParams mAvatarParams;
	/**
	 * The local user from DTSqlite; its id is compared with a record's from_user_id to choose
	 * between delete and report.
	 */
	private UserInfo                mUser;
	/**
	 * The record whose options dialog was opened last; the share, delete and report actions and
	 * their callbacks all use it.
	 */
	private PushAlertUserInfo          mRecordInfo;
	private Dialog                  mMoreDialog;
	private IWXAPI                   mWX;
	private ProgressDialog          mLoadDialog;
	private UserInfo                mOtherUser;
	

	public DTMyRecordAdapter(DTActivity act,UserInfo otherUser)
	{
		this.activity = act;
		this.mOtherUser=otherUser;
		mUser=DTSqlite.getInstance().getUser();
		// One size-by-size LayoutParams with a left margin is shared by every avatar image built
		// in getView.
		int size=act.getResources().getDimensionPixelSize(R.dimen.center_avatar_layout_size);
		mAvatarParams=new LinearLayout.LayoutParams(size,size);
		mAvatarParams.setMargins(act.getResources().getDimensionPixelSize(R.dimen.center_avatar_layout_margin), 0, 0, 0);
		mRecord = new DTRecordUtil();
		fontFace=Typeface.createFromAsset(act.getResources().getAssets(), "fonts/HelveticaNeue-Thin.ttf");
		initMoreDialog();
		initLoadDialog();
		initWX();
	}
	
	private void initWX()
	{
		mWX= WXAPIFactory.createWXAPI(activity, DTApplicationContext.WX_APP_ID, true);
		mWX.registerApp(DTApplicationContext.WX_APP_ID);
		// Passes the activity's intent to the SDK so any request or response in it reaches onReq
		// or onResp here.
		mWX.handleIntent(activity.getIntent(), this);
	}
	
	private void initMoreDialog()
	{
		mMoreDialog=new Dialog(activity, R.style.dialog);
		mMoreDialog.setCanceledOnTouchOutside(true);
		mMoreDialog.setContentView(R.layout.more_option);
		mMoreDialog.findViewById(R.id.more_wx).setOnClickListener(this);
		mMoreDialog.findViewById(R.id.more_session).setOnClickListener(this);
		TextView delete=(TextView) mMoreDialog.findViewById(R.id.more_do);
		// Delete is the first label; onClick sets it again for each row, to delete or report,
		// before showing the dialog.
		delete.setText(R.string.dialog_delete);
		delete.setOnClickListener(this);
	}
	
	private void initLoadDialog()
	{
		mLoadDialog=new ProgressDialog(activity);
		mLoadDialog.setMessage(activity.getString(R.string.load_delete));
		// A touch outside does not close the progress dialog; only DeleteCallBack's finish or
		// error path cancels it.
		mLoadDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Builds the shared part of both share requests: the title and icon. Callers add the music
	 * object and the scene. The transaction is the current time in milliseconds, which sets each
	 * request apart.
	 */
	private SendMessageToWX.Req initWeiXin()
	{
		WXMediaMessage  msg=new WXMediaMessage();
		msg.title=activity.getString(R.string.invite_sound_title);
		msg.setThumbImage(BitmapFactory.decodeResource(activity.getResources(), R.drawable.dt_icon_weixin));
		SendMessageToWX.Req req=new SendMessageToWX.Req();
		req.transaction=String.valueOf(System.currentTimeMillis());
		req.message=msg;
		return req;
	}
	
	public void stopPlay()
	{
		mRecord.stop();
	}

	public void add(ArrayList<PushAlertUserInfo> mlist)
	{
		// A null or empty page adds nothing, so the list is left as it was.
		if(mlist==null || mlist.size()==0){
			return;
		}
		list.addAll(mlist);
	}
	
	public void removeItem(PushAlertUserInfo info)
	{
		list.remove(info);
	}
	
	public void clearList()
	{
		if(list!=null){
			list.clear();
		}
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public PushAlertUserInfo getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids follow the current order, not the record.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Holder holder=null;
		if (convertView == null)
		{
			holder = new Holder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.center_i_called_item, null);
			holder.play               = (ImageView) convertView.findViewById(R.id.record_play);
			holder.duration           = (TextView) convertView.findViewById(R.id.record_duration);
			holder.avatarLargeLayout  = (LinearLayout) convertView.findViewById(R.id.record_avatar_large_layout);
			holder.avatarLayout       = (LinearLayout) convertView.findViewById(R.id.record_avatar_layout);
			holder.avatarText         = (TextView) convertView.findViewById(R.id.record_avatar_text);
			holder.praiseLayout       = (LinearLayout) convertView.findViewById(R.id.record_praise_layout);
			holder.praiseIcon         = (ImageView) convertView.findViewById(R.id.record_praise_icon);
			holder.praiseCount        = (TextView) convertView.findViewById(R.id.record_praise_count);
			holder.replyLayout        = (LinearLayout) convertView.findViewById(R.id.record_reply_layout);
			holder.replyCount         = (TextView) convertView.findViewById(R.id.record_reply_count);
			holder.more               = (LinearLayout) convertView.findViewById(R.id.record_more_layout);
			holder.private_img  = (ImageView) convertView.findViewById(R.id.record_private_img);
			convertView.setTag(holder);
		}
		// Rows are recycled, so every view state below is set on each call; otherwise values from
		// an earlier record would show.
		holder = (Holder) convertView.getTag();
		PushAlertUserInfo record=list.get(position);
		if(record.isPlay())
		{
			holder.play.setImageResource(R.drawable.btn_info_page_pause_btn);
		}else
		{
		    holder.play.setImageResource(R.drawable.btn_info_page_play_btn);
		}
		
		// Clears avatars left from a recycled row before adding this record's recipients.
		holder.avatarLayout.removeAllViews();
		if((record.getTo_user_list()!=null) && (record.getTo_user_list().size()!=0))
		{
			holder.avatarLargeLayout.setVisibility(View.VISIBLE);
			for( UserInfo user : record.getTo_user_list())
			{
				CircleImage circleImage=new CircleImage(activity);
				circleImage.setLayoutParams(mAvatarParams);
				DTApplicationContext.getInstance().mImageFetcher.loadImage(user.getAvatar(),circleImage);
				holder.avatarLayout.addView(circleImage);
			}
			// The count text appears only above 3 recipients; a count of 5 formats the string with
			// "5", while 3 or fewer leave it blank.
			if(record.getTo_user_count()>3){
				holder.avatarText.setText(activity.getString(R.string.center_record_avatar_count,String.valueOf(record.getTo_user_count())));
			}else{
				holder.avatarText.setText("");
			}
		}else{
			holder.avatarLargeLayout.setVisibility(View.GONE);
		}
		if(record.getIs_privated()==1)
		{
			holder.private_img.setVisibility(View.VISIBLE);
		}else
		{
			holder.private_img.setVisibility(View.GONE);
		}
		holder.duration.setTypeface(fontFace);
		// The (int) cast drops any fractional part of the duration before it is formatted.
		holder.duration.setText(activity.getString(R.string.record_time,String.valueOf((int)record.getSound_duration())));
		if(record.isIs_praised()){
			holder.praiseIcon.setImageResource(R.drawable.icon_thumb_press);
		}else{
			holder.praiseIcon.setImageResource(R.drawable.icon_thumb);
		}
		holder.praiseCount.setText(String.valueOf(record.getPraise_count()));
		holder.replyCount.setText(String.valueOf(record.getReply_count()));
		// Each tag hands the row's record to onClick, which reads it back with getTag.
		holder.play.setTag(record);
		holder.praiseLayout.setTag(record);
		holder.more.setTag(record);
		holder.avatarLargeLayout.setTag(record);
		
		holder.play.setOnClickListener(this);
		holder.praiseLayout.setOnClickListener(this);
		holder.more.setOnClickListener(this);
		holder.avatarLargeLayout.setOnClickListener(this);
		return convertView;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.record_play:
				PushAlertUserInfo info=(PushAlertUserInfo) v.getTag();
				// VoiceCallBack is handed to DTRecordUtil; its start and finish steps set and
				// clear this record's play flag, which picks the pause or play icon.
				mRecord.play(info.getSound_address_mp3(), new VoiceCallBack(info));
				break;
			case R.id.record_avatar_large_layout:
				PushAlertUserInfo details=(PushAlertUserInfo) v.getTag();
				if( (details.getTo_user_list()!=null) && (details.getTo_user_list().size()>0))
				{
					// Opens the recipient list by record id, and only when the record has
					// recipients.
					DTWakeUserListActivity.interActivity(activity, details.getId());
				}
				break;
			case R.id.record_praise_layout:
				PushAlertUserInfo praiseInfo=(PushAlertUserInfo) v.getTag();
				new DTAsyncTask(new PraiseCallBack(praiseInfo)).execute();
				break;
			case R.id.record_more_layout:
				mRecordInfo=(PushAlertUserInfo) v.getTag();
				TextView text=(TextView)  mMoreDialog.findViewById(R.id.more_do);
				// The record's author sees delete; everyone else sees report.
				if(mRecordInfo.getFrom_user_id()==mUser.getId()){
					text.setText(R.string.dialog_delete);
				}else{
					text.setText(R.string.dialog_report);
				}
				mMoreDialog.show();
				break;
			case R.id.more_wx:
				mMoreDialog.cancel();
				SendMessageToWX.Req req=initWeiXin();
				WXMusicObject musicObj=new WXMusicObject();
				// The audio stream is the mp3 address with WEIXIN_SOUND appended; the page link is
				// SHARE_SOUND filled with the record id.
				musicObj.musicDataUrl=mRecordInfo.getSound_address_mp3()+DTHttpUrl.WEIXIN_SOUND;
				DTLog.error("musicObj.musicDataUrl:"+musicObj.musicDataUrl);
				musicObj.musicUrl=String.format(DTHttpUrl.SHARE_SOUND, mRecordInfo.getId());
				DTLog.error("musicObj.musicUrl:"+musicObj.musicUrl);
				req.message.mediaObject=musicObj;
				// more_wx sends to a chat session; the more_session case below sends to the
				// timeline and also adds a description.
				req.scene=SendMessageToWX.Req.WXSceneSession;
				mWX.sendReq(req);
				break;
			case R.id.more_session:
				mMoreDialog.cancel();
				SendMessageToWX.Req timelineReq=initWeiXin();
				timelineReq.message.description=activity.getString(R.string.invite_sound_text);
				WXMusicObject timelineMusic=new WXMusicObject();
				timelineMusic.musicDataUrl=mRecordInfo.getSound_address_mp3()+DTHttpUrl.WEIXIN_SOUND;
				timelineMusic.musicUrl=String.format(DTHttpUrl.SHARE_SOUND, mRecordInfo.getId());
				timelineReq.message.mediaObject=timelineMusic;
				timelineReq.scene=SendMessageToWX.Req.WXSceneTimeline;
				mWX.sendReq(timelineReq);
				break;
			case R.id.more_do:
				mMoreDialog.cancel();
				// Deleting asks for confirmation first; a report is sent at once without a prompt.
				if(mRecordInfo.getFrom_user_id()==mUser.getId())
				{
					AlertDialog.Builder builder=new AlertDialog.Builder(activity);
					builder.setMessage(activity.getString(R.string.dialog_delete_sound));
					builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// The progress dialog stays up until DeleteCallBack finishes or fails.
							mLoadDialog.setMessage(activity.getString(R.string.load_delete));
							if(!mLoadDialog.isShowing()){
								mLoadDialog.show();
							}
							if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
								new DTAsyncTask(new DeleteCallBack()).executeOnExecutor(DTApplicationContext.EXECUTOR);
							}else{
								new DTAsyncTask(new DeleteCallBack()).execute();
							}
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
				}else{
					new DTAsyncTask(new ReportCallBack()).execute();
				}
				break;
		}
	}
	
	class ReportCallBack implements DTCallBack
	{
		@Override
		public Object onCallBackStart(Object... params)
		{
			try
			{
				// Reports the record's author and id under the fixed category "sound"; a non-null
				// response counts as success.
				return DTHttpClient.postinfo("post", DTHttpUrl.REPORT,
						new String[] { "from_user_id","item_id","category" },
						new String[] {String.valueOf(mRecordInfo.getFrom_user_id()),String.valueOf(mRecordInfo.getId()),"sound" });
			} catch (final DTException e)
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return null;
		}

		@Override
		public void onCallBackFinish(Object result)
		{
			if (result != null)
			{
				DTPublicToast.makeText(R.string.report_success);
			}
		}
	}
	
	class DeleteCallBack implements DTCallBack
	{
		@Override
		public Object onCallBackStart(Object... params)
		{
			try
			{
				// Issues a delete request to SOUND_DELETE filled with the chosen record's id.
				return DTHttpClient.getinfo("delete", 
						String.format(DTHttpUrl.SOUND_DELETE,mRecordInfo.getId()));
			} catch (final DTException e)
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The error path closes the dialog itself; the isShowing checks here and
						// in onCallBackFinish stop a second cancel.
						if(mLoadDialog.isShowing()){
							mLoadDialog.cancel();
						}
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return null;
		}

		@Override
		public void onCallBackFinish(Object result)
		{
			if(mLoadDialog.isShowing()){
				mLoadDialog.cancel();
			}
			if (result != null)
			{
				// Removes whichever record mRecordInfo holds when the delete finishes, then
				// redraws the list.
				removeItem(mRecordInfo);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Caches a row's child views so getView runs findViewById once per inflated row.
	 */
	class Holder
	{
		TextView      duration,avatarText,praiseCount,replyCount;
		LinearLayout  avatarLargeLayout,avatarLayout,praiseLayout,replyLayout,more;
		ImageView     praiseIcon,play,private_img;
	}

	class VoiceCallBack implements DTCallBack
	{
		private PushAlertUserInfo record;
		public VoiceCallBack(PushAlertUserInfo r)
		{
			record=r;
		}

		@Override
		public Object onCallBackStart(Object... params)
		{
			// Marking the record and redrawing makes getView show the pause icon for this row.
			record.setPlay(true);
			notifyDataSetChanged();
			return null;
		}

		@Override
		public void onCallBackFinish(Object result)
		{
			record.setPlay(false);
			notifyDataSetChanged();
		}
	}
	
	class PraiseCallBack implements DTCallBack
	{
		// The flag this request was decided on. When a quicker request has flipped it already,
		// the row is left as it is.
		private boolean praised;
		private PushAlertUserInfo record;
		public PraiseCallBack(PushAlertUserInfo r)
		{
			record=r;
		}

		@Override
		public Object onCallBackStart(Object... params)
		{
			try
			{
				String result=null;
				// The flag is read here so the request matches the state the user saw: praised
				// sends a delete, not praised sends a post.
				praised = record.isIs_praised();
				if (praised)
				{
					result = DTHttpClient.getinfo("delete", String.format(DTHttpUrl.CANCLE_SOUND_PRAISE,String.valueOf(record.getId())));
				}else
				{
					result = DTHttpClient.postinfo("post", DTHttpUrl.SOUND_PRAISE,
							new String[] { "sound_id" },
							new String[] { String.valueOf(record.getId()) });
				}
				return result;
			} catch (final DTException e)
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return null;
		}

		@Override
		public void onCallBackFinish(Object result)
		{
			// Only a successful response with the flag unchanged flips the state; for example,
			// unpraised with count 7 posts a praise and becomes praised with count 8.
			if (result != null && record.isIs_praised() == praised)
			{
				if(record.isIs_praised())
				{
					record.setIs_praised(false);
					record.setPraise_count(record.getPraise_count()-1);
				}else
				{
					record.setIs_praised(true);
					record.setPraise_count(record.getPraise_count()+1);
				}
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onReq(BaseReq req)
	{
	}

	@Override
	public void onResp(BaseResp resp)
	{
		// Success, cancel and denied each show a fixed toast; any other code is ignored.
		switch (resp.errCode)
		{
		case BaseResp.ErrCode.ERR_OK:
			DTPublicToast.makeText("发送成功");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			DTPublicToast.makeText("发送取消");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			DTPublicToast.makeText("发送被拒绝");
			break;
		default:
			break;
		}
	}
}
