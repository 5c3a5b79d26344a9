package quadatra.vras.jay_bhawani_recovery_agency_br_purnea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Entry and account jobs, started from the launcher as a user starts them. */
public class EntryTest extends AppTestBase {

    @Test
    public void firstStartStoresFirmAndOpensLogin() {
        StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = awaitStarted(a);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(App.GetFirm(app));
    }
}
