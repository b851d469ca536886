/*
 * Checks that choosing a sound from the screen's set-as menu copies it to shared storage,
 * registers it in MediaStore and makes it the default ringtone, notification or alarm sound. It
 * also checks how each refusal or missing right is handled. setUp() marks external storage as
 * mounted and collects the service's RINGTONE_SET and ERROR broadcasts in heard. Each test grants
 * or withholds the write-settings app-op and the storage permission, drives the menu with setAs(),
 * answers dialogs and permission requests, and runs the host. soundOf() confirms a result from the
 * new default's MediaStore row, its type flag and its byte count compared with the bundled asset.
 */
package com.cyrivel.sounds.cow;

import static com.cyrivel.sounds.cow.ScreenTest.choose;
import static com.cyrivel.sounds.cow.ScreenTest.contextMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix for the service's broadcast actions and for its ERROR_MESSAGE extra.
     */
    private static final String SERVICE = "com.cyrivel.sounds.cow.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Filled by Host.listen in setUp. An empty list means no request reached the service.
     */
    private List<Intent> heard;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        heard = Host.listen(SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
    }

    private void grant(String permission) {
        // WRITE_SETTINGS is not a runtime permission, so it is granted through the WRITE_SETTINGS
        // app-op. Every other permission goes through the shadow application.
        if (permission.equals(Manifest.permission.WRITE_SETTINGS)) {
            writeSettings(AppOpsManager.MODE_ALLOWED);
        } else {
            shadowOf(app).grantPermissions(permission);
        }
    }

    /** The system's answer to whether the app may change system settings. */
    private void writeSettings(int mode) {
        // Sets the op for this app's uid and package. MODE_ERRORED withholds the right and
        // MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        Host.idle();
    }

    /** The user's answer to the system's permission request. */
    private static void answer(Audio146430 screen, int result) {
        // Takes the system's permission request off the queue and replies RESULT_OK, echoing the
        // requested names. The results array holds a single entry, which matches the one
        // permission these tests ask for.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    /** The sound that the default of that type plays: its MediaStore row and its bytes. */
    private String soundOf(int type) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        String path;
        try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
            row.moveToFirst();
            // The path is the relative folder followed by the file name. For example, "Ringtones/"
            // plus "long_moo.wav" gives "Ringtones/long_moo.wav".
            path = row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    + row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
            // The row's flag for that type (IS_RINGTONE, IS_ALARM or IS_NOTIFICATION) must be 1.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(type == RingtoneManager.TYPE_RINGTONE
                    ? MediaStore.Audio.Media.IS_RINGTONE : type == RingtoneManager.TYPE_ALARM
                    ? MediaStore.Audio.Media.IS_ALARM : MediaStore.Audio.Media.IS_NOTIFICATION)));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri);
             InputStream asset = app.getAssets().open("Audio146430/" + Uri.parse(path).getLastPathSegment())) {
            // The stored copy must report the same available byte count as the asset with the same
            // file name under Audio146430/.
            assertEquals(asset.available(), in.available());
        }
        return path;
    }

    private void setAs(Audio146430 screen, int group, int index) {
        PlayerTest.context(host, screen, group, index);
    }

    @Test
    public void aChosenSoundIsCopiedAddedToMediaStoreAndMadeTheDefaultRingtone() throws Exception {
        grant(Manifest.permission.WRITE_SETTINGS);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio146430 screen = ScreenTest.open(host);
        choose(contextMenu(screen, 1), "Set as ringtone");
        host.run();
        assertTrue(heard.get(0).getAction().endsWith("RINGTONE_SET"));
        assertEquals("Ringtones/long_moo.wav", soundOf(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void withoutTheSettingsRightTheSystemPageIsOpenedAndTheRequestResumed() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio146430 screen = ScreenTest.open(host);
        setAs(screen, 2, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent page = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        assertEquals("package:com.cyrivel.sounds.cow", page.getDataString());
        grant(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen).receiveResult(page, 0, null);
        host.run();
        assertEquals("Notifications/moo.wav", soundOf(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aRefusedOrCancelledSettingsRequestIsForgotten() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio146430 screen = ScreenTest.open(host);
        setAs(screen, 3, 0);
        press(DialogInterface.BUTTON_NEGATIVE);
        setAs(screen, 3, 0);
        ShadowDialog.getLatestDialog().cancel();
        Host.idle();
        grant(Manifest.permission.WRITE_SETTINGS);
        screen.onActivityResult(50, 0, null);
        host.run();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void withoutTheStoragePermissionItIsAskedForWithItsRationaleWhenDue() throws Exception {
        grant(Manifest.permission.WRITE_SETTINGS);
        Audio146430 screen = ScreenTest.open(host);
        setAs(screen, 3, 2);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        answer(screen, PackageManager.PERMISSION_DENIED);
        host.run();
        assertTrue(heard.isEmpty());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        setAs(screen, 3, 2);
        assertEquals("To set a sound, this app needs to save the sound to storage.",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        answer(screen, PackageManager.PERMISSION_GRANTED);
        host.run();
        assertEquals("Alarms/calf.wav", soundOf(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void eachKindLandsInItsOwnFolderAndDefault() throws Exception {
        grant(Manifest.permission.WRITE_SETTINGS);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio146430 screen = ScreenTest.open(host);
        for (int group = 1; group <= 3; group++) {
            setAs(screen, group, group - 1);
        }
        assertEquals(3, heard.size());
        assertEquals("Ringtones/moo.wav", soundOf(RingtoneManager.TYPE_RINGTONE));
        assertEquals("Notifications/long_moo.wav", soundOf(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Alarms/calf.wav", soundOf(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusalsAreToldAsToasts() {
        grant(Manifest.permission.WRITE_SETTINGS);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Playlist held = PlayerTest.sounds("Moo", "Radio");
        held.items.get(1).type = TrackType.LIVE_STREAM;
        held.items.get(1).url = "http://localhost:1/stream";
        host.bindable(SoundboardService.class, PlayerTest.START).setPlaylist(held);
        Audio146430 screen = ScreenTest.open(host);
        setAs(screen, 2, 1);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        setAs(screen, 2, 9);
        assertEquals("Could not get the selected sound", ShadowToast.getTextOfLatestToast());
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(TELEPHONY))
                .setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        setAs(screen, 1, 0);
        assertEquals("A ringtone cannot be set on a device without a phone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setAs(screen, 3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio146430 waiting = Robolectric.buildActivity(PlaylistManagerTest.ExpandableScreen.class).setup().get();
        setAs(waiting, 2, 0);
        assertEquals("There is no list of sounds", ShadowToast.getTextOfLatestToast());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void aSoundThatCannotBeCopiedIsReportedWithTheReason() {
        grant(Manifest.permission.WRITE_SETTINGS);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Playlist held = PlayerTest.sounds("Gone");
        held.items.get(0).type = TrackType.LOCAL_FILE;
        held.items.get(0).url = "/nowhere/gone.wav";
        host.bindable(SoundboardService.class, PlayerTest.START).setPlaylist(held);
        Audio146430 screen = ScreenTest.open(host);
        setAs(screen, 1, 0);
        assertTrue(heard.get(0).getAction().endsWith("ERROR"));
        assertTrue(heard.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE").contains("/nowhere/gone.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private static final String TELEPHONY = android.content.Context.TELEPHONY_SERVICE;
}
