/*
 * Output of PathParser.parseUri: non-empty path segments in order, query pairs in order, the path
 * text before the first '?', and the text after it, or null if there is none.
 */
package dorrotia.stuff.rest_path.parsing;

import java.util.List;

public class ParsedUriAndQuery {
    public List<String> uriSeq;
    public List<QueryPair> queryPairs;
    public String rawPath;
    public String rawQuery;

    @Override
    public String toString() {
        return "ParsedUriAndQuery{" +
                "uriSeq=" + uriSeq +
                ", queryPairs=" + queryPairs +
                ", rawPath='" + rawPath + '\'' +
                ", rawQuery='" + rawQuery + '\'' +
                '}';
    }
}
