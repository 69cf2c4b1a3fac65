package net.ixvevan.zenith;

import static org.junit.Assert.*;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LmTest {
    @Test public void liteLmStateSaysLibMissing() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        JSONObject o = new JSONObject(LiteLm.state(c));
        assertEquals("no", o.getString("st"));
        assertEquals(c.getString(R.string.app_name), "ZENITH");
    }
}
