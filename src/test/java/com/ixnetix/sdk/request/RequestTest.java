/*
 * Checks the request retry queue kept by IxneTixSDKConfig, the string form a request is stored in,
 * and the request signature. finish builds a DefaultRequestExecutor with a forced result status
 * and hands it to ReportTask's onPostExecute, the step that decides whether a request is queued,
 * counted up or dropped. retryCounts reads the stored queue back as the retry count of each entry,
 * in order.
 */
package com.ixnetix.sdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixnetix.sdk.IxneTixSDK;
import com.ixnetix.sdk.IxneTixSDKConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WithStandInServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest extends WithStandInServer {
    private Context app = RuntimeEnvironment.getApplication();

    /**
     * isRetry tells ReportTask whether the finished request was itself a resend from the queue.
     */
    private void finish(RequestParams params, int status, boolean isRetry) {
        DefaultRequestExecutor executor = new DefaultRequestExecutor(params, app);
        executor.setRequestResultStatus(status);
        new ReportTask(app, isRetry).onPostExecute(executor);
    }

    private List<Integer> retryCounts() {
        List<Integer> counts = new ArrayList<Integer>();
        for (RequestParams params : IxneTixSDKConfig.getRetryList(app)) counts.add(params.mRetryCount);
        return counts;
    }

    @Test
    public void theRetryQueueKeepsFailuresUntilTheyPassOrFailThreeTimes() throws Exception {
        IxneTixSDK.getInstance(app);
        RequestParams failing = new RequestParams(app, "token-1", "token-1");
        // A first failure (500) queues the request with count 0. Each later failed retry, whether
        // 401 or offline, raises the count by one, giving 2 after two.
        finish(failing, 500, false);
        assertEquals(Arrays.asList(0), retryCounts());
        finish(failing, 401, true);
        finish(failing, RequestExecutorAbstruct.REQUEST_OFFLINE, true);
        assertEquals(Arrays.asList(2), retryCounts());
        // A 204 on retry counts as success and removes the entry.
        finish(failing, 204, true);
        assertTrue(IxneTixSDKConfig.getRetryList(app).isEmpty());

        // An entry already at 3 and a newer pending entry are queued. A fresh success (token-3,
        // not a retry) then drops the entry at 3 without sending it and resends the pending one.
        // The queue is empty once that resend passes, and only token-2 reaches /c/register.
        failing.mRetryCount = 3;
        IxneTixSDKConfig.appendToRetryList(failing, app);
        RequestParams pending = new RequestParams(app, "token-2", "token-2");
        // The pending entry's timestamp is one later, because entries are matched by first
        // timestamp.
        pending.mFirstRequestTimeStamp = failing.mFirstRequestTimeStamp + 1;
        IxneTixSDKConfig.appendToRetryList(pending, app);
        finish(new RequestParams(app, "token-3", "token-3"), 200, false);
        assertEquals(Arrays.asList(0), retryCounts());
        waitUntil(() -> IxneTixSDKConfig.getRetryList(app).isEmpty());
        List<String> sent = server.received("/c/register");
        assertEquals(1, sent.size());
        assertEquals("token-2", new JSONObject(sent.get(0)).getString("token"));
    }

    @Test
    public void entriesAreRemovedByTheirFirstTimestamp() {
        RequestParams first = new RequestParams(app, "a", "a");
        RequestParams twin = new RequestParams(app, "t", 1.0, 2.0, 3f);
        twin.mFirstRequestTimeStamp = first.mFirstRequestTimeStamp;
        RequestParams other = new RequestParams(app, "b", "b");
        other.mFirstRequestTimeStamp = first.mFirstRequestTimeStamp + 1;
        for (RequestParams params : Arrays.asList(first, twin, other)) IxneTixSDKConfig.appendToRetryList(params, app);
        IxneTixSDKConfig.removeFromRetryList(first, app);
        assertEquals(1, IxneTixSDKConfig.getRetryList(app).size());
        assertEquals(other.getJsonStr(), IxneTixSDKConfig.getRetryList(app).get(0).getJsonStr());
    }

    @Test
    public void theStoredFormReadsBackTheSameRequest() throws Exception {
        // Tags and an alias containing quotes are set before the requests are built, so any of
        // them a body carries must survive the round trip.
        IxneTixSDKConfig.setTags(new ArrayList<String>(Arrays.asList("x", "y")), app);
        IxneTixSDKConfig.setAlias(app, "alias \"1\"");
        RequestParams register = new RequestParams(app, "old", "new");
        register.mRetryCount = 2;
        RequestParams location = new RequestParams(app, "token", 35.5, 139.25, 8.5f);
        for (RequestParams params : Arrays.asList(register, location)) {
            // The round trip must keep the body, API code, retry count and first timestamp.
            RequestParams back = RequestParams.deserializeByString(app, params.serializeByString());
            assertEquals(params.getJsonStr(), back.getJsonStr());
            assertEquals(params.getApiCode(), back.getApiCode());
            assertEquals(params.mRetryCount, back.mRetryCount);
            assertEquals(params.mFirstRequestTimeStamp, back.mFirstRequestTimeStamp);
        }

        // An error log keeps its description under desk and the timestamp 5 under ts.
        RequestParams error = RequestParams.deserializeByString(app, new RequestParams(app, null, "m1", "error", 5L, "why").serializeByString());
        JSONObject log = new JSONObject(error.getJsonStr()).getJSONArray("log").getJSONObject(0);
        assertEquals("why", log.getString("desk"));
        assertEquals(5L, log.getLong("ts"));
        // An open log drops the description, and log requests go to /c/log.
        RequestParams open = RequestParams.deserializeByString(app, new RequestParams(app, null, "m1", "open", 5L, "why").serializeByString());
        assertFalse(new JSONObject(open.getJsonStr()).getJSONArray("log").getJSONObject(0).has("desk"));
        assertEquals("/c/log", open.getPath());
    }

    @Test
    public void theSignatureIsTheHexHmacSha1OfMethodPathAndBody() {
        RequestExecutorAbstruct executor = new DefaultRequestExecutor(new RequestParams(app, "t", 1.0, 2.0, 3f), app);
        // The expected value is a 40-digit lowercase hex string, the length of a SHA-1 digest, for
        // the key and the three parts in the order given.
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9",
                executor.getSignature("key", "The quick", " brown fox", " jumps over the lazy dog"));
    }
}
