/*
 * Shows a first-run guide when the isSwitchFrist flag in mClockInfoShare is true or absent, and
 * otherwise goes straight to the welcome screen. init links each dot image to its page index by
 * tag. Both page changes and dot taps go through setCurPoint, which keeps the dot at mCurSel
 * disabled as the selection marker and the others enabled; a tap also scrolls switchLayout to that
 * page.
 */
package me.clock.main.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import me.clock.core.DTActivity;
import me.clock.util.view.OnViewChangeListener;
import me.clock.util.view.SwitchLayout;
import me.zenroria.R;

public class DTSwitchActivity extends DTActivity
{
	SwitchLayout switchLayout;
	LinearLayout linearLayout;

	ImageView[] mImageView;
	int mViewCount;
	int mCurSel;

	public static void interActivity(Context context)
	{
		Intent intent = new Intent(context, DTSwitchActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(mClockInfoShare.getBoolean("isSwitchFrist", true))
		{
			setContentView(R.layout.dt_main_point);
			init();
		} else
			DTWelcomeActivity.interActivity(this,0);
	}

	private void init()
	{ 
		switchLayout = (SwitchLayout) findViewById(R.id.switchLayoutID);
		linearLayout = (LinearLayout) findViewById(R.id.linerLayoutID);

		// 获得子视图数量
		mViewCount = switchLayout.getChildCount();
		mImageView = new ImageView[mViewCount];

		for(int i = 0; i < mViewCount; i++)
		{
			mImageView[i] = (ImageView) linearLayout.getChildAt(i);
			mImageView[i].setEnabled(true);
			mImageView[i].setOnClickListener(new MOnClickListener());
			mImageView[i].setTag(i);
		}

		mCurSel = 0;
		mImageView[mCurSel].setEnabled(false); // 选中第一个点
		// 设置回调
		switchLayout.setOnViewChangeListener(new MOnViewChangeListener());
	}

	private void setCurPoint(int pos)
	{
		// Ignores indexes outside 0 to mViewCount minus 1 and the current one; with three pages,
		// for example, 3 leaves the dots unchanged.
		if(pos < 0 || pos > mViewCount - 1 || mCurSel == pos)
			return;
		mImageView[mCurSel].setEnabled(true);
		mImageView[pos].setEnabled(false); // 选中第pos个点
		mCurSel = pos;
	}

	private class MOnViewChangeListener implements OnViewChangeListener
	{
		@Override
		public void onViewChange(int page)
		{
			if(page >= 0)
			{
				if(mCurSel != page)
				{
					// Scrolling past the last page closes the guide and opens the welcome screen;
					// setCurPoint then ignores that index.
					if(page > mViewCount - 1)
					{
						finish();
						DTWelcomeActivity.interActivity(DTSwitchActivity.this, 0);
					}
					setCurPoint(page); // 设置当前点的位置
				}
			}
		}

	}

	private class MOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The tag set in init is this dot's page index.
			final int pos = (Integer) v.getTag();
			setCurPoint(pos);
			switchLayout.snapToScreen(pos);
		}
	}
}
