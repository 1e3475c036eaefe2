package com.brisarex.hunter;

import static com.brisarex.hunter.HunterTestSupport.call;
import static com.brisarex.hunter.HunterTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndAnswersGetAllAlerts() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DaoMasterOrm);
        MainActivity activity = start(null).get();

        JSONObject report = new JSONObject((String) call(activity, "getAllAlerts").value);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), report.getString("token"));
        assertEquals(0, report.getJSONArray("alerts").length());
    }
}
