/*
 * Drives the two playlist manager services end to end through started intents. Each test starts
 * one or more intents, lets Host.idle route them to the service and run its work, then checks the
 * manager's static playlist, the stored load status and what the Broadcasts recorder caught for
 * the actions it was built with. expandIntent and loadIntent build the intents; the extras share
 * one EXTRA prefix, while actions and broadcasts carry each manager's own prefix. The last test
 * calls the expander directly, with no service involved.
 */
package com.ralsator.souratalkahfyasserdosari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String AUDIO = "com.example.souratalkahfyasserdosari.Audio221883.PlaylistManager.";
    private static final String PODCAST = "com.example.souratalkahfyasserdosari.Podcast27426.PlaylistManager.";
    private static final String EXTRA = "com.example.souratalkahfyasserdosari.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age under which a file saved two days ago
     * counts as stale.
     */
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;

    private Host host;

    @Before
    public void setUp() throws Exception {
        // A new Host per test nulls the managers' static playlists and the broadcast manager's
        // instance, so nothing from an earlier test is loaded or received.
        host = new Host();
    }

    /**
     * Looks up four array resources named arrays + "_track_" + kind, for example
     * "Audio221883_track_titles". It passes their ids as FILES_RES_ID, TITLES_RES_ID,
     * DESCRIPTIONS_RES_ID and TRACK_TYPES_RES_ID. getIdentifier gives 0 for an array that does not
     * exist.
     */
    private Intent expandIntent(String prefix, Class<?> manager, String file, String arrays) {
        Intent intent = new Intent(prefix + "action.EXPAND", null, host.app, manager);
        String pkg = host.app.getPackageName();
        for (String kind : new String[] { "files", "titles", "descriptions", "types" }) {
            String extra = kind.equals("types") ? "TRACK_TYPES_RES_ID" : kind.toUpperCase() + "_RES_ID";
            intent.putExtra(EXTRA + extra, host.app.getResources().getIdentifier(arrays + "_track_" + kind.replace("types", "types"), "array", pkg));
        }
        intent.putExtra(EXTRA + "FILENAME", file);
        // The tests that use this intent expect a PLAYLIST_SAVED broadcast or a SAVED status
        // afterwards, so the file named by FILENAME is written.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * maxAge is compared with the savedAt stored in the file; the stale test below expects 0 to
     * load a file that ONE_DAY rejects.
     */
    private Intent loadIntent(String prefix, Class<?> manager, String file, long maxAge) {
        Intent intent = new Intent(prefix + "action.LOAD", null, host.app, manager);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void audioListIsExpandedFromItsArraysAndFeedSavedAndLoadedAgain() throws Exception {
        Broadcasts broadcasts = new Broadcasts(host.app, AUDIO + "broadcast.PLAYLIST_EXPANDED",
                AUDIO + "broadcast.PLAYLIST_SAVED", AUDIO + "broadcast.PLAYLIST_LOADED");
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(new Playlist.PlaylistExpander("Audio221883/playlist_0", "Recitation").build());
        // Service and manager start out holding the same object, and the assertSame below checks
        // that they still share one after the expansion.
        Audio221883_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
        host.app.startService(expandIntent(AUDIO, Audio221883_PlaylistManager.class, "list.json", "Audio221883"));
        host.idle();

        Playlist expanded = Audio221883_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, service.getPlaylist());
        assertEquals(5, expanded.getCount());
        assertEquals(AudioItem.Type.ASSET, expanded.getItem(0).type);
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals("Al-Kahf, verses 31 to 60", expanded.getItem(3).title);
        assertEquals(4, expanded.getItem(3).duration);
        assertEquals(LoadStatus.SAVED, Audio221883_PlaylistManager.readStatus(host.app));

        // Clearing the manager's playlist makes sure the one checked next can only have come from
        // the file.
        Audio221883_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(loadIntent(AUDIO, Audio221883_PlaylistManager.class, "list.json", ONE_DAY));
        host.idle();
        Playlist loaded = Audio221883_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEqualTo(expanded));
        assertEquals("http://localhost:8931/audio/al_kahf_31-60.wav", loaded.getItem(3).url);
        assertEquals(LoadStatus.FRESH, Audio221883_PlaylistManager.readStatus(host.app));
        // Broadcasts are recorded in the order they arrive, so this checks expand, then save, then
        // load.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts.actions().toString());
    }

    @Test
    public void aStaleOrMissingListIsNotLoaded() throws Exception {
        Broadcasts broadcasts = new Broadcasts(host.app, AUDIO + "broadcast.PLAYLIST_NOT_LOADED", AUDIO + "broadcast.PLAYLIST_LOADED");
        // none.json is never written, so the load ends with NOT_FOUND in the STATUS extra.
        host.app.startService(loadIntent(AUDIO, Audio221883_PlaylistManager.class, "none.json", ONE_DAY));
        host.idle();
        assertEquals(LoadStatus.NOT_FOUND.name(), broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        Playlist playlist = new Playlist.PlaylistExpander("Audio221883/playlist_0", "Recitation")
                .addTracks(new String[] { "a.wav" }, new String[] { "A" }, new String[] { "" }, new String[] { "ASSET" }).build();
        new Playlist.PlaylistLoader(playlist).write(host.app, "old.json");
        File file = host.app.getFileStreamPath("old.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        long twoDaysAgo = System.currentTimeMillis() - 2 * ONE_DAY;
        // Rewrites only the first "savedAt":digits pair so the file claims it was saved two days
        // ago, past the ONE_DAY limit, while the rest of the JSON is unchanged.
        Files.write(file.toPath(), json.replaceFirst("\"savedAt\":\\d+", "\"savedAt\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));

        host.app.startService(loadIntent(AUDIO, Audio221883_PlaylistManager.class, "old.json", ONE_DAY));
        host.idle();
        assertEquals(LoadStatus.STALE, Audio221883_PlaylistManager.readStatus(host.app));
        // A stale file sends no PLAYLIST_LOADED.
        assertNull(broadcasts.last("PLAYLIST_LOADED"));

        host.app.startService(loadIntent(AUDIO, Audio221883_PlaylistManager.class, "old.json", 0));
        host.idle();
        assertEquals(LoadStatus.FRESH, Audio221883_PlaylistManager.readStatus(host.app));
        assertEquals("A", Audio221883_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    @Test
    public void aCancelReachesTheExpansionThatFollowsIt() throws Exception {
        Broadcasts broadcasts = new Broadcasts(host.app, AUDIO + "broadcast.ERROR", AUDIO + "broadcast.PLAYLIST_EXPANDED");
        Playlist placeholder = new Playlist.PlaylistExpander("Audio221883/playlist_0", "Recitation").build();
        Audio221883_PlaylistManager.setCurrentPlaylist(placeholder);
        host.app.startService(new Intent(AUDIO + "action.CANCEL", null, host.app, Audio221883_PlaylistManager.class));
        host.app.startService(expandIntent(AUDIO, Audio221883_PlaylistManager.class, "list.json", "Audio221883"));
        // Host.route collects both started intents and hands them to the service while its worker
        // loopers are paused, so the cancel is already there when the expansion starts. The
        // expansion is then dropped: the first ERROR carries CANCELLED_EXPANDING, the placeholder
        // stays current and list.json is never written.
        host.idle();
        assertEquals(LoadStatus.CANCELLED_EXPANDING.name(), broadcasts.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.last("PLAYLIST_EXPANDED"));
        assertEquals(placeholder, Audio221883_PlaylistManager.getCurrentPlaylist());
        assertFalse(host.app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void podcastFeedIsExpandedIntoEpisodesAndAnUnreadableFileIsAnError() throws Exception {
        Broadcasts broadcasts = new Broadcasts(host.app, PODCAST + "broadcast.PLAYLIST_NOT_LOADED", PODCAST + "broadcast.PLAYLIST_SAVED");
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(new Playlist.PlaylistExpander("Podcast27426/playlist_0", "Podcast").build());
        Podcast27426_PlaylistManager.setLastLoadedPlaylist(service.getPlaylist());
        host.app.startService(expandIntent(PODCAST, Podcast27426_PlaylistManager.class, "podcast.json", "Podcast27426"));
        host.idle();
        Playlist podcast = Podcast27426_PlaylistManager.getLastLoadedPlaylist();
        assertSame(podcast, service.getPlaylist());
        assertEquals(3, podcast.getCount());
        AudioItem second = podcast.getItem(1);
        assertEquals("Episode 2", second.title);
        assertEquals("2", second.episodeNumber);
        assertEquals("1", second.season);
        assertEquals("Mon, 08 Jan 2024 08:00:00 +0000", second.pubDate);
        assertEquals(3, second.duration);
        // Only PLAYLIST_SAVED shows up because the recorder listens for just NOT_LOADED and SAVED.
        assertEquals("[PLAYLIST_SAVED]", broadcasts.actions().toString());

        // Overwriting the saved feed with broken JSON makes the next load fail, and the failure is
        // reported both in the stored status and in the broadcast.
        Files.write(host.app.getFileStreamPath("podcast.json").toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        host.app.startService(Podcast27426_PlaylistManager.getActionLoadIntent(host.app, "podcast.json"));
        host.idle();
        assertEquals(LoadStatus.ERROR_LOADING, Podcast27426_PlaylistManager.getLoadStatus(host.app));
        assertEquals(LoadStatus.ERROR_LOADING.name(), broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anUnreachableFeedBuildsNoPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast27426/playlist_0", "Podcast");
        // The URL points at a missing path on the content server that setUp's Host started, so
        // fetching the feed fails and build() returns null.
        assertNull(expander.addTracks(new String[] { "http://localhost:8931/missing.xml" }, new String[] { "" },
                new String[] { "" }, new String[] { "FEED" }).build());
    }
}
