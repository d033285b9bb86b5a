// Stand-in for the guarded app's first screen, which lies outside this project:
// FAppProtect starts it by name once activated; it only shows a line that names it.
package com.wxmeng.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class logind extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setText("logind: the guarded app's first screen");
		setContentView(tv);
	}
}
