/*
 * Bootstraps the MIDlet, answers its lifecycle calls and holds settings that the rest of the
 * program reaches through the static getInstance. The constructor reads JAD properties and the
 * stored user id, and startApp shows the canvas, schedules the cache installer and records today's
 * and tomorrow's dates in the record store. Most flags are read lazily from JAD properties and
 * cached in byte fields, where -1 means not yet read, 0 means false and 1 means true. The
 * expiration time is kept as eight big-endian bytes in the store and drives the expiry warning and
 * the expiry shutdown.
 */
package com.elravan.mre.midp;

import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

import unnamed.ConnectionManager;
import unnamed.ResourceCache;
import unnamed.Style;
import unnamed.UrlLauncher;
import unnamed.Alert;
import unnamed.FeatureFlags;
import unnamed.RecordStoreCache;
import unnamed.Document;
import unnamed.DateCursor;
import unnamed.MainCanvas;
import unnamed.ActionRunner;
import unnamed.CacheInstaller;

/**
 *The MRE MIDlet. Mediates between MIDP-related services and MRE services
 * 
 */
public class MIDPMoblet extends MIDlet {
    /**
     * Set by the constructor, so getInstance returns null until the MIDlet has been constructed.
     */
    private static MIDPMoblet instance = null;
    /**
     * True only until the first successful startApp, so the cache installer learns whether this is
     * the first launch.
     */
    private boolean started = true;
    private MainCanvas canvas;
    /**
     * Guards suspend so documents are released only once per pause, and is cleared again by
     * startApp.
     */
    private boolean paused = false;
    /**
     * Shared guard that keeps startApp from repeating its setup while the moblet is already
     * running.
     */
    public static boolean running = false;
    /**
     * Set by setBuffering and read by suspend; it is separate from the JAD-driven isBuffering
     * answer.
     */
    public static boolean buffering = false;
    /**
     * Set from MRE-Confirm-Exit, and forced to false by onExpired.
     */
    public static boolean confirmExit = false;
    public static boolean useGet = false;

    public RecordStoreCache store;
    public ResourceCache resourceCache;
    public ConnectionManager connection;

    public boolean debug = false;
    /**
     * Selects what toString reports: 0 user id, 1 memory, 2 buffering, and 3 upward one infoKeys
     * pair each.
     */
    public static int infoMode = 1;
    /**
     * Pairs of system property key and short label, so entry 2n is a key and 2n+1 its label; 14
     * pairs in all.
     */
    private static final String[] infoKeys = new String[] { 
        "microedition.platform", "platform", 
        "microedition.encoding", "encoding", 
        "microedition.configuration", "conf", 
        "microedition.profiles", "profiles",
        "microedition.locale", "locale",
        "microedition.io.file.FileConnection.version", "FileConnection",
        "microedition.pim.version", "PIM",
        "microedition.location.version", "ALI",
        "microedition.sip.version", "SIP",
        "microedition.m3g.version", "M3g",
        "microedition.jtwi.version", "JTWI",
        "wireless.messaging.sms.smsc", "smsc",
        "microedition.hostname", "hostname",
        "wireless.messaging.mms.mmsc", "mmsc"
    };
    
    /**
     * Cached by getPlatform; an empty string stands for an unknown platform.
     */
    private String platformName = null;
    public String userId;
    /**
     * Tri-state cache of MRE-Show-Gradient: -1 unread, 0 hide, 1 show.
     */
    public byte gradientState = -1;
    public String baseUrl;
    public byte bufferState = -1;
    public byte keyReleaseState = -1;
    public int moduleCount;
    public byte tripleMenusState = -1;
    public String urlAddition = null;
    public boolean me4se = false;
    private static Style defaultStyle = null;
    /**
     * -1 means not yet loaded; 0 means no expiration is stored.
     */
    public long expiration = -1;
    public boolean expiryWarningShown = false;
    public byte nineDigitState = -1;
    public byte scrollWheelState = -1;
    /**
     * When set, onExpired launches this URL before showing the expiry alert.
     */
    public String expiredUrl = null;
    
    public static MIDPMoblet getInstance() {
        return instance;
    }
    
