/*
 * Base activity for the report pages. It inflates the shared main-page menu and styles its FAQ and
 * support items through LinkifyUtil. Item selection and menu preparation go to an ActivityHelper
 * created in onCreate, so menuHelper is null until super.onCreate has run.
 */
package com.pelsavio.tmmssuite.consumer.appreport.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

import linkify.LinkifyUtil;

import app.util2.ActivityHelper;

public class TrackedMenuActivity extends TrackedActivity {

    private final int menuResId = R.menu.main_page_menu;
    protected ActivityHelper menuHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.menuHelper = new ActivityHelper(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(this.menuResId, menu);
        LinkifyUtil.styleMenuItem(this, menu.findItem(R.id.item_faq));
        LinkifyUtil.styleMenuItem(this, menu.findItem(R.id.item_support));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Ids that the helper handles are consumed; all others fall through to the default
        // handling.
        if (this.menuHelper.handleMenuItem(itemId)) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The helper adjusts the menu each time it is about to be shown, before the default
        // preparation runs.
        this.menuHelper.prepareMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }
}
