/*
 * Drives AudioCacheService inside a Robolectric Host and checks each result four ways: the item's
 * status, the file on disk, the local broadcasts collected by Broadcasts, and the JSON entry
 * written to the app's files directory. setUp points the cache at audio_cache.dat before every
 * test, so downloads are recorded there unless a test switches files. Some tests build a second
 * Host and service to act as a new process, then reload or merge saved files. Calls made before
 * host.idle() return at once, and their outcomes are only asserted after idle.
 */
package com.ralsator.souratalkahfyasserdosari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every broadcast action and extra name checked in this class is this prefix plus a suffix.
     */
    private static final String PREFIX = "com.examplestudio.souratalkahfyasserdosari.";
    /**
     * Used both as the cache key and as the key of the entry in the saved JSON.
     */
    private static final String EPISODE = "http://localhost:8931/audio/episode_1.wav";

    private Host host;
    private AudioCacheService cache;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // The receiver is registered before any cache call so that no broadcast from the test is
        // missed.
        broadcasts = new Broadcasts(host.app, PREFIX + "FileDownloader.broadcast.PROGRESS",
                PREFIX + "AudioCache.broadcast.DOWNLOADED", PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE",
                PREFIX + "AudioCache.broadcast.ERROR", PREFIX + "AudioCache.broadcast.DELETED",
                PREFIX + "AudioCache.broadcast.LOADED");
        // Idling right after the switch lets the file load finish before any test starts.
        cache.switchToFile("audio_cache.dat");
        host.idle();
    }

    /**
     * Reads the whole file as UTF-8 and returns the object stored under the URL, or null when
     * there is no such key.
     */
    private JSONObject savedEntry(String file, String url) throws Exception {
        String json = new String(Files.readAllBytes(host.app.getFileStreamPath(file).toPath()), StandardCharsets.UTF_8);
        return new JSONObject(json).optJSONObject(url);
    }

    @Test
    public void aDownloadEndsCachedReportedAndSavedAndIsThenAlreadyInCache() throws Exception {
        // The download is accepted and already QUEUED, with a foreground notification posted,
        // before any transfer has run.
        assertTrue(cache.download(EPISODE, false));
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(EPISODE));
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        host.idle();

        assertTrue(cache.isCached(EPISODE));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(EPISODE));
        File file = new File(cache.getFilePath(EPISODE));
        // The expected length is 44 + 2 * 8000 = 16044 bytes.
        assertEquals(44 + 2 * 8000, file.length());
        Intent progress = broadcasts.last("PROGRESS");
        // In the last progress broadcast the bytes done and the total both equal the file length,
        // which shows the transfer ran to the end.
        assertEquals(file.length(), progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(file.length(), progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertEquals(file.getPath(), broadcasts.last("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(savedEntry("audio_cache.dat", EPISODE).getBoolean("downloaded"));

        // Asking again for a cached URL broadcasts ALREADY_IN_CACHE instead of downloading, and
        // the service still leaves the foreground.
        cache.download(EPISODE, false);
        host.idle();
        assertEquals(EPISODE, broadcasts.last("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.deleteCache(EPISODE);
        host.idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE));
        assertEquals(file.getPath(), broadcasts.last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void aCancelledDownloadLeavesNothingCached() throws Exception {
        // Cancelling before idle stops the transfer before it completes, so no file is left at the
        // path the cache reports.
        cache.download(EPISODE, false);
        cache.cancelDownload(EPISODE);
        host.idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(EPISODE));
        assertFalse(cache.isCached(EPISODE));
        assertFalse(new File(cache.getFilePath(EPISODE)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aMissingFileOrAWebPageIsAnError() throws Exception {
        String missing = "http://localhost:8931/audio/missing.wav";
        cache.download(missing, false);
        host.idle();
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(missing));
        // The failure text travels in the FILE extra, here the server's status line.
        assertEquals("404 Not Found", broadcasts.last("ERROR").getStringExtra(PREFIX + "extra.FILE"));

        String page = "http://localhost:8931/";
        cache.download(page, false);
        host.idle();
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(page));
        // A reply that is not audio is refused on its content type, even with a successful status.
        assertEquals("Unsupported content type text/html", broadcasts.last("ERROR").getStringExtra(PREFIX + "extra.FILE"));
        assertFalse(cache.isCached(page));
    }

    @Test
    public void theSavedCacheIsLoadedInANewProcessAndAnotherFileMergedIntoIt() throws Exception {
        cache.download(EPISODE, false);
        host.idle();
        // Written by hand in the same shape as a saved entry: file name, downloaded flag, status
        // and byte progress.
        String podcastEntry = "{\"http://localhost:8931/audio/episode_2.wav\":{\"fileName\":\"e2.wav\",\"downloaded\":false,"
                + "\"status\":\"PAUSED\",\"progress\":1234}}";
        Files.write(host.app.getFileStreamPath("Podcast27426_cache.dat").toPath(), podcastEntry.getBytes(StandardCharsets.UTF_8));

        // The new Host starts with an empty cache, so the episode only shows as cached after
        // audio_cache.dat is loaded again.
        host = new Host();
        cache = host.service(AudioCacheService.class);
        assertFalse(cache.isCached(EPISODE));
        cache.switchToFile("audio_cache.dat");
        host.idle();
        assertTrue(cache.isCached(EPISODE));

        // Merging brings in the other file's entries with their progress and status, keeps the
        // existing ones, and deletes the merged file.
        cache.mergeCache("Podcast27426_cache.dat");
        host.idle();
        assertEquals(1234, cache.getProgress("http://localhost:8931/audio/episode_2.wav"));
        assertEquals(CacheItem.Status.PAUSED, cache.getStatus("http://localhost:8931/audio/episode_2.wav"));
        assertTrue(cache.isCached(EPISODE));
        assertFalse(host.app.getFileStreamPath("Podcast27426_cache.dat").exists());
    }

    @Test
    public void theFirstFileTakesInTheEntriesGatheredBeforeIt() throws Exception {
        // No file has been chosen on this fresh Host, so the download is held in memory until
        // switchToFile takes it into first_cache.dat.
        host = new Host();
        cache = host.service(AudioCacheService.class);
        cache.download(EPISODE, false);
        host.idle();
        cache.switchToFile("first_cache.dat");
        host.idle();
        assertTrue(cache.isCached(EPISODE));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        cache.download(EPISODE, false);
        // The switch happens before the download finishes, so the result goes to audio_cache.dat
        // and not to the newly loaded file, and DOWNLOADED is still broadcast.
        cache.switchToFile("other_cache.dat");
        host.idle();
        assertFalse(cache.isCached(EPISODE));
        assertTrue(savedEntry("audio_cache.dat", EPISODE).getBoolean("downloaded"));
        assertEquals(EPISODE, broadcasts.last("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
    }
}
