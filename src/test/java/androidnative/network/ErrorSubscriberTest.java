/*
 * Feeds errors into an ErrorSubscriber whose hooks are overridden to append a line to calls, then
 * compares the whole sequence. The first test shows which hook each HTTP status reaches and that a
 * report follows. The second shows how a wrapped error is mapped by the exception directly around
 * its root cause.
 */
package androidnative.network;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.MalformedJsonException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;
import retrofit2.adapter.rxjava.HttpException;

@RunWith(RobolectricTestRunner.class)
public class ErrorSubscriberTest {

    private final List<String> calls = new ArrayList<>();

    private ErrorSubscriber<Object> subscriber() {
        // The arguments are the request path and the sign; reportRequestFailure is overridden to
        // record only, so nothing is sent anywhere.
        return new ErrorSubscriber<Object>("/app/app-push/app-user", "sign") {
            @Override
            public void onNext(Object o) {
            }

            @Override
            protected void handleError(ApiException ex) {
                calls.add("error " + ex.getCode() + " " + ex.getDisplayMessage());
            }

            @Override
            protected void onUnauthorized(ApiException ex) {
                calls.add("unauthorized " + ex.getCode());
            }

            @Override
            public void reportRequestFailure(String address, String errorMsg) {
                calls.add("report");
            }
        };
    }

    private static HttpException http(int code) {
        // An error response with the given status, an empty body and no media type.
        return new HttpException(Response.error(code, ResponseBody.create(null, "")));
    }

    @Test
    public void httpErrorsAreHandledOrUnauthorizedAndReported() {
        subscriber().onError(http(500));
        subscriber().onError(http(401));
        subscriber().onError(http(403));
        // 500 goes to handleError, while 401 and 403 go to onUnauthorized, and every HTTP error is
        // followed by one report.
        assertEquals(Arrays.asList("error 500 网络连接错误(code:500)", "report",
                "unauthorized 401", "report", "unauthorized 403", "report"), calls);
    }

    @Test
    public void otherErrorsAreMappedByTheExceptionRightAroundTheRootCause() {
        subscriber().onError(new RuntimeException(new JsonSyntaxException(new MalformedJsonException("bad json"))));
        subscriber().onError(new RuntimeException(http(500)));
        // The JSON syntax error directly around the malformed-JSON root gives code 1001. The
        // HttpException wrapped in a RuntimeException gives the unknown code 1000, and neither of
        // these errors is reported.
        assertEquals(Arrays.asList("error 1001 数据解析异常(code:1001)", "error 1000 未知错误(code:1000)"), calls);
    }
}
