/*
 * Exercises each RYObs job the way the Weex host calls it, under Robolectric, against a Node
 * server started once for the class from stubs/obs-server.js on a free local port. Each test gets
 * a fresh activity, module and temporary folder, and setUp has already run a successful init, so
 * every call in a test runs on an initialised module. Recorder objects take the place of JS
 * callbacks and keep one-shot answers apart from kept-alive listener events, so tests read results
 * by their arrival order. Helpers upload a file, list a prefix and join keys for compact
 * assertions.
 */
package com.garviren.huaweiobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each job of RYObs, called as the Weex host calls it, against the OBS stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RYObsTest {
    /**
     * Passed to the server at start and added by options() to most calls; calls that name bucket
     * 'none' instead get the 404 answers the failure test expects.
     */
    private static final String BUCKET = "bucket";
    /**
     * Listed in the order init is expected to request them when neither is granted.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Shared by all tests; started in startServer and ended in stopServer.
     */
    private static Process server;
    private static String endPoint;

    /**
     * A new folder per test holds both upload sources and docPath, so files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Replaced in the permission test so a second init runs against a host whose permissions were
     * granted.
     */
    private Activity activity;
    private RYObs module;
    /**
     * Does not exist before init; the first test checks that init creates it, and the escape test
     * writes relative to its parent.
     */
    private File docPath;

    /** Records what the module hands back, as JS would receive it. */
    static class Recorder implements JSCallback {
        /**
         * Copy-on-write lists accept adds from any thread while a test iterates them, and keep
         * arrival order, which tests index into.
         */
        final List<JSONObject> invoked = new CopyOnWriteArrayList<>();
        final List<JSONObject> keptAlive = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            // Any answer that is not a JSONObject fails the test with ClassCastException.
            invoked.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            keptAlive.add((JSONObject) data);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket closes at the end of the try block
        // so the Node process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Standard error is merged into standard output so an error from node reaches the readLine
        // below.
        server = new ProcessBuilder("node", "stubs/obs-server.js", String.valueOf(port), BUCKET)
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line; the assertion message shows that line,
        // and a process that ends silently gives null and fails.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.contains("listening"));
        endPoint = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new RYObs();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        docPath = new File(tmp.getRoot(), "doc");
        // Every test starts from this successful init with docPath set; init without docPath
        // answers 911 and is tested on its own.
        assertEquals(true, init(initOptions().fluentPut("docPath", docPath.getPath())).get("status"));
    }

    private static JSONObject initOptions() {
        // Returns a new object each call, so a test may add or remove fields without affecting
        // others.
        return JSON.parseObject("{accessKey:'S3RVER',secretKey:'S3RVER'}").fluentPut("endPoint", endPoint);
    }

    private JSONObject init(JSONObject options) {
        Recorder answer = new Recorder();
        module.init(options, answer);
        // Only the first answer counts; if init answered nothing, get(0) throws
        // IndexOutOfBoundsException.
        return answer.invoked.get(0);
    }

    private static JSONObject options(String json) {
        // fastjson accepts the unquoted keys and single-quoted strings used in all option texts
        // here.
        return JSON.parseObject(json).fluentPut("bucket", BUCKET);
    }

    /**
     * Sets a new listener before the upload and returns it, so callers inspect that upload's
     * events.
     */
    private Recorder upload(String key, String text) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Recorder listener = new Recorder();
        module.setUploadListener(new JSONObject(), listener);
        Recorder answer = new Recorder();
        module.uploadObject(options("{key:'" + key + "'}").fluentPut("path", file.getPath()), answer);
        assertEquals(true, answer.invoked.get(0).get("status"));
        return listener;
    }

    private JSONObject list(String json) {
        Recorder answer = new Recorder();
        module.listObject(options(json), answer);
        assertEquals(true, answer.invoked.get(0).get("status"));
        // Asserts success first, then returns only the objectList part of the answer.
        return answer.invoked.get(0).getJSONObject("objectList");
    }

    /**
     * Joins one field of each element with spaces and trims; two elements with keys a and b give
     * "a b", and an empty array gives "".
     */
    private static String keys(JSONArray array, String field) {
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            keys.append(array.getJSONObject(i).getString(field)).append(' ');
        }
        return keys.toString().trim();
    }

    @Test
    public void initMakesDocPathAndAsksOnlyForMissingPermissions() {
        // setUp ran init with nothing granted, so the last request holds both storage permissions.
        assertTrue(docPath.isDirectory());
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // A new activity is needed because the shadow records requests per activity; a null last
        // request then shows the second init asked for nothing.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        init(initOptions().fluentPut("docPath", docPath.getPath()));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void uploadObjectReportsToTheListenerAndStoresTheObject() throws Exception {
        Recorder listener = upload("up/a.txt", "upload");
        assertEquals(true, listener.keptAlive.get(0).get("status"));
        // Index 0 is the status answer to setUploadListener, index 1 the first progress event;
        // totalSize 6 is the byte length of "upload".
        JSONObject progress = listener.keptAlive.get(1);
        assertEquals("onProgress", progress.get("eventType"));
        assertEquals(6L, progress.getLongValue("totalSize"));
        JSONObject last = listener.keptAlive.get(listener.keptAlive.size() - 1);
        assertEquals("onSuccess", last.get("eventType"));
        assertEquals("up/a.txt", last.get("key"));
        assertEquals("up/a.txt", keys(list("{prefix:'up/'}").getJSONArray("contentList"), "key"));
    }

    @Test
    public void headObjectGivesSizeAndEtag() throws Exception {
        upload("head/a.txt", "hello");
        Recorder answer = new Recorder();
        module.headObject(options("{key:'head/a.txt'}"), answer);
        JSONObject result = answer.invoked.get(0).getJSONObject("result");
        // Size 5 is the byte length of "hello".
        assertEquals(5L, result.getLongValue("size"));
        assertEquals("\"5d41402abc4b2a76b9719d911017c592\"", result.getString("etag"));
    }

    @Test
    public void downloadObjectWritesUnderDocPathAndReportsItsDocPath() throws Exception {
        upload("down/a.txt", "download me");
        Recorder listener = new Recorder();
        module.setDownloadListener(new JSONObject(), listener);
        Recorder answer = new Recorder();
        module.downloadObject(options("{key:'down/a.txt',path:'got/a.txt'}"), answer);

        assertEquals(true, answer.invoked.get(0).get("status"));
        assertEquals("download me", new String(Files.readAllBytes(new File(docPath, "got/a.txt").toPath()),
                StandardCharsets.UTF_8));
        JSONObject last = listener.keptAlive.get(listener.keptAlive.size() - 1);
        assertEquals("onSuccess", last.get("eventType"));
        // The path option is relative to docPath, and the listener reports it under a _doc/ prefix
        // rather than as an absolute path.
        assertEquals("_doc/got/a.txt", last.get("path"));
    }

    @Test
    public void listObjectGroupsByDelimiterAndPages() throws Exception {
        upload("list/a/1.txt", "1");
        upload("list/b.txt", "2");
        upload("list/c.txt", "3");
        // With delimiter '/', list/a/1.txt folds into common prefix list/a/, and only the direct
        // children remain as contents.
        JSONObject grouped = list("{prefix:'list/',delimiter:'/'}");
        assertEquals("list/b.txt list/c.txt", keys(grouped.getJSONArray("contentList"), "key"));
        assertEquals("list/a/", keys(grouped.getJSONArray("commonPrefixesList"), "prefix"));

        // maxKeys 1 returns the first key in order, list/a/1.txt; feeding nextMarker back as
        // marker yields the next key, list/b.txt.
        JSONObject first = list("{prefix:'list/',maxKeys:1}");
        assertEquals("list/a/1.txt", keys(first.getJSONArray("contentList"), "key"));
        // The field name is spelled as the module sends it.
        assertEquals(true, first.get("isTurncated"));
        JSONObject next = list("{prefix:'list/',maxKeys:1,marker:'" + first.getString("nextMarker") + "'}");
        assertEquals("list/b.txt", keys(next.getJSONArray("contentList"), "key"));
    }

    @Test
    public void deleteObjectAndDeleteObjectsRemoveTheKeys() throws Exception {
        upload("del/a.txt", "a");
        upload("del/b.txt", "b");
        upload("del/c.txt", "c");
        Recorder answer = new Recorder();
        module.deleteObject(options("{key:'del/a.txt'}"), answer);
        assertEquals(true, answer.invoked.get(0).get("status"));
        module.deleteObjects(options("{keyList:['del/b.txt','del/c.txt']}"), answer);
        // One Recorder took both answers, so index 1 is the deleteObjects answer.
        assertEquals("del/b.txt del/c.txt",
                keys(answer.invoked.get(1).getJSONObject("result").getJSONArray("deletedObjectList"), "key"));
        assertEquals("", keys(list("{prefix:'del/'}").getJSONArray("contentList"), "key"));
    }

    @Test
    public void removedListenersGetNoEventsAndTransfersStillAnswer() throws Exception {
        Recorder listener = new Recorder();
        module.setUploadListener(new JSONObject(), listener);
        module.setDownloadListener(new JSONObject(), listener);
        Recorder answer = new Recorder();
        // The two kept-alive events counted later are the status answers to the two set calls, so
        // any transfer event would raise the count above 2.
        module.removeUploadListener(new JSONObject(), answer);
        module.removeDownloadListener(new JSONObject(), answer);
        File file = tmp.newFile();
        Files.write(file.toPath(), "quiet".getBytes(StandardCharsets.UTF_8));
        module.uploadObject(options("{key:'quiet.txt'}").fluentPut("path", file.getPath()), answer);
        module.downloadObject(options("{key:'quiet.txt',path:'quiet.txt'}"), answer);

        // Four answers: two removals, the upload and the download.
        assertEquals(4, answer.invoked.size());
        for (JSONObject reply : answer.invoked) {
            assertEquals(true, reply.get("status"));
        }
        assertEquals(2, listener.keptAlive.size());
        assertEquals("quiet", new String(Files.readAllBytes(new File(docPath, "quiet.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void failedRequestsAnswerTheCallerAndTheListener() throws Exception {
        Recorder listener = new Recorder();
        module.setUploadListener(new JSONObject(), listener);
        module.setDownloadListener(new JSONObject(), listener);
        Recorder answer = new Recorder();
        String file = tmp.newFile().getPath();
        module.uploadObject(JSON.parseObject("{bucket:'none',key:'k'}").fluentPut("path", file), answer);
        module.downloadObject(options("{key:'none',path:'none'}"), answer);
        module.headObject(options("{key:'none'}"), answer);
        module.listObject(JSON.parseObject("{bucket:'none'}"), answer);
        module.deleteObject(JSON.parseObject("{bucket:'none',key:'k'}"), answer);
        module.deleteObjects(JSON.parseObject("{bucket:'none',keyList:['k']}"), answer);
        module.uploadObject(options("{key:'k'}").fluentPut("path", file + ".none"), answer);

        // Answers arrive in call order: an unknown bucket or key gives 404 for the first five
        // calls, deleteObjects on an unknown bucket gives 911, and a source path that does not
        // exist gives 110.
        assertEquals("404 404 404 404 404 911 110", keys((JSONArray) JSON.toJSON(answer.invoked), "code"));
        StringBuilder failures = new StringBuilder();
        for (JSONObject event : listener.keptAlive) {
            if ("onFailure".equals(event.get("eventType"))) {
                failures.append(event.get("key")).append(' ').append(event.get("statusCode")).append(' ');
            }
        }
        // Only the failed upload of key k and the failed download of key none report onFailure,
        // both with status 404.
        assertEquals("k 404 none 404", failures.toString().trim());
    }

    @Test
    public void missingRequiredOptionsGiveCode110() {
        Recorder answer = new Recorder();
        module.init(initOptions().fluentRemove("accessKey"), answer);
        module.uploadObject(options("{key:'k'}"), answer);
        module.headObject(options("{}"), answer);
        module.downloadObject(options("{key:'k'}"), answer);
        module.listObject(new JSONObject(), answer);
        module.deleteObject(options("{}"), answer);
        module.deleteObjects(options("{}"), answer);
        // Each call lacks one required field (accessKey, path, key, bucket or keyList), and all
        // seven answer 110.
        assertEquals(7, answer.invoked.size());
        for (JSONObject reply : answer.invoked) {
            assertEquals(reply.toString(), 110, reply.getIntValue("code"));
        }
    }

    @Test
    public void initWithoutDocPathGives911() {
        assertEquals(911, init(initOptions()).getIntValue("code"));
    }

    @Test
    public void downloadOutsideDocPathGives110AndWritesNothing() throws Exception {
        upload("out/a.txt", "x");
        module.setDownloadListener(new JSONObject(), new Recorder());
        Recorder answer = new Recorder();
        // '../x' points at the tmp root and '../doc2/x' at a sibling whose name begins with doc,
        // which a plain string prefix test would not reject; both must answer 110 and write
        // nothing.
        module.downloadObject(options("{key:'out/a.txt',path:'../x'}"), answer);
        module.downloadObject(options("{key:'out/a.txt',path:'../doc2/x'}"), answer);
        assertEquals(110, answer.invoked.get(0).getIntValue("code"));
        assertEquals(110, answer.invoked.get(1).getIntValue("code"));
        assertFalse(new File(tmp.getRoot(), "x").exists());
        assertFalse(new File(tmp.getRoot(), "doc2/x").exists());
    }
}
