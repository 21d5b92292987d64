/*
 * Checks the single-use task base through EchoTask, whose doInBackground returns its first
 * argument or throws, and whose onPostExecute records whether it ran on the main looper's thread.
 * It then runs the HTTPS network task against the test server. With the URL switched to http, the
 * task hands on an error text naming HttpsURLConnection. With the server's own URL and no body,
 * the task hands on the pending answer.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.core.base.BaseAsyncTask;
import com.payu.socketverification.core.base.TaskStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** 003's single-use task and the HTTPS task built on it. */
public class BaseAsyncTaskTest extends SocketTestBase {

    /**
     * A minimal task: onPostExecute receives the first parameter, or null when doInBackground
     * throws.
     */
    private static final class EchoTask extends BaseAsyncTask {
        final List<String> posted = new ArrayList<>();
        final boolean fail;

        EchoTask(boolean fail) {
            this.fail = fail;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(Object... params) {
            if (fail) {
                throw new IllegalStateException("doInBackground failed");
            }
            return params[0];
        }

        @Override
        public void onPostExecute(Object result) {
            // Records "elsewhere" instead of the value if the callback ran off the main thread, so
            // the equality checks below catch it.
            posted.add(Thread.currentThread() == Looper.getMainLooper().getThread() ? "main " + result : "elsewhere");
        }
    }

    /**
     * Executes again and expects an IllegalStateException whose message contains the given phrase.
     * If execute returns normally, the AssertionError is not caught by this catch and fails the
     * test.
     */
    private static void assertRefused(BaseAsyncTask task, String message) {
        try {
            task.execute("again");
            throw new AssertionError("a task runs once");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    @Test
    public void aTaskRunsOnceAndPostsOneResultOnTheMainThread() {
        EchoTask task = new EchoTask(false);
        task.execute("body");
        // Called right after the first execute, before waitFor lets the result be posted, so the
        // refusal is the still-running one.
        assertRefused(task, "already running");
        waitFor("result", () -> !task.posted.isEmpty());

        EchoTask failing = new EchoTask(true);
        failing.execute("body");
        waitFor("failure", () -> !failing.posted.isEmpty());
        // Extra time lets any second, unwanted post arrive before the lists are compared.
        settle(100);
        assertEquals(List.of("main body"), task.posted);
        // A throwing doInBackground still posts exactly once, with null, and leaves the task
        // cancelled.
        assertEquals(List.of("main null"), failing.posted);
        assertTrue(failing.isCancelled());
    }

    @Test
    public void theHttpsTaskHandsOnTheAnswerOrTheErrorAndIsFinished() {
        List<String> responses = new CopyOnWriteArrayList<>();
        PayUNetworkAsyncTask task = new PayUNetworkAsyncTask((response, type) -> responses.add(type + " " + response), "VERIFY");
        PayUNetworkAsyncTaskData data = new PayUNetworkAsyncTaskData();
        // Only http instead of https is changed. The test expects the error text, tagged VERIFY,
        // rather than a server answer.
        data.setUrl(server.url.replace("https:", "http:") + "/upi/verify");
        data.setHttpMethod("POST");
        data.setPostData("{}");
        task.execute(new PayUNetworkAsyncTaskData[]{data});
        waitFor("response", () -> !responses.isEmpty());
        assertTrue(responses.get(0), responses.get(0).startsWith("VERIFY ") && responses.get(0).contains("HttpsURLConnection"));
        assertEquals(TaskStatus.FINISHED, task.getStatus());
        // Once FINISHED, the refusal message differs from the running case.
        assertRefused(task, "already been executed");
        assertEquals(1, responses.size());

        // Without post data no body is sent, and the answer still comes back.
        data.setUrl(server.url + "/upi/verify");
        data.setPostData(null);
        // Each request needs a fresh task, because a finished one refuses to run again.
        new PayUNetworkAsyncTask((response, type) -> responses.add(type + " " + response), "VERIFY").execute(new PayUNetworkAsyncTaskData[]{data});
        waitFor("answer", () -> responses.size() == 2);
        assertEquals("VERIFY {\"result\":\"pending\"}", responses.get(1));
    }
}
