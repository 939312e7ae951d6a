/*
 * Shows and saves two preferences: the first-screen number, kept in the SETTINGInfos preferences,
 * and the show-only-mine flag, kept through Share. onCreate maps the stored number onto the radio
 * group and the flag onto the switch. The save button writes both back and then shows a tip.
 */
package com.valdazo.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import com.valdazo.common.Share;
import com.valdazo.widget.SwitchView;

/**
 * Settings: the first tab HomeActivity opens (SETTINGInfos firstscreenid, 3 = home, 2 = orders)
 * and whether the order lists show only my orders (showonlymy).
 */
public class SettingActivity extends FragmentActivityBase {
	private RadioGroup mFirstScreen;
	private SwitchView mOnlyMy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		setCustomTitle(R.string.setting);

		mFirstScreen = (RadioGroup) findViewById(R.id.setting_first_screen);
		mOnlyMy = (SwitchView) findViewById(R.id.setting_only_my);

		SharedPreferences settings = getSharedPreferences("SETTINGInfos", 0);
		// Any value other than 2, including the default of 3 for a missing key, checks the home
		// option.
		int firstScreen = settings.getInt("firstscreenid", 3);
		mFirstScreen.check(firstScreen == 2 ? R.id.setting_first_order : R.id.setting_first_home);
		mOnlyMy.setSwitchStatus(Share.getBooleanByKey(this, "showonlymy"));

		findViewById(R.id.setting_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveInfo();
				showTip(getResources().getString(R.string.successfullysaved));
			}
		});
	}

	private void saveInfo() {
		// Maps the radio choice back to a number: the order option gives 2, and any other checked
		// id gives 3, including -1 when nothing is checked.
		int firstScreen = mFirstScreen.getCheckedRadioButtonId() == R.id.setting_first_order ? 2 : 3;
		SharedPreferences.Editor editor = getSharedPreferences("SETTINGInfos", 0).edit();
		editor.putInt("firstscreenid", firstScreen);
		// commit writes synchronously, so the value is stored before the tip appears.
		editor.commit();
		Share.saveBooleanByKey(this, "showonlymy", mOnlyMy.getSwitchStatus());
	}
}
