/*
 * Runnable example that registers one route, "/hello/{name}", and serves it on the port given as
 * the first argument, or 8080. Its entry point answers GET with a greeting built from the name
 * path argument and the query, and POST with the request body, both as UTF-8 plain text.
 */
package dorrotia.example;

import dorrotia.NettyRestApplication;
import dorrotia.stuff.abstraction.RestEntryPoint;
import dorrotia.stuff.abstraction.RestRequest;
import dorrotia.stuff.abstraction.RestResponse;

public class HelloExample {

    public static class HelloEntryPoint extends RestEntryPoint {

        public HelloEntryPoint(RestRequest request, RestResponse response, NettyRestApplication application) {
            super(request, response, application);
        }

        @Override
        public void doGet() {
            response.getHeaders().setContentType("text/plain; charset=UTF-8");
            // The "name" key matches the {name} placeholder of the registered pattern.
            response.writeAndClose("Hello, " + request.getPathArguments().get("name") + "! query=" + request.getQuery() + "\n", 200);
        }

        @Override
        public void doPost() {
            response.getHeaders().setContentType("text/plain; charset=UTF-8");
            response.writeAndClose("Received for " + request.getPathArguments().get("name") + ": " + request.getBody() + "\n", 201);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        // A non-numeric argument makes parseInt throw NumberFormatException before the server
        // starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        NettyRestApplication application = new NettyRestApplication();
        application.addRouting("/hello/{name}", HelloEntryPoint.class);
        System.out.println("Listening on port " + port);
        // Blocks until the server channel closes, so the message above prints before serving
        // begins.
        application.run(port);
    }
}
