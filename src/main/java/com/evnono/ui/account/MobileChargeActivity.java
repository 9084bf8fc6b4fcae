/*
 * Shows the mobile charge layout with only the top navigator's back button wired; the screen keeps
 * no state and makes no requests.
 */
package com.evnono.ui.account;

import android.os.Bundle;

import com.evnono.ui.R;
import com.evnono.ui.common.BaseActivity;
import com.evnono.widget.TopNavigator;

public class MobileChargeActivity extends BaseActivity {

    TopNavigator topNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_charge);
        topNav = (TopNavigator) findViewById(R.id.top_nav);
        topNav.setLeftButton(backBtnClickListener);
    }

}
