/*
 * Test base for Robolectric tests that need a live backend. Before each test it takes the
 * application context and default preferences, starts a BackendStandIn, and writes its URL into
 * backendUrl. It also empties RequestManager's private static instance field, so no manager from
 * an earlier test is reused. After each test it stops the manager's request queue, empties the
 * field again and stops the backend.
 */
package io.dordedor.dordedor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import io.dordedor.backend.BackendStandIn;
import io.dordedor.dordedor.utils.RequestManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/** Starts the backend stand-in and points the app's backendUrl setting at it. */
public abstract class BackendTestBase {
    protected BackendStandIn backend;
    protected Context context;
    protected SharedPreferences prefs;

    @Before
    public void startBackend() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        backend = new BackendStandIn();
        prefs.edit().putString("backendUrl", backend.url()).commit();
        setRequestManager(null);
    }

    @After
    public void stopBackend() throws Exception {
        // The queue is stopped before the singleton is dropped, so no request from this test is
        // still running when the backend shuts down.
        RequestManager.getInstance(context).getRequestQueue().stop();
        setRequestManager(null);
        backend.stop();
    }

    /**
     * The field is static, so set takes a null target; setAccessible is needed because the field
     * is private.
     */
    private static void setRequestManager(RequestManager manager) throws Exception {
        Field instance = RequestManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, manager);
    }

    /** Runs the main looper, where Volley delivers replies, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop polls up to 500 times with a 10 ms sleep each, about five seconds plus looper
        // time, and ends as soon as the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle and check let a reply delivered during the last sleep still count;
        // otherwise the test fails with the message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
