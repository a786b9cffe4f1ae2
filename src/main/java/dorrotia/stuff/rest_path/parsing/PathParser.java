/*
 * Character-level state machines that split routing patterns and request URIs into segments.
 * parseRouting accepts segments that are either literal text or a single {name} variable, and
 * returns null for anything malformed. parseUri splits the path on '/', then splits the text after
 * the first '?' on '&' and '='. Both drop the empty segments left by repeated, leading or trailing
 * slashes, so segment counts line up for RestPathLinkedTree's lookup. Characters are kept
 * verbatim, with no decoding or case folding.
 */
package dorrotia.stuff.rest_path.parsing;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PathParser {

    /**
     * For example, "/users/{id}/posts" gives [users fixed, id variable, posts fixed]. Both "" and
     * "/" give an empty list, while "a{b}", "{a/b}", "{a}b" and "{a" each give null.
     */
    public List<PathNode> parseRouting(final String routing) {
        final char[] justChars = routing.toCharArray();
        // nodeBegining means no character of the current segment has been read yet, the only point
        // where '{' is allowed. waitingForSlash means a variable just closed, so only '/' may
        // follow. waitingForClosingBrack means the parser is inside {...}, where '/' is rejected.
        boolean nodeBegining = true;
        boolean waitingForSlash = false;
        boolean waitingForClosingBrack = false;
        // Holds the current segment's characters. It is empty whenever nodeBegining is true, so a
        // variable's name never picks up earlier literal text.
        final ArrayList<Character> tempCharStore = new ArrayList<>(0);
        final LinkedList<PathNode> pathNodes = new LinkedList<>();

        for (final char justChar : justChars) {
            if (justChar == '/') {
                if (waitingForClosingBrack) {
                    return null;
                }
                // A '/' ends any segment: a pending literal is flushed here, while a variable has
                // already been flushed at '}'.
                waitingForSlash = false;
                if (!tempCharStore.isEmpty()) {
                    final PathNode newPathNode = new PathNode(true);
                    final StringBuilder sb = new StringBuilder();
                    for (Character character : tempCharStore) {
                        sb.append(character);
                    }
                    newPathNode.val = sb.toString();
                    tempCharStore.clear();
                    pathNodes.add(newPathNode);
                }
                nodeBegining = true;
            }
            else if (justChar == '{') {
                if (nodeBegining == false || waitingForSlash) {
                    return null;
                }
                nodeBegining = false;
                waitingForClosingBrack = true;
            }
            else if (justChar == '}') {
                // Rejects a '}' that has no open '{' or that directly follows another '}'. An
                // empty "{}" passes these checks and, with an empty buffer, adds no segment at
                // all.
                if (nodeBegining || waitingForSlash || !waitingForClosingBrack) {
                    return null;
                }
                waitingForSlash = true;
                waitingForClosingBrack = false;
                if (!tempCharStore.isEmpty()) {
                    final PathNode newPathNode = new PathNode(false);
                    final StringBuilder sb = new StringBuilder();
                    for (Character character : tempCharStore) {
                        sb.append(character);
                    }
                    newPathNode.val = sb.toString();
                    tempCharStore.clear();
                    pathNodes.add(newPathNode);
                }
            }
            else {
                // Any character other than '/' after '}' makes the pattern invalid.
                if (waitingForSlash) {
                    return null;
                }
                nodeBegining = false;
                tempCharStore.add(justChar);
            }
        }

        // A '{' still open at the end of the input is malformed.
        if (waitingForClosingBrack) {
            return null;
        }

        // Flushes a trailing literal segment that had no closing '/'.
        if (!tempCharStore.isEmpty()) {
            final PathNode newPathNode = new PathNode(true);
            final StringBuilder sb = new StringBuilder();
            for (Character character : tempCharStore) {
                sb.append(character);
            }
            newPathNode.val = sb.toString();
            tempCharStore.clear();
            pathNodes.add(newPathNode);
        }

        return pathNodes;
    }

    /**
     * For example, "/a//b?x=1&y&=z" gives segments [a, b] and pairs (x,1) and (y,null), with "=z"
     * dropped; rawPath is "/a//b" and rawQuery is "x=1&y&=z". Returns null only for a second '?'
     * or for a second '=' within one pair.
     */
    public ParsedUriAndQuery parseUri(final String uri) {
        final char[] justChars = uri.toCharArray();
        boolean path = true;
        boolean writingKey = true;
        final ArrayList<Character> tempCharStore = new ArrayList<>(0);
        final ArrayList<Character> valueCharStore = new ArrayList<>(0);
        final LinkedList<String> pathNodes = new LinkedList<>();
        final LinkedList<QueryPair> queryPairs = new LinkedList<>();
        final StringBuilder rawPath = new StringBuilder();
        final StringBuilder rawQuery = new StringBuilder();

        for (char justChar : justChars) {
            if (path) {
                // Every path-mode character goes into rawPath, including the '?' that switches
                // modes; that trailing '?' is removed at the end.
                rawPath.append(justChar);
                switch (justChar) {
                    case '/': {
                        if (!tempCharStore.isEmpty()) {
                            StringBuilder sb = new StringBuilder();
                            for (Character character : tempCharStore) {
                                sb.append(character);
                            }
                            tempCharStore.clear();
                            pathNodes.add(sb.toString());
                        }
                        break;
                    }
                    case '?': {
                        // Only the first '?' switches modes. A later one reaches the query-mode
                        // case and rejects the URI.
                        path = false;
                        if (!tempCharStore.isEmpty()) {
                            StringBuilder sb = new StringBuilder();
                            for (Character character : tempCharStore) {
                                sb.append(character);
                            }
                            tempCharStore.clear();
                            pathNodes.add(sb.toString());
                        }
                        break;
                    }
                    default: {
                        tempCharStore.add(justChar);
                        break;
                    }
                }
            }
            else {
                rawQuery.append(justChar);
                switch (justChar) {
                    case '?': {
                        return null;
                    }
                    case '&': {
                        writingKey = true;
                        // A pair is emitted only when its key is non-empty. Its value is null when
                        // there was no '=' or nothing followed it, and a keyless value such as
                        // "=v" is discarded.
                        if (!tempCharStore.isEmpty()) {
                            final QueryPair newQueryPair = new QueryPair();
                            StringBuilder sb = new StringBuilder();
                            for (Character character : tempCharStore) {
                                sb.append(character);
                            }
                            newQueryPair.key = sb.toString();
                            tempCharStore.clear();
                            if (!valueCharStore.isEmpty()) {
                                sb = new StringBuilder();
                                for (Character character : valueCharStore) {
                                    sb.append(character);
                                }
                                newQueryPair.value = sb.toString();
                            }
                            else {
                                newQueryPair.value = null;
                            }
                            queryPairs.add(newQueryPair);
                        }
                        // Cleared even when no pair was emitted, so a dropped pair's value can't
                        // carry into the next key.
                        valueCharStore.clear();
                        break;
                    }
                    case '=': {
                        // A second '=' in the same pair, as in "a=b=c", rejects the whole URI; '&'
                        // resets writingKey for the next pair.
                        if (writingKey) {
                            writingKey = false;
                        }
                        else {
                            return null;
                        }
                        break;
                    }
                    default: {
                        if (writingKey) {
                            tempCharStore.add(justChar);
                        }
                        else {
                            valueCharStore.add(justChar);
                        }
                        break;
                    }
                }
            }
        }

        // Flushes whatever the loop left open: the last path segment if no '?' was seen, otherwise
        // the last query pair, under the same rules as '&'.
        if (path) {
            if (!tempCharStore.isEmpty()) {
                final StringBuilder sb = new StringBuilder();
                for (Character character : tempCharStore) {
                    sb.append(character);
                }
                tempCharStore.clear();
                pathNodes.add(sb.toString());
            }
        }
        else {
            if (!tempCharStore.isEmpty()) {
                final QueryPair newQueryPair = new QueryPair();
                StringBuilder sb = new StringBuilder();
                for (Character character : tempCharStore) {
                    sb.append(character);
                }
                newQueryPair.key = sb.toString();
                tempCharStore.clear();
                if (!valueCharStore.isEmpty()) {
                    sb = new StringBuilder();
                    for (Character character : valueCharStore) {
                        sb.append(character);
                    }
                    newQueryPair.value = sb.toString();
                    valueCharStore.clear();
                }
                else {
                    newQueryPair.value = null;
                }
                queryPairs.add(newQueryPair);
            }
        }

        final ParsedUriAndQuery out = new ParsedUriAndQuery();
        out.uriSeq = pathNodes;
        out.queryPairs = queryPairs;
        // An empty URI leaves rawPath and rawQuery null. By contrast, "?" gives rawPath "" because
        // the length check runs before the '?' is stripped. rawQuery is null whenever nothing
        // follows the '?'.
        if (rawPath.length() > 0) {
            if (rawPath.charAt(rawPath.length() - 1) == '?') {
                rawPath.deleteCharAt(rawPath.length() - 1);
            }
            out.rawPath = rawPath.toString();
        }
        if (rawQuery.length() > 0) {
            out.rawQuery = rawQuery.toString();
        }

        return out;
    }
}
