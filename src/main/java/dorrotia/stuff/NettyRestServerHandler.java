/*
 * Turns Netty HTTP messages into calls on one entry point object per channel context. A request
 * head is resolved through the path tree, wrapped into RestRequest and RestResponse, and handed to
 * a reflectively built entry point that is stored in a map keyed by context. Body chunks are
 * decoded to text and passed to that entry point. The final chunk copies the headers, runs the
 * method hook and dispatches by HTTP method. The map entry is dropped once the entry point reports
 * disposed, after dispatch, or when the channel is closed for an unexpected message.
 */
package dorrotia.stuff;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;

import dorrotia.NettyRestApplication;
import dorrotia.stuff.abstraction.RestEntryPoint;
import dorrotia.stuff.abstraction.RestHeaders;
import dorrotia.stuff.abstraction.RestRequest;
import dorrotia.stuff.abstraction.RestResponse;
import dorrotia.stuff.rest_path.RestPathLinkedTree;
import dorrotia.stuff.rest_path.parsing.EntryPointPlusQuery;

public class NettyRestServerHandler extends SimpleChannelInboundHandler<Object> {

    private NettyRestApplication application;
    private RestPathLinkedTree restTree;
    /**
     * Holds the entry point for a request whose body is still arriving; a context has an entry
     * only between its request head and the end of body, dispatch or disposal.
     */
    private Map<ChannelHandlerContext, RestEntryPoint> entryPoints;
    /**
     * Trailing bytes of a character that was cut at the end of the previous chunk, put in front of
     * the next chunk; it starts empty, so the first chunk decodes on its own.
     */
    private ByteBuffer undecodedBytes = ByteBuffer.allocate(0);

    public NettyRestServerHandler(RestPathLinkedTree restTree, NettyRestApplication application) {
        this.restTree = restTree;
        this.application = application;
        entryPoints = new HashMap<>();
    }

