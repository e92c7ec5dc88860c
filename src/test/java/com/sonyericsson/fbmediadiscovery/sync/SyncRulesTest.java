/*
 * Pins down rules of the sync code one by one: how links map to media services, how feed paging
 * and comment and like batches split requests, which YouTube videos count as music, the cap on the
 * new post count, when a sync counts as complete, how stored posts get their counts refreshed, and
 * which error answers cancel with which cause. ScriptedProxy.inject installs a lambda that answers
 * each request from its path and query and records the queries in its requests list. Engines and
 * tasks report through the Calls recorder, whose size and entries show which callbacks arrived.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.fbmediadiscovery.Host;
import com.sonyericsson.fbmediadiscovery.LocalYouTube;
import com.sonyericsson.fbmediadiscovery.ScriptedProxy;
import com.sonyericsson.fbmediadiscovery.database.DatabaseHelper;
import com.sonyericsson.fbmediadiscovery.datatypes.Post;
import com.sonyericsson.fbmediadiscovery.datatypes.User;
import com.sonyericsson.fbmediadiscovery.mediaservice.MediaService;
import com.sonyericsson.fbmediadiscovery.utils.Preferences;
import com.sonyericsson.fbmediadiscovery.utils.ServiceIdentifyHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    /**
     * Answer to the own-profile query: user 1, Me.
     */
    private static final String ME = "{\"data\":[{\"id\":\"1\",\"name\":\"Me\"}]}";

    /**
     * Answer to other user queries: user 2, Bob.
     */
    private static final String BOB = "{\"data\":[{\"id\":\"2\",\"name\":\"Bob\"}]}";

    @Before
    public void setUp() {
        Host.freshDatabase();
    }

    @Test
    public void servicesAreKnownByTheirHostsInAFixedOrder() {
        // YouTube beats last.fm and last.fm beats Spotify even when found only in the query, while
        // a trackid host in the query alone is not recognised; a null link gives null.
        assertEquals(MediaService.YOUTUBE,
                ServiceIdentifyHelper.identifyService("http://www.last.fm/x?from=youtu.be"));
        assertEquals(MediaService.LASTFM,
                ServiceIdentifyHelper.identifyService("http://open.spotify.com/x?last.fm"));
        assertEquals(MediaService.YOUTUBE, ServiceIdentifyHelper.identifyService("vnd.youtube:a"));
        assertEquals(MediaService.TRACKID,
                ServiceIdentifyHelper.identifyService("http://www.trackid.info/track/1"));
        assertNull(ServiceIdentifyHelper.identifyService("http://example.com/?www.trackid.info"));
        assertNull(ServiceIdentifyHelper.identifyService(null));
    }

    @Test
    public void feedPagingGoesOnWhileTheNextUntilIsNewerThanTheSince() throws Exception {
        // With since 0 every next until of 1000 is newer, so paging stops only at the cap; the
        // sixth request asks since 0 until 1000.
        List<String> requests = feedRequests(0, 1000);
        // The first page and at most five more.
        assertEquals(6, requests.size());
        assertEquals("0 1000", requests.get(5));

        // Since 5000: the first page's next until 6000 is newer and is followed, the second's 5000
        // is not, so paging stops after two requests.
        requests = feedRequests(5000, 6000, 5000);
        assertEquals(Arrays.asList("5000 9000", "5000 6000"), requests);
    }

    @Test
    public void youTubeLinksPassOnlyAsMusic() throws Exception {
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        try (LocalYouTube youTube = new LocalYouTube(Map.of("v1", "Music", "v2", "Comedy"))) {
            // The short youtu.be link with a parameter must resolve to the same video as the v1
            // watch link and count as music.
            for (String link : new String[] {"http://www.youtube.com/watch?v=v1",
                    "http://www.youtube.com/watch?v=v2", "http://www.youtube.com/watch?v=v3",
                    "http://youtu.be/v1?t=30"}) {
                // Each task runs to its end off the main thread before the next link starts.
                Host.offMain(() -> {
                    new SyncYouTubeCategoriesTask(link, answers::add).run();
                    return null;
                });
            }
        }
        // The failed fetch of v3 gives no answer, so its post is left out too.
        assertEquals(Arrays.asList(true, false, true), answers);
    }

    @Test
    public void theNewPostCountStopsAtThirty() throws Exception {
        StringBuilder feed = new StringBuilder("{\"data\":[");
        // 32 posts by user 2 with last.fm links, two more than the cap.
        for (int i = 1; i <= 32; i++) {
            feed.append(i > 1 ? "," : "").append("{\"id\":\"2_").append(i)
                    .append("\",\"from\":{\"id\":\"2\"},\"name\":\"Song\",")
                    .append("\"link\":\"http://www.last.fm/music/").append(i).append("\"}");
        }
        String home = feed.append("]}").toString();
        // The feed waits for the friends, so that no poster's profile is asked.
        ScriptedProxy.inject((path, query) -> {
            while (path.equals("me/home") && !DatabaseHelper.getInstance().isUserAdded("2")) {
                Thread.sleep(10);
            }
            // The home path gets the feed, the own-profile query gets ME and any other query gets
            // BOB.
            return path.equals("me/home") ? home : query.contains("id=me()") ? ME : BOB;
        });

        Host.sync(Host.addAccount("token"), Host.extras("force"));

        // 32 new posts are counted as 30.
        assertEquals(30, Preferences.NewFriendsPosts.getNbrNewFriendsPosts(Host.app()));
    }

    @Test
    public void theSyncCompletesOnlyWhenItsOwnTasksHave() throws Exception {
        // Two posts by users 3 and 4, neither of whom is stored, so their profiles are asked.
        String home = "{\"data\":[" + post("3_1", "3") + "," + post("4_1", "4") + "]}";
        CountDownLatch completed = new CountDownLatch(1);
        List<Boolean> friendsStored = new CopyOnWriteArrayList<>();
        // Records at completion whether friend 2 was already stored, and releases the waiting
        // friends answer.
        SyncManagerFactory.getInstance().addSyncStatusListener(event -> {
            if (event == SyncManager.SYNC_EVENT_SYNC_COMPLETE) {
                friendsStored.add(DatabaseHelper.getInstance().isUserAdded("2"));
                completed.countDown();
            }
        });
        // The friends answer comes once the sync has completed, or after two seconds; the
        // posters' profiles are answered meanwhile.
        ScriptedProxy.inject((path, query) -> {
            if (query.contains("FROM friend")) {
                completed.await(2, TimeUnit.SECONDS);
                return BOB;
            }
            // Profile queries get BOB with the id taken from the query's tail, so a query ending
            // id=3 answers user 3.
            return path.equals("me/home") ? home : query.contains("id=me()") ? ME
                    : BOB.replace("2", query.replaceAll(".*id=", ""));
        });

        Host.sync(Host.addAccount("token"), Host.extras("force"));

        // One completion with friend 2 stored: the sync waited for its friends task, whose answer
        // came only after the two-second timeout.
        assertEquals(Arrays.asList(true), friendsStored);
    }

    @Test
    public void olderPostsGetTheirCommentsAndLikesRefreshed() throws Exception {
        // Two stored posts by user 2, updated at 100, with no counts.
        Host.offMain(() -> {
            for (String id : new String[] {"2_1", "2_2"}) {
                Post post = new Post();
                post.setPostId(id);
                post.setPosterId("2");
                post.setUpdatedTime(100);
                DatabaseHelper.getInstance().addOrUpdatePost(post);
            }
            return null;
        });
        // The counts come late, so a sync that completed before them would show none.
        ScriptedProxy proxy = ScriptedProxy.inject((path, query) -> {
            // After 500 ms 2_1 gets 4 comments and 5 likes, and 2_2 gets only 1 like.
            if (query.contains("FROM stream")) {
                Thread.sleep(500);
                return "{\"data\":["
                        + "{\"post_id\":\"2_1\",\"comments\":{\"count\":4},\"likes\":{\"count\":5}},"
                        + "{\"post_id\":\"2_2\",\"likes\":{\"count\":1}}]}";
            }
            return path.equals("me/home") ? "{\"data\":[]}" : query.contains("id=me()") ? ME : BOB;
        });

        Host.sync(Host.addAccount("token"), Host.extras("force"));

        // The feed is asked from the latest stored update on.
        assertTrue(proxy.requests.stream().anyMatch(query -> query.startsWith("100 ")));
        List<String> recent = Host.rows("recent");
        // 2_1 comes first, and 2_2 shows comments_count=0 because its answer has no comments.
        assertTrue(recent.get(0).contains("post_id=2_1"));
        assertTrue(recent.get(0).contains("comments_count=4 likes_count=5"));
        assertTrue(recent.get(1).contains("comments_count=0 likes_count=1"));
    }

    @Test
    public void commentsAndLikesAreAskedTenPostsAtATime() throws Exception {
        // Answers each batch with one row per id in its IN list, each with two likes.
        ScriptedProxy proxy = ScriptedProxy.inject((path, query) -> {
            StringBuilder rows = new StringBuilder("{\"data\":[");
            for (String id : query.replaceAll(".*IN \\('(.*)'\\)", "$1").split("','")) {
                rows.append(rows.length() > 10 ? "," : "").append("{\"post_id\":\"").append(id)
                        .append("\",\"likes\":{\"count\":2}}");
            }
            return rows.append("]}").toString();
        });
        // 25 ids must be asked in pages of 10, 10 and 5.
        String[] ids = new String[25];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = "p" + i;
        }
        Calls calls = new Calls();

        new FQLEngine(Host.app()).syncCommentsAndLikes(ids, calls);
        // 25 post callbacks plus one complete make 26; the sleep leaves time for any extra
        // callback to show.
        Host.await("the pages", () -> calls.size() == 26);
        Thread.sleep(100);

        assertEquals(3, proxy.requests.size());
        List<Integer> pageSizes = new ArrayList<>();
        for (String query : proxy.requests) {
            // The split length minus two is taken as the number of ids in the query.
            pageSizes.add(query.split(",").length - 2);
        }
        // Pages may be asked in any order, so the sizes are sorted before comparing.
        pageSizes.sort(null);
        assertEquals(Arrays.asList(5, 10, 10), pageSizes);
        assertEquals(26, calls.size());
        assertEquals("complete", calls.get(25));
    }

    @Test
    public void aFailedRequestCancelsTheSyncWithItsCause() throws Exception {
        List<Integer> events = SyncAdapterTest.listen();
        // Two token errors, another error type and a request that throws FileNotFoundException;
        // the first two cancel with cause 2, the last two with cause 3.
        String[] answers = {
            "{\"error\":{\"type\":\"OAuthException\",\"message\":\"expired\"}}",
            "{\"error_code\":\"190\",\"error_msg\":\"expired\"}",
            "{\"error\":{\"type\":\"GraphMethodException\",\"message\":\"unsupported\"}}",
            null,
        };
        for (String answer : answers) {
            ScriptedProxy.inject((path, query) -> {
                if (answer == null) {
                    throw new java.io.FileNotFoundException("gone");
                }
                return answer;
            });
            // Each answer must add exactly one event to those already seen.
            int expected = events.size() + 1;
            Host.offMain(() -> {
                new FQLEngine(Host.app()).syncMyProfile(new Calls());
                return null;
            });
            Host.await("the cancellation", () -> events.size() == expected);
        }
        assertEquals(Arrays.asList(2, 2, 3, 3), events);
    }

    /** Records what an engine reports: post and user ids, complete and error. */
    private static class Calls extends CopyOnWriteArrayList<String> implements
            FacebookSyncEngine.SyncPostsResultCallback,
            FacebookSyncEngine.SyncCommentsAndLikesResultCallback,
            FacebookSyncEngine.SyncUserProfileCallback {

        @Override
        public void onPostSynced(Post post) {
            add(post.getPostId());
        }

        @Override
        public void onPostCommentsAndLikesSynced(Post post) {
            add(post.getPostId());
        }

        @Override
        public void onUserProfileSynced(User user) {
            add(user.getId());
        }

        @Override
        public void onComplete() {
            add("complete");
        }

        @Override
        public void onError() {
            add("error");
        }
    }

    /**
     * JSON for one feed post by the given poster, with a last.fm link built from its id.
     */
    private static String post(String id, String poster) {
        return "{\"id\":\"" + id + "\",\"from\":{\"id\":\"" + poster
                + "\"},\"name\":\"Song\",\"link\":\"http://www.last.fm/music/" + id + "\"}";
    }

    /** Answers each feed page with one post and a next link with the given untils in turn. */
    private static List<String> feedRequests(long since, long... nextUntils) throws Exception {
        AtomicInteger pages = new AtomicInteger();
        ScriptedProxy proxy = ScriptedProxy.inject((path, query) -> {
            // Pages past the end of nextUntils reuse the last until, so with one until every page
            // answers it.
            int page = Math.min(pages.incrementAndGet(), nextUntils.length) - 1;
            return "{\"data\":[{\"id\":\"2_1\",\"from\":{\"id\":\"2\"},\"name\":\"Song\","
                    + "\"link\":\"http://www.last.fm/music/x\"}],\"paging\":{\"next\":"
                    + "\"https://graph.facebook.com/me/home?limit=25&until=" + nextUntils[page]
                    + "\"}}";
        });
        Calls calls = new Calls();
        // The feed is asked from since up to 9000, so the first request reads since then 9000, as
        // in "5000 9000".
        new GraphApiEngine(Host.app()).syncPostsFromNewsFeed(since, 9000, calls);
        Host.await("the last page", () -> calls.contains("complete"));
        // Each request must yield one post callback, plus one complete.
        assertEquals(proxy.requests.size() + 1, calls.size());
        return proxy.requests;
    }
}
