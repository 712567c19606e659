/*
 * Exercises the app's content provider through the ContentResolver, the way other components reach
 * it. An insert made before any account exists must give back null; after an account of the app's
 * type is added, two collection rows are stored and a query with a bound argument returns only the
 * matching one.
 */
package com.torlario.apps.android.torlario;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.torlario.apps.android.torlario.provider.ProviderContract;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ProviderTest extends AppTestCase {

    @Test
    public void storesAndReturnsRowsThroughTheRegisteredProviderOnlyWithAnAccount() {
        ContentResolver resolver = app_.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(ProviderContract.Collection.COLLECTION_ID, "c-1");
        values.put(ProviderContract.Collection.COLLECTION_NAME, "Reading");

        // With no account on the device yet, the provider must return null from the insert.
        assertNull(resolver.insert(ProviderContract.Collection.CONTENT_URI, values));

        // Adds the account directly in AccountManager, without going through the authenticator
        // screens.
        AccountManager.get(app_).addAccountExplicitly(new Account("demo", ACCOUNT_TYPE), "demo1234", null);
        resolver.insert(ProviderContract.Collection.CONTENT_URI, values);
        // The same ContentValues is reused, with both keys overwritten for the second row.
        values.put(ProviderContract.Collection.COLLECTION_ID, "c-2");
        values.put(ProviderContract.Collection.COLLECTION_NAME, "Spring");
        resolver.insert(ProviderContract.Collection.CONTENT_URI, values);

        // The selection's "?" is bound to its argument.
        Cursor cursor = resolver.query(ProviderContract.Collection.CONTENT_URI, null,
                ProviderContract.Collection.COLLECTION_ID + " = ?", new String[] {"c-2"}, null);
        // Of the two stored rows, only c-2 matches the bound argument.
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals("Spring", cursor.getString(cursor.getColumnIndex(ProviderContract.Collection.COLLECTION_NAME)));
        cursor.close();
    }
}
