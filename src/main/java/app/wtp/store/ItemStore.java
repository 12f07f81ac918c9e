/*
 * Writes, deletes and queries rows of the provider's URL cache at WtpProvider.cacheUrlUri. Every
 * call gets a client from acquireClient, which throws NullPointerException when the provider is
 * unavailable; callers catch that together with RemoteException, fall back to null or 0, and
 * release the client in finally. A null context skips the provider entirely.
 */
package app.wtp.store;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.pelsavio.tmmssuite.wtp.provider.WtpProvider;

import app.urlcheck.CheckResult;

public class ItemStore {
    /**
     * item must be non-null, since its fields are read before any check. created and modified get
     * the same timestamp, and observers of the new row's Uri are notified only when the insert
     * returned one.
     */
    public static Uri insertItem(Context context, String filteredUrl, CheckResult item) {
        Uri insertedItemUri = null;
        ContentValues values = new ContentValues();

        Long curT = System.currentTimeMillis();

        values.put("name", filteredUrl);
        values.put("type", item.resultType);
        values.put("score", item.score);
        values.put("risk", item.risk);
        values.put("blockedFlag", item.blockedFlag);
        values.put("blockedType", item.blockedType);
        values.put("pcException", item.pcException);
        values.put("wtpException", item.wrsException);
        values.put("created", curT);
        values.put("modified", curT);

        if (context != null) {
            ContentProviderClient client = null;
            try {
                client = acquireClient(context);

                insertedItemUri = client.insert(WtpProvider.cacheUrlUri, values);
                if (insertedItemUri != null)
                    context.getContentResolver().notifyChange(insertedItemUri, null);
            } catch (RemoteException | NullPointerException e) {
                e.printStackTrace();
            } finally {
                if (client != null)
                    client.release();
            }
        }

        return insertedItemUri;
    }

    /**
     * A null filteredUrl leaves the selection null, so the provider gets no name filter, while the
     * argument array still holds one null element.
     */
    public static int deleteByName(Context context, String filteredUrl) {
        String whereClause = null;

        if (filteredUrl != null)
            whereClause = "name=?";

        int result = 0;
        if (context != null) {
            String[] whereValues = new String[] {
                filteredUrl
            };

            ContentProviderClient client = null;
            try {
                client = acquireClient(context);
                result = client.delete(WtpProvider.cacheUrlUri, whereClause, whereValues);
            } catch (RemoteException | NullPointerException e) {
                e.printStackTrace();
            } finally {
                if (client != null)
                    client.release();
            }
        }

        return result;
    }

    /**
     * Synchronized on the class; throws instead of returning null so callers can handle it in the
     * same catch as RemoteException.
     */
    private static synchronized ContentProviderClient acquireClient(Context context) {
        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(WtpProvider.baseUri);

        if (client == null)
            throw new NullPointerException("Can't instance client of WtpProvider");

        return client;
    }

    /**
     * Passes every query argument straight to the provider and returns its cursor, or null on a
     * null context or a failed call; the client is released in finally once the query returns.
     */
    public static Cursor queryItems(Context context,
            Uri targetUri,
            String[] projection,
            String selectClause, String[] selectColumns,
            String sortOrder) {
        if (context != null) {
            ContentProviderClient client = null;
            try {
                client = acquireClient(context);
                return client.query(targetUri, projection, selectClause, selectColumns, sortOrder);
            } catch (RemoteException | NullPointerException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (client != null)
                    client.release();
            }
        } else {
            return null;
        }
    }
}
