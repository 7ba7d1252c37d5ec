/*
 * Stand-in for the game's native library behind SNSJNIHelper (a Robolectric shadow): the request
 * hash is the identity (the input comes back) and there is no DES key (null), so the game's
 * hidden payout file cannot be decoded.
 */
package standin;

import com.game.utils.SNSJNIHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SNSJNIHelper.class)
public class ShadowSNSJNIHelper {

    @Implementation
    public String getHashOfString(String s) {
        return s;
    }

    @Implementation
    public byte[] getDESKeyString() {
        return null;
    }
}
