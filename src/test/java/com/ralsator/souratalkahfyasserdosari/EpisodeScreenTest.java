/*
 * Tests the Podcast27426_Episode detail screen, reached from the Podcast27426 list. setUp opens
 * the list, clicks episode index 1 and opens the screen with the intent that click started. The
 * tests cover the details shown, streaming playback and its controls, and the playback position
 * kept per episode. They also cover download mode through AudioCacheService, download and cancel
 * from the context menu, and the share, go-to-current-track and preferences menu items. reopen
 * destroys the screen and builds it again from a TRACK_INDEX extra alone.
 */
package com.ralsator.souratalkahfyasserdosari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    private static final String EPISODE_2 = "http://localhost:8931/audio/episode_2.wav";

    private Host host;
    private ActivityController<Podcast27426_Episode> controller;
    private Podcast27426_Episode activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ActivityController<Podcast27426> list = Robolectric.buildActivity(Podcast27426.class).setup();
        host.idle();
        ListView episodes = (ListView) list.get().findViewById(R.id.recycler);
        // The list holds 3 episodes, and the click is made on the view built for index 1.
        assertEquals(3, episodes.getAdapter().getCount());
        episodes.getAdapter().getView(1, null, episodes).performClick();
        Intent opened = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Podcast27426_Episode.class.getName(), opened.getComponent().getClassName());
        open(opened);
    }

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Podcast27426_Episode.class, intent).setup();
        activity = controller.get();
        host.idle();
    }

    /** Closes the screen and opens it again on the given episode. */
    private void reopen(int track) throws Exception {
        controller.pause().stop().destroy();
        host.idle();
        open(new Intent(host.app, Podcast27426_Episode.class).putExtra("TRACK_INDEX", track));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * The context menu is built for the play button, and the item is matched by its localized
     * title. It returns null when the item is absent.
     */
    private MenuItem contextItem(int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.findViewById(R.id.play), null);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) return menu.getItem(i);
        }
        return null;
    }

    @Test
    public void theListOpensAnEpisodeThatShowsItsDetails() {
        assertEquals("Episode 2", text(R.id.title_text));
        // The track text is the 1-based index over the episode count.
        assertEquals("2 of 3", text(R.id.track_text));
        assertTrue(text(R.id.date_text), text(R.id.date_text).contains("2024"));
        assertEquals("Tafsir of Al-Kahf, part 2.", text(R.id.description_text));
        // The total time is shown before anything plays.
        assertEquals("0:03", text(R.id.time_total));
    }

    @Test
    public void playStreamsTheEpisodeAndTheControlsWorkAndItsPositionIsKept() throws Exception {
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        // The default play mode streams the remote URL rather than playing a local file.
        assertTrue(service().isStreaming());
        assertEquals(EPISODE_2, service().getCurrentItem().url);
        assertEquals("Playing", text(R.id.status_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        host.advance(2000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals("Paused", text(R.id.status_text));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // After 2000 ms of playback the paused bar sits at 2 whole seconds.
        assertEquals(2, seekBar.getProgress() / 1000);

        shadowOf(activity).clickMenuItem(R.id.rewind);
        host.idle();
        assertEquals(0, service().getPosition() / 1000);
        // Rewind goes back to 0 s. Seeking to 2500 ms reads as 2 s, because 2500 / 1000 = 2.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        host.idle();
        assertEquals(2, service().getPosition() / 1000);

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(AudioService.State.Stopped, service().getState());
        // The 2500 ms position survives both stop and a rebuilt screen, so it is kept per episode.
        reopen(1);
        assertEquals(2500, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void inDownloadModePlayDownloadsThenPlaysTheDownloadedCopy() throws Exception {
        // Reopening makes the screen read the new default play mode.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(PodcastPreferences.PREF_KEY_DEFAULT_PLAY_MODE, PlayerType.DOWNLOAD.name()).commit();
        reopen(1);

        // Before idle the download is still running, so the cancel item is offered.
        activity.findViewById(R.id.play).performClick();
        assertNotNull(contextItem(R.string.audio_context_menu_cancel_download));
        host.idle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached(EPISODE_2));
        assertEquals("Downloaded", text(R.id.status_text));
        assertEquals(View.GONE, activity.findViewById(R.id.download_progress).getVisibility());
        // Downloading does not start playback. The next play uses the local copy.
        assertFalse(service().isPlaying());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        assertTrue(service().isPlayingLocal());
        assertEquals("Downloaded", text(R.id.status_text));

        activity.onContextItemSelected(contextItem(R.string.audio_context_menu_delete));
        host.idle();
        assertFalse(cache.isCached(EPISODE_2));
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadEndingWhileAnotherEpisodePlaysKeepsThisOnesPositionAndOffersDelete() throws Exception {
        // Episode 1 plays while episode 2 is seeked to 2500 ms and downloaded. The cache keeps
        // that 2500 ms for episode 2, and the delete item becomes visible.
        reopen(0);
        click(R.id.play);
        host.advance(1000);
        reopen(1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        shadowOf(activity).clickMenuItem(R.id.download);
        host.idle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached(EPISODE_2));
        assertEquals(2500, cache.getProgress(EPISODE_2));
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void anEpisodeShownWhileThePlayerRestsOrIsOnAnotherKeepsItsOwnState() throws Exception {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        // A new intent for the same episode keeps its position.
        controller.newIntent(new Intent(host.app, Podcast27426_Episode.class).putExtra("TRACK_INDEX", 1));
        host.idle();
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.play);
        click(R.id.pause);
        // After switching to episode 1, its status is empty because the paused state belongs to
        // episode 2.
        controller.newIntent(new Intent(host.app, Podcast27426_Episode.class).putExtra("TRACK_INDEX", 0));
        host.idle();
        assertEquals("Episode 1", text(R.id.title_text));
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void downloadAndPlayFromTheContextMenuPlaysOnceTheDownloadEnds() throws Exception {
        // The context item downloads first and then plays the local copy.
        activity.onContextItemSelected(contextItem(R.string.audio_context_menu_download_and_play));
        host.idle();
        assertTrue(host.service(AudioCacheService.class).isCached(EPISODE_2));
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(EPISODE_2, service().getCurrentItem().url);
        assertTrue(service().isPlayingLocal());
    }

    @Test
    public void theContextMenuCancelsADownload() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(PodcastPreferences.PREF_KEY_DEFAULT_PLAY_MODE, PlayerType.DOWNLOAD.name()).commit();
        reopen(1);
        // Cancelling before idle leaves no file and shows "Download cancelled".
        activity.findViewById(R.id.play).performClick();
        activity.onContextItemSelected(contextItem(R.string.audio_context_menu_cancel_download));
        host.idle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(EPISODE_2));
        assertEquals("Download cancelled", text(R.id.status_text));
        assertFalse(new File(cache.getFilePath(EPISODE_2)).exists());
    }

    @Test
    public void shareGoToCurrentTrackAndPreferences() throws Exception {
        click(R.id.play);
        reopen(0);
        assertEquals("Episode 1", text(R.id.title_text));

        // The item is passed straight to onOptionsItemSelected instead of being clicked through
        // the menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Listening to Episode 1 (1, 1, "));

        MenuItem gotoCurrent = shadowOf(activity).getOptionsMenu().findItem(R.id.goto_current_track);
        // Go to current track shows only after onPrepareOptionsMenu, and only here because the
        // playing episode differs from the one shown.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(gotoCurrent.isVisible());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2", text(R.id.title_text));

        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
