/*
 * Checks that a user id set through the manager after setup is returned by
 * Apptimize.getCustomerUserId, against a stub server publishing ExampleApp's metadata.
 */
package example;

import static org.junit.Assert.assertEquals;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

// The library's jobs as an app reaches them from its own package
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
    @Test
    public void aValueSetThroughTheManagerComesBackThroughALoadersCall() throws Exception {
        StubServer server = new StubServer();
        server.publish(ExampleApp.APP_KEY, ExampleApp.METADATA);
        Apptimize.setup(RuntimeEnvironment.getApplication(), ExampleApp.APP_KEY, new ApptimizeOptions().setServerUrl(server.url()));
        // The finally block runs even when the assertion fails, so the manager, server and static
        // state are torn down then too.
        try {
            Apptimize.manager().setUserId("bob");
            assertEquals("bob", Apptimize.getCustomerUserId());
        } finally {
            // as TestApp.stop does, so that the next test sets up afresh
            Apptimize.manager().shutdown();
            server.stop();
            // Clears Apptimize's private static running field by reflection, since no public call
            // resets it.
            Field running = Apptimize.class.getDeclaredField("running");
            running.setAccessible(true);
            running.set(null, null);
        }
    }
}
