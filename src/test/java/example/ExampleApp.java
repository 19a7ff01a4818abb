/*
 * Drives the library end to end from an app's package. A stub server publishes metadata for the
 * app key, setup points the library at it, and the test waits until the metadata is available. It
 * then reads two values, records a metric and a custom event, sets a user id, prints each test's
 * enrolment, and flushes pending requests before counting the server's uploads.
 */
package example;

import android.os.Looper;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTestInfo;
import com.apptimize.ApptimizeVar;
import com.apptimize.ExperimentManager2;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

// An app's part, in its own package: set the library up against the stub server, run a few of its jobs through
// its public calls and print what came back. Run it with: mvn -B -q test -Dtest=example.ExampleApp
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    public static final String APP_KEY = "0f8b2c9e-5d1a-4c3b-9e7f-2a6d8c4b1e30";
    /**
     * Gives buttonColor a default of gray and defines one test, id 7, split 50/50 between blue and
     * green; each variant also sets buttonSize, which has no default entry.
     */
    public static final String METADATA = "{\"id\":1,\"protocolVersion\":3,\"recipients\":[\"results\"],"
            + "\"values\":{\"buttonColor\":[{\"value\":\"gray\",\"default\":true}]},"
            + "\"tests\":[{\"id\":7,\"name\":\"Button color\",\"variants\":["
            + "{\"id\":70,\"name\":\"blue\",\"percent\":50,\"values\":{\"buttonColor\":{\"value\":\"blue\"},\"buttonSize\":{\"value\":\"12\"}}},"
            + "{\"id\":71,\"name\":\"green\",\"percent\":50,\"values\":{\"buttonColor\":{\"value\":\"green\"},\"buttonSize\":{\"value\":\"14\"}}}]}]}";

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer();
        server.publish(APP_KEY, METADATA);
        Apptimize.setup(RuntimeEnvironment.getApplication(), APP_KEY, new ApptimizeOptions().setServerUrl(server.url()));
        // Polls up to 100 times at 100 ms, about ten seconds, idling the main looper each round so
        // work the library posted there runs. The loop stops early once AVAILABLE appears, and the
        // state is printed either way.
        for (int i = 0; i < 100 && !Apptimize.getMetadataStateFlags().contains(Apptimize.ApptimizeMetadataStateFlags.AVAILABLE); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("metadata state: " + Apptimize.getMetadataStateFlags());
        System.out.println("buttonColor: " + new ApptimizeVar<>("buttonColor", "gray").value());
        // 10 is the value returned when no buttonSize applies.
        System.out.println("buttonSize: " + Apptimize.getIntValue(10, "buttonSize", null));
        ExperimentManager2 manager = Apptimize.manager();
        manager.trackMetric("revenue", 9.99);
        manager.recordCustomEvent("signed up", Collections.<String, Object>singletonMap("plan", "pro"));
        manager.setUserId("alice");
        System.out.println("user id: " + Apptimize.getCustomerUserId());
        for (ApptimizeTestInfo info : manager.getTestInfos().values()) {
            System.out.println("test '" + info.getTestName() + "': variant " + info.getEnrolledVariantName()
                    + ", participated: " + info.userHasParticipated());
        }
        // Sends what the manager queued, so the upload count read next can include the metric and
        // event above.
        manager.sendPendingRequests();
        System.out.println("uploads received by the server: " + server.uploads().size());
        server.stop();
    }
}
