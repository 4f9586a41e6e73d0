package com.dranelix.LaguRadjaOffline;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Tells Host which recorded service intents are binds, which a device does not start. */
@Implements(className = "android.app.ContextImpl")
public class HostContextImpl extends ShadowContextImpl {
    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Host.bound(intent);
        return super.bindService(intent, connection, flags);
    }
}
