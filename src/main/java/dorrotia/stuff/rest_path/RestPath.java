/*
 * One registered route: a singly linked chain of segment nodes starting at firstNode, plus
 * nextPath, which links to the next route with the same segment count so that RestPathLinkedTree
 * can search them as a list.
 */
package dorrotia.stuff.rest_path;

public class RestPath {
    private RestPath nextPath = null;
    private RestPathNode firstNode = null;

    public RestPath getNextPath() {
        return nextPath;
    }

    public RestPathNode getFirstNode() {
        return firstNode;
    }

    public void setNextPath(RestPath nextPath) {
        this.nextPath = nextPath;
    }

    public void setFirstNode(RestPathNode firstNode) {
        this.firstNode = firstNode;
    }

    @Override
    public String toString() {
        return "RestPath{" +
                "nextPath=" + nextPath +
                ", firstNode=" + firstNode +
                '}';
    }
}
