package com.calravel.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.calravel.App;
import com.calravel.app.BaseActivity;
import com.calravel.model.Model;
import com.calravel.rbm.data.Station;
import com.calravel.utils.LogUtils;

/**
 * The main screen: the app name and, once loaded, the selected (or primary) station's name.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    private TextView mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mText = new TextView(this);
        mText.setPadding(32, 32, 32, 32);
        mText.setText(App.getApplicationName());
        setContentView(mText);
        // Loading stations may hit the network, so it runs off the main thread.
        new Thread(() -> {
            try {
                Model model = App.ctx().model();
                Station station = model.getLiveSelectedStation();
                if (station == null) {
                    station = model.getPrimaryStation();
                }
                String name = station.getName();
                runOnUiThread(() -> mText.setText(App.getApplicationName() + "\n" + name));
            } catch (RuntimeException e) {
                LogUtils.w(TAG, e);
            }
        }).start();
    }
}
