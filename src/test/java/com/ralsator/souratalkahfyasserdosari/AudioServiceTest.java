/*
 * Drives AudioService directly, by setting a playlist and modes on it and by starting it with
 * intents whose actions come from the service's own getters. It checks state, track index,
 * position and the STATE_CHANGED, TRACK_CHANGED and ERROR local broadcasts. Advancing the Host
 * clock by Host.TRACK_MILLIS plays a track to its end, which is how the tests move through the
 * list. Other tests cover stream retry on failure, taking up a reloaded copy of the same list, and
 * loading a podcast list when asked to play it.
 */
package com.ralsator.souratalkahfyasserdosari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Broadcast actions and extras are this prefix plus a suffix.
     */
    private static final String PREFIX = "com.ralsator.souratalkahfyasserdosari.";

    private Host host;
    private AudioService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        service = host.service(AudioService.class);
        broadcasts = new Broadcasts(host.app, PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.TRACK_CHANGED",
                PREFIX + "broadcast.ERROR");
    }

    /**
     * Builds a three-item list from parallel arrays of URL, title, description and source kind.
     * Index 0 is a bundled asset and indexes 1 and 2 are remote. The id decides whether two lists
     * count as the same one.
     */
    private static Playlist threeTracks(String id) {
        return new Playlist.PlaylistExpander(id, "Three").addTracks(
                new String[] { "al_kahf_1-10.wav", "http://localhost:8931/audio/episode_1.wav", "http://localhost:8931/audio/episode_2.wav" },
                new String[] { "One", "Two", "Three" }, new String[] { "", "", "" },
                new String[] { "ASSET", "REMOTE", "REMOTE" }).build();
    }

    /**
     * Starts the service with the play action and the chosen index in TRACK_INDEX, then idles.
     */
    private void play(int index) throws Exception {
        Intent intent = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        host.app.startService(intent);
        host.idle();
    }

    @Test
    public void playsThroughTheListFollowingRepeatAndShuffle() throws Exception {
        Playlist playlist = threeTracks("list");
        service.setPlaylist(playlist);
        play(1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(Host.TRACK_MILLIS, service.getDuration());
        assertEquals("Playing", broadcasts.last("STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE"));

        // Finishing track 1 moves on to index 2 and broadcasts TRACK_CHANGED with that index.
        host.advance(Host.TRACK_MILLIS);
        assertEquals(2, service.trackIndex);
        assertEquals(2, broadcasts.last("TRACK_CHANGED").getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));

        // ONE_TRACK replays index 2, and ALL_TRACKS wraps from the last index back to 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        host.advance(Host.TRACK_MILLIS);
        assertEquals(2, service.trackIndex);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        host.advance(Host.TRACK_MILLIS);
        assertEquals(0, service.trackIndex);

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle order 0, 2, 1, next from index 0 goes to 2, and previous from 2 goes back
        // to 0.
        playlist.shuffleOrder = Arrays.asList(0, 2, 1);
        host.app.startService(new Intent(service.getNextAction(), null, host.app, AudioService.class));
        host.idle();
        assertEquals(2, service.trackIndex);
        host.app.startService(new Intent(service.getPrevAction(), null, host.app, AudioService.class));
        host.idle();
        assertEquals(0, service.trackIndex);

        // With repeat off and sequential order, the end of the last track stops the service and
        // also marks the playlist's state Stopped.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        play(2);
        host.advance(Host.TRACK_MILLIS);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(AudioService.State.Stopped, playlist.state);
    }

    @Test
    public void pauseResumesWhereItWasAndStopReleasesThePlayer() throws Exception {
        service.setPlaylist(threeTracks("list"));
        play(0);
        host.advance(10000);
        host.app.startService(new Intent(service.getPauseAction(), null, host.app, AudioService.class));
        host.idle();
        assertEquals(AudioService.State.Paused, service.getState());
        // The paused position survives 5000 ms of clock time, and a play request for the same
        // index resumes from it.
        int position = service.getPosition();
        host.advance(5000);
        play(0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(position, service.getPosition());

        service.seekTo(30000);
        host.idle();
        assertEquals(30000, service.getPosition());
        host.app.startService(new Intent(service.getStopAction(), null, host.app, AudioService.class));
        host.idle();
        assertEquals(AudioService.State.Stopped, service.getState());
        // After stop the player is released, and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aFailingStreamIsTriedAgainThenReported() throws Exception {
        // Every attempt to prepare this source throws. The service makes 3 tries, then stops and
        // reports the track's title in the error message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8931/audio/episode_1.wav"), new IOException("refused"));
        service.setPlaylist(threeTracks("list"));
        play(1);
        assertEquals(3, service.retryCount);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Two", broadcasts.last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aRunningServiceTakesUpTheReloadedCopyOfItsList() throws Exception {
        service.setPlaylist(threeTracks("list"));
        play(2);
        Playlist copy = threeTracks("list");
        // The copy has the same id but the playing item moved from index 2 to 0. The service
        // adopts it, follows the item to index 0 and copies the Playing state onto it.
        copy.items.add(0, copy.items.remove(2));
        AudioService.onPlaylistLoaded(copy);
        host.idle();
        assertSame(copy, service.getPlaylist());
        assertEquals(0, service.trackIndex);
        assertEquals("Three", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, copy.state);

        // A list with a different id does not replace the one in use.
        AudioService.onPlaylistExpanded(threeTracks("other"));
        host.idle();
        assertSame(copy, service.getPlaylist());
    }

    @Test
    public void aPlayRequestForAnotherListWaitsForItsLoad() throws Exception {
        service.setPlaylist(threeTracks("list"));
        Playlist podcast = threeTracks("Podcast27426/playlist_0");
        // The podcast list is written to its file first, so the play request for it can only
        // finish once that file is loaded. The service then plays index 1 of the loaded list.
        new Playlist.PlaylistLoader(podcast).write(host.app, "Podcast27426_playlist.json");
        Podcast27426.buildServiceIntent(host.app, podcast, 1, "Two", RequestCodes.next()).send();
        host.idle();
        assertEquals("Podcast27426/playlist_0", service.getPlaylist().id);
        assertEquals(1, service.trackIndex);
        assertEquals(AudioService.State.Playing, service.getState());
        assertNotNull(Podcast27426_PlaylistManager.getLastLoadedPlaylist());
    }
}
