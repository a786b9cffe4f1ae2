/*
 * Entry point base whose hooks receive the request and response as parameters instead of holding
 * them. Each method handler answers 405 "Method not allowed" and closes, while doInit and doCatch
 * do nothing by default.
 */
package dorrotia.stuff.abstraction;

public abstract class RestEntryPoint_old {

    public void doInit(RestRequest request, RestResponse response) {}

    public void doGet(RestRequest request, RestResponse response) {
        response.writeAndClose("Method not allowed", 405);
    }

    public void doPost(RestRequest request, RestResponse response) {
        response.writeAndClose("Method not allowed", 405);
    }

    public void doPut(RestRequest request, RestResponse response) {
        response.writeAndClose("Method not allowed", 405);
    }

    public void doDelete(RestRequest request, RestResponse response) {
        response.writeAndClose("Method not allowed", 405);
    }

    /**
     * The raw method name is passed in, so one override can serve every method other than get,
     * post, put and delete.
     */
    public void doCustomMethod(String method, RestRequest request, RestResponse response) {
        response.writeAndClose("Method not allowed", 405);
    }

    public void doCatch(Throwable throwable) {}
}
