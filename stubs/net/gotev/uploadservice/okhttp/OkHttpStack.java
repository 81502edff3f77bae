// Stand-in for uploadservice-okhttp, which no registry serves: an HttpStack that hands
// each upload request to the given OkHttpClient. Only what the app calls.
package net.gotev.uploadservice.okhttp;

import net.gotev.uploadservice.NameValue;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.http.BodyWriter;
import net.gotev.uploadservice.http.HttpConnection;
import net.gotev.uploadservice.http.HttpStack;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

public class OkHttpStack implements HttpStack {
    private final OkHttpClient client;

    public OkHttpStack(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public HttpConnection createNewConnection(final String method, final String url) {
        return new HttpConnection() {
            private final Request.Builder request = new Request.Builder().url(url);

            @Override
            public HttpConnection setHeaders(List<NameValue> headers) {
                for (NameValue header : headers)
                    request.addHeader(header.getName(), header.getValue());
                return this;
            }

            @Override
            public HttpConnection setTotalBodyBytes(long totalBodyBytes, boolean isFixedLengthStreamingMode) {
                return this;
            }

            @Override
            public ServerResponse getResponse(RequestBodyDelegate delegate) throws IOException {
                // Unlike the library's OkHttpStack, which streams the body through OkHttp while
                // the request is sent and gives it the length passed to setTotalBodyBytes, this
                // stub collects the whole body in memory first and ignores that length.
                final Buffer body = new Buffer();
                delegate.onBodyReady(new BodyWriter() {
                    @Override
                    public void write(byte[] bytes) {
                        body.write(bytes);
                    }

                    @Override
                    public void write(byte[] bytes, int lengthToWriteFromStart) {
                        body.write(bytes, 0, lengthToWriteFromStart);
                    }

                    @Override
                    public void flush() {
                    }
                });
                // no media type here: the Content-Type header stays as set
                request.method(method, RequestBody.create(null, body.readByteString()));
                try (Response response = client.newCall(request.build()).execute()) {
                    LinkedHashMap<String, String> headers = new LinkedHashMap<>();
                    for (String name : response.headers().names())
                        headers.put(name, response.header(name));
                    return new ServerResponse(response.code(), response.body().bytes(), headers);
                }
            }

            @Override
            public void close() {
            }
        };
    }
}
