package lvbu.wang.francemobile;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The unit conversions and ranges the settings rows show and offer (racer build, version 7).
 */
@RunWith(RobolectricTestRunner.class)
public class QuickTest {

    private final Context app = AndroidHost.app();

    /** f(0) and f(1000) are the ends of the range the settings dialogs offer. */
    private static void range(int min, int max, java.util.function.IntUnaryOperator f) {
        assertEquals(min, f.applyAsInt(0));
        assertEquals(max, f.applyAsInt(1000));
    }

    @Test
    public void speedsConvertKilometresToMilesWithinTheirRanges() {
        Quick.putUnit(false);
        assertEquals(12, Quick.limitSpeed(20));          // km/h to mph, not kg to lb (would be 44, capped 15)
        assertEquals(12, Quick.overSpeed(20));
        assertEquals(15, Quick.limitSpeed(25));          // 16 mph, capped while the hidden rows are closed
        range(6, 15, Quick::limitSpeed);
        range(6, 30, Quick::overSpeed);
        Quick.setOpen(app, true);
        assertEquals(16, Quick.limitSpeed(25));
        range(6, 30, Quick::limitSpeed);

        Quick.putUnit(true);
        range(10, 50, Quick::limitSpeed);
        range(10, 50, Quick::overSpeed);
        Quick.setOpen(app, false);
        range(10, 30, Quick::limitSpeed);                 // version 7 keeps 30, the others 25
    }

    @Test
    public void weightsConvertKilogramsToPoundsWithinTheirRanges() {
        Quick.putUnit(false);
        assertEquals(44, Quick.bikeWeight(20));
        assertEquals(176, Quick.loadWeight(80));
        range(20, 110, Quick::bikeWeight);
        range(60, 330, Quick::loadWeight);
        assertEquals(80, Quick.lb2kg(176));
        Quick.putUnit(true);
        range(10, 50, Quick::bikeWeight);
        range(30, 150, Quick::loadWeight);
    }

    @Test
    public void hiddenRowsAreClosedUntilToggled() {
        assertFalse(Quick.isOpen(app));
        Quick.toggleOpen(app);
        assertTrue(Quick.isOpen(app));
        Quick.toggleOpen(app);
        assertFalse(Quick.isOpen(app));
    }
}
