/*
 * Thin string map for HTTP headers, used for a request's copied headers and for headers staged on
 * a response. Keys match exactly, so "content-type" and "Content-Type" are separate entries. Put
 * replaces an existing value, and the setters return this for chaining.
 */
package dorrotia.stuff.abstraction;

import io.netty.handler.codec.http.DefaultHttpResponse;

import java.util.HashMap;
import java.util.Map;

public class RestHeaders {

    private Map<String, String> content;

    public RestHeaders() {
        content = new HashMap<>();
    }

    public String get(String key) {
        return content.get(key);
    }

    public RestHeaders put(String key, String value) {
        content.put(key, value);
        return this;
    }

    public boolean contains(String key) {
        return content.containsKey(key);
    }

    public void remove(String key) {
        content.remove(key);
    }

    public void clear() {
        content.clear();
    }

    public RestHeaders setContentType(String contentType) {
        content.put("Content-Type", contentType);
        return this;
    }

    public RestHeaders setContentLength(long contentLength) {
        content.put("Content-Length", Long.toString(contentLength));
        return this;
    }

    /**
     * Adds each entry to the Netty response with add; it is called when the response object is
     * built.
     */
    public void dumpHeaders(DefaultHttpResponse httpResponse) {
        for (Map.Entry<String, String> entry : content.entrySet())
            httpResponse.headers().add(entry.getKey(), entry.getValue());
    }
}
