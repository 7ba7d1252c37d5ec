/*
 * Stand-in for the game's native library behind TPHelper (a Robolectric shadow): the event sent
 * to the native side is logged, tag "native", as java2cppEventSend(id, value); it answers 0.
 */
package standin;

import com.game.TPHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TPHelper.class)
public class ShadowTPHelper {

    @Implementation
    public static int java2cppEventSend(int eventId, String value) {
        ShadowSNSGameHelperBase.log("java2cppEventSend", eventId, value);
        return 0;
    }
}
