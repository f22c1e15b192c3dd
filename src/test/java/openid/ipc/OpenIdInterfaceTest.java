/*
 * Tests the proxy that OpenIdInterface.OpenIdStub.asInterface returns, against an in-process
 * Binder that checks the interface token and joins the three strings it reads with slashes. The
 * expected id shows that queryOpenId sends its arguments in order and reads back the reply string.
 * A null Binder must give null.
 */
package openid.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenIdInterfaceTest {

    /** A remote OpenID service: answers transaction 1 with an id made from the arguments it reads. */
    static class RemoteOpenId extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Any other transaction code gets false, so only queryOpenId's transaction is
            // answered.
            if (code != IBinder.FIRST_CALL_TRANSACTION) return false;
            data.enforceInterface("com.heytap.openid.IOpenID");
            String id = data.readString() + "/" + data.readString() + "/" + data.readString();
            reply.writeNoException();
            reply.writeString(id);
            return true;
        }
    }

    @Test
    public void queryOpenIdReturnsTheIdTheServiceWritesBack() throws Exception {
        OpenIdInterface openId = OpenIdInterface.OpenIdStub.asInterface(new RemoteOpenId());
        assertEquals("com.game/com.game.pkg/app-1", openId.queryOpenId("com.game", "com.game.pkg", "app-1"));
    }

    @Test
    public void nullBinderGivesNoInterface() {
        assertNull(OpenIdInterface.OpenIdStub.asInterface(null));
    }
}
