/*
 * Runs the app's sync adapter through the binder that SyncService returns, as the system's sync
 * manager would, and compares the local provider tables with the server. A first sync fills the
 * connection, item and collection tables from empty, and after the server stops, a second sync
 * must report I/O exceptions. sync() passes a stub ISyncContext that stores the SyncResult, then
 * waits both for that result and for the adapter's thread to end, so the two syncs never overlap.
 */
package com.torlario.apps.android.torlario;

import android.content.Intent;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.torlario.apps.android.torlario.provider.ProviderContract;
import com.torlario.apps.android.torlario.syncadapter.SyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The system's sync of the signed-in account, through the manifest's sync service. */
public class SyncAdapterTest extends AppTestCase {

    @Test
    public void aSyncOfTheAccountFillsTheLocalTablesAndReportsAFailedOne() throws Exception {
        signInAsDemo();
        // Right after sign-in, before any sync, all three tables are empty.
        assertEquals(0, rows(ProviderContract.Connection.CONTENT_URI) + rows(ProviderContract.AllItems.CONTENT_URI)
                + rows(ProviderContract.Collection.CONTENT_URI));
        // onBind answers the sync-adapter action, and Stub.asInterface wraps the returned binder
        // in the ISyncAdapter interface.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));

        assertFalse(sync(adapter).hasError());
        assertEquals(((List<?>) server_.read("u-demo", "/connections")).size(), rows(ProviderContract.Connection.CONTENT_URI));
        // Ten rows, the size of the stream's first page.
        assertEquals(10, rows(ProviderContract.AllItems.CONTENT_URI));
        assertEquals(((List<?>) server_.read("u-demo", "/collections")).size(), rows(ProviderContract.Collection.CONTENT_URI));

        server_.stop();
        assertTrue(sync(adapter).stats.numIoExceptions > 0);
    }

    /** Starts a sync of the account as the framework does, and waits for its result and its thread's end. */
    private SyncResult sync(ISyncAdapter adapter) throws Exception {
        SyncResult[] result = new SyncResult[1];
        // The system's sync manager is the caller that the adapter takes.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // sendHeartbeat is left empty; only onFinished matters, because it delivers the result the
        // wait is polling for.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
            }
        }, "com.torlario.apps.android", accounts()[0], new Bundle());
        // onFinished can arrive before the worker thread exits, so the wait also polls until no
        // thread named SyncAdapterThread… remains.
        waitFor("the sync", () -> result[0] != null && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("SyncAdapterThread")));
        return result[0];
    }
}
