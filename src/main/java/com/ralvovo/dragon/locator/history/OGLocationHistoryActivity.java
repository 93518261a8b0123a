/*
 * Location history activity that adds nothing beyond BaseActivity.
 */
package com.ralvovo.dragon.locator.history;

import com.ralvovo.dragon.BaseActivity;

public class OGLocationHistoryActivity extends BaseActivity implements LocationHistoryView {
}
