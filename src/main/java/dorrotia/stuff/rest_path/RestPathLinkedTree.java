/*
 * Registers URL patterns against entry-point classes and resolves request URIs to the matching
 * class, its path variables and its query parameters. PathParser turns patterns into PathNode
 * lists and URIs into segments. addRouting converts each pattern into a RestPath chain and files
 * it under its segment count. parseUri then tries only the routes with the URI's segment count, in
 * registration order. Key 0 holds a root node whose entry point serves patterns and URIs with no
 * segments.
 */
package dorrotia.stuff.rest_path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorrotia.stuff.abstraction.RestEntryPoint;
import dorrotia.stuff.rest_path.parsing.EntryPointPlusQuery;
import dorrotia.stuff.rest_path.parsing.ParsedUriAndQuery;
import dorrotia.stuff.rest_path.parsing.PathNode;
import dorrotia.stuff.rest_path.parsing.PathParser;
import dorrotia.stuff.rest_path.parsing.QueryPair;

// Routes are grouped by segment count; routes of equal length are chained through RestPath.nextPath.
public class RestPathLinkedTree {
    /**
     * Maps a segment count to the head of a chain of routes of that length. Key 0 is put by the
     * constructor and nothing removes it, so the root can always be read for a pattern or URI with
     * no segments.
     */
    private Map<Integer, RestPath> paths = new HashMap<>();
    private PathParser parser;

    public RestPathLinkedTree() {
        // The root route is never matched by name: parseUri reads its entry point directly when
        // the URI has no segments. That entry point stays null until a pattern such as "/" is
        // added.
        final RestPath rootPath = new RestPath();
        final RestPathNode restPathNode = new RestPathNode();
        restPathNode.setIsStatic(true);
        restPathNode.setName("root");
        rootPath.setFirstNode(restPathNode);
        this.paths.put(0, rootPath);
        this.parser = new PathParser();
    }

    /**
     * Returns false only for a malformed pattern. A later pattern of the same shape is appended
     * rather than replacing the earlier one, so the earlier one keeps winning in parseUri; at the
     * root, by contrast, the entry point is overwritten.
     */
    public boolean addRouting(String pattern, Class<? extends RestEntryPoint> entryPointClass) {
        final List<PathNode> parsedPattern = this.parser.parseRouting(pattern);
        if (parsedPattern == null) {
            return false;
        }
        if (parsedPattern.size() == 0) {
            this.paths.get(0).getFirstNode().setEntryPointClass(entryPointClass);
        }
        else {
            final RestPath newPath = new RestPath();
            RestPathNode lastRestPathNode = null;
            for (PathNode pathNode : parsedPattern) {
                final RestPathNode newNode = new RestPathNode();
                newNode.setName(pathNode.val);
                newNode.setIsStatic(pathNode.isFixed);
                if (lastRestPathNode != null) {
                    lastRestPathNode.setNextNode(newNode);
                }
                else {
                    newPath.setFirstNode(newNode);
                }
                lastRestPathNode = newNode;
            }
            // Only the last node carries the entry point, and parseUri walks to it after a match.
            // lastRestPathNode is non-null here because this branch runs only for a non-empty
            // list.
            lastRestPathNode.setEntryPointClass(entryPointClass);

            // Appending at the chain's tail makes lookup order equal registration order. With
            // "/users/{id}" added before "/users/me", the URI "/users/me" resolves to the first
            // route with id=me.
            RestPath fpath = this.paths.get(parsedPattern.size());
            if (fpath == null) {
                this.paths.put(parsedPattern.size(), newPath);
            }
            else {
                while (fpath.getNextPath() != null) {
                    fpath = fpath.getNextPath();
                }
                fpath.setNextPath(newPath);
            }
        }
        return true;
    }

    /**
     * Returns null when the URI is malformed, no route has its segment count, none of those routes
     * matches, or the matched route has no entry point.
     */
    public EntryPointPlusQuery parseUri(String uri) {
        final ParsedUriAndQuery parsedUriAndQuery = this.parser.parseUri(uri);
        if (parsedUriAndQuery == null) {
            return null;
        }
        final Map<String, String> pathArguments = new HashMap<>();
        RestPath path = this.paths.get(parsedUriAndQuery.uriSeq.size());
        if (path == null) {
            return null;
        }

        final EntryPointPlusQuery out = new EntryPointPlusQuery();
        if (parsedUriAndQuery.uriSeq.size() == 0) {
            out.entryPointClass = path.getFirstNode().getEntryPointClass();
        }
        else {
            boolean fit = false;
            // Tries each same-length route in turn. A static node must equal the segment exactly;
            // a variable node accepts any segment and records it under the variable's name.
            while (!fit) {
                if (path == null) {
                    return null;
                }
                fit = true;
                RestPathNode pathNode = path.getFirstNode();
                for (String seq : parsedUriAndQuery.uriSeq) {
                    if (pathNode == null) {
                        fit = false;
                        break;
                    }
                    else if ((!pathNode.getName().equals(seq)) && pathNode.getIsStatic()) {
                        fit = false;
                        break;
                    }
                    else {
                        if (!pathNode.getIsStatic()) {
                            pathArguments.put(pathNode.getName(), seq);
                        }
                        pathNode = pathNode.getNextNode();
                    }
                }
                if (!fit) {
                    // Drops variables captured by a route that failed part-way, so they don't leak
                    // into the next candidate's result.
                    pathArguments.clear();
                    path = path.getNextPath();
                }
            }

            RestPathNode pathNode = path.getFirstNode();
            while (pathNode.getNextNode() != null) {
                pathNode = pathNode.getNextNode();
            }

            out.entryPointClass = pathNode.getEntryPointClass();
        }

        if (out.entryPointClass == null) {
            return null;
        }
        out.rawPath = parsedUriAndQuery.rawPath;
        out.rawQuery = parsedUriAndQuery.rawQuery;
        out.pathArguments = pathArguments;
        // A later duplicate query key overwrites an earlier one, and a key given without a value
        // maps to null.
        out.query = new HashMap<>();
        for (QueryPair queryPair : parsedUriAndQuery.queryPairs) {
            out.query.put(queryPair.key, queryPair.value);
        }
        return out;
    }

    public PathParser getParser() {
        return parser;
    }

    @Override
    public String toString() {
        return "RestPathLinkedTree{" +
                "paths=" + paths +
                '}';
    }
}
