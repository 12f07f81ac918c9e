package com.pelsavio.mars.marssdk.xdr;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelsavio.mars.marssdk.scan.ScanEngine;
import com.pelsavio.tmmssuite.background.work.ScanTestSupport;
import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/** Package added/removed broadcasts reach the running scan engine as xDR behaviour events. */
@RunWith(RobolectricTestRunner.class)
public class AppMonitorReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ScanTestSupport.install(app, "com.pelsavio.test.clean1");
        ScanTestSupport.startEngine(app);
    }

    @After
    public void tearDown() {
        ScanAgent.stopRealtimeMonitor();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void appMonitorReceiverSendsXdrEvents() throws Exception {
        AppMonitorReceiver receiver = new AppMonitorReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.pelsavio.test.new")));
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.pelsavio.test.old")));
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.pelsavio.test.x")));
        Field field = ScanEngine.class.getDeclaredField("events");
        field.setAccessible(true);
        List<Bundle> events = (List<Bundle>) field.get(ScanEngine.getInstance());
        assertEquals(2, events.size());
        assertEquals("INSTALL", events.get(0).getBundle("EVENT").getString("TYPE"));
        assertEquals("com.pelsavio.test.new", events.get(0).getBundle("TARGET").getString("PACKAGE_NAME"));
        assertEquals("SYSTEM", events.get(0).getBundle("SOURCE").getString("TYPE"));
        assertEquals("UNINSTALL", events.get(1).getBundle("EVENT").getString("TYPE"));
        assertEquals("com.pelsavio.test.old", events.get(1).getBundle("TARGET").getString("PACKAGE_NAME"));
    }
}
