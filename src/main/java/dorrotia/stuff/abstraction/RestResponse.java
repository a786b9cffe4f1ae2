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

    private ChannelHandlerContext channel;

    private RestHeaders headers;

    private StringBuilder responseBody;

    private int statusCode;


    public RestResponse(ChannelHandlerContext channel) {
        this.channel = channel;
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
        channel.writeAndFlush(generateAnswer()).addListener(ChannelFutureListener.CLOSE);
        entryPoint.setDisposed(true);
    }

    public void writeAndClose(String body, int statusCode) {
        responseBody.append(body);
        this.statusCode = statusCode;
        channel.writeAndFlush(generateAnswer()).addListener(ChannelFutureListener.CLOSE);
        entryPoint.setDisposed(true);
    }

    public void close() {
        channel.writeAndFlush(generateAnswer()).addListener(ChannelFutureListener.CLOSE);
        entryPoint.setDisposed(true);
    }

    public void setStatusAndClose(int statusCode) {
        this.statusCode = statusCode;
        channel.writeAndFlush(generateAnswer()).addListener(ChannelFutureListener.CLOSE);
        entryPoint.setDisposed(true);
    }

    private DefaultFullHttpResponse generateAnswer() {
        DefaultFullHttpResponse out = new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(statusCode),
                Unpooled.copiedBuffer(responseBody.toString(), Kit.CHARSET)
        );
        headers.dumpHeaders(out);
        return out;
    }

    public void justClose() {
        channel.close();
        entryPoint.setDisposed(true);
    }

    public boolean isActive() {
        return channel.channel().isActive();
    }

    // ================= Getters =================

    public RestHeaders getHeaders() {
        return headers;
    }


    // ================= Internal methods =================

    public ChannelHandlerContext getChannelContext() {
        return channel;
    }

    public void setEntryPoint(RestEntryPoint entryPoint) {
        this.entryPoint = entryPoint;
    }
}
