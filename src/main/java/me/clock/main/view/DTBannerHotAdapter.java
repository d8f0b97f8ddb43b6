/*
 * Pager adapter for the event banner. The constructor builds one ImageView per BannerInfo up
 * front, sizes each one to the screen width, wires its tap and starts its image load.
 * instantiateItem and destroyItem only add and remove these prebuilt views, and getCount is the
 * size of that list, so an empty list gives zero pages.
 */
package me.clock.main.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;

import me.clock.banner.DTEvenActivity;
import me.clock.center.view.DTCenterOtherNewActivity;
import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.model.BannerInfo;

/**
 * 活动轮播banner
 */
public class DTBannerHotAdapter extends PagerAdapter {
	private ArrayList<BannerInfo> mList;
	private ArrayList<ImageView> mViewList;
	private DTActivity mActivity;

	public DTBannerHotAdapter(DTActivity activity, final ArrayList<BannerInfo> list) {
		mActivity = activity;
		mList = list;
		mViewList = new ArrayList<ImageView>();
		for (int i = 0; i < mList.size(); i++) {
			ImageView v = new ImageView(mActivity);
			int outer_width, outer_height;
			WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
			// Every page takes entry 0's outer size, so all pages share one height. Example:
			// 640x320 on a 1080-wide screen gives 1080x540.
			outer_width = mList.get(0).getOuter_width();
			outer_height = mList.get(0).getOuter_height();
			int screen_width = wm.getDefaultDisplay().getWidth();
			int screen_height = (int) ((double) outer_height * screen_width / outer_width);
			ViewPager.LayoutParams params = new ViewPager.LayoutParams();
			params.width = screen_width;
			params.height = screen_height;
			v.setLayoutParams(params);
			final int position = i;
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Type 1 opens the event page for this banner. Any other type opens the
					// profile of the banner's to_user.
					if (mList.get(position).getType() == 1) {
						DTEvenActivity.interActivity(mActivity, list.get(position));
					} else {
						DTCenterOtherNewActivity.interActivity(mActivity, mList.get(position).getTo_user());
					}
				}
			});
			DTApplicationContext.getInstance().mImageFetcher.loadImage(list.get(i).getOuter_pic(), v);
			mViewList.add(v);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView(mViewList.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Index 0 places the view first in the container's child order.
		container.addView(mViewList.get(position), 0);
		return mViewList.get(position);
	}

	@Override
	public int getCount() {
		return mViewList == null ? 0 : mViewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
