/*
 * Shows a web page in an embedded WebView under a title bar, taking the relative page path and the
 * title from the starting intent. The path is appended to a fixed base address and passed through
 * NetAccess.localUrl before loading. Links clicked inside the page stay in the same WebView. The
 * back key walks back through the page history before it leaves the screen.
 */
package com.lordevex.wx.message.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.lordevex.copycatwx.R;
import com.lordevex.network.NetAccess;
import com.wx.app.BaseLifeActivity;

public class WebActivity extends BaseLifeActivity implements View.OnClickListener {
	private TextView title;
	private WebView webview;
	private Button btnBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_zc);
		btnBack = (Button) findViewById(R.id.reback_btn);
		webview = (WebView) findViewById(R.id.webview);
		title = (TextView) findViewById(R.id.title);
		btnBack.setOnClickListener(this);

		webview.setWebViewClient(new HelloWebViewClient());
		WebSettings webSettings = webview.getSettings();
		// 开启JavaScript支持
		webSettings.setJavaScriptEnabled(true);
		// 加载URL
		String url = getIntent().getStringExtra("loadUrl");
		webview.loadUrl(NetAccess.localUrl("http://api.example/weixiaobao/" + url));
		title.setText(getIntent().getStringExtra("title"));

	}

	/**
	 * 调用安卓手机的返回键设置位不执行按钮而是执行回退一个页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Loading the URL itself and returning true keeps link navigation inside this WebView instead
	 * of handing the link to another app.
	 */
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reback_btn:
			finish();
			break;

		}
	}
}
