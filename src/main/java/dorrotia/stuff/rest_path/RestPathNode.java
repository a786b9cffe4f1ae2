/*
 * A single segment of a registered route. nextNode links to the following segment of the same
 * route, or is null on the last one.
 */
package dorrotia.stuff.rest_path;

import dorrotia.stuff.abstraction.RestEntryPoint;

public class RestPathNode {
    /**
     * Holds the literal text for a static node, or the variable name under which parseUri stores
     * the matching segment.
     */
    private String name = null;
    /**
     * Defaults to static; addRouting sets it from the parsed segment's isFixed flag.
     */
    private boolean isStatic = true;
    private RestPathNode nextNode = null;
    /**
     * RestPathLinkedTree sets this only on a route's last node or on the root, and parseUri reads
     * it only from there.
     */
    private Class<? extends RestEntryPoint> entryPointClass = null;

    public String getName() {
        return name;
    }

    public boolean getIsStatic() {
        return isStatic;
    }

    public Class<? extends RestEntryPoint> getEntryPointClass() {
        return entryPointClass;
    }

    public RestPathNode getNextNode() {
        return nextNode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIsStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    public void setEntryPointClass(Class<? extends RestEntryPoint> entryPointClass) {
        this.entryPointClass = entryPointClass;
    }

    public void setNextNode(RestPathNode nextNode) {
        this.nextNode = nextNode;
    }

    @Override
    public String toString() {
        return "RestPathNode{" +
                "name='" + name + '\'' +
                ", isStatic=" + isStatic +
                ", nextNode=" + nextNode +
                ", entryPointClass=" + entryPointClass +
                '}';
    }
}
