/*
 * Full-screen page that shows the bundled user agreement in a WebView and closes when its back
 * button is pressed. Script in the page can read the company name from the shared config through
 * the bridge object. The title bar shows that name followed by the agreement title, and the screen
 * orientation also comes from the config.
 */
package com.brilavan.huawei.protocol;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.huawei.openalliance.ad.R;
import com.brilavan.core.kinetic.config.ConfigVigame;

/**
 * 隐私政策的用户协议弹窗
 */
public class HuaweiOtherProtocolActivity extends Activity implements View.OnClickListener {
	private Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int orientation = ConfigVigame.getInstance().getScreenOrientation();
		setRequestedOrientation(orientation);
		setContentView(R.layout.activity_other_protocol);

		WebView contentView = (WebView) findViewById(R.id.tv_msg);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			WebSettings webSettings = contentView.getSettings();
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		contentView.getSettings().setJavaScriptEnabled(true);
		// Page script reaches the bridge under the name "protocol", so renaming it breaks any
		// script call such as protocol.getCompanyName().
		contentView.addJavascriptInterface(new CompanyNameBridge(), "protocol");
		contentView.loadUrl("file:///android_asset/agreement.html");

		backButton = (Button) findViewById(R.id.btn_title_back);
		backButton.setOnClickListener(this);

		TextView titleView = (TextView) findViewById(R.id.tv_title);
		String company = ConfigVigame.getInstance().getCompany();
		// When the config has no company, the layout's own title text stays.
		if (titleView != null && company != null) titleView.setText(company + "用户服务协议");
	}

	class CompanyNameBridge {
		@JavascriptInterface
		public String getCompanyName() {
			return ConfigVigame.getInstance().getCompany();
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
