/*
 * Checks that the app starts with the DAGCarMode plugin on its bridge and that setKeepScreenOn
 * sets and clears FLAG_KEEP_SCREEN_ON on the activity window. It also checks that audioStatus
 * returns an empty object before anything is loaded.
 */
package ru.teldanor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void appStartsAndAnswersThroughTheBridge() throws Exception {
        assertNotNull(host.activity.getBridge().getPlugin("DAGCarMode"));
        JSONObject reply = host.await("setKeepScreenOn", new JSONObject().put("enabled", true));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        int flags = host.activity.getWindow().getAttributes().flags;
        // The flag is tested as one bit of the window flags, so other flags set on the window do
        // not matter.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        host.await("setKeepScreenOn", new JSONObject().put("enabled", false));
        flags = host.activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        reply = host.await("audioStatus", new JSONObject());
        // A length of 0 means the data has no keys at all, not even a state, before any track is
        // loaded.
        assertEquals(0, reply.getJSONObject("data").length());
    }
}
