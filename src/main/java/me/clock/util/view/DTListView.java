/*
 * A ListView with a pull-down refresh header and a pull-up load-more footer. dispatchTouchEvent
 * sees each vertical move before the list does: at the top it grows the header row's inner
 * container height, at the bottom it grows the footer content's bottom margin. On release, a
 * header past its full height starts a refresh and a footer margin past mLoadMoreDelta starts a
 * load; otherwise both spring back. The caller ends them with stopRefresh or stopLoadMore; until
 * then the header stays at full height and further loads are ignored.
 */
package me.clock.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.zenroria.R;

/**
 * 带下拉刷新和加载更多的列表。
 * 构造时加上自己的一个头部行（位置 0，调用方的头部和数据从位置 1 起），setAdapter 时加上自己的底部行（最后一行）。
 * 在顶部下拉超过头部高度后松手回调 onDTListRefresh；在底部上拉后松手或点击底部回调 onDTListLoadMore。
 */
public class DTListView extends ListView {
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;
	/** 底部上拉超过这个距离（dp）松手才加载 */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	private DTListViewListener mListener;
	/**
	 * -1 means no move has been tracked since the last up or cancel.
	 */
	private float mLastY = -1;

	/** 加到列表里的头部行；里面的 mHeaderContainer 的高度就是头部露出的高度 */
	private LinearLayout mHeaderView;
	private View mHeaderContainer;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private int mHeaderHeight;
	private int mHeaderState = STATE_NORMAL;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing;

	private View mFooterView;
	private boolean mFooterAdded;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private int mLoadMoreDelta;

	public DTListView(Context context) {
		super(context);
		init(context);
	}

