/*
 * Differs from DTScrollLayout only by setting the inherited mReportPastEnd flag. Both shorter
 * constructors chain here, so every instance has it.
 */
package me.clock.util.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 首次启动的引导页：同 DTScrollLayout 分页，
 * 在最后一页继续向后滑时回调 onViewChange(getChildCount())，引导页据此关闭。
 */
public class SwitchLayout extends DTScrollLayout {

	public SwitchLayout(Context context) {
		this(context, null);
	}

	public SwitchLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwitchLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mReportPastEnd = true;
	}
}
