/*
 * Lets the user pick a city in two steps on one screen. onCreate reads the whole asset file into
 * two parallel lists, then shows the provinces. A province tap swaps the content view to its city
 * list. A city tap returns that name and finishes. Back on the city step returns to the provinces;
 * isCityList records which step is showing.
 */
package me.clock.main.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import me.clock.core.DTActivity;
import me.zenroria.R;

/**
 * 选择城市：先选省份，再选城市，结果以 "cityname" 返回。
 * 数据来自 assets/city.txt，每行 "省份:城市,城市,…"。
 */
public class DTProvinceList extends DTActivity {

	/**
	 * Parallel lists: the entry at index i of mCities holds the cities of province i.
	 */
	private ArrayList<String> mProvinces = new ArrayList<String>();
	private ArrayList<String[]> mCities = new ArrayList<String[]>();
	/**
	 * True while the city step is shown; each show method sets it.
	 */
	private boolean isCityList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readCities();
		showProvinces();
	}

	private void readCities() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getAssets().open("city.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines with no colon, or with the colon first, are skipped; "A:x,y" adds province
				// "A" with cities x and y.
				int index = line.indexOf(':');
				if (index > 0) {
					mProvinces.add(line.substring(0, index));
					mCities.add(line.substring(index + 1).split(","));
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void showProvinces() {
		isCityList = false;
		// Each step replaces the whole content view, so the title and list are rebuilt every time.
		setContentView(R.layout.dt_provincelist);
		((TextView) findViewById(R.id.title)).setText("选择省份");
		ListView list = (ListView) findViewById(R.id.listview_province);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mProvinces));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showCities(position);
			}
		});
	}

	private void showCities(int province) {
		isCityList = true;
		setContentView(R.layout.dt_citylist);
		((TextView) findViewById(R.id.title)).setText(mProvinces.get(province));
		// Final so the click listener can index the array shown.
		final String[] cities = mCities.get(province);
		ListView list = (ListView) findViewById(R.id.listview_city);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cities));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("cityname", cities[position]);
				// The caller gets RESULT_OK with the city in the "cityname" extra.
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back from the city step goes back to the provinces.
		if (isCityList) {
			showProvinces();
		} else {
			super.onBackPressed();
		}
	}
}
