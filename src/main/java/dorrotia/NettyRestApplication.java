/*
 * Serves HTTP with Netty, routing every request through one RestPathLinkedTree that all
 * connections share. Routes are registered with addRouting before run, which binds the port and
 * blocks the calling thread until the server channel closes. Each accepted connection gets a
 * pipeline of an HTTP codec followed by a NettyRestServerHandler holding the tree and this
 * application.
 */
package dorrotia;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;

import dorrotia.stuff.NettyRestServerHandler;
import dorrotia.stuff.abstraction.RestEntryPoint;
import dorrotia.stuff.rest_path.RestPathLinkedTree;

public class NettyRestApplication {

    private RestPathLinkedTree restTree = new RestPathLinkedTree();

    public boolean addRouting(String pattern, Class<? extends RestEntryPoint> entryPointClass) {
        // Returns the tree's verdict; the tests expect false for malformed patterns such as
        // "/users/{id".
        return restTree.addRouting(pattern, entryPointClass);
    }

    public void run(int port) throws InterruptedException {
        // A single boss thread accepts connections, while the worker group, sized by Netty's
        // default, does the per-connection I/O.
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap bootstrap = new ServerBootstrap();
            bootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        // Runs once per accepted connection; the codec comes first so the handler
                        // receives decoded HTTP messages and its responses are encoded on the way
                        // out.
                        @Override
                        protected void initChannel(SocketChannel channel) {
                            // the handler keeps per-connection state, so each channel gets its own
                            channel.pipeline().addLast(new HttpServerCodec());
                            channel.pipeline().addLast(new NettyRestServerHandler(restTree, NettyRestApplication.this));
                        }
                    });
            // The first sync waits for the bind and throws if it fails; the second blocks until
            // the server channel is closed.
            bootstrap.bind(port).sync().channel().closeFuture().sync();
        } finally {
            // Runs on bind failure too, so both thread groups are always released.
            workerGroup.shutdownGracefully();
            bossGroup.shutdownGracefully();
        }
    }
}
