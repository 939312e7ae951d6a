/*
 * Lets the user choose whether a custom server address is used and what that address is, stored as
 * "Server" and "IsCustomServer" in the "SETTINGInfos" preferences. onCreate loads both values into
 * the address box and the switch, then wires the save button. A click validates the input, commits
 * both values and shows a centered toast.
 */
package com.valdazo.Activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valdazo.widget.SwitchView;

// EMD服务器地址设定页
public class ServerActivity extends FragmentActivityBase {
	private SwitchView mSwitchCustomServer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无title
		setContentView(R.layout.server);
		setCustomTitle(R.string.server);

		// LoadSettings also binds mSwitchCustomServer, so it must run before any click reaches
		// getIsCustomIp.
		LoadSettings();

		initSubmit();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void saveInfo() {
		// 保存发给EMD的IP地址
		String ipContent = getServer();

		SharedPreferences account = getSharedPreferences("SETTINGInfos", 0);
		// 保存发给EMD的IP地址
		account.edit().putString("Server", ipContent).commit();
		// 保存 是否使用自定义服务器
		boolean isCustomIp = getIsCustomIp();
		// The flag is committed in a second editor after the address; each write is synchronous.
		account.edit().putBoolean("IsCustomServer", isCustomIp).commit();
	}

	// 提交按钮
	protected void initSubmit() {
		Button buttonSubmit = (Button) findViewById(R.id.save);
		// 给提交button设定单击listener
		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (true == CheckInputSetting()) {
					saveInfo();
					showTip(getResources().getString(R.string.successfullysaved));
				}
			}
		});
	}

	private boolean getIsCustomIp() {
		boolean isCustomIp = false;
		isCustomIp = mSwitchCustomServer.getSwitchStatus();
		return isCustomIp;
	}

	private void setIsCustomIp(boolean isCustom) {
		mSwitchCustomServer.setSwitchStatus(isCustom);
	}

	// 获取服务器地址
	private String getServer() {
		EditText control = (EditText) findViewById(R.id.ip);
		String server = control.getText().toString();
		return server;
	}

	// 设置服务器地址，为空时显示默认地址
	private void setServer(String server) {
		if (server != null) {
			if (server.equals("")) {
				// An unsaved address shows a fixed default in the box. Saving stores whatever the
				// box then holds, so this default is persisted on the first save.
				server = "192.168.1.100";
			}
			EditText control = (EditText) findViewById(R.id.ip);
			control.setText(server);
		}
	}

	protected boolean CheckInputSetting() {
		boolean bReturn = true;

		// 发给EMD的IP地址
		String serverContent = getServer();
		// 是否使用自定义服务器
		boolean bCustomIp = getIsCustomIp();

		// The address is required only when the custom switch is on; with it off, an empty box
		// still saves as an empty "Server" value.
		if (bCustomIp) {
			if (serverContent.equals("")) {
				bReturn = false;
				showTip(getResources().getString(R.string.pleaseinputip));
			}
		}
		return bReturn;
	}

	protected void LoadSettings() {
		mSwitchCustomServer = (SwitchView) findViewById(R.id.switchviewIsCustomServer);

		SharedPreferences preferences = getSharedPreferences("SETTINGInfos", Activity.MODE_PRIVATE);
		// 发给EMD的IP地址
		String server = preferences.getString("Server", "");
		// 是否使用自定义服务器
		boolean bCustomIp = preferences.getBoolean("IsCustomServer", false);

		setServer(server);
		setIsCustomIp(bCustomIp);
	}

	@Override
	protected void showTip(String tip) {
		Toast toast = Toast.makeText(this, tip, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
