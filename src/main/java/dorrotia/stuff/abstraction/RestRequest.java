/*
 * Wraps a Netty request head together with its route match. The body is built up from decoded
 * chunks through appendBody. The headers container starts empty and is filled by
 * synchronizeHeaders when the last chunk arrives, so getHeaders returns nothing before
 * doMethodAlloc. The path, query and path arguments are read straight from the route match.
 */
package dorrotia.stuff.abstraction;

import io.netty.handler.codec.http.HttpRequest;

import java.util.Map;

import dorrotia.stuff.rest_path.parsing.EntryPointPlusQuery;

public class RestRequest {

    private EntryPointPlusQuery entryPointPlusQuery = null;

    private HttpRequest request;
    private RestHeaders headers;

    private StringBuilder body;

    public RestRequest(EntryPointPlusQuery entryPointPlusQuery, HttpRequest request, RestHeaders headers) {
        this.entryPointPlusQuery = entryPointPlusQuery;
        this.request = request;
        this.headers = headers;

        body = new StringBuilder(0);
    }




    // ################################################
    // ================= Request info =================
    // ################################################

    public String getMethod() {
        // Gives the method name as sent, for example "GET"; the server handler lowercases it
        // before dispatch.
        return request.getMethod().name();
    }


    // ============= Uri =============

    public String getUri() {
        return request.getUri();
    }


    // ============= Path and query =============

    public String getPath() {
        return entryPointPlusQuery.rawPath;
    }

    public String getRawQuery() {
        return entryPointPlusQuery.rawQuery;
    }

    public Map<String, String> getQuery() {
        return entryPointPlusQuery.query;
    }

    public Map<String, String> getPathArguments() {
        return entryPointPlusQuery.pathArguments;
    }


    // ============= Body =============

    public String getBody() {
        return body.toString();
    }

    /**
     * Counts UTF-16 chars of the decoded text, not bytes; for example, a two-byte UTF-8 character
     * counts as 1.
     */
    public int getBodyLength() {
        return body.length();
    }


    // ============= Headers =============

    public RestHeaders getHeaders() {
        return headers;
    }

    public void appendBody(String chunk) {
        body.append(chunk);
    }

    /**
     * Netty yields a repeated header name as separate entries, and put keeps only the last value;
     * keys keep the case the client sent.
     */
    public void synchronizeHeaders() {
        for (Map.Entry<String, String> entry : request.headers())
            headers.put(entry.getKey(), entry.getValue());
    }
}
