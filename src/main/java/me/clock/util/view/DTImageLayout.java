package me.clock.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import me.zenroria.R;

/**
 * 中间一个圆形按钮（control_hint），四周一圈条目（item_layout，DTImageGroup）。
 * 属性同 DTImageGroup，另有 lineStyle：非 0 时从按钮中心到每个条目中心画线。
 */
public class DTImageLayout extends RelativeLayout {
	private DTImageGroup mGroup;
	private CircleImage mButton;
	private boolean mImageDisappear;
	private int mLineStyle;
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DTImageLayout(Context context) {
		this(context, null);
	}

	public DTImageLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DTImageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.dt_image_group, this, true);
		mGroup = (DTImageGroup) findViewById(R.id.item_layout);
		mButton = (CircleImage) findViewById(R.id.control_hint);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DTImageLayout, defStyle, 0);
		if (a.hasValue(R.styleable.DTImageLayout_fromDegrees)) {
			mGroup.mFromDegrees = a.getFloat(R.styleable.DTImageLayout_fromDegrees, 0);
		}
		if (a.hasValue(R.styleable.DTImageLayout_toDegrees)) {
			mGroup.mToDegrees = a.getFloat(R.styleable.DTImageLayout_toDegrees, 0);
		}
		if (a.hasValue(R.styleable.DTImageLayout_initDegrees)) {
			mGroup.mInitDegrees = a.getFloat(R.styleable.DTImageLayout_initDegrees, 0);
		}
		if (a.hasValue(R.styleable.DTImageLayout_initRadius)) {
			mGroup.mRadius = a.getDimensionPixelSize(R.styleable.DTImageLayout_initRadius, 0);
		}
		if (a.hasValue(R.styleable.DTImageLayout_childSize)) {
			mGroup.mChildSize = a.getDimensionPixelSize(R.styleable.DTImageLayout_childSize, 0);
		}
		mLineStyle = a.getInt(R.styleable.DTImageLayout_lineStyle, 0);
		a.recycle();

		mLinePaint.setColor(getResources().getColor(R.color.avatar_line));
		mLinePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
	}

	/** 条目排法：DTImageGroup.TYPE_CIRCLE (0) / TYPE_ARC (1，默认) / TYPE_CHAIN (2) */
	public void setLayoutType(int layoutType) {
		mGroup.setLayoutType(layoutType);
	}

	/** true：有条目时中间的按钮隐藏 */
	public void setImageDisappear(boolean disappear) {
		mImageDisappear = disappear;
		updateButton();
	}

	public CircleImage getImageButton() {
		return mButton;
	}

	public void addItem(View item, View.OnClickListener listener) {
		if (listener != null) {
			item.setOnClickListener(listener);
		}
		mGroup.addView(item);
		updateButton();
		invalidate();
	}

	/** 去掉全部条目 */
	public void removeViews() {
		mGroup.removeAllViews();
		updateButton();
		invalidate();
	}

	public int getChildCountInLayout() {
		return mGroup.getChildCount();
	}

	private void updateButton() {
		mButton.setVisibility(mImageDisappear && mGroup.getChildCount() > 0 ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mLineStyle != 0) {
			float cx = mButton.getLeft() + mButton.getWidth() / 2f;
			float cy = mButton.getTop() + mButton.getHeight() / 2f;
			for (int i = 0; i < mGroup.getChildCount(); i++) {
				View item = mGroup.getChildAt(i);
				float x = mGroup.getLeft() + item.getLeft() + item.getWidth() / 2f;
				float y = mGroup.getTop() + item.getTop() + item.getHeight() / 2f;
				canvas.drawLine(cx, cy, x, y, mLinePaint);
			}
		}
		super.dispatchDraw(canvas);
	}
}
