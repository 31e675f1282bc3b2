/*
 * Lets the user rename a station, with the current name and an icon resource id read from the
 * launching intent's extras. Edits are copied live into the label through the TextWatcher
 * callbacks. Done accepts names of 1 to 20 characters and returns the name under the same extra
 * key used for input.
 */
package com.dravelor.weatherstation_v.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravelor.weatherstation_v.R;
import com.dravelor.weatherstation_v.utilities.Utilities;

public class RenameActivity extends Activity implements TextWatcher
{
	/**
	 * Request code passed to finishActivity before the result is returned.
	 */
	protected static final int REQUEST = 0x908;

	TextView label;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rename);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.RENAME));

		label = (TextView) findViewById(R.id.label);
		ImageView icon = (ImageView) findViewById(R.id.station_icon);

		// set the passed station name as default name
		try
		{
			// getExtras() is null if no extras were sent; the catch below then skips the rest of
			// this block, and that includes wiring the Done button.
			String station_name = getIntent().getExtras().getString(
					getString(R.string.station_name_extra));
			int image_level = getIntent().getExtras().getInt(
					getString(R.string.station_name_icon));
			icon.setImageResource(image_level);
			label.setText(station_name);

			// get the edit text
			final EditText name_edit_text = (EditText) findViewById(R.id.editText1);
			name_edit_text.setText(station_name);
			name_edit_text.addTextChangedListener(this);

			// Places the cursor after the last character so typing appends to the old name.
			name_edit_text.setSelection(station_name.length());

			Button btn_done = (Button) findViewById(R.id.btn_done);
			btn_done.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String name = name_edit_text.getText().toString();
					if (name == null || name.length() == 0)
					{
						Toast.makeText(RenameActivity.this, R.string.name_cannot_be_null,
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						// 20 characters are accepted; 21 or more show a message and keep the
						// screen open.
						if (name.length() > 20)
						{
							Toast.makeText(RenameActivity.this,
									R.string.name_cannot_be_longer_than_20_characters,
									Toast.LENGTH_SHORT).show();
						}
						else
						{
							Intent intent = new Intent();
							// The result uses the same extra key that supplied the original name.
							intent.putExtra(getString(R.string.station_name_extra), name);
							setResult(Activity.RESULT_OK, intent);
							finishActivity(REQUEST);
							
							Utilities.finish(RenameActivity.this);
						}
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        // Every menu item, the up button included, closes the screen without a result.
        Utilities.finish(RenameActivity.this);
		return true; 
	}

    @Override
    public void onBackPressed()
    {
        Utilities.finish(RenameActivity.this);
    }


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Fires on each edit, so the label always shows what the field holds, even text that Done
		// would reject.
		label.setText(s);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void afterTextChanged(Editable s)
	{

	}

}
