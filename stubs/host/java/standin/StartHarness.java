/*
 * The start command's harness (not a test): launches the manifest's launcher activity in Robolectric,
 * the Android host here, with the motor and web-service stand-ins present, carries out the host's part
 * through AndroidHost, and saves a PNG of each screen reached under target/screens/.
 * Run: mvn test -Dtest=StartHarness
 */
package standin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHarness {

    @Test
    public void start() throws Exception {
        WebServiceStandIn.start();
        MotorStandIn.install(AndroidHost.app());
        AndroidHost host = new AndroidHost();
        host.launch();
        int saved = 0;
        for (int step = 0; step < 12; step++) {
            while (saved < host.reached.size()) save(host.reached.get(saved++));
            host.idle(500);
        }
        while (saved < host.reached.size()) save(host.reached.get(saved++));
    }

    private static void save(Activity activity) throws Exception {
        File file = AndroidHost.screenshot(activity,
                new File("target/screens/" + activity.getClass().getSimpleName() + ".png"));
        System.out.println("START screen " + activity.getClass().getName() + " -> " + file);
    }
}
