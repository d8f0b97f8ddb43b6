/*
 * Wraps an inflated layout holding a central CircleImage and a DTImageGroup ring, and forwards
 * item adding, removal, counting and the layout type to that ring.
 */
package me.clock.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import me.zenroria.R;

/**
 * 中间一个圆形按钮（control_hint），四周一圈条目（item_layout，DTImageGroup）。
 */
public class DTImageLayout extends RelativeLayout {
	private DTImageGroup mGroup;
	private CircleImage mButton;

	public DTImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The inflated layout must hold item_layout as a DTImageGroup and control_hint as a
		// CircleImage for the casts below.
		LayoutInflater.from(context).inflate(R.layout.dt_image_group, this, true);
		mGroup = (DTImageGroup) findViewById(R.id.item_layout);
		mButton = (CircleImage) findViewById(R.id.control_hint);
	}

	/** 条目排法：DTImageGroup.TYPE_CIRCLE (0) / TYPE_ARC (1，默认) / TYPE_CHAIN (2) */
	public void setLayoutType(int layoutType) {
		mGroup.setLayoutType(layoutType);
	}

	/** 中间的按钮总是显示：调用方都传 false */
	public void setImageDisappear(boolean disappear) {
	}

	public CircleImage getImageButton() {
		return mButton;
	}

	public void addItem(View item, View.OnClickListener listener) {
		if (listener != null) {
			// A null listener leaves any click listener the item already has.
			item.setOnClickListener(listener);
		}
		mGroup.addView(item);
	}

	/** 去掉全部条目 */
	public void removeViews() {
		mGroup.removeAllViews();
	}

	public int getChildCountInLayout() {
		return mGroup.getChildCount();
	}
}
