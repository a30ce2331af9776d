/*
 * Drives the hub side of the app: the VirtualHubActivity settings screen, the boot receiver
 * AppReceiver and UploadDataService. Each test sets the login and run-as-service preferences
 * first, because those decide whether the service starts. One cycle of the service is then run
 * with the inherited runCycle. The checks read what reached the server through backend.hub, and
 * they also look at the local asset table, toasts and Common's log list. hubDevice runs before
 * every test.
 */
package com.melretia;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lelibrary.androidlelibrary.model.SqLiteAssetModel;
import com.melretia.common.preferences;
import com.jalnoria.main.R;
import com.melretia.main.AppReceiver;
import com.melretia.main.Common;
import com.melretia.main.VirtualHubActivity;
import com.melretia.services.UploadDataService;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VirtualHubTest extends AppTest {

    /**
     * Runs before each test, so every test starts with the inherited hubDevice setup already done.
     */
    @Before
    public void bluetoothOn() throws Exception {
        hubDevice();
    }

    @Test
    public void applyAndSaveRunsACycleThatUploadsTheCoolersData() throws Exception {
        // The login flag is set before the activity is built, so the screen sees a logged-in hub.
        preferences.setIsLogin(context(), true);
        VirtualHubActivity hub = Robolectric.buildActivity(VirtualHubActivity.class).setup().get();
        ((CheckBox) hub.findViewById(R.id.chk_runservice)).setChecked(true);
        ((EditText) hub.findViewById(R.id.edt_servicefrequency)).setText("30");
        // Apply-and-save stores the frequency and starts UploadDataService; the next two checks
        // read both effects.
        hub.findViewById(R.id.btn_applyandsave).performClick();
        assertEquals(30, preferences.getServiceFrequency(context()));
        // Robolectric removes the intent it returns, so the service is started below with the same
        // intent the activity sent.
        Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadDataService.class.getName(), started.getComponent().getClassName());

        // create and then startCommand(flags 0, startId 1) are the calls the system would make, in
        // that order, before the cycle runs.
        Robolectric.buildService(UploadDataService.class, started).create().startCommand(0, 1);
        runCycle();

        // Each count below is what a single cycle sent to the backend; a second cycle would add to
        // these lists.
        assertEquals(1, backend.hub.hubInfo.size());
        assertEquals(2, backend.hub.pings.size());
        assertEquals(1, backend.hub.deviceData.size());
        assertEquals(3 * 7, backend.hub.deviceData.get(0).length);
        assertEquals(1, backend.hub.pictures.size());
        assertTrue(backend.hub.commandResults.stream().anyMatch(r -> r.get("smartDeviceCommandId").getAsInt() == 501 && r.get("isSuccess").getAsBoolean()));
        assertTrue(((TextView) hub.findViewById(R.id.virtualHub_status)).getText().toString().endsWith("Waiting for next execution"));
        assertEquals(2, ((android.widget.ListView) hub.findViewById(R.id.main_activity_hubList)).getAdapter().getCount());

        hub.findViewById(R.id.btn_dbbackup).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DB Backup successfully on => "));
        // The toast's prefix "DB Backup successfully on => " is 29 characters long, so
        // substring(29) leaves the backup file's path. The check then requires that the file is
        // not empty.
        assertTrue(new java.io.File(ShadowToast.getTextOfLatestToast().substring(29)).length() > 0);
    }

    @Test
    public void theDeviceListExchangeKeepsWhitelistCommandsAndTime() throws Exception {
        preferences.setIsLogin(context(), true);
        // Both flags are set so that the service's cycle runs as it does for a logged-in hub.
        preferences.setRunAsService(context(), true);
        // A second command whose id (0x63) the hub's device knows nothing of.
        JsonObject unknown = new JsonObject();
        unknown.addProperty("id", 502);
        unknown.addProperty("mac", "24DA11000001");
        unknown.addProperty("bytes", "6301");
        backend.data().getAsJsonArray("remoteCommands").add(unknown);
        // Built without an intent, unlike the first test; the flags set above are enough for the
        // cycle.
        Robolectric.buildService(UploadDataService.class).create().startCommand(0, 1);
        runCycle();
        // The asset rows were written by the cycle's device-list exchange, so the MAC, password
        // and asset id 9001 come from the backend's reply.
        List<SqLiteAssetModel> assets = new SqLiteAssetModel().list(context());
        assertTrue(assets.stream().anyMatch(a -> "24DA11000001".equals(a.getMacAddress()) && "cooler1".equals(a.getPassword()) && a.getAssetId() == 9001));
        // The remote command was kept and run: its result reached the server, once.
        assertEquals(1, backend.hub.commandResults.stream().filter(r -> r.get("smartDeviceCommandId").getAsInt() == 501).count());
        // The unknown one failed, and the visit went on.
        assertTrue(backend.hub.commandResults.stream().anyMatch(r -> r.get("smartDeviceCommandId").getAsInt() == 502 && !r.get("isSuccess").getAsBoolean()));
        // The cycle's clock-setting step is checked through Common's log list, not through the
        // server.
        assertTrue(Common.getLogList().stream().anyMatch(m -> m.getMessage().contains("Set Clock: 1")));
    }

    @Test
    public void anEmptyFrequencyIsRefused() {
        // No login flag is set here; the empty field is refused before any service could start.
        VirtualHubActivity hub = Robolectric.buildActivity(VirtualHubActivity.class).setup().get();
        ((EditText) hub.findViewById(R.id.edt_servicefrequency)).setText("");
        hub.findViewById(R.id.btn_applyandsave).performClick();
        assertEquals("Please fill service frequency value.", ShadowToast.getTextOfLatestToast());
        // assertNull shows that nothing was started after the refusal.
        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void startUpStartsTheServiceOnlyForALoggedInRunAsServiceHub() {
        preferences.setIsLogin(context(), true);
        preferences.setRunAsService(context(), true);
        // A boot broadcast with both flags on starts the service.
        new AppReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(UploadDataService.class.getName(), shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context(), UploadDataService.class);
        // Registers the service as running with the shadow ActivityManager, so any query of
        // running services made during the second broadcast finds it.
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        preferences.setIsLogin(context(), false);
        new AppReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Once logged out, the same broadcast stops the running service and starts nothing.
        assertEquals(UploadDataService.class.getName(), shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
