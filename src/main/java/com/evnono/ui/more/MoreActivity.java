/*
 * Each row's click goes through onClick, which matches the view id and starts the matching screen
 * with transfer. Back is handed to onExitApplication rather than simply finishing this activity.
 */
package com.evnono.ui.more;

import android.os.Bundle;
import android.view.View;

import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.ui.home.BulletinListActivity;
import com.evnono.ui.home.NewsListActivity;

/**
 * 更多: the fifth tab. It opens the bulletin and news lists.
 */
public class MoreActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        findViewById(R.id.bulletin_list).setOnClickListener(this);
        findViewById(R.id.news_list).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two registered ids are handled, and a click from any other view does nothing.
        switch (v.getId()) {
        case R.id.bulletin_list:
            transfer(BulletinListActivity.class);
            break;
        case R.id.news_list:
            transfer(NewsListActivity.class);
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back on a tab root uses the press-twice-to-exit rule.
        onExitApplication();
    }
}
