/*
 * Buffers a status (200 by default), headers and body text until one of the close methods sends
 * them. Each of writeAndClose, close and setStatusAndClose builds one full HTTP/1.1 response,
 * writes and flushes it, and then closes the channel once the write completes. Each close method
 * also marks the owning entry point disposed, so the server handler drops it. The entry point
 * reference comes from the RestEntryPoint constructor and must be set before any close method
 * runs. Write only appends, so nothing reaches the client until a close method is called.
 */
package dorrotia.stuff.abstraction;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import dorrotia.stuff.Kit;

public class RestResponse {

    private RestEntryPoint entryPoint;

    private ChannelHandlerContext channelContext;

    private RestHeaders headers;

    private StringBuilder responseBody;

    private int statusCode;


    public RestResponse(ChannelHandlerContext channelContext) {
        this.channelContext = channelContext;
        responseBody = new StringBuilder(0);
        statusCode = 200; // default status
        headers = new RestHeaders();
    }


    // ================= Assembling part =================

    public void setStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public void write(String body) {
        responseBody.append(body);
    }


    // ================= Write output part =================

    public void writeAndClose(String body) {
        responseBody.append(body);
        // The CLOSE listener shuts the channel after the write completes, so each connection
        // serves one request.
        channelContext.writeAndFlush(generateAnswer()).addListener(ChannelFutureListener.CLOSE);
        entryPoint.setDisposed(true);
    }

    public void writeAndClose(String body, int statusCode) {
        responseBody.append(body);
        // The call replaces the status, so writeAndClose("Method not allowed", 405) sends 405 with
        // any text written earlier followed by this text.
        this.statusCode = statusCode;
        channelContext.writeAndFlush(generateAnswer()).addListener(ChannelFutureListener.CLOSE);
        entryPoint.setDisposed(true);
    }

    public void close() {
        channelContext.writeAndFlush(generateAnswer()).addListener(ChannelFutureListener.CLOSE);
        entryPoint.setDisposed(true);
    }

    public void setStatusAndClose(int statusCode) {
        this.statusCode = statusCode;
        channelContext.writeAndFlush(generateAnswer()).addListener(ChannelFutureListener.CLOSE);
        entryPoint.setDisposed(true);
    }

    /**
     * The whole body is encoded as UTF-8 in one buffer, and only headers staged in RestHeaders are
     * added, so Content-Type and Content-Length appear only if set.
     */
    private DefaultFullHttpResponse generateAnswer() {
        DefaultFullHttpResponse out = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(statusCode),
                Unpooled.copiedBuffer(responseBody.toString(), Kit.CHARSET)
        );
        headers.dumpHeaders(out);
        return out;
    }

    /**
     * Closes without writing, so any buffered body and status are discarded.
     */
    public void justClose() {
        channelContext.close();
        entryPoint.setDisposed(true);
    }

    /**
     * Lets code that answers later check whether the client is still connected before writing.
     */
    public boolean isActive() {
        return channelContext.channel().isActive();
    }

    // ================= Getters =================

    public RestHeaders getHeaders() {
        return headers;
    }


    // ================= Internal methods =================

    public ChannelHandlerContext getChannelContext() {
        return channelContext;
    }

    public void setEntryPoint(RestEntryPoint entryPoint) {
        this.entryPoint = entryPoint;
    }
}
