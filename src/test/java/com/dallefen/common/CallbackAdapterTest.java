/*
 * Feeds CallbackAdapter real responses and records which of BusinessCallback's three methods it
 * calls, as a one-line outcome string. Responses come either from the app's server through
 * AppRun.server() or from a loopback HttpServer. Each test sets that server's status and body and
 * reaches it by rebuilding the app's Retrofit with a new base URL. The tests cover business
 * success and refusal, HTTP errors, a null body and the retry schedule for unparsable data.
 */
package com.dallefen.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.dallefen.Api;
import com.dallefen.App;
import com.dallefen.AppRun;
import com.dallefen.TestUsers;
import com.dallefen.common.http.RetrofitUtil;
import com.dallefen.model.base.BaseResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;

@RunWith(RobolectricTestRunner.class)
public class CallbackAdapterTest {
    private HttpServer local;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Written by the test thread and read by the HttpServer's handler threads, hence volatile.
     */
    private volatile int status;
    private volatile String body;
    private String outcome;

    private final BusinessCallback<BaseResponse> callback = new BusinessCallback<BaseResponse>() {
        @Override
        public void onError(Throwable t, String errorMsg) {
            outcome = "error " + errorMsg;
        }

        @Override
        public void onSuccess(BaseResponse data) {
            outcome = "success " + data.getMsg();
        }

        @Override
        public void onFailure(String code, String customMsg) {
            outcome = "failure " + code + " " + customMsg;
        }
    };

    @Before
    public void setUp() throws Exception {
        AppRun.server();
        local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // HttpServer reads a length of -1 as no body, so an empty body gives a plain 204. hits
            // counts every request, retries included.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        local.start();
    }

    @After
    public void tearDown() {
        local.stop(0);
    }

    private <T extends BaseResponse> String outcome(Call<T> call) {
        // Cleared first so the wait below ends only on this call's own result.
        outcome = null;
        call.enqueue(new CallbackAdapter<T>(callback));
        AppRun.idleUntil(() -> outcome != null);
        return outcome;
    }

    /** The local server's answer to an SMS code request, through the app's Retrofit set-up. */
    private String answer(int status, String body) {
        this.status = status;
        this.body = body;
        return outcome(codeRequest());
    }

    private Call<BaseResponse> codeRequest() {
        // newBuilder keeps the app's Retrofit set-up and swaps only the base URL, so the request
        // goes to the local server on its random port.
        return RetrofitUtil.getInstance().getRetrofit().newBuilder()
                .baseUrl("http://127.0.0.1:" + local.getAddress().getPort() + "/").build()
                .create(Api.class).getRegisterCode("13900000000", "sign");
    }

    @Test
    public void passesOnTheServersSuccessOrBusinessFailure() {
        TestUsers.signIn();
        Api api = RetrofitUtil.getInstance().create(Api.class);
        // A valid token yields onSuccess with the server's message. An unknown token reaches
        // onFailure with the server's own code 403 and text.
        assertEquals("success 成功", outcome(api.getUserInfo(App.getInstance().getUserToken())));
        assertEquals("failure 403 请先登录", outcome(api.getUserInfo("no-such-token")));
    }

    @Test
    public void noContentAndHttpErrorsFailWithMinusTwoAndANullBodyIsAnError() {
        // 204 and 500 become onFailure with code -2 and a message naming the status. A 200 whose
        // body is the JSON literal null goes to onError.
        assertEquals("failure -2 服务器未能正确响应，状态码:204", answer(204, ""));
        assertEquals("failure -2 服务器未能正确响应，状态码:500", answer(500, "server error"));
        assertEquals("error 数据为null", answer(200, "null"));
    }

    /** Waits for the failed attempt to schedule its retry; returns the retry's delay in ms. */
    private static long retryDelay() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The failed attempt posts its retry as a delayed task, so the wait ends once the next
        // task lies in the future. Advancing exactly that delay runs the retry.
        AppRun.idleUntil(() -> main.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        long delay = main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        main.idleFor(Duration.ofMillis(delay));
        return delay;
    }

    @Test
    public void retriesAfter300And600MsThenReportsTheError() {
        status = 200;
        body = "{broken";
        codeRequest().enqueue(new CallbackAdapter<>(callback));
        // Unparsable JSON is retried 300 ms after the first failure and 600 ms after the second.
        // That makes three requests in all, followed by onError.
        assertEquals(300, retryDelay());
        assertEquals(600, retryDelay());
        AppRun.idleUntil(() -> outcome != null);
        assertEquals(3, hits.get());
        assertEquals("error 解析数据错误", outcome);
    }
}
