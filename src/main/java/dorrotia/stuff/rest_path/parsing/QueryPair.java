/*
 * Mutable key and value pair with public fields and a toString that quotes both.
 */
package dorrotia.stuff.rest_path.parsing;

public class QueryPair {
    public String key;
    public String value;

    @Override
    public String toString() {
        return "QueryPair{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
