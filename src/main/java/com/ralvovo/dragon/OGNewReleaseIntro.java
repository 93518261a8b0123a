/*
 * Shows the release-notes screen: a version line that appears only when the version string ends in
 * ".0", HTML release text from a string resource, and a cancel icon that closes the screen.
 */
package com.ralvovo.dragon;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvovo.utils.RelengProperties;
import com.ralvovo.wwalarmdragon.R;

public class OGNewReleaseIntro extends BaseActivity {
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.new_release_intro);
		TextView introDesc = (TextView)findViewById(R.id.intro_desc);
		String fullVersion = RelengProperties.getInstance().getVersion();
		// For example, "3.0" shows the line while "3.0.1" hides it; the check uses the short
		// version but the full version is displayed.
		if(fullVersion.endsWith(".0")) {
			String versionLable = getResources().getString(R.string.version);
			introDesc.setText(versionLable + " " + RelengProperties.getInstance().getFullVersion());
			introDesc.setVisibility(View.VISIBLE);
		}else{
			introDesc.setVisibility(View.GONE);
		}

		String newReleaseContent = getString(R.string.new_release_content_all_3_0_0_4);
		Spanned desc = null;
		// On API 24 and later, the overload with a mode flag is used because the one-argument form
		// is deprecated there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			desc = Html.fromHtml(newReleaseContent, Html.FROM_HTML_MODE_LEGACY);
		}else{
			desc = Html.fromHtml(newReleaseContent);
		}
		TextView newReleaseTextView = (TextView)findViewById(R.id.new_release_content);
		newReleaseTextView.setText(desc);

		ImageView cancelImg = (ImageView)findViewById(R.id.cda_cancel);
		cancelImg.setOnClickListener(view -> finish());
	}
}
