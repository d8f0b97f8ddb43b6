/*
 * Draws a two-state switch from an on background, an off background and a handle, and turns
 * touches into state changes. On release, horizontal travel beyond the touch slop sets the state
 * from the drag direction. A shorter travel goes through performClick, which toggles. Both paths
 * end in changeTo, which calls the listener only on a real change.
 */
package me.clock.util.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import me.zenroria.R;

/**
 * 开关：点击切换，或把滑块向右 / 向左拨动打开 / 关闭。
 * 只有用户操作会回调 OnChanged，setChecked 不回调。
 */
public class DTSwitch extends View {

	public static interface OnChangedListener {
		void OnChanged(DTSwitch dtSwitch, boolean checkState);
	}

	private boolean mChecked;
	private OnChangedListener mListener;
	private Drawable mOnBg;
	private Drawable mOffBg;
	private Drawable mHandle;
	private float mDownX;
	/**
	 * Scaled touch slop in pixels; horizontal travel at or below it counts as a tap.
	 */
	private final int mTouchSlop;

	public DTSwitch(Context context) {
		this(context, null);
	}

	public DTSwitch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DTSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mOnBg = getResources().getDrawable(R.drawable.bg_switch_on);
		mOffBg = getResources().getDrawable(R.drawable.bg_switch_off);
		mHandle = getResources().getDrawable(R.drawable.bg_switch_handle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setClickable(true);
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setOnChangedListener(OnChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Shared end of taps and drags. A drag toward the current state, such as rightward while
	 * already on, changes nothing and fires no callback.
	 */
	private void changeTo(boolean checked) {
		if (mChecked != checked) {
			setChecked(checked);
			if (mListener != null) {
				mListener.OnChanged(this, checked);
			}
		}
	}

	@Override
	public boolean performClick() {
		changeTo(!mChecked);
		// The state flips before super.performClick, so any click listener already sees the new
		// state.
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			setPressed(true);
			if (getParent() != null) {
				// Keeps the parent from taking over the gesture, so the up event that decides the
				// change arrives here.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
			setPressed(false);
			float dx = event.getX() - mDownX;
			// With a slop of 16 px, lifting 30 px to the right turns the switch on; 10 px either
			// way toggles it.
			if (Math.abs(dx) > mTouchSlop) {
				// 拨动：向右开，向左关
				changeTo(dx > 0);
			} else {
				performClick();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Falls back to 52 x 28 dp when the off drawable has no intrinsic size, which is 104 x 56
		// px at density 2.
		int width = mOffBg.getIntrinsicWidth() > 0 ? mOffBg.getIntrinsicWidth() : (int) (52 * density);
		int height = mOffBg.getIntrinsicHeight() > 0 ? mOffBg.getIntrinsicHeight() : (int) (28 * density);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		Drawable bg = mChecked ? mOnBg : mOffBg;
		bg.setBounds(0, 0, width, height);
		bg.draw(canvas);
		// The handle keeps its own width capped to the view, or becomes a square of the view's
		// height when it has none. When checked it sits at the right end: width 104 with handle 56
		// gives left 48.
		int handleWidth = mHandle.getIntrinsicWidth() > 0 ? Math.min(mHandle.getIntrinsicWidth(), width) : height;
		int left = mChecked ? width - handleWidth : 0;
		mHandle.setBounds(left, 0, left + handleWidth, height);
		mHandle.draw(canvas);
	}
}
