/*
 * Installs or refreshes a cached application from a manifest document and hands control to its
 * index screen. If an earlier install left its "ins" marker, or the stored and loaded versions
 * differ, the record-store cache is cleared first. With no cached manifest, the manifest and each
 * resource are downloaded through ServiceAction. The manifest's attributes are then applied,
 * resources registered, the index screen scheduled and every module pre-parsed. Any exception
 * clears the cache and ends with status 6, and an enabled service runs last.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

public final class CacheInstaller extends Action {

    /**
     * Filled from the manifest's "service" attribute inside execute and later passed to
     * processActions.
     */
    private String serviceName = null;
    /**
     * Filled from the manifest's "onservice" attribute and passed to processActions with
     * serviceName.
     */
    private String onServiceName = null;
    /**
     * Set only by the constructor; when false, execute skips the service step and ends with status
     * 4.
     */
    private boolean serviceEnabled;

    public CacheInstaller(boolean enableService) {
        timeout = 0;
        showCancel = false;
        serviceEnabled = enableService;
    }

    public final void execute() throws Exception {
        // The "ins" marker is written before downloading and removed only after a successful
        // install, so finding it here means an earlier install did not finish.
        byte[] ins = (byte[]) MIDPMoblet.getInstance().getStore().get("ins");
        if (ins != null) {
            MIDPMoblet.getInstance().getStore();
            RecordStoreCache.clearCache();
        }

        // Clear the cache when the stored version differs from the loaded one
        byte[] ver = (byte[]) MIDPMoblet.getInstance().getStore().get("version");
        byte[] lver = (byte[]) MIDPMoblet.getInstance().getStore().get("lversion");
        // Both versions are packed from their first three bytes into a 24-bit number, so {1,2,3}
        // gives 0x010203. The masks stop sign extension: a byte of -1 adds 0xFF instead of turning
        // the whole value into -1.
        if ((lver != null) && (ver != null)
                && ((((lver[0] << 16) & 0x00FF0000) | ((lver[1] << 8) & 0x0000FF00) | (lver[2] & 0x000000FF))
                != (((ver[0] << 16) & 0x00FF0000) | ((ver[1] << 8) & 0x0000FF00) | (ver[2] & 0x000000FF)))) {
            MIDPMoblet.getInstance().getStore();
            RecordStoreCache.clearCache();
        }

        setStatus(1, "Checking Cache");
        Document manifest = Document.load("mil.manifest");

        // Under me4se the cached manifest is ignored, so the download path always runs.
        if (MIDPMoblet.getInstance().me4se) {
            manifest = null;
        }

        try {
            boolean downloading = false;

            if (manifest == null) {
                MIDPMoblet.getInstance().getStore().put("ins", "true".getBytes(), true);

                downloading = true;

                setStatus(1, "Downloading");
                next = new ServiceAction(0, "", true);
                next.execute();

                if (cancelled) {
                    setStatus(4, null);
                    return;
                }

                // Any status of 5 or above from the manifest download is treated as failure.
                if (next.getStatus() >= 5) {
                    setStatus(5, "Failed to load Manifest.");
                    return;
                }

                setStatus(1, "Download Complete");
            }

            MIDPMoblet.getInstance().getStore().putObject("loc_long", "1234");
            MIDPMoblet.getInstance().getStore().putObject("loc_lat", "6789");

            setStatus(1, "Loading");

            // Loaded again because the download above may have just stored the manifest.
            manifest = Document.load("mil.manifest");
            if (manifest == null) {
                setStatus(5, "Failed to load Manifest.");
                return;
            }

            manifest.parse();

            int[] children = null;
            int child;
            String index;
            String onInstall;

            synchronized (manifest) {

                setStatus(1, "Processing");
                manifest.index();
                manifest.finish();

                Style.setStyleName(manifest.getAttribute("style"));
                index = manifest.getAttribute("index");
                String resetOnResume = manifest.getAttribute("resetonresume");
                // Buffering is turned on only when the attribute is exactly "true"; a missing
                // attribute turns it off.
                MIDPMoblet.setBuffering(resetOnResume != null && resetOnResume.equals("true"));
                MIDPMoblet.getInstance().setDebug(manifest.getAttribute("debug"));
                MIDPMoblet.getInstance().expiredUrl = manifest.getAttribute("expiredurl");
                onInstall = manifest.getAttribute("onInstall");
                serviceName = manifest.getAttribute("service");
                onServiceName = manifest.getAttribute("onservice");

                children = manifest.getChildren();
            }

            // The stored expiry holds at every start, as it does for a reply: past it the moblet
            // ends, within the warning days a warning shows. 0 means no expiry.
            long expiration = MIDPMoblet.getInstance().getExpiration();
            if (expiration != 0 && expiration < System.currentTimeMillis()) {
                MIDPMoblet.getInstance().onExpired(null);
            }
            MIDPMoblet.getInstance().showExpiryWarning(null);

            for (int i = 0; i < children.length; i++) {

                child = children[i];

                String type = manifest.getName(child);

                if (type.equals("resource")) {

                    boolean notDownloaded = true;
                    // Only a fresh download fetches resources; with a cached manifest the loop is
                    // skipped and the resource is only registered.
                    while (downloading && notDownloaded) {
                        synchronized (this) {

                            // next is set and cleared under this object's lock, the same lock a
                            // cancel takes, so a cancel never sees a half-assigned action.
                            next = new ServiceAction(1, child, manifest, false);

                            notDownloaded = false;

                        }
                        next.execute();

                        int state;
                        synchronized (this) {
                            state = next.getStatus();
                            // A failed download is put to the user below and leaves no error status.
                            if (state < 5) setStatus(state, next.getMessage());
                            next = null;
                        }
                        // The question waits outside this object's lock: its Cancel cancels this
                        // action, which takes that lock.
                        if ((state == 5) || (state == 6))
                        {
                            notDownloaded = true;
                            Alert retry = new Alert("Resource download failed. Retry?", null, 3);
                            retry.display();
                            // A last key of 512 exits the moblet. Any other key leaves
                            // notDownloaded true, so the loop fetches the resource again.
                            if (retry.lastKey == 512) {
                                MIDPMoblet.getInstance().exit();
                                return;
                            }
                        }
                    }

                    // For a resource with id "logo", the key is "resource.logo.node".
                    MIDPMoblet.getInstance().getStore().putEntry("resource." + manifest.getAttribute(child, "id") + ".node", new NodeRef(child, manifest));

                    // Load animated image, if present
                    String id = manifest.getAttribute(child, "id");
                    if (id != null) AnimatedImage.load(id);
                }
            }

            // Resources are already registered when a missing index attribute ends the install
            // with status 6.
            if (index == null) {
                setStatus(6, ErrorReporter.mreError(1));
                return;
            }

            MIDPMoblet.getInstance().getStore().putObject("index_screen", index);

            // The index screen is scheduled before the modules are pre-parsed below.
            ActionRunner.scheduleTask(new NavigationAction(index, 0));

            String[] moduleNames = MIDPMoblet.getInstance().getStore().moduleNames;
            // The loop is bounded by moduleCount rather than by the array's length.
            for (int i = 0; i < MIDPMoblet.getInstance().getStore().moduleCount; i++) {
                String name = moduleNames[i];

                try {
                    setStatus(1, "Caching");
                    Document module = Document.load(name);
                    module.parse();
                } catch (Exception e) {
                    // A module that fails to load or parse is removed from the store. A failed
                    // removal is ignored, so one bad module cannot abort the install.
                    try {
                        MIDPMoblet.getInstance().getStore().remove(name);
                    } catch (Exception e2) {
                    }
                }
            }

            // onInstall runs only after a fresh download and only when it names something.
            if (downloading && (onInstall != null) && (!onInstall.equals(""))) {
                ActionRunner.scheduleTask(new NavigationAction(onInstall, 0));
            }
            RecordStoreCache store = MIDPMoblet.getInstance().getStore();
            byte[] lversion = (byte[]) store.get("lversion");
            // Copying lversion into version makes the comparison at the top of execute match on
            // the next start.
            store.put("version", lversion, true);
            MIDPMoblet.getInstance().getStore().remove("ins");
        } catch (Exception e) {
            MIDPMoblet.getInstance().getStore();
            RecordStoreCache.clearCache();
            setStatus(6, "Install Failed: Network unavailable");
            return;
        }

        if (serviceEnabled) {
            // A true result ends the action with status 4. Otherwise the status and message of any
            // action still held in next become this action's own.
            if (processActions(onServiceName, serviceName)) {
                setStatus(4, null);
                return;
            } else {
                setStatus(1, "Calling Service");

                synchronized (this) {
                    if (next != null) {
                        setStatus(next.getStatus(), next.getMessage());
                        next = null;
                    }
                }
                return;
            }
        }

        setStatus(4, null);
    }
}
