package lvbu.wang.francemobile.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The frames MainPresenter builds and the way it reads the motor's answers (see PROTOCOL.md).
 */
@RunWith(RobolectricTestRunner.class)
public class CommandUtilsTest {

    @Test
    public void commandsCarryLengthAndCrc() {
        assertEquals("7E040CA02C47", CommandUtils.getInquireCommand(new String[]{"A0"}).toUpperCase());
        assertEquals("7E050BD801C01B", CommandUtils.getSetCommand("D8", "01").toUpperCase());   // the fixed zero-start frame
    }

    @Test
    public void answersAreReadAsTagLengthValueAndKeyedAsTheirRequests() {
        String answer = "7E0D0C01A50103C40105D20132F907";            // 0C 01, then A5=03, C4=05, D2=32
        Map<String, String> expected = new HashMap<>();
        expected.put("A5", "03");
        expected.put("C4", "05");
        expected.put("D2", "32");
        assertEquals(expected, CommandUtils.getInquireMap(answer));
        assertEquals("0CA5C4D2", CommandUtils.getCommandKey(answer));
        // the key is read from the first frame only, whatever follows it in the buffer
        assertEquals("0CC9", CommandUtils.getCommandKey("7E070C01C90105EE2C" + answer));
        assertEquals("0BA5", CommandUtils.getCommandKey("7E060B01A5055684" + "7E0D0C01"));
        assertEquals("009B", CommandUtils.getInquireMap("7E080C01BF02009B0000").get("BF"));   // a two-byte value
    }
}