	public DTListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DTListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Example: 50 dp on a density 2 screen gives a 100 px threshold.
		mLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA * getResources().getDisplayMetrics().density);

		// 头部
		mHeaderContainer = inflater.inflate(R.layout.xlistview_header, null);
		View headerContent = mHeaderContainer.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderView = new LinearLayout(context);
		// The container starts at height 0 inside a wrapping row, so the header is hidden until
		// pulled; that height is what pulling changes.
		mHeaderView.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup.LayoutParams contentParams = headerContent.getLayoutParams();
		// The full header height is the content's fixed layout height when set, otherwise its
		// measured height; pulling past it makes the header ready.
		if (contentParams != null && contentParams.height > 0) {
			mHeaderHeight = contentParams.height;
		} else {
			headerContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mHeaderHeight = headerContent.getMeasuredHeight();
		}
		addHeaderView(mHeaderView, null, false);

		// 底部
		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		// The footer hint is the last TextView child of the content group; with none, footer
		// states only switch the progress bar.
		if (mFooterContent instanceof ViewGroup) {
			ViewGroup content = (ViewGroup) mFooterContent;
			for (int i = 0; i < content.getChildCount(); i++) {
				if (content.getChildAt(i) instanceof TextView) {
					mFooterHint = (TextView) content.getChildAt(i);
				}
			}
		}
		setPullLoadEnable(false);
		// 顶部和底部的拉伸由头部、底部自己完成
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	/** 自己的底部行在第一次 setAdapter 时才加，排在调用方先加的底部行之后：调用方的底部行紧跟在数据后面 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// The flag keeps repeated setAdapter calls from adding the footer row twice.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(DTListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// During a refresh the header stays shown until stopRefresh.
		if (!enable && !mPullRefreshing) {
			setHeaderVisibleHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterState(STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		} else {
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setOnClickListener(null);
			// setOnClickListener marks a view clickable even when given null, so clickability is
			// turned off after it.
			mFooterView.setClickable(false);
		}
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		setHeaderState(STATE_NORMAL);
		setHeaderVisibleHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		setFooterState(STATE_NORMAL);
	}

	private void startRefresh() {
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		setHeaderVisibleHeight(mHeaderHeight);
		if (mListener != null) {
			mListener.onDTListRefresh();
		}
	}

	private void startLoadMore() {
		// A click and a pull can both get here; only one load runs until stopLoadMore clears the
		// flag.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListener != null) {
			mListener.onDTListLoadMore();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getRawY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no tracked down starts tracking here with a zero delta.
			if (mLastY == -1) {
				mLastY = y;
			}
			float deltaY = y - mLastY;
			mLastY = y;
			int headerVisible = getHeaderVisibleHeight();
			int footerMargin = getFooterMargin();
			// Example: during a refresh with the header at full height and the finger moving up,
			// none of the three conditions hold, so the list scrolls normally instead.
			if (mEnablePullRefresh && atTop() && footerMargin == 0 && (headerVisible > 0 && !mPullRefreshing
					|| headerVisible > mHeaderHeight || deltaY > 0)) {
				// 顶部下拉：头部跟手露出
				setHeaderVisibleHeight((int) (headerVisible + deltaY));
				if (!mPullRefreshing) {
					setHeaderState(getHeaderVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
				}
				// Keeps the list pinned to the top while the header grows.
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading && atBottom() && (footerMargin > 0 || deltaY < 0)) {
				// 底部上拉：底部跟手拉高
				setFooterMargin((int) (footerMargin - deltaY));
				// Example: with a 100 px threshold, a 120 px margin shows the ready hint and
				// dropping back to 80 shows the normal one.
				setFooterState(getFooterMargin() > mLoadMoreDelta ? STATE_READY : STATE_NORMAL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// Only a real up can start a refresh or load; a cancel always springs back.
			boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
			if (!mPullRefreshing) {
				if (up && mEnablePullRefresh && getHeaderVisibleHeight() > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderState(STATE_NORMAL);
					setHeaderVisibleHeight(0);
				}
			} else {
				// While refreshing, releasing returns the header to exactly its full height even
				// if pulled further.
				setHeaderVisibleHeight(mHeaderHeight);
			}
			if (getFooterMargin() > 0) {
				// The decision is read before the margin is reset to 0.
				boolean load = up && getFooterMargin() > mLoadMoreDelta;
				setFooterMargin(0);
				if (load) {
					startLoadMore();
				} else if (!mPullLoading) {
					setFooterState(STATE_NORMAL);
				}
			}
			break;
		}
		// Every event still reaches the ListView, so scrolling and item clicks work as usual.
		return super.dispatchTouchEvent(ev);
	}

	/** 列表在最顶上 */
	private boolean atTop() {
		// Position 0 is this view's own header row; an empty list also counts as the top.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	/** 列表在最底下 */
	private boolean atBottom() {
		int count = getChildCount();
		// An empty list never counts as the bottom.
		return count > 0 && getLastVisiblePosition() == getCount() - 1
				&& getChildAt(count - 1).getBottom() <= getHeight() - getListPaddingBottom();
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
		// Negative heights clamp to 0, and the params are reapplied only when the value changes.
		if (params.height != Math.max(0, height)) {
			params.height = Math.max(0, height);
			mHeaderContainer.setLayoutParams(params);
		}
	}

	private int getFooterMargin() {
		return ((ViewGroup.MarginLayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int margin) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mFooterContent.getLayoutParams();
		if (params.bottomMargin != Math.max(0, margin)) {
			params.bottomMargin = Math.max(0, margin);
			mFooterContent.setLayoutParams(params);
		}
	}

	private void setHeaderState(int state) {
		// Repeating the current state is skipped so the hint is not reset on every move.
		if (state == mHeaderState) {
			return;
		}
		if (state == STATE_LOADING) {
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
			mHeaderProgress.setVisibility(View.INVISIBLE);
			mHeaderHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
		mHeaderState = state;
	}

	private void setFooterState(int state) {
		// Footer states are not stored, so each call applies them again.
		mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		if (mFooterHint != null) {
			mFooterHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
			mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
	}
}
