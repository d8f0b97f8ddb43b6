/*
 * Pages horizontally: children are laid out one view width apart and the view scrolls to
 * mCurScreen times that width. Moves drag the scroll position directly; on release, release picks
 * the previous, next or same page and scrollToScreen animates there with a Scroller stepped by a
 * runnable posted every frame. onInterceptTouchEvent takes a gesture from children once it is
 * mostly horizontal and past touch slop, or at once while a page animation still runs. mCurScreen
 * changes only in snapToScreen, which also reports it to the listener.
 */
package me.clock.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页：每个子视图占满一页，左右滑动翻页，snapToScreen 跳到指定页。
 * 页面变化时回调 OnViewChangeListener.onViewChange(新页序号)。
 */
public class DTScrollLayout extends ViewGroup {
	/** 松手时超过这个速度（像素/秒）也算翻页 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private int mCurScreen;
	private boolean mDragging;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private long mDownTime;
	private OnViewChangeListener mListener;

	/** 在最后一页继续向后滑时，回调 onViewChange(getChildCount())（SwitchLayout 用） */
	protected boolean mReportPastEnd;

	public DTScrollLayout(Context context) {
		this(context, null);
	}

	public DTScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DTScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		mListener = listener;
	}

	public int getCurrentPageIndex() {
		return mCurScreen;
	}

	/** 滑到第 whichScreen 页 */
	public void snapToScreen(int whichScreen) {
		// Out-of-range pages clamp; with no children the min gives -1 and the max turns it into 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		scrollToScreen(whichScreen);
		// The listener hears only real page changes; snapping to the current page just animates
		// back.
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (mListener != null) {
				mListener.onViewChange(mCurScreen);
			}
		}
	}

	private void scrollToScreen(int screen) {
		// Example: width 720, dragged to scroll 900 on page 1, snapping to page 2 gives delta 540.
		int delta = screen * getWidth() - getScrollX();
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		// Any pending frame step from an earlier animation is dropped so only one chain runs.
		removeCallbacks(mScrollStep);
		if (delta != 0) {
			// The duration is the distance in pixels capped at 500 ms, so 540 px takes 500 ms and
			// 100 px takes 100 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta), 500));
			postOnAnimation(mScrollStep);
		}
	}

	private boolean isScrolling() {
		// A Scroller reports finished only after computeScrollOffset sees its time run out, so the
		// elapsed time is also checked.
		return !mScroller.isFinished() && mScroller.timePassed() < mScroller.getDuration();
	}

	/** 每帧把滚动位置推进一步，直到滑到目标页 */
	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			// computeScrollOffset returns false once the animation is done, which ends the
			// reposting.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postOnAnimation(this);
			}
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Each child gets exactly this view's width; the height is the tallest child, resolved
		// against the parent's spec.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, i * width + width, child.getMeasuredHeight());
		}
		// A relayout during a drag or animation keeps the scroll position; otherwise it re-snaps
		// to the current page, for example after a size change.
		if (!isScrolling() && !mDragging) {
			scrollTo(mCurScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			// A down while a page animation runs is intercepted at once so the page can be caught
			// mid-move.
			mDragging = isScrolling();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			// The horizontal distance must pass both the slop and the vertical distance; mLastX
			// restarts here so the drag does not jump by the slop.
			if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	private void startTouch(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mLastX = mDownX;
		mDownTime = ev.getEventTime();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int width = getWidth();
		int count = getChildCount();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			removeCallbacks(mScrollStep);
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// 跟手滚动，两端最多拉出三分之一页
			int target = getScrollX() + (int) (mLastX - ev.getX());
			mLastX = ev.getX();
			int limit = width / 3;
			// Example: width 720 with three pages clamps the scroll to -240 .. 1680.
			target = Math.max(-limit, Math.min(target, (count - 1) * width + limit));
			scrollTo(target, 0);
			mDragging = true;
			break;
		case MotionEvent.ACTION_UP:
			release(ev.getX() - mDownX, ev.getEventTime() - mDownTime);
			mDragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			scrollToScreen(mCurScreen);
			mDragging = false;
			break;
		}
		return true;
	}

	/** 松手：拖过四分之一页或快速划动就翻页，否则回到当前页 */
	private void release(float dx, long dt) {
		int count = getChildCount();
		// The velocity is the gesture's average in px per second, e.g. -200 px over 250 ms gives
		// -800, past SNAP_VELOCITY for a forward page.
		float velocity = dt > 0 ? dx * 1000f / dt : 0;
		// Example: width 720 gives a 180 px threshold, so a -200 px drag pages forward at any
		// speed.
		int threshold = Math.max(mTouchSlop, getWidth() / 4);
		boolean forward = dx < -threshold || (dx < -mTouchSlop && velocity < -SNAP_VELOCITY);
		boolean back = dx > threshold || (dx > mTouchSlop && velocity > SNAP_VELOCITY);
		if (back && mCurScreen > 0) {
			snapToScreen(mCurScreen - 1);
		} else if (forward && mCurScreen < count - 1) {
			snapToScreen(mCurScreen + 1);
		} else {
			scrollToScreen(mCurScreen);
			// On the last page a forward swipe springs back without changing mCurScreen before the
			// past-end report.
			if (forward && mReportPastEnd && count > 0 && mListener != null) {
				mListener.onViewChange(count);
			}
		}
	}
}
