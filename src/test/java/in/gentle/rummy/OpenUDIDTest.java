/*
 * Tests OpenUDID_manager.sync and OpenUDID_service. With no other provider, sync stores a
 * 16-character lowercase hex id in the "openudid_prefs" preferences under "openudid", and a second
 * sync keeps it. The service's binder echoes the caller's int and then writes the stored id. When
 * another package registers a service for OpenUDID_manager.ACTION, sync stores the id that service
 * returns instead of making one.
 */
package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import in.gentle.rummy.openudid.OpenUDID_manager;
import in.gentle.rummy.openudid.OpenUDID_service;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OpenUDIDTest extends LaunchedApp {

    /**
     * Reads the stored value directly, giving null when nothing has been saved.
     */
    private String stored() {
        return rummy.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).getString("openudid", null);
    }

    @Test
    public void aFirstSyncStoresAnIdThatLastsAndTheServiceServesIt() throws Exception {
        OpenUDID_manager.sync(rummy);
        idle();
        String id = stored();
        assertTrue(id.matches("[0-9a-f]{16}"));
        assertTrue(OpenUDID_manager.isInitialized());
        // A second sync must not replace the id it already stored.
        OpenUDID_manager.sync(rummy);
        idle();
        assertEquals(id, stored());

        // The service is built directly and bound with the manager's action, with no real binding
        // involved.
        IBinder binder = Robolectric.buildService(OpenUDID_service.class).create().get()
                .onBind(new Intent(OpenUDID_manager.ACTION));
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The transaction protocol is: the caller writes an int, and the reply holds that int
        // followed by the id string; each parcel is rewound with setDataPosition(0) before it is
        // read.
        data.writeInt(1234);
        data.setDataPosition(0);
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        reply.setDataPosition(0);
        assertEquals(1234, reply.readInt());
        assertEquals(id, reply.readString());
    }

    @Test
    public void theIdThatAnotherAppServesIsTaken() {
        ComponentName other = new ComponentName("org.other.game", "org.other.game.UdidService");
        // Registering the service and an intent filter for ACTION lets the package manager find
        // it, and the next call makes bindService hand back the binder below.
        shadowOf(rummy.getPackageManager()).addServiceIfNotPresent(other);
        shadowOf(rummy.getPackageManager()).addIntentFilterForService(other, new IntentFilter(OpenUDID_manager.ACTION));
        shadowOf(rummy.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(OpenUDID_manager.ACTION).setComponent(other), other, new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        // Answers in the same shape as OpenUDID_service: the echoed int, then a
                        // fixed id.
                        reply.writeInt(data.readInt());
                        reply.writeString("00aa11bb22cc33dd");
                        return true;
                    }
                });
        OpenUDID_manager.sync(rummy);
        idle();
        // The stored id is the other app's value rather than a freshly generated one.
        assertEquals("00aa11bb22cc33dd", stored());
    }
}
