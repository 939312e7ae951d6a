/*
 * Edits two values, a partner ID and a security code, kept in the private "SETTINGInfos"
 * preferences file. onCreate fills both text boxes from that file and then wires the save button.
 * A click validates the boxes, writes them back and shows a centered toast. ServerActivity opens a
 * preferences file of the same name, so both screens store their keys together.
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

public class SecurityActivity extends FragmentActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无title
		setContentView(R.layout.security);
		setCustomTitle(R.string.settingsecurity);
		// Loading must run after setContentView, since the setters look up the EditTexts in that
		// layout; a key that was never saved loads as an empty box.
		LoadSettings();
		initSubmit();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
 
	private void saveInfo()
	{
		// 保存发给EMD的合作商ID
		String partnerIdContent = getPartnerId();
		// 保存发给EMD的密钥
		String secrityCodeContent = getSecurityCode();

		getSharedPreferences("SETTINGInfos", Activity.MODE_PRIVATE);
		// 保存发给EMD的合作商ID
		SharedPreferences account = getSharedPreferences("SETTINGInfos", 0);
		// Each key goes through its own editor and commit, so the two writes are separate and
		// synchronous on the UI thread.
		account.edit().putString("PARTNER_ID", partnerIdContent).commit();
		// 保存发给EMD的密钥
		account.edit().putString("SECURITY_CODE", secrityCodeContent).commit();
	}

	// 提交按钮
	protected void initSubmit() {
		Button buttonSubmit = (Button) findViewById(R.id.save);
		// 给提交button设定单击listener
		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving happens only when validation passes; a failed check has already shown its
				// own tip.
				if (true == CheckInputSetting()) {
					saveInfo();
					showTip(getResources().getString(R.string.successfullysaved));
				}
			}
		});
	}

	// 获取合作商ID
	private String getPartnerId() {
		EditText control = (EditText) findViewById(R.id.partnerid);
		String name = control.getText().toString();
		return name;
	}

	// 设置合作商ID
	private void setPartnerId(String newPartnerId) {
		if (newPartnerId != null) {
			EditText control = (EditText) findViewById(R.id.partnerid);
			control.setText(newPartnerId);
		}
	}

	// 密钥
	private void setSecurityCode(String newSecurityCode) {
		EditText control = (EditText) findViewById(R.id.securitycode);
		control.setText(newSecurityCode);
	}

	// 密钥
	private String getSecurityCode() {
		EditText control = (EditText) findViewById(R.id.securitycode);
		String name = control.getText().toString();
		return name;
	}

	protected boolean CheckInputSetting()
	{
		boolean bReturn = true;

		// 合作商ID不能为空
		String partnerIdContent = getPartnerId();
		// 密钥不能为空
		String secrityCodeContent = getSecurityCode();

		// Only the first empty box is reported: with both empty, the user sees just the partner ID
		// prompt. Whitespace-only input counts as filled.
		if (partnerIdContent.equals("")) {
			bReturn = false;
			showTip(getResources().getString(R.string.pleaseinputpartnerid));
		} else if (secrityCodeContent.equals("")){
			bReturn = false;
			showTip(getResources().getString(R.string.pleaseinputsecuritycode));
		}

		return bReturn;
	}

	protected void LoadSettings() {
		SharedPreferences preferences = getSharedPreferences("SETTINGInfos", Activity.MODE_PRIVATE);
		// 合作商ID
		String partnerId = preferences.getString("PARTNER_ID", "");
		// 密钥
		String securityCode = preferences.getString("SECURITY_CODE", "");
		
		setPartnerId(partnerId);
		setSecurityCode(securityCode);
	}
	
	@Override
	protected void showTip(String tip) {
		// Duration 0 is the short toast length, and the toast is centered on screen.
		Toast toast = Toast.makeText(this, tip, 0);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
