/*
 * Robolectric UI tests for the Audio221883 track list and its link to AudioService. They cover
 * opening the screen from the launcher, starting tracks from list rows, the playback controls and
 * seek bar, and the shuffle and repeat modes surviving a restart of the screen. They also cover
 * refreshing the list from its feed and each context menu action: track info, setting a sound, and
 * sharing. setUp makes one Host per test and opens the activity, and the helpers read views, lay
 * out the list so rows exist, and idle after each click.
 */
package com.ralsator.souratalkahfyasserdosari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private Host host;
    private ActivityController<Audio221883> controller;
    private Audio221883 activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        open();
    }

    /**
     * setup() takes the activity through create, start and resume, and the idle lets work started
     * by resume settle; reopening after destroy acts as a restart.
     */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio221883.class).setup();
        activity = controller.get();
        host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.recycler);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.idle();
    }

    /**
     * Playback state is read from the service the Host holds, not from the views.
     */
    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void theLauncherOpensTheAudioScreenWhichListsTheTracks() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = (ListView) launcher.findViewById(R.id.screens);
        // Only the started intent is checked here; the list assertions below use the activity
        // already opened in setUp.
        shadowOf(screens).performItemClick(0);
        assertEquals(Audio221883.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        assertEquals(5, list().getAdapter().getCount());
        assertEquals("Al-Kahf, verses 1 to 10", ((TextView) list().getAdapter().getView(0, null, list())).getText().toString());
        assertEquals("No track selected", text(R.id.track_title));
    }

    /**
     * A ListView has no child views until it is measured and laid out, so this gives it an exact
     * 480 by 800 frame first. Idling the main looper beforehand applies pending adapter updates.
     * The child index is the position minus the first visible position, so this works only for
     * rows on screen.
     */
    private View row(int position) throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 800);
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollowPlayback() throws Exception {
        // Clicking the row for index 1 starts that track and turns the play button into pause.
        row(1).performClick();
        host.idle();
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Al-Kahf, verses 11 to 30", text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The seek bar range is the track length in milliseconds, shown as "1:00".
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        // After 5000 ms the time reads "0:05" and the bar sits at 5 whole seconds.
        host.advance(5000);
        assertEquals("0:05", text(R.id.time_current));
        assertEquals(5, seekBar.getProgress() / 1000);

        // fromUser is true, which makes the change a seek: 30000 ms becomes 30 s in the service
        // and "0:30" on screen.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.idle();
        assertEquals(30, service().getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time view changes visibility within 500 ms, so it blinks
        // rather than staying shown.
        int visibility = activity.findViewById(R.id.time_current).getVisibility();
        host.advance(500);
        assertNotEquals(visibility, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Next and previous step the service's track index from 1 to 2 and back to 1.
        click(R.id.next);
        assertEquals(2, service().trackIndex);
        click(R.id.prev);
        assertEquals(1, service().trackIndex);

        // Stop from the menu resets both the time text and the seek bar to zero.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() throws Exception {
        row(0).performClick();
        host.idle();
        // Each button press shows a toast. In a fresh Host the first repeat press gives ONE_TRACK
        // and the second gives ALL_TRACKS.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        Menu menu = shadowOf(activity).getOptionsMenu();
        // Menu check marks are only refreshed in onPrepareOptionsMenu, so it is called before
        // reading them.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        host.idle();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // The modes are still set after the activity is destroyed and rebuilt on the same Host, so
        // they are not held in the activity.
        controller.pause().stop().destroy();
        host.idle();
        open();
        Menu reopened = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(reopened);
        assertTrue(reopened.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(reopened.findItem(R.id.shuffle_mode_on).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        host.idle();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    @Test
    public void refreshExpandsTheListAgainFromItsFeed() throws Exception {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);
        // Clearing the current playlist makes the refresh rebuild it from the feed.
        Audio221883_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item shows its expanded action view while loading and collapses once idle
        // has let the load finish with status SAVED.
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(LoadStatus.SAVED, Audio221883_PlaylistManager.readStatus(activity));
        assertEquals(5, Audio221883_PlaylistManager.getCurrentPlaylist().getCount());
        assertEquals(5, list().getAdapter().getCount());
    }

    /**
     * Builds the track context menu for a row and finds an item by its localized title. It returns
     * null when the item is not offered.
     */
    private MenuItem contextItem(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) return menu.getItem(i);
        }
        return null;
    }

    private String trackInfo(int position) throws Exception {
        activity.onContextItemSelected(contextItem(position, R.string.audio_context_menu_track_info));
        host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        // Only visible views are read, each followed by '|', so a hidden field leaves no empty
        // slot in the result.
        for (int id : new int[] { R.id.title_text, R.id.shoutcast_text, R.id.description_text }) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) shown.append(view.getText()).append('|');
        }
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it, unlike Android.
        activity.removeDialog(2);
        return shown.toString();
    }

    @Test
    public void trackInfoShowsTheTrackAndForALiveStreamItsStatus() throws Exception {
        // A plain track shows title and description. The live item at position 2 adds a heading
        // and a stream status block, of which only the start and end are checked, so the listener
        // count is not.
        assertEquals("Al-Kahf, verses 1 to 10|The opening verses of the surah.|", trackInfo(0));
        assertEquals("Al-Kahf, verses 11 to 30|The sleepers of the cave.|", trackInfo(1));
        String live = trackInfo(2);
        assertTrue(live, live.startsWith("Live recitation\n\nAl-Kahf, verses 1 to 10|Stream is online\nListeners: "));
        assertTrue(live, live.contains("Max listeners: 32\nBitrate: 64 kbps|The live stream of the recitation.|"));
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationOrAlarmSoundOnceAllowed() throws Exception {
        // While write-settings access is denied, confirming the ringtone dialog sends the user to
        // the system screen for managing that access.
        android.app.AppOpsManager appOps = (android.app.AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                activity.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        activity.onContextItemSelected(contextItem(0, R.string.audio_context_menu_ringtone));
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                activity.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        // After access is allowed and the settings result comes back, the activity asks for
        // storage permission with request code 1. Granting it lets the ringtone be set.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        String[] storage = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(storage);
        activity.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        host.idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // With both grants in place, the alarm sound is set without prompting.
        activity.onContextItemSelected(contextItem(1, R.string.audio_context_menu_alarm_sound));
        host.idle();
        android.net.Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
        try (java.io.InputStream copied = activity.getContentResolver().openInputStream(alarm)) {
            // The copied content is 44 + 3 * 8000 = 24044 bytes long, measured with available() on
            // the opened stream.
            assertEquals(44 + 3 * 8000, copied.available());
        }

        // A live stream is refused with a toast, and the notification sound stays unset.
        activity.onContextItemSelected(contextItem(2, R.string.audio_context_menu_notification_sound));
        host.idle();
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // On a device without a phone, the ringtone item is not offered at all.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(0, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
        // Sharing a track from the context menu sends its title and URL. Sharing from the menu
        // while a track plays sends only "Listening to" and the title.
        activity.onContextItemSelected(contextItem(1, R.string.audio_context_menu_share));
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Al-Kahf, verses 11 to 30 http://localhost:8931/audio/al_kahf_11-30.wav",
                shared.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        host.idle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Al-Kahf, verses 1 to 10", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
