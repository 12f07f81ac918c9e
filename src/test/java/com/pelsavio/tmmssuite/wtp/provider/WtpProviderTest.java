/*
 * Drives WtpProvider through the application's ContentResolver. It inserts one row into the WRS
 * white list and two into the PC black list, and the per-list counts show that each URI keeps its
 * own rows. The returned item URI then serves getType, update and delete by id. The log URI
 * accepts a row and answers a query and a delete filtered by Type.
 */
package com.pelsavio.tmmssuite.wtp.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * WtpProvider serves the four URL lists and the block log through its content URIs.
 */
@RunWith(RobolectricTestRunner.class)
public class WtpProviderTest {

    /**
     * Queries every row of the URI and returns the cursor's count. Try-with-resources closes the
     * cursor.
     */
    private static int count(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void listsAndLogAreInsertedQueriedUpdatedAndDeleted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues url = new ContentValues();
        url.put("url", "bank-p1.example/*");
        url.put("name", "bank");
        // insert returns the new row's item URI, which is reused below for getType, update and
        // delete.
        Uri row = resolver.insert(WtpProvider.wrsWhiteListUri, url);
        assertNotNull(row);
        // The same ContentValues is reused, so only url changes and every inserted row keeps the
        // name "bank".
        url.put("url", "games-p1.example/*");
        resolver.insert(WtpProvider.pcBlackListUri, url);
        url.put("url", "shop-p1.example/*");
        resolver.insert(WtpProvider.pcBlackListUri, url);
        assertEquals(1, count(resolver, WtpProvider.wrsWhiteListUri));
        assertEquals(2, count(resolver, WtpProvider.pcBlackListUri));
        // The WRS black list is a separate list and stays empty after the other inserts.
        assertEquals(0, count(resolver, WtpProvider.wrsBlackListUri));
        // A list URI reports the dir MIME type and an item URI reports the item type.
        assertEquals("vnd.android.cursor.dir/vnd.com.pelsavio.wtp.provider", resolver.getType(WtpProvider.pcBlackListUri));
        assertEquals("vnd.android.cursor.item/vnd.com.pelsavio.wtp.provider", resolver.getType(row));

        ContentValues renamed = new ContentValues();
        renamed.put("url", "bank-p2.example/*");
        // An update through the item URI touches only that row. The count of 1 and the unchanged
        // _id below show the row was edited in place.
        assertEquals(1, resolver.update(row, renamed, null, null));
        try (Cursor c = resolver.query(WtpProvider.wrsWhiteListUri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("bank-p2.example/*", c.getString(c.getColumnIndex("url")));
            assertEquals(ContentUris.parseId(row), c.getLong(c.getColumnIndex("_id")));
        }
        // Deleting through the item URI removes the row, which leaves the white list at zero.
        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(0, count(resolver, WtpProvider.wrsWhiteListUri));

        ContentValues log = new ContentValues();
        log.put("Type", 1);
        log.put("URL", "adult-p1.example/");
        log.put("Category", 1);
        log.put("Level", "0");
        resolver.insert(WtpProvider.wtpLogUri, log);
        // The ? placeholder is filled from the argument array, so only rows with Type 1 are
        // counted.
        try (Cursor c = resolver.query(WtpProvider.wtpLogUri, null, "Type=?", new String[]{"1"}, null)) {
            assertEquals(1, c.getCount());
        }
        // The same selection deletes exactly the one log row inserted above.
        assertEquals(1, resolver.delete(WtpProvider.wtpLogUri, "Type=?", new String[]{"1"}));
    }
}
