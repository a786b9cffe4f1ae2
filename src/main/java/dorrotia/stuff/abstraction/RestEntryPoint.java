package dorrotia.stuff.abstraction;

import dorrotia.NettyRestApplication;

/**
 * One instance per request. Subclasses need a constructor with these three parameters, because the
 * handler calls the first constructor reflectively.
 */
public abstract class RestEntryPoint {

    protected RestRequest request;
    protected RestResponse response;

    protected NettyRestApplication application;

    /**
     * Once true, the handler stops delivering chunks and method calls to this instance.
     */
    protected boolean disposed = false;

    protected RestEntryPoint(RestRequest request, RestResponse response, NettyRestApplication application) {
        this.request = request;
        this.response = response;
        // Links the response back, so every response close marks this entry point disposed.
        this.response.setEntryPoint(this);
        this.application = application;
    }

    /**
     * Alloc at request begin.
     */
    public void doRequestdAlloc() {}

    /**
     * Alloc after getting request body and before dispatching by method.
     */
    public void doMethodAlloc() {}

    /**
     * Alloc on getting body part.
     * Appends chunk data to the RestRequest object.
     */
    public void doChunkAlloc(String body, boolean isLast) {
        // Chunks arrive decoded and in order. The default just accumulates them.
        request.appendBody(body);
    }

    // todo Add RWebSocket structure: can upgrade connection from protocol-less TCP to web socket as request.
    // can allow to disable message chunking in request object or normalize them in overridden chunk alloc


    public void doGet() {
        // By default each method answers 405 and closes the connection.
        response.writeAndClose("Method not allowed", 405);
    }

    public void doPost() {
        response.writeAndClose("Method not allowed", 405);
    }

    public void doPut() {
        response.writeAndClose("Method not allowed", 405);
    }

    public void doDelete() {
        response.writeAndClose("Method not allowed", 405);
    }

    public void doCustomMethod() {
        response.writeAndClose("Method not allowed", 405);
    }

    /**
     * Exceptions from all methods caught here.
     * @param throwable exception local RestServerHandler handle on pipeline.
     */
    public void doCatch(Throwable throwable) {}

    public RestRequest getRequest() {
        return request;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void setDisposed(boolean disposed) {
        this.disposed = disposed;
    }
}
