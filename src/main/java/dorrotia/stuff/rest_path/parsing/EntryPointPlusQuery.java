/*
 * The result of resolving a URI: the matched entry-point class, path variables keyed by their
 * pattern names, query parameters (null value when a key had no value), and the raw path and query
 * text.
 */
package dorrotia.stuff.rest_path.parsing;

import java.util.Map;

import dorrotia.stuff.abstraction.RestEntryPoint;

public class EntryPointPlusQuery {
    public Class<? extends RestEntryPoint> entryPointClass;
    public Map<String, String> pathArguments;
    public Map<String, String> query;
    public String rawPath = null;
    public String rawQuery = null;

    @Override
    public String toString() {
        return "EntryPointPlusQuery{" +
                "entryPointClass=" + entryPointClass +
                ", pathArguments=" + pathArguments +
                ", query=" + query +
                ", rawPath='" + rawPath + '\'' +
                ", rawQuery='" + rawQuery + '\'' +
                '}';
    }
}
