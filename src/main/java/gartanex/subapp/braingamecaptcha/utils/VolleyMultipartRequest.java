/*
 * Builds a multipart/form-data body in memory, writing text parts first, then file parts, then the
 * closing delimiter. Subclasses supply the parts by overriding getParams and getByteData. The
 * reply is not decoded: the listener receives the raw NetworkResponse and reads its status,
 * headers and bytes itself.
 */
package gartanex.subapp.braingamecaptcha.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts getParams() as text parts and getByteData() as file parts of a multipart/form-data body,
 * and hands the raw NetworkResponse to the listener.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * Fixed once per request from the clock in milliseconds. The same value goes into the
     * Content-Type header and into every delimiter of the body, so the two always agree.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Volley's base getParams returns null, so without an override no text parts are written.
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // For a param name=x this writes "--volley-<millis>", CRLF, the
                // Content-Disposition line, a blank line, then "x" and a CRLF.
                write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + entry.getValue() + "\r\n");
            }
        }
        Map<String, DataPart> data = getByteData();
        if (data != null) {
            for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                // Every file part is labelled application/octet-stream whatever its bytes are, and
                // its filename attribute comes from the DataPart.
                write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + entry.getValue().fileName
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                // The raw bytes follow the blank line unchanged, and the CRLF written next ends
                // the part before the next delimiter.
                body.write(entry.getValue().content, 0, entry.getValue().content.length);
                write(body, "\r\n");
            }
        }
        // The closing delimiter carries two trailing dashes and is always written, so a request
        // with no parts still sends a complete empty multipart body.
        write(body, "--" + boundary + "--\r\n");
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream body, String text) {
        // All header text, names and values are encoded as UTF-8.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }

    /** The file parts, by field name; none unless a subclass gives them. */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The whole response is the result; its cache headers are parsed so Volley's cache can
        // store it as usual.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * One file part: the name sent in the filename attribute and the bytes sent as its content.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;

        public DataPart(String fileName, byte[] data) {
            this.fileName = fileName;
            this.content = data;
        }
    }
}
