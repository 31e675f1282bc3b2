/*
 * Shows the history records handed in through the launching intent and returns the user's choice
 * to the caller as a result. Every result carries KEY_ACTION: ACTION_DISPLAY together with either
 * a tapped row position or the all-days marker in KEY_RESULT, or ACTION_REFRESH on its own. If the
 * history extra is absent, the list stays empty and rows cannot be clicked.
 */
package com.dravelor.weatherstation_v.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dravelor.weatherstation_v.R;
import com.dravelor.weatherstation_v.data.HistoryItemAdapterArray;
import com.dravelor.weatherstation_v.utilities.Utilities;

import java.util.ArrayList;

public class HistoryListActivity extends Activity implements AdapterView.OnItemClickListener
{
	private static final String TAG = HistoryListActivity.class.getSimpleName();

	/**
	 * Request code passed to finishActivity before each result is returned.
	 */
	protected static final int REQUEST = 0xFF;
	protected static final String KEY_RESULT = "blews.KEY_RESULT";
	protected static final String KEY_ACTION = "blews.KEY_ACTION";
	/**
	 * Tells the caller to reload the history instead of showing a record.
	 */
	protected static final int ACTION_REFRESH = 1;//KEY_ACTION = ACTION_REFRESH
	protected static final int ACTION_DISPLAY = 2;//KEY_ACTION = ACTION_DISPLAY	

	/**
	 * Stays null when no history list was passed in.
	 */
	HistoryItemAdapterArray adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historylist);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// get view from XML file
		ListView lv = (ListView) findViewById(R.id.history_list);

		Button show_button = (Button) findViewById(R.id.btn_show_all_day);

		// handle the button click
		show_button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				// Activity.RESULT_OK is -1, which no list position can equal, so this value stands
				// apart from a tapped row index.
				intent.putExtra(KEY_RESULT, RESULT_OK);
				intent.putExtra(KEY_ACTION, ACTION_DISPLAY);

				setResult(Activity.RESULT_OK, intent);
				finishActivity(REQUEST);

				Utilities.finish(HistoryListActivity.this);
			}

		});

		try
		{
			// get the history list
			ArrayList historyList = getIntent().getParcelableArrayListExtra(
					HistoryActivity.KEY_HISTORY);
			// May be null if the caller leaves it out; it is passed to the adapter as is.
			String weatherType = getIntent().getStringExtra(HistoryActivity.KEY_WEATHERTYPE);

			if (historyList != null)
			{
				// attach the adapter to the list
				adapter = new HistoryItemAdapterArray(this, historyList, weatherType);
				lv.setAdapter(adapter);

				lv.setOnItemClickListener(this);
			}
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent = new Intent();
		// The zero-based row position is the result, with ACTION_DISPLAY, so the caller can show
		// that record.
		intent.putExtra(KEY_RESULT, position);
		intent.putExtra(KEY_ACTION, ACTION_DISPLAY);

		setResult(Activity.RESULT_OK, intent);
		finishActivity(REQUEST);

		Utilities.finish(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.history_list_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.historyRefresh:
				Log.d(TAG, "Refresh button clicked");

				Intent intent = new Intent();
				// No KEY_RESULT is put here; a refresh carries only the action.
				intent.putExtra(KEY_ACTION, ACTION_REFRESH);
				setResult(Activity.RESULT_OK, intent);
				finishActivity(REQUEST);

				Utilities.finish(this);
				return true;
			default:
				// Any other item, such as the up button, closes the screen without setting a
				// result.
				Utilities.finish(this);
				return true;
		}
	}

    @Override
    public void onBackPressed()
    {
        Utilities.finish(this);
    }

}
