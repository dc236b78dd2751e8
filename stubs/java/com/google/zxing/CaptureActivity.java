// Stand-in for the zxing scanner screen com.google.zxing.CaptureActivity (outside code: zxing's core
// is served, this camera Activity is not). There is no camera scanner here, so the screen says so
// and closes with RESULT_CANCELED.
package com.google.zxing;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike zxing's scanner, which opens the camera and returns the decoded text, this stub
		// never scans.
		Toast.makeText(this, "没有可用的摄像头，无法扫描二维码", Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		finish();
	}
}