    /**
     * The constructor. Look for JAD properties for various things.
     */
    public MIDPMoblet() {
        // Assigned first because getUserId and the other property readers go through getInstance
        // while the constructor is still running.
        MIDPMoblet.instance = this;
        
        // Set base URL, module count and user ID
        baseUrl = getAppProperty("MRE-Base-URL");
        
        String moduleCountStr;
        // moduleCount stays 0 when the property is missing or empty.
        if (((moduleCountStr = getAppProperty("MRE-Module-Count")) != null)) {
            if(!moduleCountStr.equals("")) {
                moduleCount = Integer.parseInt(moduleCountStr);
            }
        }

        // Writes the resolved id, from the store or from MRE-User-ID, back into the store; a null
        // id or "0" is skipped.
        setUserId(this.getUserId(), true);
        
        String platform = getPlatform();
        // getPlatform never returns null, so this equals call always has a string to work on.
        if(platform.equals("ME4SE")) me4se = true; 
        
        String confirmExitStr;
        if((confirmExitStr = getAppProperty("MRE-Confirm-Exit")) != null) {
            if(confirmExitStr.equals("true")) {
                confirmExit = true;
            }
        }
        String useGetStr;
        if((useGetStr = getAppProperty("MRE-Use-Get")) != null) {
            if(useGetStr.equals("true")) {
                useGet = true;
            }
        }
    }

    /**
     * Start app. Shows the canvas, schedules the cache installer and saves the date the moblet was launched.
     */
    public final void startApp() throws MIDletStateChangeException {
        paused = false;
        // A resume after pauseApp finds running false and redoes the setup; a second call while
        // running does nothing.
        if (MIDPMoblet.running) {
            //already running
        } else {
            // When features are unavailable nothing is shown and running stays false, so the next
            // startApp tries again.
            if(FeatureFlags.isAvailable()) {
                getDisplay().setCurrent(getCanvas());
                // Schedule cacheInstaller
                ActionRunner.scheduleTask(new CacheInstaller(started));
                // Cleared only after the installer has been handed the first-launch value.
                started = false;
                running = true;
                Calendar startCal = Calendar.getInstance();
                int start_month = startCal.get(Calendar.MONTH);
                // Calendar.MONTH counts from 0, so January is stored as 1.
                start_month++;
                int start_year = startCal.get(Calendar.YEAR);
                int start_day = startCal.get(Calendar.DAY_OF_MONTH);
                // Built as month/day/year with no zero padding.
                String today = start_month + "/" + start_day + "/" + start_year;
                DateCursor tomorrowCal = new DateCursor();
                // Tomorrow is worked out by adding one day on a DateCursor rather than by adding 1
                // to the day number.
                tomorrowCal.addField(Calendar.DAY_OF_MONTH, 1);
                int tomorrow_month = tomorrowCal.getField(Calendar.MONTH);
                tomorrow_month++;
                int tomorrow_day = tomorrowCal.getField(Calendar.DAY_OF_MONTH);
                int tomorrow_year = tomorrowCal.getField(Calendar.YEAR);
                String tomorrow = tomorrow_month + "/" + tomorrow_day + "/" + tomorrow_year;
                // Each date part is stored as a decimal string under its own MRE_ key, next to the
                // full today and tomorrow strings.
                MIDPMoblet.getInstance().getStore().putObject("MRE_MONTH",new Integer(start_month).toString());
                MIDPMoblet.getInstance().getStore().putObject("MRE_YEAR",new Integer(start_year).toString());
                MIDPMoblet.getInstance().getStore().putObject("MRE_DAY",new Integer(start_day).toString());
                MIDPMoblet.getInstance().getStore().putObject("MRE_TODAY", today);
                MIDPMoblet.getInstance().getStore().putObject("MRE_TOMORROW", tomorrow);
            }
        }
    }

