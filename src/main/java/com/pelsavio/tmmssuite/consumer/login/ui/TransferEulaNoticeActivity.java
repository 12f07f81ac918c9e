/*
 * Shows a notice in a dialog-sized window that can only be left through its accept button, which
 * closes it and opens DataEulaCheckActivity; back and search keys are consumed and outside touches
 * do not close it. An overlay image stays visible while the scrolled content extends below the
 * visible area and hides once the user reaches the bottom.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.app.Activity;
import android.content.Intent;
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

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.util2.UiUtils;

public class TransferEulaNoticeActivity extends Activity {
    private ScrollView scrollView;
    private ImageView scrollOverlay;

    /**
     * The layout listener sets the overlay's first state once and then removes itself; the scroll
     * listener updates the overlay on every scroll.
     */
    private void setupScrollListeners() {
        if (scrollView == null) {
            return;
        }

        final ViewTreeObserver vto = scrollView.getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // A negative value means the content is taller than the viewport: a 500 px view
                // holding 800 px of content gives -300, so the overlay shows.
                int diff = scrollView.getMeasuredHeight()
                        - scrollView.getChildAt(0).getHeight();
                if (diff < 0) {
                    scrollOverlay.setVisibility(View.VISIBLE);
                } else {
                    scrollOverlay.setVisibility(View.GONE);
                }
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollView != null) {
                    ScrollView view = scrollView;
                    View contentView = view.getChildAt(0);
                    // The bottom is reached when the content's bottom fits inside height plus
                    // scroll offset: bottom 800, height 500 and scrollY 300 gives 800 <= 800, so
                    // the overlay hides.
                    if (contentView.getBottom() <= (view.getHeight() + view.getScrollY())) {
                        scrollOverlay.setVisibility(View.GONE);
                    } else {
                        scrollOverlay.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void bindViews() {
        Button    acceptButton = (Button) this.findViewById(R.id.btn_welcome_accept);
        scrollView = this.findViewById(R.id.scroll_eula_content);
        scrollOverlay = this.findViewById(R.id.scrollOverlay);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransferEulaNoticeActivity.this.finish();

                Intent intent = new Intent(TransferEulaNoticeActivity.this, DataEulaCheckActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_eula_to_kddi);

        bindViews();
        setFinishOnTouchOutside(false);

        // Adjust window size
        DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window width is 90% of the screen width.
        params.width = (int) (dm.widthPixels * 0.9);

        // if display height is large, limit dialog height.
        if (UiUtils.pxToDp(this, dm.heightPixels) > 400.0F) {
            params.height = UiUtils.dpToPxSafe(this, 400.0F);
        }

        if (UiUtils.pxToDp(this, dm.heightPixels) < 200.0F) {
            params.height = UiUtils.dpToPxSafe(this, 200.0F);
        }

        getWindow().setAttributes(params);


        // Must come after bindViews, because it needs scrollView and scrollOverlay.
        setupScrollListeners();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes both keys, so neither can close the notice.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_BACK:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
