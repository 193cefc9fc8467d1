package unnamed;

/**
 * Simple data structure which pairs an Element handle and a pointer to its owner
 * Document.
 * @see Document
 */
public final class NodeRef {
    /**
     * The value -1 means no element.
     */
    public int index = -1;
    public Document document;

    /**
     * Creates a new NodeRef
     * @param index the index into the Document
     * @param d the Document this element belongs to
     */
    public NodeRef(int index, Document d) {
        this.index = index;
        document = d;
    }
}
