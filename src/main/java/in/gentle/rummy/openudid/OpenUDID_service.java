package in.gentle.rummy.openudid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public class OpenUDID_service extends Service
{
    @Override
    public IBinder onBind(final Intent intent)
    {
        // return a binder that answers with the OpenUDID stored in the shared preferences
        return new Binder()
        {
            @Override
            public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
            {
                // read and return OpenUDID in the pref
                final SharedPreferences preferences = getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
                // The reply echoes the request's first int, then the stored id, which is null when
                // none is saved. Callers must read in that order.
                reply.writeInt(data.readInt());
                reply.writeString(preferences.getString("openudid", null));
                return true;
            }
        };
    }
}
