/*
 * Places each child with its centre on a circle around this view's centre, sized so the largest
 * child still fits inside. onLayout computes one radius and then an angle per child according to
 * the layout type: spread over the full circle, spread over an arc, or chained one after another
 * by child size.
 */
package me.clock.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * DTImageLayout 里放条目的圈：条目的中心排在以本视图中心为圆心的圆上，圆尽量大而条目不出界。
 * 角度从 3 点钟方向起、顺时针计。排法见 setLayoutType。
 */
public class DTImageGroup extends ViewGroup {
	/** 整圈均分，从 initDegrees 起 */
	public static final int TYPE_CIRCLE = 0;
	/** 在 fromDegrees 到 toDegrees 的弧上均分（只有一项时放在弧的中间） */
	public static final int TYPE_ARC = 1;
	/** 从 initDegrees 起一项挨一项往顺时针排 */
	public static final int TYPE_CHAIN = 2;

	private float mFromDegrees = 180;
	private float mToDegrees = 360;
	private float mInitDegrees = 270;
	private int mLayoutType = TYPE_ARC;

	public DTImageGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLayoutType(int layoutType) {
		mLayoutType = layoutType;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
		}
		// The size comes from the parent's spec alone; child sizes do not change it.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int width = r - l;
		int height = b - t;
		int maxChild = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			maxChild = Math.max(maxChild, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
		}
		// Example: a 300x400 view whose largest child is 60 px gives radius (300 - 60) / 2 = 120.
		int radius = Math.max(0, (Math.min(width, height) - maxChild) / 2);
		float angle = mInitDegrees;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			if (mLayoutType == TYPE_CIRCLE) {
				// Example: four children from 270 degrees land at 270, 360, 450 and 540, that is
				// top, right, bottom and left, since y grows downward.
				angle = mInitDegrees + 360f * i / count;
			} else if (mLayoutType == TYPE_CHAIN) {
				if (i > 0) {
					// 弧长约等于条目宽度
					angle += radius > 0 ? (float) Math.toDegrees((double) Math.max(cw, ch) / radius) : 0;
				}
			} else {
				// With the defaults, three items get 180, 270 and 360 degrees: left, top and
				// right.
				angle = count == 1 ? (mFromDegrees + mToDegrees) / 2
						: mFromDegrees + (mToDegrees - mFromDegrees) * i / (count - 1);
			}
			double rad = Math.toRadians(angle);
			int cx = width / 2 + (int) Math.round(radius * Math.cos(rad));
			int cy = height / 2 + (int) Math.round(radius * Math.sin(rad));
			// The child is centred on (cx, cy) at its measured size.
			child.layout(cx - cw / 2, cy - ch / 2, cx - cw / 2 + cw, cy - ch / 2 + ch);
		}
	}
}
