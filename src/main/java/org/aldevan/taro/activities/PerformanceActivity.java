/*
 * Shows performance data in two tabs, targets and indicators, with the active tab held by
 * PerformanceLogic. The active tab is saved under "activeTab" and restored before openActiveTab
 * runs. Switching tabs recolors the two tab labels and replaces the fragment in contentFragmentId
 * with a fade. It also shows the last-updated rows or the indicators footer. The footer carries an
 * update time with an underlined learn-more text, and tapping it opens UpdateProgressDataActivity.
 */
package org.aldevan.taro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.aldevan.taro.R;
import org.aldevan.taro.activities.fragments.PerformanceFragment;
import org.aldevan.taro.adapters.listeners.TaroViewOnClickAdapter;
import org.aldevan.taro.application.Taro;
import org.aldevan.taro.dao.PerformanceDao;
import org.aldevan.taro.logic.PerformanceLogic;
import org.aldevan.taro.utilities.RobotoFonts;
import org.aldevan.taro.utilities.RobotoFontsUtil;

public class PerformanceActivity extends TaroActivity {

    private LinearLayout mIndicatorsFooter;
    private TextView mTargetsView;
    private TextView mIndicatorsView;
    private TextView mLastUpdated;
    private TextView mLastUpdatedLabel;
    private PerformanceLogic mPerformanceLogic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPerformanceLogic = new PerformanceLogic();
        setContentView(R.layout.performance_view);

        mIndicatorsFooter = (LinearLayout) findViewById(R.id.indicatorsFooter);
        mIndicatorsFooter.setOnClickListener(new OnLearnMoreClicked());

        TextView headerTextView = (TextView) findViewById(R.id.headerLabel);
        RobotoFontsUtil.setRobotoFont(headerTextView, RobotoFonts.ROBOTO_BOLD);

        mLastUpdatedLabel = (TextView) findViewById(R.id.lastUpdatedLabel);
        mLastUpdated = (TextView) findViewById(R.id.lastUpdated);
        // The last sync text is read once at creation and is not refreshed when tabs change.
        mLastUpdated.setText(new PerformanceDao().getLastPerformanceSync());

        RobotoFontsUtil.setRobotoFont(mLastUpdatedLabel, RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(mLastUpdated, RobotoFonts.ROBOTO_REGULAR);

        mTargetsView = (TextView) findViewById(R.id.targetLabel);
        mIndicatorsView = (TextView) findViewById(R.id.indicatorLabel);

        RobotoFontsUtil.setRobotoFont(mTargetsView, RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(mIndicatorsView, RobotoFonts.ROBOTO_REGULAR);
        RobotoFontsUtil.setRobotoFont(findViewById(R.id.indicatorFooterUpdateInfoLabel), RobotoFonts.ROBOTO_MEDIUM);

        // On a fresh start no tab is set here, so PerformanceLogic's default decides which tab
        // opens.
        if (savedInstanceState != null) {
            mPerformanceLogic.setActiveTab((PerformanceLogic.PerformanceType) savedInstanceState.getSerializable("activeTab"));
        }
        openActiveTab();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("activeTab", mPerformanceLogic.getActiveTab());
    }

    private void openActiveTab() {
        // Any value other than TARGET, null included, opens the indicators tab.
        if (mPerformanceLogic.getActiveTab() == PerformanceLogic.PerformanceType.TARGET) {
            changeToTarget();
        } else {
            changeToIndicator();
        }
    }

    private void changeToTarget() {
        changeToActive(true, mTargetsView);
        changeToActive(false, mIndicatorsView);
        // The targets tab uses the no-argument fragment getter, while the indicators tab passes
        // INDICATOR explicitly.
        changeContent(mPerformanceLogic.getPerformanceFragment());

        mLastUpdated.setVisibility(View.VISIBLE);
        mLastUpdatedLabel.setVisibility(View.VISIBLE);
        mIndicatorsFooter.setVisibility(View.GONE);
    }

    private void changeToIndicator() {
        changeToActive(false, mTargetsView);
        changeToActive(true, mIndicatorsView);

        // The footer text is rebuilt on each switch to indicators, so it shows the current update
        // time from Taro.
        mIndicatorsFooter.setVisibility(View.VISIBLE);
        TextView updateTime = (TextView) mIndicatorsFooter.findViewById(R.id.indicatorFooterUpdateInfoLabel);
        updateTime.setText(buildUpdateInfoString());

        changeContent(mPerformanceLogic.getPerformanceFragment(PerformanceLogic.PerformanceType.INDICATOR));
    }

    private SpannableStringBuilder buildUpdateInfoString() {
        String timePattern = getString(R.string.indicator_footer_update_info);
        String time = Taro.getInstance().getIndicatorsUpdateTime();
        // For example, with a pattern "Updated %s" and a time "09:15", this yields "Updated
        // 09:15", and the next line appends ". " and then the learn-more text.
        String timeStr = String.format(timePattern, time);

        SpannableStringBuilder spannable = new SpannableStringBuilder(timeStr + ". ");
        SpannableString learnMoreText = new SpannableString(getString(R.string.indicator_footer_learn_more));
        // The underline covers only the learn-more text, from 0 to its length, not the time
        // sentence before it.
        learnMoreText.setSpan(new UnderlineSpan(), 0, learnMoreText.length(), 0);
        spannable.append(learnMoreText);
        return spannable;
    }

    private void changeContent(PerformanceFragment performanceFragment) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // replace removes whatever fragment the container holds, so only one tab's fragment is
        // present at a time.
        fragmentTransaction.replace(R.id.contentFragmentId, performanceFragment);
        fragmentTransaction.commit();
    }

    private void changeToActive(boolean active, TextView view) {
        // The active tab gets a white background with black text; the inactive one gets a gray
        // background with white text.
        if (active) {
            view.setBackgroundColor(getResources().getColor(R.color.white));
            view.setTextColor(getResources().getColor(android.R.color.black));
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.aldevanGray));
            view.setTextColor(getResources().getColor(android.R.color.white));
        }
    }

    /**
     * The public (View) signature of these callbacks matches what a layout's android:onClick
     * attribute requires.
     */
    public void onIndicatorCallback(View v) {
        changeToIndicator();
    }

    public void onTargetCallback(View v) {
        changeToTarget();
    }

    public void onBack(View v) {
        finish();
    }

    class OnLearnMoreClicked extends TaroViewOnClickAdapter {

        @Override
        public void onOneClick(View view) {
            Intent intent = new Intent(PerformanceActivity.this, UpdateProgressDataActivity.class);
            startActivity(intent);
        }
    }
}
