/*
 * Screen for searching users by typed text and listing the results. afterTextChanged filters
 * typing by stripping spaces and newlines. The search button hides the keyboard and, if the box is
 * not empty, runs SearchUser, which fetches and parses the result list and replaces the adapter's
 * contents. Tapping a result opens the own center page when its id matches mUser, or the
 * other-user page with that UserInfo.
 */
package me.clock.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;

import me.clock.center.view.DTCenterMeNewActivity;
import me.clock.center.view.DTCenterOtherNewActivity;
import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.SearchList;
import me.clock.util.DTPublicToast;
import me.clock.util.view.DTListViewListener;
import me.zenroria.R;

public class DTSearchActivity extends DTActivity implements View.OnClickListener,
		DTListViewListener, TextWatcher, AdapterView.OnItemClickListener {

	private EditText mEdit;
	private Button mSearch;

	private ListView mList;
	private DTSearchAdapter mAdapter;

	public static void interActivity(Context context) {
		Intent intent = new Intent(context, DTSearchActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_search);
		mEdit = (EditText) findViewById(R.id.search_edit);
		mSearch = (Button) findViewById(R.id.search_btn);

		mList = (ListView) findViewById(R.id.search_list);
		// mUser's id lets the adapter hide the follow button on that user's own row.
		mAdapter = new DTSearchAdapter(this, mUser.getId());
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);

		mEdit.addTextChangedListener(this);
		mSearch.setOnClickListener(this);
	}

	/**
	 * Both list-listener callbacks are empty, so they do nothing here.
	 */
	@Override
	public void onDTListRefresh() {
	}

	@Override
	public void onDTListLoadMore() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn:
			InputMethodManager imm = (InputMethodManager) DTSearchActivity.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			String result = mEdit.getText().toString().replaceAll("\\s*", "");
			// The search runs only when the edit box holds some text. Input made only of spaces or
			// newlines has already been removed by afterTextChanged.
			if (result != null && !"".equals(mEdit.getText().toString())) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new DTAsyncTask(new SearchUser())
							.executeOnExecutor(DTApplicationContext.EXECUTOR);
				} else {
					new DTAsyncTask(new SearchUser()).execute();
				}
			}
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The loop walks backwards so a deletion never shifts characters that are still to be
		// checked. For example, "a b\n" loses index 3 and then index 1, giving "ab". Each replace
		// fires this watcher again, and that call may strip the rest first, so i stays within s.
		for (int i = s.length(); i > 0; i = Math.min(i - 1, s.length())) {
			String charactor = s.subSequence(i - 1, i).toString();
			if (charactor.equals("\n") || charactor.equals(" ")) {
				s.replace(i - 1, i, "");
			}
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
	 * Reads mEdit when the request runs, so the query is whatever the box holds at that moment,
	 * formatted into SEARCH_USER.
	 */
	class SearchUser implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			SearchList sList = null;
			try {
				String result = DTHttpClient.getinfo("get", String.format(
						DTHttpUrl.SEARCH_USER, mEdit.getText().toString()));
				Gson gson = new Gson();
				// Gson maps the JSON reply onto SearchList. On a DTException the error is toasted
				// on the UI thread and null is returned.
				sList = gson.fromJson(result, SearchList.class);
			} catch (final DTException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return sList;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			// Null means the request failed, and the old results stay. Otherwise the list is
			// replaced. An empty result leaves the list cleared, because add ignores empty lists.
			if (obj != null) {
				SearchList list = (SearchList) obj;
				mAdapter.clearList();
				mAdapter.add(list.getSearch_user_list());
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's user id, not its position, decides between the own page and another user's
		// page.
		if (mAdapter.getItem(position).getId() == mUser.getId()) {
			DTCenterMeNewActivity.interActivity(this);
		} else {
			DTCenterOtherNewActivity.interActivity(this, mAdapter.getItem(position));
		}
	}
}
