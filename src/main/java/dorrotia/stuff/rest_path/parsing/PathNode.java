/*
 * One parsed pattern segment: val holds the literal text when isFixed is true, or otherwise the
 * name written inside {name}.
 */
package dorrotia.stuff.rest_path.parsing;

public class PathNode {
    public String val;
    public boolean isFixed;

    PathNode(final boolean isFixed) {
        this.isFixed = isFixed;
    }

    @Override
    public String toString() {
        return "PathNode{" +
                "isFixed=" + isFixed +
                ", val=" + val +
                '}';
    }
}