    /**
     * Releases all stored documents once, when buffering is on.
     */
    public final void suspend() {
        // Only the first suspend after a start does any work; later calls find paused already
        // true.
        if(!paused) {
            // Without buffering nothing is released and running is left as it is here.
            if(buffering) {
                Document[] documents = getStore().getObjects();
                for(int i=0; i<documents.length; i++) {
                  Document doc = documents[i];
                  doc.release();
                }         
                // After releasing every document the canvas returns to the index page, and running
                // is cleared so the next startApp rebuilds the state.
                MainCanvas.openIndexPage(false);
                running = false;
            }
        }
        paused = true;
    }
    
    /**
     * Pause.
     */
    public final void pauseApp() {
        // suspend may leave running untouched, so it is cleared here whatever buffering says.
        suspend();
        running = false;
        notifyPaused();
    }

    /**
     * Destroy. On ME4SE all stored records are removed first.
     */
    public final void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        // Only the ME4SE platform gets the record cleanup and the cancelling of scheduled tasks.
        if(me4se) {
            // Manual cleanup of all rms records
            String[] names = getStore().names;
            // Each name is removed in its own try so one failing record does not stop the rest;
            // null slots are skipped.
            for(int i = 0; i < names.length; i++) {
                try {
                if(names[i] != null) {
                    getStore().remove(names[i]);
                }
                } catch (Exception e1){}
            }
            ActionRunner.cancelAll();
        }
        // running is cleared after notifyDestroyed, so it stays true during that call.
        notifyDestroyed();
        running = false;
    }

    public static void setBuffering(boolean b) {
        buffering = b;
    }

    /**
     * "Exit this MIDLet." This method should merely call {@link #destroyApp}. 
     */
    public final void exit() {
        // Any state change exception from destroyApp is dropped, so exit always returns normally.
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }            
    }
    
    /**
     * @return Get the display object associated with this MIDLet.
     **/
    public final Display getDisplay() {
        return Display.getDisplay(this);
    }
    
    /**
     * @return Return an Image object loaded from an RMS record.
     */
    public final Image loadImage(String name) {
        // A null name yields null before the store is touched.
        if (name == null)
            return null;
        Image img = null;
        RecordStoreCache store = getStore();
        // The decoded Image is cached under "resource.<name>.obj"; the raw bytes live under
        // "resource.<name>". For "logo" the lookups are resource.logo.obj, then resource.logo.
        img = (Image) store.get("resource."+name+".obj");
        if(img == null) {
            Object obj = store.get("resource."+name);
            if (obj != null) {
                try {
                    byte[] data = (byte[])obj;
                    // Empty or missing data leaves img null and caches nothing.
                    if (data != null && data.length > 0) {
                        img = Image.createImage(data, 0, data.length);
                        // Caching the decoded image means later calls skip createImage.
                        store.putObject("resource."+name+".obj",img);
                    }
                } catch (Throwable t) {
                    // Any failure, including a record that is not a byte array, is printed and the
                    // method returns null.
                    t.printStackTrace();
                }
            }
        }
        return img;
    }
    
    /**
     * @return Get the store for the MIDLet.
     */
    public final RecordStoreCache getStore() {
        // Store, canvas, resource cache and connection are each created on first use and then
        // reused.
        if (store == null) {
            store = new RecordStoreCache();
        }
        return store;
    }
    
    /**
     * @return Get the MainCanvas object for this MIDLet.
     */
    public final MainCanvas getCanvas() {
        if (canvas == null) 
            canvas = new MainCanvas();
        return canvas;
    }

    /**
     * @return Get the ResourceCache object for this MIDLet.
     */
    public final ResourceCache getResourceCache() {
        if (resourceCache == null) 
            resourceCache = new ResourceCache();
        return resourceCache;
    }

    public final ConnectionManager getConnection() {
        if (connection == null) {
            connection = new ConnectionManager();
        }
        return connection;
    }
    
    public final void setDebug(String debugStr) {
        // Only the exact string "true" turns debug on; null and any other text turn it off.
        debug = (debugStr == null?false:debugStr.equals("true"));
    }
    
    public final String toString() {
        try {
            switch (infoMode) {
                case 0:
                    return "UserId: " + getUserId() ;
                case 1:
                    return getMemoryInfo();
                case 2:
                    return "Should Buffer: " + isBuffering();
                default:
                    // Modes from 3 map to infoKeys pairs: mode 3 uses index 0, giving "platform "
                    // plus the microedition.platform value.
                    int index = (infoMode - 3) * 2;
                    String key = infoKeys[index];
                    String name = infoKeys[index + 1];
                    return name + " " + System.getProperty(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "ERROR: " + e.getMessage();
        }
    }
    
    public final String getPlatform() {
        if (platformName == null) {
            // Read once and cached; a missing property or a failure gives an empty string so
            // callers can call equals safely.
            try {
                platformName = System.getProperty("microedition.platform");
                if (platformName == null) {
                    platformName = "";
                }
            } catch (Exception e) {
                platformName = "";
            }
        }
        return platformName;
    }
    
    public static void nextInfoMode() {
        // The highest mode is 2 + 14 = 16, which reads index 26 and 27, the last pair; after it
        // the cycle wraps to 0.
        if (infoMode == 2 + infoKeys.length / 2) {
            infoMode = 0;
        } else {
            infoMode++;
        }
    }
    
    /**
     * @return The current state of memory statistics, ie, "(512k/1024k) 50% Used" 
     */
    public static String getMemoryInfo() {
        long free = Runtime.getRuntime().freeMemory();
        long total = Runtime.getRuntime().totalMemory();
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append(free / 1024);
        sb.append("k/");
        sb.append(total / 1024);
        sb.append("k) ");
        // Percentage of total memory in use, with integer division: 512k free of 1024k gives 50.
        sb.append(((total - free)*100) / total);
        sb.append("% Used");
        return sb.toString();
    }
    
    /**
     * Saves a user ID in memory and in the cache
     * @param userId id to be saved
     * @param force save even if the id is unchanged
     */
    public final void setUserId(String userId, boolean force) {
        // "0" is treated as no user id, just like null.
        if(userId != null && !userId.equals("0")) {
            String oldUserId = getUserId();
            // force rewrites an unchanged id; otherwise only a new id is written.
            if(force || oldUserId == null || !oldUserId.equals(userId)) {
                try {
            	    // The id is kept as bytes in the record store, which is what getUserId reads
            	    // back.
            	    getStore().put("uid.bytes",userId.getBytes(),true);
            	} catch (RecordStoreException e) {
            	    // A failed store write is only printed; the cached object and the field are
            	    // still updated.
            	    e.printStackTrace();
            	}
                getStore().putObject("uid", userId);
                this.userId = userId;
            }
        }
    }
    
    public final boolean isShowGradient() {
        if (gradientState == -1) {
            String showGradient;
            if ((showGradient = MIDPMoblet.getInstance().getAppProperty(
                    "MRE-Show-Gradient")) != null) {
                // Only "false", after trimming, hides the gradient; a missing property or any
                // other value shows it.
                if (showGradient.trim().equals("false")) {
                    gradientState = 0;
                } else {
                    gradientState = 1;
                }
            } else {
                gradientState = 1;
            }
        }
        if (gradientState == 1)
            return true;
        return false;
    }
    
    /**
     * Get the user id
     * @return user id
     */
    public final String getUserId() {
        if (userId == null) {
            // The stored id wins over the JAD property; the JAD value is used only when no
            // uid.bytes record exists.
            byte[] userIdBytes = (byte[]) getStore().get("uid.bytes");
            if(userIdBytes != null) {
                userId = new String(userIdBytes);
            }
            else {
                userId = MIDPMoblet.getInstance().getAppProperty("MRE-User-ID");
            }
        }
        return userId;
    }
    
    /**
     * should we buffer the moblet or not?
     * @return should we buffer?
     */
    public final boolean isBuffering() {
        if (bufferState == -1) {
            String shouldBuffer = MIDPMoblet.getInstance().getAppProperty("MRE-Should-Buffer");
            // Buffering defaults to on; only "false", after trimming, turns it off.
            if(shouldBuffer != null && shouldBuffer.trim().equals("false")) {
                bufferState = 0;
            }
            else {
                bufferState = 1;
            }
        }
        if(bufferState == 1) {
            return true;
        }
        return false;
    }
    /**
     * Catch the key released event?
     * @return should we catch?
     */
    public final boolean isCatchKeyReleased() {
        if (keyReleaseState == -1) {
            String catchKR = MIDPMoblet.getInstance().getAppProperty("MRE-Catch-Key-Released");
            // Off unless the property is exactly "true" after trimming.
            if(catchKR != null && catchKR.trim().equals("true")) {
                keyReleaseState = 1;
            }
            else {
                keyReleaseState = 0;
            }
        }
        if(keyReleaseState == 1) {
            return true;
        }
        return false;
    }

    /**
     * Do we use triple menus?
     * @return should we use triple menus?
     */
    public final boolean isTripleMenus() {
        if (tripleMenusState == -1) {
            String trip = MIDPMoblet.getInstance().getAppProperty("MRE-Triple-Menus");
            // Triple menus are used only when the property is "true" after trimming.
            if(trip != null && trip.trim().equals("true")) {
                tripleMenusState = 1;
            }
            else {
                tripleMenusState = 0;
            }
        }
        return tripleMenusState == 1 ? true : false;
    }
    /**
     * Additional parameters to be appended to the URI
     * @return additional parameters
     */
    public final String getUrlAddition() {
        if (urlAddition == null) {
            // A missing property is cached as an empty string, so the JAD is read only once.
            this.urlAddition = MIDPMoblet.getInstance().getAppProperty("MRE-URL-Addition");
            if(this.urlAddition != null) {
                this.urlAddition = this.urlAddition.trim();
            }
            else {
                this.urlAddition = "";
            }
        }
        return this.urlAddition;
    }
    
    /**
     * @return the shared Style object, created on first use.
     */
    public static Style getDefaultStyle() {
        if (defaultStyle == null)
            defaultStyle = new Style();
        return defaultStyle;
    }
    
    /**
     * Show an expiration message and close the moblet
     * @param alert an Alert to use to show the message
     */
    public final void onExpired(Alert alert) {
        // A null alert is replaced with a new one, as PhoneDialer does.
        if (alert == null) {
            alert = new Alert();
        }
        // Makes sure the store instance exists before the static cache clear.
        getStore();
        RecordStoreCache.clearCache();
        if(expiredUrl != null) {
            UrlLauncher.launch(expiredUrl);
        }
        // The fatal alert waits until its Exit command ends the MIDlet, so the cache is cleared
        // and the url requested before it shows, and input is let through to that command. That
        // Exit asks nothing: a confirmation would wait for the timer thread this alert holds.
        MainCanvas.setBusy(false);
        confirmExit = false;
        alert.show(5, "This moblet has expired.");
        System.exit(0);
    }
    
    /**
     * @return expiration date in milliseconds since 1970
     */
    public final long getExpiration() {
        if (this.expiration == -1) {
            byte[] expiration;
            // The first eight bytes of the record are read as a big-endian long, each byte masked
            // to stay unsigned: bytes 0,0,0,0,0,0,1,0 give 256.
            if ((expiration = (byte[]) getStore().get("moblet_expiration")) != null) {
                // stored big-endian in 8 bytes
                this.expiration = (expiration[0] & 0xffL) << 8;
                this.expiration = (this.expiration | (expiration[1] & 0xffL)) << 8;
                this.expiration = (this.expiration | (expiration[2] & 0xffL)) << 8;
                this.expiration = (this.expiration | (expiration[3] & 0xffL)) << 8;
                this.expiration = (this.expiration | (expiration[4] & 0xffL)) << 8;
                this.expiration = (this.expiration | (expiration[5] & 0xffL)) << 8;
                this.expiration = (this.expiration | (expiration[6] & 0xffL)) << 8;
                this.expiration = (this.expiration | (expiration[7] & 0xffL));
            } else {
                // With no stored record the expiration is 0, which showExpiryWarning reads as no
                // expiry.
                this.expiration = 0;
            }
        }
        return this.expiration;
    }
    
    /**
     * If the date being set is the same, don't do anything
     * @param l date in milliseconds since 1970
     */
    public final void setExpiration(long l) {
        // Compares with the cached or stored value first, so an unchanged time causes no write.
        if (getExpiration() != l) {
            // The field is updated before the write, so it keeps the new value even if the store
            // write fails and that error is ignored.
            this.expiration = l;
            byte[] expiration = new byte[8];
            // Bytes are written lowest first from the end, with an unsigned shift, so 0x0102 gives
            // 0x01 in slot 6 and 0x02 in slot 7: the layout getExpiration reads.
            expiration[7] = (byte) l;
            l >>>= 8;
            expiration[6] = (byte) l;
            l >>>= 8;
            expiration[5] = (byte) l;
            l >>>= 8;
            expiration[4] = (byte) l;
            l >>>= 8;
            expiration[3] = (byte) l;
            l >>>= 8;
            expiration[2] = (byte) l;
            l >>>= 8;
            expiration[1] = (byte) l;
            l >>>= 8;
            expiration[0] = (byte) l;
            try {
                getStore().put("moblet_expiration", expiration, true);
            } catch (RecordStoreException e) {
            }
        }
    }
    
    /**
     * Show the expiration warning if within the appropriate timeframe
     * @param alert alert object to use to display the warning
     */
    public final void showExpiryWarning(Alert alert) {
        if (alert == null) {
            alert = new Alert();
        }
        // The warning is shown at most once for each instance, because the flag is set only after
        // it is displayed.
        if (!expiryWarningShown) {
            long ex = getExpiration();
            long now = System.currentTimeMillis();
            // Expiration 0 means no stored expiration, so no warning is considered.
            if (ex != 0) {
                String warning = MIDPMoblet.getInstance().getAppProperty("Moblet-Expiry-Warning");
                if (warning != null && !(warning = warning.trim()).equals("")) {
                    int warningDays = 0;
                    try {
                        // When the value is not a number the error is shown and warningDays stays
                        // 0, so a warning appears only once the expiration has passed.
                        warningDays = Integer.parseInt(warning);
                    } catch (Exception integerparseexception) {
                        alert.show(2, integerparseexception.getClass().getName() + " " + integerparseexception.getMessage());
                    }
                    // The warning starts within warningDays days of expiry: with a limit of 3 and
                    // expiry 2.5 days off, now plus 3 days is past the expiry.
                    if (now + (long) warningDays * (long) 24 * 60 * 60 * 1000 > ex) {
                        // Integer division drops fractions, so 2.5 days left gives 2, and any
                        // value of 0 or below, including a time already past, reads as "today".
                        int daysLeft = (int) ((ex - now) / ((long) 24 * 60 * 60 * 1000));
                        String expirationMessage = "This moblet expires";
                        if (daysLeft > 0) {
                            if (daysLeft == 1) {
                                expirationMessage = expirationMessage + " in 1 day.";
                            } else {
                                expirationMessage = expirationMessage + " in " + daysLeft + " days.";
                            }
                        } else {
                            expirationMessage += " today.";
                        }
                        alert.show(0, expirationMessage);
                        expiryWarningShown = true;
                    }
                }
            }
        }
    }

    /**
     * Do we limit the input to 9 digits?
     * @return should we limit to 9?
     */
    public final boolean isNineDigitLimit() {
        if (nineDigitState == -1) {
            // The nine-digit limit is on only when the property is "true" after trimming.
            String nineDigit = MIDPMoblet.getInstance().getAppProperty("MRE-9-Digit-Limit");
            if(nineDigit != null && nineDigit.trim().equals("true")) {
                nineDigitState = 1;
            }
            else {
                nineDigitState = 0;
            }
        }
        return nineDigitState == 1 ? true : false;
    }

    /**
     * Does this moblet run on a device with a selection wheel?
     * @return does the device have a scroll wheel?
     */
    public final boolean hasScrollWheel() {
        if (scrollWheelState == -1) {
            String scrollWheel = MIDPMoblet.getInstance().getAppProperty("MRE-Has-Scroll-Wheel");
            // A scroll wheel is assumed only when the property is "true" after trimming; otherwise
            // the answer is false.
            if(scrollWheel != null && scrollWheel.trim().equals("true")) {
                scrollWheelState = 1;
            }
            else {
                scrollWheelState = 0;
            }
        }
        return scrollWheelState == 1 ? true : false;
    }

}
