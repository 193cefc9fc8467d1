/*
 * Carries out one navigation step. It applies the key=value properties from its onalert setting,
 * may show an alert that can stop it, and runs its service actions. It then applies the ontarget
 * properties and opens a menu, launches an http: link, dials a tel: number, stops on cancel:, or
 * loads a module and shows the screen named by the target. Last, it removes the keys listed in
 * flush. Its settings come from a target string, from the attributes of a document node, or from a
 * menu. The inherited next field holds a sub-action and is read and cleared under this object's
 * lock, and each path through execute clears the canvas's busy flag.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.IOException;

public final class NavigationAction extends Action {

    private String service = null;
    private String target;
    private String alert = null;
    private String onTarget = null;
    private String onService = null;
    private String onAlert = null;
    /**
     * Comma-separated store keys removed after navigation succeeds; for example "a,b" removes a
     * and b.
     */
    private String flushAction = null;
    private ScrollList menu;
    /**
     * Stays -1 with a null document unless the node constructor is used, and then execute does not
     * re-read ontarget.
     */
    private int index = -1;
    private Document document = null;
    public int transition;

    public NavigationAction(String target, int transition) {
        this.target = target;
        this.transition = transition;
    }

    /**
     * The seven settings are read from the node's attributes once here; only ontarget is read
     * again, in execute.
     */
    public NavigationAction(int index, Document doc, int transition) {
        this.index = index;
        this.document = doc;
        this.transition = transition;
        service = doc.getAttribute(index, "service");
        target = doc.getAttribute(index, "target");
        alert = doc.getAttribute(index, "alert");
        onTarget = doc.getAttribute(index, "ontarget");
        onService = doc.getAttribute(index, "onservice");
        onAlert = doc.getAttribute(index, "onalert");
        flushAction = doc.getAttribute(index, "flush");
    }

    /**
     * A menu action has no target, so execute shows the menu instead of loading a module.
     */
    public NavigationAction(ScrollList menu, int transition) {
        this.transition = transition;
        this.menu = menu;
    }

    public final void execute() throws Exception {
        try {
            setStatus(1, "Processing");
            MIDPMoblet.getInstance().getStore();
            // onalert holds comma-separated pairs; for example "a=1,b=2" stores a and b as strings
            // in the store before any alert is shown.
            RecordStoreCache.setProperties(onAlert);

            // Without an alert key, or with one that has no stored node, handleAlert returns true
            // and navigation goes on.
            if (!(handleAlert(alert))) {
                return;
            }

            if (!(processActions(onService, service))) {
                return;
            }

            // A sub-action left in next passes its status and message to this action before it is
            // dropped.
            synchronized (this) {
                if (next != null) {
                    setStatus(next.getStatus(), next.getMessage());
                    next = null;
                }
            }
            // ontarget is read again here, so the value used is the node's current one rather than
            // the one the constructor read.
            if (document != null) {
                onTarget = document.getAttribute(index, "ontarget");
            }

            MIDPMoblet.getInstance().getStore();

            RecordStoreCache.setProperties(onTarget);
            if (menu != null) {
                MIDPMoblet.getInstance().getCanvas().pushHistory(null);
                MIDPMoblet.getInstance().getCanvas().setView(menu, transition);
            } else {
                if (target != null) {
                    // The http: and tel: cases return early: the finally block still clears the
                    // busy flag, but the flush keys stay and status 4 is not set.
                    if (target.startsWith("http:")) {
                        UrlLauncher.launch(target);
                        return;
                    } else if (target.startsWith("tel:")) {
                        setStatus(2, null);
                        // The number is all text after the first colon; for example "tel:123"
                        // gives "123".
                        String number = target.substring(target.indexOf(":") + 1);
                        setStatus(4, null);
                        PhoneDialer.dial(null, number);
                        return;
                    }
                    if (target.startsWith("cancel:")) {
                        return;
                    }
                }

                // A null target with no menu makes loadModule return false, so execution stops
                // here.
                if (!(loadModule(target))) {
                    return;
                }
            }

            if (flushAction != null) {
                setStatus(1, "Cleaning Up");
                MIDPMoblet.getInstance().getStore();
                RecordStoreCache.processCommaList(flushAction);
            }

            synchronized (this) {
                next = null;
            }
            setStatus(4, null);
        } finally {
            MainCanvas.setBusy(false);
        }
    }

    /**
     * Returns false only when an alert was displayed and its last key was 512; a missing entry
     * gives true.
     */
    private boolean handleAlert(String alert) {
        NodeRef alertRef;
        if ((alertRef = MIDPMoblet.getInstance().getStore().getEntry(alert)) != null) {
            Alert alt = new Alert(alertRef.index, alertRef.document);
            setStatus(2, null);
            alt.display();
            if (alt.lastKey == 512) {
                return false;
            }
        }
        return true;
    }

    /**
     * A target such as "shop:home" loads document "mil.shop" and then shows screen "home". A
     * target with no colon is looked up in the store as it stands.
     */
    private boolean loadModule(String targ) throws Exception {
        Document doc;

        if (targ == null) {
            return false;
        }

        int index;
        if ((index = targ.indexOf(":")) > -1) {
            setStatus(1, "Loading");
            String moduleId = targ.substring(0, index);
            targ = targ.substring(index + 1);

            // When the module cannot be loaded, a ServiceAction built from 7 and the module id is
            // run. Unless that run is cancelled or fails, the module is loaded and parsed again.
            if ((doc = Document.load("mil." + moduleId)) == null) {
                synchronized (this) {
                    next = new ServiceAction(7, moduleId, false);
                }
                next.execute();
                // A cancel ends with status 4 instead of an error status, and returns false so
                // that execute stops.
                if (cancelled) {
                    synchronized (this) {
                        next = null;
                    }
                    setStatus(4, null);
                    return false;
                }
                // This action's status of 5 or more counts as failure, and the sub-action's
                // message is copied before next is cleared.
                if (getStatus() >= 5) {
                    synchronized (this) {
                        setStatus(5, next.getMessage());
                        next = null;
                    }
                    return false;
                } else {
                    synchronized (this) {
                        next = null;
                        setStatus(1, "Processing");
                    }
                    doc = Document.load("mil." + moduleId);
                    doc.parse();
                }
            }
        }
        return showScreen(targ);
    }
    
    /**
     * Returns true when the id has no store entry, so execute goes on to flush and finish with
     * nothing shown. It returns false only on a null id, an unknown tag, or an IOException.
     */
    private boolean showScreen(String id) {
        Document doc;
        int idx;
        NodeRef ref;

        if (id == null) {
            return false;
        }

        if ((ref = MIDPMoblet.getInstance().getStore().getEntry(id)) == null) {
            return true;
        }

        idx = ref.index;
        doc = ref.document;

        // The lock on the document keeps seek and open together, since both change its shared
        // cursor.
        synchronized (doc) {
            doc.seek(idx);
            doc.open();
        }
        try {
            String tag = doc.getName(idx);
            if (tag.equals("alert")) {
                Alert alt = new Alert(idx, doc);
                setStatus(2, null);
                alt.display();
                return true;
            } else if (tag.equals("screen")) {
                // Read without an index, so it comes from the node at the cursor set by the seek
                // above; screen keeps that cursor.
                String resetOnRefresh = doc.getAttribute("resetonrefresh");
                int screen = doc.cursor;
                int[] nodes = doc.getChildren(idx);
                // Each var child stores its value under its name before the screen loads.
                for (int i = 0; i < nodes.length; i++) {
                    int n = nodes[i];
                    if (doc.getName(n).equals("var")) {
                        MIDPMoblet.getInstance().getStore().putObject(doc.getAttribute(n, "name"), doc.getAttribute(n, "value"));
                    }
                }
                // With resetonrefresh set to "true", the screen's cursor is rewound and recorded
                // with setCursor, and the earlier cursor is then put back.
                if ((resetOnRefresh != null) && (resetOnRefresh.equals("true"))) {
                    int savedCursor = doc.cursor;
                    doc.seek(screen);
                    doc.rewind();
                    doc.setCursor(screen, doc.cursor);
                    doc.seek(savedCursor);
                }
                // clear history if new index
                String indexScreen = (String) MIDPMoblet.getInstance().getStore().get("index_screen");
                String screenId = doc.getAttribute(idx, "id");
                if (indexScreen.equals(screenId)) {
                    MIDPMoblet.getInstance().getCanvas().clearHistory();
                }
                MIDPMoblet.getInstance().getCanvas().pushHistory(screenId);
                MIDPMoblet.getInstance().getStore().putObject("current_mod", doc.moduleName);
                MIDPMoblet.getInstance().getCanvas().loadScreen(idx, doc, transition);
                return true;
            }
            // Any tag other than alert or screen fails with status 5 and the message from
            // milError(3), the same status used for an IOException.
            setStatus(5, ErrorReporter.milError(3));
            return false;
        } catch (IOException ex) {
            setStatus(5, ex.getMessage());
            return false;
        }
    }
}
