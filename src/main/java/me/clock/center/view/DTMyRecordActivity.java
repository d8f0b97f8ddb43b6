/*
 * Shows one user's sound recordings, either the signed-in user's own or another user's, in a list
 * that can load more pages. interActivity puts the user in a static slot, and each new instance
 * copies it through its field initializer; onSaveInstanceState and onCreate carry it across
 * recreation. onCreate picks the title, paging and footer by ownership, builds the adapter, and
 * asks for the first page through onDTListLoadMore. ICalledWho fetches and parses a page, then
 * appends its records, remembers the next page number and picks an empty-state image.
 */
package me.clock.center.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.RecordList;
import me.clock.core.model.UserInfo;
import me.clock.record.view.DTPersonRecordReplyListActivity;
import me.clock.util.DTPublicToast;
import me.clock.util.view.DTListView;
import me.clock.util.view.DTListViewListener;
import me.zenroria.R;

/**
 * @discription:录音列表界面
 */
public class DTMyRecordActivity extends DTActivity implements DTListViewListener,AdapterView.OnItemClickListener
{
	private TextView         mTitle;
	private DTListView       mList;
	private DTMyRecordAdapter   mAdapter;
	/**
	 * Set by interActivity before the activity starts and taken into mOtherUser when the screen is
	 * created.
	 */
	private static UserInfo  mNextUser;
	/** Each screen keeps the user it was opened for. */
	private UserInfo         mOtherUser=mNextUser;
	private View             mFooterView;
	private ImageView        mImageSign;
	private ICalledWho       iCalledWho;
	
	public static void interActivity(Context context,UserInfo otherUser)
	{
		mNextUser=otherUser;
		Intent in=new Intent(context, DTMyRecordActivity.class);
		context.startActivity(in);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("user", mOtherUser);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A screen the system recreates, also after its process was killed, takes its user from
		// the saved state.
		if (savedInstanceState != null)
		{
			mOtherUser = (UserInfo) savedInstanceState.getSerializable("user");
		}
		setContentView(R.layout.dt_record_list);
		mTitle=(TextView) findViewById(R.id.title);
		mList=(DTListView) findViewById(R.id.dt_list);
		mList.setPullRefreshEnable(false);
		// Only the owner may pull to load further pages; another user's list gets a single load
		// plus a footer row.
		if(mOtherUser.getId()==mUser.getId())
		{
			mTitle.setText(R.string.center_my_record_title);
			mList.setPullLoadEnable(true);
		}else
		{
			mTitle.setText(R.string.ta_record_title);
			mList.setPullLoadEnable(false);
			// mFooterView stays null for the owner, so code that reads it must be limited to the
			// non-owner branch, as onCallBackFinish is.
			initFooter();
		}
		mList.setXListViewListener(this);
		mList.setOnItemClickListener(this);
		mAdapter=new DTMyRecordAdapter(this,mOtherUser);
		mList.setAdapter(mAdapter);
		mImageSign=(ImageView) findViewById(R.id.dt_list_image);
		iCalledWho=new ICalledWho();
		// This is the first page load; pull-to-refresh is off and onDTListRefresh does nothing, so
		// every load goes through this method.
		onDTListLoadMore();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Redraws the rows so play and praise flags changed while the screen was hidden show up.
		mAdapter.notifyDataSetChanged();
	}
	
	private void initFooter()
	{
		mFooterView=LayoutInflater.from(this).inflate(R.layout.center_my_record_list_footer, null);
		mList.addFooterView(mFooterView);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stops the adapter's player so a recording does not keep playing after the user leaves
		// the screen.
		mAdapter.stopPlay();
	}

	@Override
	public void onDTListRefresh()
	{
	}

	@Override
	public void onDTListLoadMore()
	{
		// executeOnExecutor exists only from API 11 (HONEYCOMB); older devices fall back to
		// execute().
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			new DTAsyncTask(iCalledWho).executeOnExecutor(DTApplicationContext.EXECUTOR);
		}else{
			new DTAsyncTask(iCalledWho).execute();
		}
	}
	
	class ICalledWho implements DTCallBack
	{
		/**
		 * The starting value 0 is sent as String.valueOf(0.0), which is "0.0"; it changes only
		 * when a response carries a non-zero page.
		 */
		private double page;
		@Override
		public Object onCallBackStart(Object... params)
		{
			try
			{		
				String  result=DTHttpClient.getinfo("get", 
						String.format(DTHttpUrl.MY_RECORD_LIST,String.valueOf(mOtherUser.getId())), 
						new String[]{"page"},
						new String[]{String.valueOf(page)});
				Gson gson=new Gson();
				return gson.fromJson(result, RecordList.class);
			} catch (final DTException e)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						mList.stopLoadMore();
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			// Reached only after a DTException; onCallBackFinish then adds nothing but still stops
			// the load-more spinner and updates the empty image.
			return null;
		}

		@Override
		public void onCallBackFinish(Object result)
		{
			if (result != null)
			{
				RecordList record=(RecordList) result;
				if(record.getPage()!=0){
					page=record.getPage();
				}
				mAdapter.add(record.getClock_push_list());
				mAdapter.notifyDataSetChanged();
			}
			mList.stopLoadMore();
			// An empty list shows a placeholder image, which differs by ownership; for another
			// user the footer is also hidden.
			if(mAdapter.getCount()>0)
			{
				mImageSign.setImageResource(R.drawable.dt_trans);
			}else{
				if(mOtherUser.getId()==mUser.getId())
				{
					mImageSign.setImageResource(R.drawable.bg_called_no_cont);
				}else
				{
					mFooterView.setVisibility(View.GONE);
					mImageSign.setImageResource(R.drawable.bg_ta_called_no_cont);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// List positions start one past the adapter, so position - 1 indexes the records. Position
		// 0 and the row just after the last record are skipped; with 3 records, position 4 gives
		// 3, which equals the count.
		if( (position>0) && (position-1!=mAdapter.getCount()) ){
			DTPersonRecordReplyListActivity.interActivity(this, mAdapter.getItem(position-1));
		}
	}
	
}
