/*
 * Robolectric tests of the Audio146430 screen: its title and sound list, options menu, service
 * binds, share text, per-row context menu, the AspectRatioImageView's measuring and the
 * interstitial helpers. The static helpers open the screen through launch, then reach into its
 * RecyclerView and into the latest dialog Robolectric recorded. launch registers both service
 * classes before the activity is set up and runs the host afterwards. TrackInfoTest reuses open,
 * launch and row lookups from here. Each test that opens the screen builds its own Host, so the
 * only state tests share is what Robolectric itself keeps, such as the latest dialog and toast.
 */
package com.cyrivel.sounds.cow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * An empty Intent is enough, since launch fills in its target class.
     */
    static Audio146430 open(Host host) {
        return open(host, new Intent());
    }

    /**
     * Returns only the activity and drops the controller; tests that need later lifecycle steps,
     * such as recreate, call launch instead.
     */
    static Audio146430 open(Host host, Intent intent) {
        return launch(host, Audio146430.class, intent).get();
    }

    /** Launches the screen as Android would, with the services that it binds. */
    static <T extends Audio146430> ActivityController<T> launch(Host host, Class<T> screenClass, Intent intent) {
        // Both services are registered before buildActivity, because setup() runs onCreate and
        // onStart, where the screen asks for its binds.
        host.bindable(SoundboardService.class, "com.cyrivel.sounds.cow.soundboard.action.START");
        host.bindable(AudioCacheService.class, "com.cyrivel.sounds.cow.AudioCache.action.START");
        // setClass makes the caller's intent, which may carry only extras, target screenClass,
        // with the application as the package context.
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), screenClass);
        // setup() runs create, start, postCreate, resume and visible in turn, so the list is laid
        // out when this returns.
        ActivityController<T> controller = Robolectric.buildActivity(screenClass, intent).setup();
        // The host runs only after setup, by which point the screen has made its bind requests;
        // callers assert only after this.
        host.run();
        return controller;
    }

    static View row(Activity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // index must be a row on screen; with three sounds, all three are bound after setup.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    static String sharedText(Activity screen) {
        // getNextStartedActivity takes the oldest started intent not yet read, so each call
        // consumes one share; a share must have been started first.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses the row and returns its context menu's dialog. */
    static Dialog contextMenu(Activity screen, int index) {
        // The long press raises the row's context menu as a dialog; idling the looper lets that
        // queued work finish before the latest dialog is read.
        row(screen, index).performLongClick();
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    static List<String> titles(Dialog menu) {
        // The cast requires the menu to be an AlertDialog with a list view.
        ListView items = ((android.app.AlertDialog) menu).getListView();
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter rather than from laid-out views, so items that are not
        // drawn are still counted.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    static void choose(Dialog menu, String title) {
        ListView items = ((android.app.AlertDialog) menu).getListView();
        // indexOf gives -1 for a title that is not listed, so the title must be one of the menu's
        // items.
        int position = titles(menu).indexOf(title);
        // The view comes from the adapter, and position doubles as the id, so the dialog's item
        // listener runs as it would for a tap.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        // Idling lets the chosen item's work, such as starting a share, finish before the caller
        // checks it.
        Host.idle();
    }

    @Test
    public void opensWithItsTitleAndTheSoundsListedAtOnce() {
        Audio146430 screen = open(new Host());
        assertEquals("Cow Sounds", screen.getSupportActionBar().getTitle());
        assertEquals("Moo", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText());
        assertEquals("Calf", ((TextView) row(screen, 2).findViewById(R.id.row_title)).getText());
        // Exactly three rows: Moo at 0, Calf at 2, and, as TrackInfoTest shows, Long Moo at 1.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertFalse(Playlist.isExpandable(screen));
        assertFalse(Audio146430_PlaylistManager.isLoading(screen));
    }

    @Test
    public void optionsMenuHoldsShareStopRepeatAndGoToCurrent() {
        Audio146430 screen = open(new Host());
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.share).isVisible());
        assertTrue(menu.findItem(R.id.stop).isVisible());
        // Refresh is absent from this menu altogether, not merely hidden.
        assertNull(menu.findItem(R.id.refresh));
        // Repeat is off when the screen opens.
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        // Each repeat mode chosen is the one checked when the menu is prepared again.
        for (int mode : new int[] {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off}) {
            shadowOf(screen).clickMenuItem(mode);
            // Clicking an item does not prepare the menu again, so the test calls
            // onPrepareOptionsMenu itself; the order ends on off, leaving the starting state.
            screen.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(mode).isChecked());
        }
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing played yet, going to the current sound reports the lack of one in a toast.
        assertEquals("There is no current sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStopBeforeTheServicesConnectReleasesTheirBinds() {
        Host host = new Host();
        host.bindable(SoundboardService.class, "com.cyrivel.sounds.cow.soundboard.action.START");
        host.bindable(AudioCacheService.class, "com.cyrivel.sounds.cow.AudioCache.action.START");
        // The activity is stopped without resume and before host.run, so neither service has run
        // when the stop comes.
        Robolectric.buildActivity(Audio146430.class).create().start().stop();
        // Two unbound connections, one for each registered service.
        assertEquals(2, shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getUnboundServiceConnections().size());
    }

    @Test
    public void shareDescribesTheCurrentSoundOrTheScreen() {
        Host host = new Host();
        Audio146430 screen = open(host);
        shadowOf(screen).clickMenuItem(R.id.share);
        // With no current sound, the shared text names the screen's title.
        assertEquals("Listening to Cow Sounds", sharedText(screen));
        // The current sound, once the player has forgotten its track.
        row(screen, 1).performClick();
        PlayerTest.context(host, screen, 18, 1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Long Moo", sharedText(screen));
    }

    @Test
    public void longPressOpensTheRowsContextMenuAndSharesItsSound() {
        Audio146430 screen = open(new Host());
        Dialog menu = contextMenu(screen, 2);
        // All four items appear in the default test environment, ringtone first.
        assertEquals("[Set as ringtone, Set as notification sound, Set as alarm sound, Share]",
                titles(menu).toString());
        choose(menu, "Share");
        // The context menu shares the pressed row's sound, Calf at row 2, even though nothing is
        // playing.
        assertEquals("Listening to Calf", sharedText(screen));
    }

    @Test
    public void ringtoneIsOfferedOnlyOnADeviceWithAPhone() {
        TelephonyManager phone = (TelephonyManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The phone type is set before the screen opens, so the screen sees a device without a
        // phone from the start.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Audio146430 screen = open(new Host());
        assertFalse(titles(contextMenu(screen, 0)).contains("Set as ringtone"));
    }

    @Test
    public void aspectRatioImageViewTakesItsDrawablesRatio() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // A 100 by 50 bitmap, a width-to-height ratio of 2:1.
        BitmapDrawable wide = new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        AspectRatioImageView byWidth = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width").build());
        byWidth.setImageDrawable(wide);
        // Width is fixed at 200 (EXACTLY), so matching by width gives a height of 200 * 50 / 100 =
        // 100.
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(100, byWidth.getMeasuredHeight());
        AspectRatioImageView fitted = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width|height").build());
        fitted.setImageDrawable(wide);
        // With both limits, fitting by width would give 300 by 150, over the 100 height limit, so
        // height caps at 100 and width follows as 100 * 2 = 200.
        fitted.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        assertEquals(200, fitted.getMeasuredWidth());
        assertEquals(100, fitted.getMeasuredHeight());
    }

    @Test
    public void interstitialHelpersNameTheirProvidersAndShowNothing() {
        InterstitialHelperBase none = new NullInterstitialHelper();
        InterstitialHelperBase appBrain = new AppBrainInterstitialHelper();
        assertEquals("null", none.getProviderName());
        assertEquals("appbrain", appBrain.getProviderName());
        // Because || short-circuits, the assertion passes only if appBrain returns false and none
        // is then called and also returns false.
        assertFalse(appBrain.showInterstitial(null) || none.showInterstitial(null));
    }
}
