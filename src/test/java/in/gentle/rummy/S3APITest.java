/*
 * Runs S3API against a MockWebServer that serves the credentials JSON. initS3 fetches the
 * credentials, and the private field `utility` becomes non-null once an answer is accepted, which
 * ready() reads by reflection. The tests check that credentials without a bucket are refused, and
 * that two calls for a file already on disk share one check. They check that permanently denied
 * storage answers PERMISSION every time but shows the rationale once. They check that a call made
 * before credentials arrive fetches them and still prompts on the UI thread, and that expired
 * credentials are fetched again and a failed fetch answers the call.
 */
package in.gentle.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class S3APITest extends LaunchedApp {
    /**
     * Type 1 with a path whose last segment, avatar.jpg, is the file name the tests write under
     * ImagePickerBridge's root path.
     */
    private static final String PATH = "{\"type\":1,\"path\":\"users/7/avatar.jpg\"}";
    /**
     * The credentials answer; the expiry test replaces the expiration with 1 and the first test
     * removes "bucket".
     */
    private static final String CREDENTIALS = "{\"data\":{\"session_token\":\"token\",\"secret_access_key\":\"secret\","
            + "\"access_key_id\":\"id\",\"region\":\"ap-south-1\",\"bucket\":\"bucket\",\"expiration\":4102444800000}}";
    /**
     * The exact answer each call gets while storage permission is denied.
     */
    private static final String PERMISSION = "{\"success\":false,\"reason\":\"PERMISSION\"}";
    /**
     * A new server per test instance, started before each test and shut down after it.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Whether the credentials answer has built the TransferUtility. */
    private static boolean ready() {
        try {
            // Read by reflection; a non-null value means a credentials answer was accepted.
            Field utility = S3API.class.getDeclaredField("utility");
            utility.setAccessible(true);
            return utility.get(S3API.getInstance()) != null;
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test instead of reading as not ready.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aFileAlreadyThereAnswersEveryCallerOfThePathFromOneTransfer() throws Exception {
        shadowOf(rummy.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Credentials without "bucket"; after the request is served and 300 ms pass, the utility
        // must still be null.
        server.enqueue(new MockResponse().setBody(CREDENTIALS.replace("\"bucket\":\"bucket\",", "")));
        S3API.initS3(server.url("/s3/credentials").toString());
        server.takeRequest(5, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertFalse(ready());

        server.enqueue(new MockResponse().setBody(CREDENTIALS));
        // A second initS3 with complete credentials does build the utility.
        S3API.initS3(server.url("/s3/credentials").toString());
        await(S3APITest::ready);
        File file = new File(ImagePickerBridge.getRootPath(), "avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Two callers ask for the same path back to back, before either is answered.
        S3API.s3Handle(PATH, 91);
        S3API.s3Handle(PATH, 92);
        await(() -> !lua(92).isEmpty());
        String result = "{\"success\":true,\"filepath\":\"" + file.getPath() + "\"}";
        assertEquals(Collections.singletonList(result), lua(91));
        assertEquals(Collections.singletonList(result), lua(92));
        // A single FileExists log entry shows that both callbacks were answered from one check.
        assertEquals(1, ShadowLog.getLogsForTag("FileExists").size());
    }

    @Test
    public void storageDeniedForGoodAnswersPermissionAndShowsTheRationaleOnce() throws Exception {
        server.enqueue(new MockResponse().setBody(CREDENTIALS));
        S3API.initS3(server.url("/s3/credentials").toString());
        await(S3APITest::ready);
        // The same call is made twice, for callbacks 95 and 96, each denied in the same way.
        for (int callback = 95; callback <= 96; callback++) {
            S3API.s3Handle(PATH, callback);
            // The system's permission screen answers: denied, and not to be asked again.
            ShadowActivity.IntentForResult request = shadowOf(rummy).getNextStartedActivityForResult();
            // RESULT_OK with the names and results extras simulates the system permission screen
            // returning a denial for the storage permission.
            shadowOf(rummy).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                            new int[]{PackageManager.PERMISSION_DENIED}));
            idle();
            assertEquals(Collections.singletonList(PERMISSION), lua(callback));
        }
        // After two denials only one rationale dialog was shown.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals(rummy.getString(R.string.rationale_storage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // OK opens the app's settings page, and storage granted there reaches Lua on return.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(rummy).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings screen is started for result with request code 1025, and the result is
        // matched to it on return.
        assertEquals(1025, settings.requestCode);
        shadowOf(rummy.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission is granted while the app is in settings, so the canceled return with no
        // data still produces a PERMISSION_GRANTED event for the storage permission.
        shadowOf(rummy).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.singletonList(Manifest.permission.READ_EXTERNAL_STORAGE), events("PERMISSION_GRANTED"));
    }

    @Test
    public void aCallBeforeTheCredentialsAsksForStorageOnceTheyArrive() throws Exception {
        // The first fetch fails with 500, so no utility exists when s3Handle is called.
        server.enqueue(new MockResponse().setResponseCode(500));
        S3API.initS3(server.url("/s3/credentials").toString());
        server.takeRequest(5, TimeUnit.SECONDS);
        // Queued for the fetch that the s3Handle call below sets off.
        server.enqueue(new MockResponse().setBody(CREDENTIALS));
        S3API.s3Handle(PATH, 97);
        // The call is repeated from the network thread; the prompt still shows on the UI thread.
        await(() -> shadowOf(rummy).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(rummy).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.intent.getAction());
        // Denied, to be asked again later, which ends the prompt.
        shadowOf(rummy.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // With the rationale flag set, the denial counts as "may be asked again", which ends the
        // prompt with a PERMISSION answer and no settings dialog.
        shadowOf(rummy).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{PackageManager.PERMISSION_DENIED}));
        idle();
        assertEquals(Collections.singletonList(PERMISSION), lua(97));
    }

    @Test
    public void expiredCredentialsAreFetchedAgainAndAFailedFetchAnswersTheCall() throws Exception {
        shadowOf(rummy.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Expiration 1 lies in the past, yet the utility is still built (ready() becomes true);
        // the next call must fetch again.
        server.enqueue(new MockResponse().setBody(CREDENTIALS.replace("4102444800000", "1")));
        S3API.initS3(server.url("/s3/credentials").toString());
        await(S3APITest::ready);
        File file = new File(ImagePickerBridge.getRootPath(), "avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The refetch started by call 93 gets a 500, and that call is answered {"success":false}.
        server.enqueue(new MockResponse().setResponseCode(500));
        S3API.s3Handle(PATH, 93);
        await(() -> !lua(93).isEmpty());
        assertEquals(Collections.singletonList("{\"success\":false}"), lua(93));

        // Call 94 fetches again and gets valid credentials.
        server.enqueue(new MockResponse().setBody(CREDENTIALS));
        S3API.s3Handle(PATH, 94);
        await(() -> !lua(94).isEmpty());
        // The fresh credentials are used as they are.
        S3API.s3Handle(PATH, 98);
        await(() -> !lua(98).isEmpty());
        assertEquals("{\"success\":true,\"filepath\":\"" + file.getPath() + "\"}", lua(98).get(0));
        // Three requests: the initial fetch, the failed refetch for 93, and the good one for 94.
        assertEquals(3, server.getRequestCount());
    }
}
