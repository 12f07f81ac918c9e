/*
 * A text view underlined and made clickable in its constructor. A click opens the stored URL with
 * ACTION_VIEW, and is ignored until setSupportURL stores a non-empty one.
 */
package com.pelsavio.tmmssuite.ikb;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * An underlined link, its text given by the layout, that opens a support page in the browser.
 * It does nothing until setSupportURL gives it the page.
 */
public class SupportDetailLink extends AppCompatTextView implements View.OnClickListener {

    private static final String TAG = "SupportDetailLink";
    private String supportUrl;

    public SupportDetailLink(Context context, AttributeSet attrs) {
        super(context, attrs);
        // OR-ing keeps the paint flags already set and adds the underline.
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        setOnClickListener(this);
    }

    public void setSupportURL(String url) {
        supportUrl = url;
    }

    public void setHide(boolean hide) {
        // GONE also frees the link's space in the layout.
        setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (supportUrl == null || supportUrl.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(supportUrl));
        // Starting an activity from a non-Activity context, such as the application context, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(getContext() instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no browser for " + supportUrl);
        }
    }
}
