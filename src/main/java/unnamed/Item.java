package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.util.Vector;

/**
 * An #item expression: ( "." | name ) ( "/" child )* [ "@" attribute ]. The name is an element
 * id registered with the store, else a stored document whose root it selects; "." is the current
 * element.
 */
public final class Item {

    public boolean computed;
    public Document document;
    private String path;
    private String attribute = null;

    public Item(String expression) {
        // Splits at the first '@'; the rest names the attribute.
        int at = expression.indexOf('@');
        if (at == -1) {
            path = expression;
        } else {
            path = expression.substring(0, at);
            attribute = expression.substring(at + 1);
        }
        // Only "." or a path starting "./" is relative to the context element.
        computed = path.equals(".") || path.startsWith("./");
    }

    /**
     * Returns the selected elements as NodeRefs and sets document to the one they stand in.
     */
    public final Object[] resolve(Document context) {
        document = context;
        int slash = path.indexOf('/');
        String start = slash == -1 ? path : path.substring(0, slash);
        NodeRef ref;
        if (computed) {
            // currentRef, set by resolve(Document, int), takes precedence over the cursor.
            ref = context.currentRef != null ? context.currentRef : new NodeRef(context.cursor, context);
        } else if ((ref = MIDPMoblet.getInstance().getStore().getEntry(start)) == null) {
            // Not an id: the name is taken as a stored document, and finish() puts its cursor on
            // the root.
            Document d = Document.load(start);
            if (d == null) {
                // document stays the context when nothing is found.
                return new Object[0];
            }
            d.finish();
            ref = new NodeRef(d.cursor, d);
        }
        document = ref.document;
        Vector selected = new Vector();
        selected.addElement(ref);
        // Each step keeps, in document order, every child of any selected element with that name;
        // an empty set stays empty.
        while (slash != -1) {
            int end = path.indexOf('/', slash + 1);
            String child = end == -1 ? path.substring(slash + 1) : path.substring(slash + 1, end);
            Vector found = new Vector();
            for (int i = 0; i < selected.size(); i++) {
                NodeRef parent = (NodeRef) selected.elementAt(i);
                int[] children = parent.document.getChildren(parent.index);
                for (int j = 0; j < children.length; j++) {
                    if (parent.document.getName(children[j]).equals(child)) {
                        found.addElement(new NodeRef(children[j], parent.document));
                    }
                }
            }
            selected = found;
            slash = end;
        }
        Object[] result = new Object[selected.size()];
        selected.copyInto(result);
        return result;
    }

    /**
     * The attribute of the first selected element, else its text; "" when nothing is selected.
     */
    public final String render(Document context) {
        Object[] refs = resolve(context);
        if (refs.length == 0) {
            return "";
        }
        NodeRef first = (NodeRef) refs[0];
        String value;
        // Only the first element counts. Both branches seek first.document; readValue restores the
        // parser when this runs inside it.
        if (attribute != null) {
            value = first.document.getAttribute(first.index, attribute);
        } else {
            first.document.seek(first.index);
            value = first.document.getValue();
        }
        return value == null ? "" : value;
    }

    /**
     * Renders with "." standing for the given element.
     */
    public final String resolve(Document scope, int element) {
        // currentRef is put back so an outer render keeps its own ".".
        NodeRef saved = scope.currentRef;
        scope.currentRef = new NodeRef(element, scope);
        String value = render(scope);
        scope.currentRef = saved;
        return value;
    }
}
