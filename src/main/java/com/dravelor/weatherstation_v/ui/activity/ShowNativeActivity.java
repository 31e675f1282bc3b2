/*
 * Shows, in a scrollable text view, the string saved under the key "data" through
 * SharedPreferenceUtils. If nothing is saved under that key, the empty default is shown, so the
 * screen is blank. The text is read once, in onCreate, and is not refreshed while the screen stays
 * open.
 */
package com.dravelor.weatherstation_v.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.dravelor.weatherstation_v.R;
import com.dravelor.weatherstation_v.api.SharedPreferenceUtils;

public class ShowNativeActivity extends Activity {

    private TextView data;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_layout);
        initView();
    }

    private void initView() {
          data = (TextView) findViewById(R.id.tv_data);
        //设置TextView可滚动
        data.setMovementMethod(ScrollingMovementMethod.getInstance());
        String str  = SharedPreferenceUtils.getString(this,"data","");
        data.setText(str);
    }


}
