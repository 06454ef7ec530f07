/*
 * Runs a photo upload through the session-refresh and retry decorators against a stub server that
 * refuses the first two sends for different reasons. It records the bytes received on every
 * attempt, so the test can check that each resend carries the whole body.
 */
package org.aldevan.taro.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.exceptions.WebOperationException;
import org.aldevan.taro.model.errors.Error;
import org.aldevan.taro.model.errors.ResponseError;
import org.aldevan.taro.model.responses.Response;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

/** A request body (a photo) sent again after a dropped connection or a refreshed session is sent whole each time. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RequestBodyResentTest {
    @Test
    public void theBodyIsWholeOnEveryAttempt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication();
        // A refresh token must exist for the session decorator to try a refresh after the
        // expired-session reply.
        Taro.getInstance().setRefreshToken("refresh");
        // Holds the bytes the stub received, one entry per attempt, in order.
        List<byte[]> bodies = new ArrayList<>();
        // the connection drops on the first send, the session has expired on the second, the third is taken
        SimpleWebAgent server = new SimpleWebAgent() {
            @Override
            public URL getServerURL(String endpoint) throws MalformedURLException {
                return new URL("https://localhost" + endpoint);
            }

            // String-body requests are the token refresh, and each one returns a new access token.
            @Override
            public <T> Response<T> sendPostRequest(URL url, Map<String, String> headers, String body, Class<T> targetType) {
                return Response.success(new Response.Basic(200, "OK", null), JsonParser.parseString("{'access_token': 'new'}"));
            }

            // Reads the stream to its end and closes it, as a real send would. If the decorators
            // handed over the same drained stream again, the next attempt would record fewer
            // bytes.
            @Override
            public <T> Response<T> sendPostRequest(URL url, Map<String, String> headers, InputStream body, Class<T> targetType) throws WebOperationException {
                try {
                    bodies.add(body.readAllBytes());
                    body.close();
                } catch (IOException e) {
                    throw new WebOperationException(e);
                }
                // The first attempt fails with an I/O error, which the retry decorator handles.
                if (bodies.size() == 1) {
                    throw new WebOperationException(new IOException("connection reset"));
                }
                // The second attempt is refused with an expired session. The session decorator
                // must refresh the token and send again, and the third attempt succeeds.
                return bodies.size() == 2
                        ? Response.failure(new Response.Basic(401, "Unauthorized", null), ResponseError.createStaticResponseError(new Error("INVALID_SESSION_ID", "expired", null)))
                        : Response.success(new Response.Basic(200, "OK", "SUB-000001"), new ResponseError());
            }
        };
        // The session decorator wraps the retry decorator, so retries after a dropped connection
        // happen inside it, and the expired-session failure comes out to it.
        WebAgent agent = new OAuth2WebAgentDecorator(new AttemptsRepeatingWebAgentDecorator(server, 4, 1, 4));

        agent.sendPostRequest(server.getServerURL("/submissions"), new HashMap<>(), new ByteArrayInputStream(new byte[] {1, 2, 3}), ResponseError.class);

        // Exactly three sends: the one dropped, the one refused and the one accepted.
        assertEquals(3, bodies.size());
        for (byte[] body : bodies) {
            // Every attempt must carry all three bytes.
            assertArrayEquals(new byte[] {1, 2, 3}, body);
        }
    }
}