    /**
     * Flushes writes queued during a read batch once Netty reports the batch done.
     */
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.flush();
    }

    public void channelRead0(ChannelHandlerContext ctx, Object msg) {
        RestEntryPoint entryPoint = entryPoints.get(ctx);

        if (msg instanceof HttpRequest) {
            // A new request head while an entry point still waits for body means the previous
            // request never finished, so the channel is closed instead of starting another.
            if (entryPoint != null) {
                entryPoints.remove(ctx);
                ctx.close();
                return;
            }

            HttpRequest req = (HttpRequest) msg;

            // request parsing
            EntryPointPlusQuery entryPointPlusQuery = restTree.parseUri(req.getUri());
            // A null result means no route matched, and the reply is 400 with the text "Wrong
            // path"; no entry point is stored, so content messages for this request then close the
            // channel.
            if (entryPointPlusQuery == null) {
                ctx.writeAndFlush(
                    new DefaultFullHttpResponse(
                            HttpVersion.HTTP_1_1,
                            HttpResponseStatus.BAD_REQUEST,
                            Unpooled.copiedBuffer("Wrong path", Kit.CHARSET)
                    )
                );
                return;
            }

            // headers container, filled once the body is complete
            RestHeaders requestHeaders = new RestHeaders();

            // assambling request, response
            RestRequest restRequest = new RestRequest(entryPointPlusQuery, req, requestHeaders);
            RestResponse restResponse = new RestResponse(ctx);

            // creating EntryPoint object
            try {
                // Uses the first public constructor of the route's class with the arguments
                // (request, response, application); the RestEntryPoint constructor also registers
                // itself on the response, which the close methods of RestResponse depend on.
                entryPoint = (RestEntryPoint)
                        entryPointPlusQuery.entryPointClass
                                .getConstructors()[0]
                                .newInstance(restRequest, restResponse, application);
            } catch (Exception e) {
                //todo catch without empty output?
                e.printStackTrace();
                // Any reflection failure, including an exception thrown inside the constructor, is
                // answered with 500.
                ctx.writeAndFlush(
                        new DefaultFullHttpResponse(
                                HttpVersion.HTTP_1_1,
                                HttpResponseStatus.INTERNAL_SERVER_ERROR,
                                Unpooled.copiedBuffer("Internal server error", Kit.CHARSET))
                );
                return;
            }

            // invoking entry point
            entryPoints.put(ctx, entryPoint);
            entryPoint.doRequestdAlloc();

            // A doRequestdAlloc hook that already answered through RestResponse has marked itself
            // disposed, so it is removed, and later body chunks close the channel.
            if (entryPoint.isDisposed())
                entryPoints.remove(ctx);
        }

        else if (msg instanceof HttpContent) {
            // Content that arrives with no live entry point closes the channel: an unknown path, a
            // failed construction or an already answered request.
            if (entryPoint == null)
                ctx.close();

            else if (msg instanceof LastHttpContent) {
                LastHttpContent lastChunk = (LastHttpContent) msg;

                if (lastChunk.content().isReadable() || lastChunk.content().readableBytes() == 0) {

                    // With isLast true the decoder does not wait for more input, so bytes still
                    // pending from a cut character are replaced rather than kept.
                    if (lastChunk.content().readableBytes() > 0 || undecodedBytes.hasRemaining())
                        entryPoint.doChunkAlloc(decodeChunk(lastChunk.content(), true), true);

                    // method alloc
                    entryPoint.getRequest().synchronizeHeaders();
                    // The headers were copied just above, so doMethodAlloc and the do-method
                    // handlers are the first hooks that can read them; a hook that answers here
                    // stops dispatch.
                    entryPoint.doMethodAlloc();
                    if (entryPoint.isDisposed()) {
                        entryPoints.remove(ctx);
                        return;
                    }

                    // processing by method
                    String method = entryPoint.getRequest().getMethod().toLowerCase();
                    // The lowercased name makes dispatch case-insensitive; for example, "PATCH"
                    // becomes "patch" and reaches doCustomMethod, whose default answers 405.
                    if (method.equals("get"))
                        entryPoint.doGet();

                    else if (method.equals("post"))
                        entryPoint.doPost();

                    else if (method.equals("put"))
                        entryPoint.doPut();

                    else if (method.equals("delete"))
                        entryPoint.doDelete();

                    else entryPoint.doCustomMethod();

                } else
                    disposeChannel(ctx);

                // The entry point is dropped once dispatch returns, so the reply must be written
                // during the do-method call or later through the RestResponse it kept.
                entryPoints.remove(ctx);
            }

            else {
                HttpContent chunk = (HttpContent) msg;

                // An empty middle chunk closes the channel.
                if (chunk.content().isReadable()) {
                    entryPoint.doChunkAlloc(decodeChunk(chunk.content(), false), false);
                    if (entryPoint.isDisposed())
                        entryPoints.remove(ctx);
                } else
                    disposeChannel(ctx);
            }
        }

        else
            disposeChannel(ctx);
    }

    // decodes a body chunk; the bytes of a character cut at its end wait for the next chunk
    private String decodeChunk(ByteBuf content, boolean isLast) {
        // Example: a three-byte character split 1+2 across chunks. The first call decodes up to
        // that character and keeps 1 byte. The next call sizes its buffer as 1 plus the new byte
        // count and decodes the character whole. A char buffer sized to the byte count is always
        // enough, because UTF-8 never yields more chars than bytes.
        ByteBuffer bytes = ByteBuffer.allocate(undecodedBytes.remaining() + content.readableBytes());
        bytes.put(undecodedBytes).put(content.nioBuffer()).flip();
        CharBuffer chars = CharBuffer.allocate(bytes.remaining());
        Kit.CHARSET.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE)
                .decode(bytes, chars, isLast);
        // After decode, the position of bytes sits past the consumed input, so what remains is
        // exactly the unfinished sequence for the next call.
        undecodedBytes = bytes;
        return chars.flip().toString();
    }

    private void disposeChannel(ChannelHandlerContext ctx) {
        entryPoints.remove(ctx);
        ctx.close();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        // Removing the entry first leaves no map entry for the closed channel, and only an entry
        // point still in progress gets doCatch.
        RestEntryPoint entryPoint = entryPoints.remove(ctx);
        if (entryPoint != null)
            entryPoint.doCatch(cause);
        ctx.close();
    }
}
