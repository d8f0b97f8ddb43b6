/*
 * Binds a list of integer flags to weekday rows, one row per flag. Each row shows the label at the
 * same index from DTDayOfWeek and a checkbox that is ticked when the flag equals 1. Inflated rows
 * are reused through a holder kept in the view's tag.
 */
package me.clock.main.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import me.clock.util.DTDayOfWeek;
import me.zenroria.R;

public class DTWeekAdapter extends BaseAdapter{
	private ArrayList<Integer> list;
	private LayoutInflater mInflater;
	private Activity activity;
	private ArrayList<String> weekList;
	/**
	 * The flag list is kept by reference and weekday labels are read once here. Row count follows
	 * the flag list, so the label list must have at least as many entries as the flags or getView
	 * fails on the missing index.
	 */
	public DTWeekAdapter(Activity activity,ArrayList<Integer> list) {
		this.activity = activity;
		this.list = list;
		mInflater = LayoutInflater.from(activity);
		weekList = DTDayOfWeek.getInstanse().getWeekList();
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.set_alarm_week_item, null);
			ViewHolder holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.set_week_text);
			holder.check = (CheckBox) convertView.findViewById(R.id.set_week_check);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.text.setText(weekList.get(position));
		// Any value other than 1, such as 0 or 2, unticks the box. The else branch is needed
		// because a reused row may still be ticked from an earlier position.
		if(list.get(position)==1){
			holder.check.setChecked(true);
		}else{
			holder.check.setChecked(false);
		}
		return convertView;
	}
	class ViewHolder{
		public TextView text;
		public CheckBox check;
	}
}
