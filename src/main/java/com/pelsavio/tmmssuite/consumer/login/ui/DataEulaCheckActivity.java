/*
 * Shows a dialog-sized data-collection consent screen with two HTML links and records consent in
 * LicensePreferences when the accept button is tapped, then closes. onCreate inflates the layout,
 * binds the views, sizes the window, fills in the link text and finally installs the scroll
 * listeners. An overlay image hints that more text lies below the fold: it is shown while the
 * content is taller than the viewport and not yet scrolled to the bottom. Back, search and outside
 * touches are all blocked, so in this class only the accept button finishes the screen.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.pelsavio.fcm.PushIntents;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.LicensePreferences;

import app.util2.LinkTouchMethod;
import app.util2.UiUtils;

public class DataEulaCheckActivity extends Activity {

    private Button acceptButton;
    private ScrollView scrollContent;

    private ImageView scrollOverlay;

    private TextView dcnLinkView;
    private TextView dcnTmLinkView;


    /**
     * Runs a one-time check after the first layout pass, then keeps the overlay updated on every
     * scroll; for example a 600px viewport holding a 900px child gives 600 - 900 = -300, so the
     * overlay starts visible.
     */
    private void setupScrollOverlay() {
        final View content = scrollContent;
        // With no scroll view bound, no listeners are attached and the overlay keeps its layout
        // default.
        if (content == null) {
            return;
        }

        ViewTreeObserver vto = content.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int scrollHeight = scrollContent.getMeasuredHeight();
                // Relies on the ScrollView having its single child already in place; ScrollView
                // accepts only one direct child.
                int innerHeight = scrollContent.getChildAt(0).getHeight();

                if (scrollHeight - innerHeight < 0) {
                    scrollOverlay.setVisibility(View.VISIBLE);
                } else {
                    scrollOverlay.setVisibility(View.GONE);
                }

                // Removing the listener keeps later layout passes from resetting the overlay; from
                // here on the scroll listener alone decides.
                scrollContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollContent != null) {
                    ScrollView view = scrollContent;
                    View scrollOverlay = DataEulaCheckActivity.this.scrollOverlay;
                    // The content is fully scrolled once the child's bottom edge fits inside the
                    // visible window; for example bottom 900, height 600 and scrollY 300 gives 900
                    // <= 900, so the overlay hides.
                    if (view.getChildAt(0).getBottom() <= (view.getHeight() + view.getScrollY())) {
                        scrollOverlay.setVisibility(View.GONE);
                    } else {
                        scrollOverlay.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void bindViews() {
        acceptButton = (Button) findViewById(R.id.btn_welcome_accept);
        scrollContent = (ScrollView) findViewById(R.id.scroll_eula_content);
        scrollOverlay = (ImageView) findViewById(R.id.scrollOverlay);
        dcnLinkView = (TextView) findViewById(R.id.dcn_link);
        dcnTmLinkView = (TextView) findViewById(R.id.tm_dcn_link);

        // Consent is stored before finish, so the flag is set even though the activity closes
        // right away.
        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                LicensePreferences.getInstance(DataEulaCheckActivity.this).setDcnAccepted(true);
                DataEulaCheckActivity.this.finish();
            }
        });
    }


    @Override
    protected void onCreate(Bundle state) {
        // Must come before setContentView; a window feature cannot be requested once content has
        // been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(state);
        setContentView(R.layout.activity_data_collect_eula);
        bindViews();

        setFinishOnTouchOutside(false);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Window width is 90% of the screen width, for example 1080px gives 972px.
        p.width = (int) (dm.widthPixels * 0.9);

        // Height is clamped in dp: a screen taller than 400dp gets a 400dp window, one shorter
        // than 200dp gets 200dp, and anything in between keeps the layout height. The two ranges
        // never overlap, so at most one branch applies.
        if (UiUtils.pxToDp(DataEulaCheckActivity.this, dm.heightPixels) > 400f) {
            p.height = UiUtils.dpToPxSafe(DataEulaCheckActivity.this, 400f);
        }

        if (UiUtils.pxToDp(DataEulaCheckActivity.this, dm.heightPixels) < 200f) {
            p.height = UiUtils.dpToPxSafe(DataEulaCheckActivity.this, 200f);
        }
        getWindow().setAttributes(p);

        // Each link is built as HTML from a label string and a URL string, then rendered below
        // with HtmlCompat and given LinkTouchMethod so that taps open the link.
        String dcnStr = PushIntents.buildLinkHtml(com.pelsavio.tmmssuite.consumer.login.ui.DataEulaCheckActivity.this.getString(R.string.preference_dcn), com.pelsavio.tmmssuite.consumer.login.ui.DataEulaCheckActivity.this.getString(R.string.preference_dcn_URL));
        String dcnTmStr = PushIntents.buildLinkHtml(com.pelsavio.tmmssuite.consumer.login.ui.DataEulaCheckActivity.this.getString(R.string.preference_privacy_policy), com.pelsavio.tmmssuite.consumer.login.ui.DataEulaCheckActivity.this.getString(R.string.preference_privacy_policy_URL));

        dcnLinkView.setText(HtmlCompat.fromHtml(dcnStr, 0));
        dcnLinkView.setMovementMethod(LinkTouchMethod.getInstance());

        dcnTmLinkView.setText(HtmlCompat.fromHtml(dcnTmStr, 0));
        dcnTmLinkView.setMovementMethod(LinkTouchMethod.getInstance());

        // Must follow bindViews, because the listeners read scrollContent and scrollOverlay.
        setupScrollOverlay();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes back and search, so they neither close the screen nor start a
        // search; every other key gets the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
