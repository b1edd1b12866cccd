/*
 * Resolves the service for the IAdasBinderInterface action in this package to
 * AdasRemoteSettingService, then calls its binder directly. It checks that each vehicle signal
 * setter sends one signal broadcast carrying its value under its own extra.
 */
package com.drarilio.adas.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.drarilio.ts.IAdasBinderInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdasRemoteSettingServiceTest {

    @Test
    public void eachVehicleSignalIsBroadcastWithItsExtra() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.drarilio.ts.IAdasBinderInterface").setPackage(app.getPackageName());
        assertEquals(AdasRemoteSettingService.class.getName(),
                app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        // asInterface on a binder from the same process returns the local object, so each call
        // runs synchronously and its broadcast is recorded before the list is read.
        IAdasBinderInterface signals = IAdasBinderInterface.Stub.asInterface(
                Robolectric.buildService(AdasRemoteSettingService.class, bind).create().get().onBind(bind));
        signals.setCorneringLight(1);
        signals.setBackSignal(0);
        signals.setHeadLight(2);
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.drarilio.ts.signal".equals(i.getAction())).collect(Collectors.toList());
        // The broadcasts follow the call order, and -1 as the default would show a missing extra.
        assertEquals(3, sent.size());
        assertEquals(1, sent.get(0).getIntExtra("corneringLight", -1));
        assertEquals(0, sent.get(1).getIntExtra("backSignal", -1));
        assertEquals(2, sent.get(2).getIntExtra("headLight", -1));
    }
}
