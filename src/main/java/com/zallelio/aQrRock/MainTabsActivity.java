/*
 * Hosts the main screen as three tabs, each running an activity from its own intent inside a
 * TabHost, with a row of three radio buttons acting as the tab bar. onCreate builds the intents
 * and tabs, registers this class as the listener of all three buttons and selects the first tab.
 * onCheckedChanged then switches to the tab whose tag matches the checked button and recolours all
 * three buttons and their icons. Permission results are forwarded to the activity shown in the
 * current tab.
 */
package com.zallelio.aQrRock;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

public class MainTabsActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener{
    private TabHost mTabHost;
    private Intent mAIntent;
    private Intent mBIntent;
    private Intent mCIntent;
    private RadioButton mRadioOpenDoor;
    private RadioButton mRadioRecorde;
    private RadioButton mRadioMy;
    private Resources iconres;
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // requestWindowFeature has to come before setContentView; the window is shown full screen
        // without a title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main_tabs);
        /*
        *   内存回收
        * */
        System.gc();
        //加载资源
        iconres=getResources();
        //打开门
        mAIntent = new Intent(this, OpenDoorActivity.class);
        //查找事件
        mBIntent = new Intent(this, SearchEventsActivity.class);
        //全局配置
        mCIntent = new Intent(this, GlobalSetingActivity.class);

        //底部导航栏Button
        mRadioOpenDoor = findViewById(R.id.radio_button0);
        mRadioRecorde = findViewById(R.id.radio_button1);
        mRadioMy = findViewById(R.id.radio_button2);
        //为底部导航栏添加事件监听器
        mRadioOpenDoor.setOnCheckedChangeListener(this);
        mRadioRecorde.setOnCheckedChangeListener(this);
        mRadioMy.setOnCheckedChangeListener(this);

        // setupIntent assigns mTabHost, so it must run before setCurrentTab, and after the intents
        // exist because each tab spec takes one.
        setupIntent();
        //切换到第一个页卡
        mTabHost.setCurrentTab(0);
        //设置初始状态，选中第一个Button
        mRadioOpenDoor.setChecked(true);
        // The first button's colour and icon are set directly, so the initial look does not depend
        // on whether setChecked above fired onCheckedChanged.
        mRadioOpenDoor.setTextColor(getResources().getColor(R.color.color_tab_bg_blue_pre));
        Drawable drawable = iconres.getDrawable(R.drawable.icon_4_d);
        mRadioOpenDoor.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

    }

    /**
     * 事件监听器
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking a button also fires this listener, with isChecked false; only the newly
        // checked one acts. The selected button gets the blue colour and an alternate icon, the
        // other two get gray and the same icons they were given as tab indicators in setupIntent.
        if (isChecked) {
            int id = buttonView.getId();
            switch (id) {
		/*选中哪个Button（事件监听器）就切换至到相应Button的Tab页*/
                case R.id.radio_button0:
                    mTabHost.setCurrentTabByTag("A_TAB");
                    mRadioOpenDoor.setTextColor(getResources().getColor(R.color.color_tab_bg_blue_pre));
                    mRadioRecorde.setTextColor(getResources().getColor(R.color.color_tab_bg_gray_pre));
                    mRadioMy.setTextColor(getResources().getColor(R.color.color_tab_bg_gray_pre));

                    Drawable drawable = iconres.getDrawable(R.drawable.icon_4_d);
                    mRadioOpenDoor.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    Drawable drawable1n = iconres.getDrawable(R.drawable.icon_1_n);
                    mRadioRecorde.setCompoundDrawablesWithIntrinsicBounds(null, drawable1n, null, null);
                    Drawable drawable3n = iconres.getDrawable(R.drawable.icon_3_n);
                    mRadioMy.setCompoundDrawablesWithIntrinsicBounds(null, drawable3n, null, null);

                    break;

                case R.id.radio_button1:
                    mTabHost.setCurrentTabByTag("B_TAB");
                    mRadioOpenDoor.setTextColor(getResources().getColor(R.color.color_tab_bg_gray_pre));
                    mRadioRecorde.setTextColor(getResources().getColor(R.color.color_tab_bg_blue_pre));
                    mRadioMy.setTextColor(getResources().getColor(R.color.color_tab_bg_gray_pre));

                    Drawable drawable0n = iconres.getDrawable(R.drawable.icon_4_n);
                    mRadioOpenDoor.setCompoundDrawablesWithIntrinsicBounds(null, drawable0n, null, null);
                    Drawable drawable1d = iconres.getDrawable(R.drawable.icon_1_d);
                    mRadioRecorde.setCompoundDrawablesWithIntrinsicBounds(null, drawable1d, null, null);
                    drawable3n = iconres.getDrawable(R.drawable.icon_3_n);
                    mRadioMy.setCompoundDrawablesWithIntrinsicBounds(null, drawable3n, null, null);
                    break;

                case R.id.radio_button2:
                    mTabHost.setCurrentTabByTag("C_TAB");
                    mRadioOpenDoor.setTextColor(getResources().getColor(R.color.color_tab_bg_gray_pre));
                    mRadioRecorde.setTextColor(getResources().getColor(R.color.color_tab_bg_gray_pre));
                    mRadioMy.setTextColor(getResources().getColor(R.color.color_tab_bg_blue_pre));

                    drawable0n = iconres.getDrawable(R.drawable.icon_4_n);
                    mRadioOpenDoor.setCompoundDrawablesWithIntrinsicBounds(null, drawable0n, null, null);
                    drawable1n = iconres.getDrawable(R.drawable.icon_1_n);
                    mRadioRecorde.setCompoundDrawablesWithIntrinsicBounds(null, drawable1n, null, null);
                    Drawable drawable3d = iconres.getDrawable(R.drawable.icon_3_d);
                    mRadioMy.setCompoundDrawablesWithIntrinsicBounds(null, drawable3d, null, null);
                    break;
            }
        }
    }

    /**
     * 初始化页卡内容区
     */
    private void setupIntent() {
        // The tags A_TAB, B_TAB and C_TAB must match those used in onCheckedChanged; the order of
        // addTab gives the indices 0 to 2, so setCurrentTab(0) selects the door tab.
        this.mTabHost = getTabHost();
        //添加页卡A
        mTabHost.addTab(buildTabSpec("A_TAB", R.string.main_telopen,
                R.drawable.icon_4_n, mAIntent));
        //添加页卡B
        mTabHost.addTab(buildTabSpec("B_TAB", R.string.main_events,
                R.drawable.icon_1_n, mBIntent));
        //添加页卡C
        mTabHost.addTab(buildTabSpec("C_TAB", R.string.main_seting,
                R.drawable.icon_3_n, mCIntent));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result goes first to the activity shown in the current tab, reached through the
        // local activity manager, then to the default handling of this host.
        getLocalActivityManager().getCurrentActivity().onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * 新建一个页卡
     */
    private TabHost.TabSpec buildTabSpec(String tag, int labelId, int drawableId, Intent intent) {
        // The label comes from a string resource and the icon from a drawable resource; the intent
        // is launched as the tab content when the tab is shown.
        return this.mTabHost.newTabSpec(tag)
                .setIndicator(getString(labelId), getResources().getDrawable(drawableId))
                .setContent(intent);
    }
}
