/*
 * Shows the adapter's values as a vertical wheel with the current item in the middle, framed by
 * two lines, and neighbours faded by row distance. Dragging adds to a pixel offset. Each time the
 * offset passes half a row, the current item steps one place and the offset loses a row, so the
 * picture stays continuous. setCurrentItem is where the index is wrapped (cyclic) or clamped, and
 * setAdapter, moveBy and the drag all go through it. Lifting the finger drops the remainder, so
 * the chosen row snaps to the centre.
 */
package me.clock.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滚轮：竖直拖动换项，每拖过一项高度换一项；中间一项为当前项。
 * setCyclic(true) 时首尾相接。
 */
public class DTWheelView extends View {
	/** wrap_content 时显示的项数 */
	private static final int VISIBLE_ITEMS = 3;
	/**
	 * Text alpha by rows from the centre: the current row, its neighbours, then every farther row.
	 */
	private static final int[] ALPHAS = { 255, 140, 60 };

	private NumericWheelAdapter mAdapter;
	private boolean mCyclic;
	private int mCurrentItem;
	/** 拖动中还没换成整项的偏移（像素），向下为正 */
	private float mOffset;
	private float mLastY;

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint();
	/**
	 * One row is 44 dp; drag steps, measured height and the frame lines all use it.
	 */
	private final int mItemHeight;

	public DTWheelView(Context context) {
		this(context, null);
	}

	public DTWheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DTWheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float scaled = getResources().getDisplayMetrics().scaledDensity;
		float density = getResources().getDisplayMetrics().density;
		mTextPaint.setTextSize(28 * scaled);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mLinePaint.setColor(Color.GRAY);
		// At least one pixel thick, even when density is below 1.
		mLinePaint.setStrokeWidth(Math.max(1, density));
		mItemHeight = (int) (44 * density);
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		mAdapter = adapter;
		mOffset = 0;
		// Re-applies the stored index so it is wrapped or clamped for the new count.
		setCurrentItem(mCurrentItem);
		requestLayout();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public void setCurrentItem(int index) {
		int count = getCount();
		if (count == 0) {
			mCurrentItem = 0;
		} else if (mCyclic) {
			// Wraps negative indexes too: with 24 items, -1 becomes 23 and 25 becomes 1.
			mCurrentItem = ((index % count) + count) % count;
		} else {
			// Clamps instead: with 24 items, -3 becomes 0 and 30 becomes 23.
			mCurrentItem = Math.max(0, Math.min(index, count - 1));
		}
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	private int getCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	/** 当前项前后移动 step 项；不循环时到头为止，返回是否移动了 */
	private boolean moveBy(int step) {
		int next = mCurrentItem + step;
		if (!mCyclic && (next < 0 || next >= getCount())) {
			return false;
		}
		setCurrentItem(next);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no items nothing is consumed, so the gesture stays with the parent.
		if (!isEnabled() || getCount() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mOffset += event.getY() - mLastY;
			mLastY = event.getY();
			// 向下拖，上面一项移到中间
			while (mOffset > mItemHeight / 2f) {
				if (!moveBy(-1)) {
					// At the end of a non-cyclic list the rest of the drag is dropped, so the
					// wheel never slides past the first or last item.
					mOffset = 0;
					break;
				}
				mOffset -= mItemHeight;
			}
			while (mOffset < -mItemHeight / 2f) {
				if (!moveBy(1)) {
					mOffset = 0;
					break;
				}
				mOffset += mItemHeight;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The item was already chosen while moving; only the leftover pixels are discarded.
			mOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is the text width of two digits, plus padding, plus one row height of margin.
		int width = (int) mTextPaint.measureText("00") + getPaddingLeft() + getPaddingRight()
				+ mItemHeight;
		int height = mItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getCount();
		if (count == 0) {
			return;
		}
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// Offset that centres the text's ascent-to-descent box on each row's y.
		float baseline = -(fm.ascent + fm.descent) / 2f;
		int half = VISIBLE_ITEMS / 2;
		// With three visible items this draws rows -2 to 2, one extra on each side, so rows
		// dragged in from the edges already show.
		for (int i = -half - 1; i <= half + 1; i++) {
			int index = mCurrentItem + i;
			if (mCyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			float y = centerY + i * mItemHeight + mOffset;
			// Row +1 with offset -30 and 88 px rows sits 58 px from the centre. That rounds to 1
			// and gets the middle alpha.
			int distance = Math.min(Math.round(Math.abs(y - centerY) / mItemHeight), ALPHAS.length - 1);
			mTextPaint.setAlpha(ALPHAS[distance]);
			canvas.drawText(mAdapter.getItem(index), centerX, y + baseline, mTextPaint);
		}
		// 当前项上下两条线
		float top = centerY - mItemHeight / 2f;
		float bottom = centerY + mItemHeight / 2f;
		canvas.drawLine(0, top, getWidth(), top, mLinePaint);
		canvas.drawLine(0, bottom, getWidth(), bottom, mLinePaint);
	}
}
