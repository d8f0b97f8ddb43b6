package me.clock.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import me.zenroria.R;

/**
 * DTImageLayout 里放条目的圈：条目的中心排在以本视图中心为圆心、半径 initRadius 的圆上。
 * 角度从 3 点钟方向起、顺时针计。排法见 setLayoutType。
 */
public class DTImageGroup extends ViewGroup {
	/** 整圈均分，从 initDegrees 起 */
	public static final int TYPE_CIRCLE = 0;
	/** 在 fromDegrees 到 toDegrees 的弧上均分（只有一项时放在弧的中间） */
	public static final int TYPE_ARC = 1;
	/** 从 initDegrees 起一项挨一项往顺时针排 */
	public static final int TYPE_CHAIN = 2;

	float mFromDegrees = 180;
	float mToDegrees = 360;
	float mInitDegrees = 270;
	/** 半径（像素），0 为按视图大小 */
	int mRadius;
	/** 条目边长（像素），0 为条目自己的大小 */
	int mChildSize;
	private int mLayoutType = TYPE_ARC;

	public DTImageGroup(Context context) {
		this(context, null);
	}

	public DTImageGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DTImageGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DTImageGroup, defStyle, 0);
		mFromDegrees = a.getFloat(R.styleable.DTImageGroup_fromDegrees, mFromDegrees);
		mToDegrees = a.getFloat(R.styleable.DTImageGroup_toDegrees, mToDegrees);
		mInitDegrees = a.getFloat(R.styleable.DTImageGroup_initDegrees, mInitDegrees);
		mRadius = a.getDimensionPixelSize(R.styleable.DTImageGroup_initRadius, 0);
		mChildSize = a.getDimensionPixelSize(R.styleable.DTImageGroup_childSize, 0);
		a.recycle();
	}

	public void setLayoutType(int layoutType) {
		mLayoutType = layoutType;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxChild = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (mChildSize > 0) {
				int spec = MeasureSpec.makeMeasureSpec(mChildSize, MeasureSpec.EXACTLY);
				child.measure(spec, spec);
			} else {
				measureChild(child, widthMeasureSpec, heightMeasureSpec);
			}
			maxChild = Math.max(maxChild, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
		}
		if (mRadius > 0) {
			int size = 2 * mRadius + maxChild;
			setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
		} else {
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		}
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
		int radius = mRadius > 0 ? mRadius : Math.max(0, (Math.min(width, height) - maxChild) / 2);
		float angle = mInitDegrees;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int cw = child.getMeasuredWidth();
			int ch = child.getMeasuredHeight();
			if (mLayoutType == TYPE_CIRCLE) {
				angle = mInitDegrees + 360f * i / count;
			} else if (mLayoutType == TYPE_CHAIN) {
				if (i > 0) {
					// 弧长约等于条目宽度
					angle += radius > 0 ? (float) Math.toDegrees((double) Math.max(cw, ch) / radius) : 0;
				}
			} else {
				angle = count == 1 ? (mFromDegrees + mToDegrees) / 2
						: mFromDegrees + (mToDegrees - mFromDegrees) * i / (count - 1);
			}
			double rad = Math.toRadians(angle);
			int cx = width / 2 + (int) Math.round(radius * Math.cos(rad));
			int cy = height / 2 + (int) Math.round(radius * Math.sin(rad));
			child.layout(cx - cw / 2, cy - ch / 2, cx - cw / 2 + cw, cy - ch / 2 + ch);
		}
	}
}
