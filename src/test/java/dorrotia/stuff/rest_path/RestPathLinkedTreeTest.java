/*
 * Tests route registration and URI parsing in RestPathLinkedTree directly, without a server. They
 * cover static and {param} segments, query splitting, dropping arguments bound on a branch that
 * fails, the root route, and null results for malformed patterns, malformed queries, extra
 * segments and unknown paths.
 */
package dorrotia.stuff.rest_path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import dorrotia.NettyRestApplication;
import dorrotia.stuff.abstraction.RestEntryPoint;
import dorrotia.stuff.abstraction.RestRequest;
import dorrotia.stuff.abstraction.RestResponse;
import dorrotia.stuff.rest_path.parsing.EntryPointPlusQuery;

class RestPathLinkedTreeTest {

    /**
     * These entry points are never instantiated here; only their class identity is compared.
     */
    static class RootEntryPoint extends RestEntryPoint {
        RootEntryPoint(RestRequest request, RestResponse response, NettyRestApplication application) {
            super(request, response, application);
        }
    }

    static class UsersEntryPoint extends RootEntryPoint {
        UsersEntryPoint(RestRequest request, RestResponse response, NettyRestApplication application) {
            super(request, response, application);
        }
    }

    static class PostEntryPoint extends RootEntryPoint {
        PostEntryPoint(RestRequest request, RestResponse response, NettyRestApplication application) {
            super(request, response, application);
        }
    }

    @Test
    void staticAndParameterRoutesResolveWithArgumentsAndQuery() {
        RestPathLinkedTree tree = new RestPathLinkedTree();
        assertTrue(tree.addRouting("/users/all", UsersEntryPoint.class));
        assertTrue(tree.addRouting("/users/{id}/posts/{post}", PostEntryPoint.class));

        EntryPointPlusQuery users = tree.parseUri("/users/all");
        assertEquals(UsersEntryPoint.class, users.entryPointClass);
        assertEquals(Map.of(), users.pathArguments);

        // In "a=1&b" a key without "=" is present with a null value; rawPath excludes the query
        // and rawQuery excludes the "?".
        EntryPointPlusQuery post = tree.parseUri("/users/5/posts/9?a=1&b");
        assertEquals(PostEntryPoint.class, post.entryPointClass);
        assertEquals(Map.of("id", "5", "post", "9"), post.pathArguments);
        assertEquals("1", post.query.get("a"));
        assertTrue(post.query.containsKey("b"));
        assertNull(post.query.get("b"));
        assertEquals("/users/5/posts/9", post.rawPath);
        assertEquals("a=1&b", post.rawQuery);
    }

    @Test
    void rejectedCandidateLeavesNoPathArguments() {
        RestPathLinkedTree tree = new RestPathLinkedTree();
        // Both patterns start with a parameter segment under different names. For "/q/y", the
        // branch ending in "x" does not match, and any argument it bound must not remain, leaving
        // only b=q.
        tree.addRouting("/{a}/x", UsersEntryPoint.class);
        tree.addRouting("/{b}/y", PostEntryPoint.class);

        EntryPointPlusQuery out = tree.parseUri("/q/y?k=v");
        assertEquals(PostEntryPoint.class, out.entryPointClass);
        assertEquals(Map.of("b", "q"), out.pathArguments);
    }

    @Test
    void slashResolvesToRootRoute() {
        RestPathLinkedTree tree = new RestPathLinkedTree();
        // An empty tree has no route for "/", and parsing returns null until one is added.
        assertNull(tree.parseUri("/"));
        assertTrue(tree.addRouting("/", RootEntryPoint.class));
        assertEquals(RootEntryPoint.class, tree.parseUri("/").entryPointClass);
    }

    @Test
    void malformedPatternIsRefused() {
        RestPathLinkedTree tree = new RestPathLinkedTree();
        // An unclosed brace and text after a closing brace are both refused, and a refused pattern
        // registers nothing, so "/users/1" stays unresolved.
        assertFalse(tree.addRouting("/users/{id", UsersEntryPoint.class));
        assertFalse(tree.addRouting("/users/{id}x", UsersEntryPoint.class));
        assertNull(tree.parseUri("/users/1"));
    }

    @Test
    void malformedQueryAndUnknownPathGiveNull() {
        RestPathLinkedTree tree = new RestPathLinkedTree();
        tree.addRouting("/users/{id}", UsersEntryPoint.class);
        // A second "=" in one pair or a second "?" makes the whole parse null and not a partial
        // result; "/users/1/more" fails because the pattern ends at {id}.
        assertNull(tree.parseUri("/users/1?a=b=c"));
        assertNull(tree.parseUri("/users/1?a=b?c"));
        assertNull(tree.parseUri("/users/1/more"));
        assertNull(tree.parseUri("/posts/1"));
    }
}
