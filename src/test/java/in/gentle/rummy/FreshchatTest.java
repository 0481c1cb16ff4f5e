/*
 * Checks that identifying a new Freshchat user stores a restore id, tells Lua once, and that a
 * later setChatType for the same user reuses it.
 */
package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.freshchat.consumer.sdk.Freshchat;

import java.util.Collections;

import org.junit.Test;

public class FreshchatTest extends LaunchedApp {

    @Test
    public void aNewUserGetsARestoreIdThatTheNextIdentifyReuses() {
        FreshchatAPI.setChatType("u42");
        FreshchatAPI.upDateUserInfo("Ann", "u42", "ann@example.com", "9800000000", "+91", "{\"level\":\"3\"}");
        idle();
        // The restore id is kept under FreshChatId_ followed by the user id given to setChatType.
        String restoreId = SharedPreferencesUtil.getString(rummy, "FreshChatId_u42", "");
        assertFalse(restoreId.isEmpty());
        assertEquals(Collections.singletonList(restoreId), events("FRESCHAT_ID"));

        FreshchatAPI.setChatType("u42");
        idle();
        assertEquals(restoreId, Freshchat.getInstance(rummy).getUser().getRestoreId());
        // Reusing the stored id must not raise a second FRESCHAT_ID event.
        assertEquals(1, events("FRESCHAT_ID").size());
    }
}
