/*
 * Shows the About screen with the app version and buttons that open web pages in
 * OGWebViewActivity, or native screens for release notes and a network test. Web pages are passed
 * either as a ready HTML string in the "data" extra or as an address in the "url" extra; the
 * address comes from UrlUtils, chosen by useStaging. The FAQ and contact buttons, with their
 * dividers, appear only when the build's sign-up config enables those services.
 */
package com.ralvovo.dragon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.FinishActivityListener;
import com.ralvovo.utils.UrlUtils;
import com.ralvovo.utils.RelengProperties;
import com.ralvovo.wwalarmdragon.R;

import util.log.Logger;

public class OGAboutActivity extends BaseActivity {

    /**
     * Passed to every UrlUtils call to pick the server set; it starts false and nothing in this
     * class changes it.
     */
    private boolean useStaging = false;

    /**
     * Builds the open-source notice as an HTML string from translated templates. Each %s template
     * gets an anchor, so the links are formed here and the strings only supply the text around
     * them.
     */
    private String buildOpenSourceHtml() {
        String terms = String.format(AppBuildType.SignUpConfig.getLinkTemplate(), getString(R.string.here));
        String faq = String.format("<a href=\"%1$s\">%2$s</a>", UrlUtils.getServerHost(), getString(R.string.here));
        return "<html>" +
                "<head>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
                "</head>" +
                "<body>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, minimum-scale=1, maximum-scale=1, user-scalable=no\">"
                + getString(R.string.product_uses_open_source)
                + "<br><br>"
                + String.format(getString(R.string.projects_licensed_under), " <a href=\"http://www.gnu.org/licenses/old-licenses/lgpl-2.1.txt\">LGPLv2.1</a>")
                + "<br><br>&nbsp;&nbsp;<a href=\"http://ffmpeg.org/\">FFmpeg</a><br><br>"
                + String.format(getString(R.string.modified_open_source_version), terms)
                + "<br><br>"
                + String.format(getString(R.string.tap_other_open_source), faq)
                + "<body>" + "<html>";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        final ActionBar actionbar = (ActionBar) findViewById(R.id.action_bar);
        actionbar.setTitle(getString(R.string.about));

        actionbar.setOnActionBarListener(new FinishActivityListener(this));

        TextView version = findViewById(R.id.currentVersion);
        final String versionName = RelengProperties.getInstance().getFullVersion();
        // Shows the full release version after the translated "Version" word.
        version.setText(String.format("%s %s", getString(R.string.version), versionName));
    }

    @Override
    protected void onResume() {
        // Listeners are attached on every resume; each setOnClickListener replaces the previous
        // one, so the buttons never get two handlers.
        super.onResume();
        Button sourcecode = (Button) findViewById(R.id.open_source_soft);
        sourcecode.setOnClickListener(v -> {
                    Intent intent = new Intent(OGAboutActivity.this, OGWebViewActivity.class);
                    intent.putExtra("title", getString(R.string.open_source_soft));
                    // This page is passed as inline HTML in "data", not as an address in "url".
                    intent.putExtra("data", buildOpenSourceHtml());
                    startActivity(intent);
                }
        );

        Button privacy = (Button) findViewById(R.id.eula_privace_policy);
        privacy.setOnClickListener(view -> {
            Intent intent = new Intent(OGAboutActivity.this,
                    OGWebViewActivity.class);
            intent.putExtra("title", getString(R.string.privacy_policy));
            intent.putExtra("url", UrlUtils.getServiceUrl(useStaging));
            startActivity(intent);
        });

        Button terms = (Button) findViewById(R.id.terms_condition);
        terms.setOnClickListener(view -> {
                    Intent intent = new Intent(OGAboutActivity.this,
                            OGWebViewActivity.class);
                    intent.putExtra("title",
                            getString(R.string.terms_condition));
                    intent.putExtra("url", UrlUtils.getEndpoint(useStaging));
                    startActivity(intent);
                }
        );
        Button button = (Button) findViewById(R.id.faq);
        // When the FAQ service is off, both the button and its divider are hidden so no empty row
        // is left.
        if(AppBuildType.SignUpConfig.isServiceEnabled(ServiceItem.FAQ)){
            button.setOnClickListener(view -> {
                        Intent intent = new Intent(OGAboutActivity.this,
                                OGWebViewActivity.class);
                        intent.putExtra("title", getString(R.string.faq));
                        intent.putExtra("url", UrlUtils.getCommandUrl(useStaging));
                        startActivity(intent);
                    }
            );
        }else{
            findViewById(R.id.divide_faq).setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        }



		Button news = (Button) findViewById(R.id.new_release_introduction);
		news.setOnClickListener(v -> startActivity(new Intent(
                OGAboutActivity.this, OGNewReleaseIntro.class)));


        Button network = (Button) findViewById(R.id.network_test_btn);
        network.setOnClickListener(v -> startActivity(new Intent(OGAboutActivity.this, OGNetworkTestActivity.class)));

        Button contactUs = (Button) findViewById(R.id.contact_us_btn);
        if(AppBuildType.SignUpConfig.isServiceEnabled(ServiceItem.CONTACT_US)){
            contactUs
                    .setOnClickListener(view -> {
                                Intent i = new Intent(OGAboutActivity.this,
                                        OGWebViewActivity.class);
                                i.putExtra("title", getString(R.string.contact_us));
                                // The contact address carries the current session token, and the
                                // address is written to the log before the page opens.
                                String url = UrlUtils.buildTokenUrl(useStaging, OGApplication.getInstance().getSessionManager().sessionToken);

                                i.putExtra("url",  url);
                                Logger.log(" contact us link:%s", url);
                                startActivity(i);
                            }
                    );
        }else{
            findViewById(R.id.divide_contact).setVisibility(View.GONE);
            contactUs.setVisibility(View.GONE);
        }



    }

}
