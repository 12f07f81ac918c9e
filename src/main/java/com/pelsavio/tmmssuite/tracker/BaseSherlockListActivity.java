/*
 * Gives an AppCompat activity a list-activity style API. The ListView with id android.R.id.list is
 * looked up lazily and cached, and on creation the action bar gets an Up arrow and an icon.
 */
package com.pelsavio.tmmssuite.tracker;

import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import resources.DrawableIds;

public class BaseSherlockListActivity extends AppCompatActivity {

	private ListView listView;

	protected ListView getListView() {
		// Returns null until a layout containing android.R.id.list is set; while the field is
		// null, the lookup is retried on each call.
		if (listView == null) {
			listView = (ListView) this.findViewById(android.R.id.list);
		}
		return listView;
	}

	protected void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs a theme that provides an action bar, since getSupportActionBar returns null
		// otherwise.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(DrawableIds.ICON);
	}

}
