/*
 * Checks that AssistService and ForwardActivity pass on the Intent in their "param" extra in the
 * way the "method" extra selects. The service test runs methods 0 to 3 once each, passing a
 * BaseService Intent for method 2 and the target otherwise. It then reads Robolectric's records of
 * started activities, started services and broadcasts. The activity test forwards a service start
 * and expects the activity to finish.
 */
package com.galtenor.lbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galtenor.lbsdk.base.AssistService;
import com.galtenor.lbsdk.base.BaseService;
import com.galtenor.lbsdk.base.ForwardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ForwardTest extends SdkTestCase {

    private static Intent forward(int method, Intent param) {
        return new Intent().putExtra("method", method).putExtra("param", param);
    }

    @Test
    public void assistServiceForwardsByMethod() {
        Intent target = new Intent("com.game.ACTION").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent service = new Intent(app, BaseService.class);
        // The four calls leave exactly one started activity, one started service from method 2,
        // and one broadcast, so the remaining method records none of these.
        for (int method = 0; method <= 3; method++) {
            Intent param = method == 2 ? service : target;
            // The method number doubles as the start id; flags are 0.
            Robolectric.buildService(AssistService.class, forward(method, param)).create().startCommand(0, method);
        }
        assertEquals("com.game.ACTION", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(BaseService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // getBroadcastIntents doesn't consume entries, so its size counts every broadcast sent.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("com.game.ACTION", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // These nulls prove no method started a second activity or service.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void forwardActivityForwardsAndFinishes() {
        Intent param = new Intent(app, BaseService.class);
        ActivityController<ForwardActivity> activity =
                Robolectric.buildActivity(ForwardActivity.class, forward(2, param)).setup();
        assertEquals(BaseService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After forwarding, the activity has finished itself.
        assertTrue(activity.get().isFinishing());
    }
}
