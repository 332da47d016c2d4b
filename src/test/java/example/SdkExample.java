/*
 * Calls Engine.load on the Robolectric application and prints either the engine's imaging core API
 * or the refusal message. On a fresh installation with no license, the LicenseException is
 * reported rather than failing the test.
 */
package example;

import com.mitavik.mobile.rtr.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Loads the SDK's engine on a fresh installation: mvn -q test -Dtest=SdkExample */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void load() {
        try {
            Engine engine = Engine.load(RuntimeEnvironment.getApplication());
            System.out.println("Engine loaded: " + engine.createImagingCoreAPI());
        } catch (Engine.LicenseException e) {
            System.out.println("Engine.load refused: " + e.getMessage());
        }
    }
}
