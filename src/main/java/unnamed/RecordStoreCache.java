package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/** 
 * A utility for managing rms record stores. It provides capability to add, delete, update rms records.
 *
 */
 
public final class RecordStoreCache {

    // list of available recordstores
    private int recordCount = 0;
    /**
     * names, objects and timestamps are parallel arrays over the first recordCount slots. A null
     * objects slot means the value lives in RMS and is not held in memory.
     */
    public String[] names = new String[20];
    private Object[] objects = new Object[20];
    private long[] timestamps = new long[20];

    public String[] moduleNames = null;
    public int moduleCount = 0;
    /**
     * Values at or above this size are split across several stores named key, 2key, 3key and so
     * on.
     */
    public int maxRecordSize = 5120;

    public RecordStoreCache() {
        String[] rsNames;
        try {
            // Read recordstore names from the system
            if ((rsNames = RecordStore.listRecordStores()) != null) {
                int cnt = rsNames.length;
                ensureCapacity(cnt);
                System.arraycopy(rsNames, 0, names, 0, cnt);
                this.recordCount = cnt;
            }
            moduleNames = new String[MIDPMoblet.getInstance().moduleCount];
            moduleCount = 0;
            if (MIDPMoblet.getInstance().moduleCount != 0) {
                for (int j = 0; j < recordCount; j++) {
                    String mil_id = names[j];
                    // Module stores are those prefixed mil., excluding index stores and the
                    // manifest.
                    if (mil_id != null
                        && mil_id.startsWith("mil.")
                        && mil_id.indexOf(".indexes") == -1
                        && !mil_id.equals("mil.manifest")) {
                        moduleNames[moduleCount++] = names[j];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lookup value for a specified key in recordstore.
     * @param key of type String
     * @return the cached object or the stored bytes for the specified key, or null.
     */
    public final Object get(String key) {
        // Cached objects are returned first. Otherwise the chunks are read and joined in order
        // until the next numbered name is missing.
        synchronized (this) {
            RecordStore rs = null;
            byte[] value = null;
            int idx;
            if ((idx = indexOf(key)) != -1) {
                Object obj = objects[idx];
                if (obj != null) {
                    try {
                        return obj;
                    } finally {
                        obj = null;
                    }
                }
                String tmp = key;
                try {
                    int i = 1;
                    // The loop ends only by returning once no further chunk exists, or by a
                    // RecordStoreException, which leads to a null return.
                    while (true) {
                        // further chunks are stored as "<n><key>"
                        if (i != 1) {
                            tmp = i + key;
                            if (indexOf(tmp) == -1) {
                                return value;
                            }
                        }
                        rs = RecordStore.openRecordStore(tmp, false);
                        if (i == 1) {
                            value = rs.getRecord(1);
                        } else {
                            byte[] b = rs.getRecord(1);
                            byte[] tmpvalue = new byte[value.length + b.length];
                            System.arraycopy(value, 0, tmpvalue, 0, value.length);
                            System.arraycopy(b, 0, tmpvalue, value.length, b.length);
                            value = tmpvalue;
                        }
                        // If this is the first record then set timestamp
                        if (i == 1) {
                            timestamps[idx] = rs.getLastModified();
                        }
                        i++;
                        rs.closeRecordStore();
                        rs = null;
                    }
                } catch (RecordStoreException ex) {
                    
                } finally {
                    try {
                        if (rs != null) {
                            rs.closeRecordStore();
                        }
                    } catch (RecordStoreException ex) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Store a record in rms record store.
     * @param key of type String
     * @param value of type byte array
     */
    public final void put(String key, byte[] value, boolean persistent) throws RecordStoreException {
        if (key == null || value == null) {
            return;
        }

        if (!persistent) {
            putObject(key, value);
            return;
        }

        synchronized (this) {
            int idx = indexOf(key);
            // determine existing index or make a new record

            if (idx != -1) {
                // An in-memory value is simply dropped; an RMS value has its stores and names
                // removed before rewriting, and the key takes a new slot.
                if (objects[idx] != null) {
                    objects[idx] = null;
                } else {
                    removeEntries(key, false);
                    idx = recordCount++;
                    ensureCapacity(recordCount);
                }
            } else {
                idx = recordCount++;
                ensureCapacity(recordCount);
            }

            names[idx] = key;
            // drop any cached object for this key
            objects[idx] = null;
            RecordStore rs = null;
            try {
                // If the size of the data is less than max allowed
                // then just store in a single record.
                if (value.length < maxRecordSize) {
                    int freeSize = 0;
                    try {
                        rs = RecordStore.openRecordStore(key, true);
                        freeSize = rs.getSizeAvailable();
                        rs.addRecord(value, 0, value.length);
                        timestamps[idx] = rs.getLastModified();
                    } catch (RecordStoreFullException ex) {
                        throw new RuntimeException("Record Store Full : Space available: " + freeSize);
                    }
                } else {
                    // Maximum record size allowed
                    byte[] newdata = new byte[maxRecordSize];
                    int records = value.length / maxRecordSize;
                    int remainder;
                    if ((remainder = (value.length - (records * maxRecordSize))) > 0) {
                        records++;
                    }
                    // Chunk names take the slots after the last one.
                    ensureCapacity(recordCount + records - 1);

                    int offset = maxRecordSize;
                    for (int j = 0; j < records; j++) {
                        if (j == records - 1 && remainder > 0) {
                            offset = remainder;
                        }
                        System.arraycopy(value, j * maxRecordSize, newdata, 0, offset);
                        String itemname = key;
                        if (j > 0) {
                            itemname = Integer.toString(j + 1) + key;
                        }
                        rs = RecordStore.openRecordStore(itemname, true);
                        rs.addRecord(newdata, 0, offset);

                        if (j == 0) {
                            timestamps[idx] = rs.getLastModified();
                        } else {
                            names[recordCount++] = itemname;
                        }

                        rs.closeRecordStore();
                        rs = null;
                    }
                }
            } finally {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
        }
    }

    /**
     * Caches an object under the given key.
     * @param key of type String
     * @param obj of type Object
     */
    public final void putObject(String key, Object obj) {
        // A null object is ignored, so putObject cannot clear a key.
        if (obj == null) {
            return;
        }
        synchronized (this) {
            int idx = indexOf(key);
            if (idx != -1) {
                if (objects[idx] == null) {
                    // The RMS value's stores and names go, and the object takes a new slot.
                    removeEntries(key, false);
                    addObject(key, obj);
                    return;
                } else if (objects[idx] == obj) {
                    return;
                }
                objects[idx] = obj;
                timestamps[idx] = System.currentTimeMillis();
            } else {
                addObject(key, obj);
            }
        }
    }

    // Stores the entry under the key, replacing an existing one.
    public final void putEntry(String key, NodeRef nref) {
        for (int i = 0; i < entryCount; i++) {
            String k = entryNames[i];
            if (k.equals(key)) {
                entries[i] = nref;
                return;
            }
        }
        // make sure we can actually add this item
        if (entries.length == entryCount) {
            NodeRef tmp[] = new NodeRef[entries.length * 2];
            String tmp2[] = new String[entries.length * 2];
            System.arraycopy(entries, 0, tmp, 0, entries.length);
            System.arraycopy(entryNames, 0, tmp2, 0, entries.length);
            entries = tmp;
            entryNames = tmp2;
        }
        entries[entryCount] = nref;
        entryNames[entryCount++] = key;
    }

    public NodeRef entries[] = new NodeRef[50];
    public String entryNames[] = new String[50];
    public int entryCount = 0;

    public final NodeRef getEntry(String key) {
        for (int i = 0; i < entryCount; i++) {
            String k = entryNames[i];
            if (k.equals(key)) {
                return entries[i];
            }
        }
        return null;
    }

    // notify cached items at this document of location shifts.
    public final void shiftLocations(Document d, int idx, int diff) {
        // some items have changed within document so fix pointers to list elements
        for (int i = 0; i < entryCount; i++) {
            NodeRef n = entries[i];
            if ((n.index >= idx) && (n.document == d)) {
                n.index += diff;
            }
        }
    }

    /**
     * Deletes every record store on the device for this suite and empties the cache, keeping its
     * capacity.
     */
    private void clearAll() {
        try {
            synchronized (this) {
                int capacity = names.length;
                names = new String[capacity];
                objects = new Object[capacity];
                timestamps = new long[capacity];
                recordCount = 0;
                String[] allRecordStores = RecordStore.listRecordStores();
                for (int i = 0; allRecordStores != null && i < allRecordStores.length; i++) {
                    String rsname = allRecordStores[i];
                    try {
                        RecordStore.deleteRecordStore(rsname);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (StringIndexOutOfBoundsException sioex) {
        }
    }

    public static void clearCache() {
        // we must not clear our user id
        String currentUserId = MIDPMoblet.getInstance().getUserId();
        MIDPMoblet.getInstance().getStore().clearAll();
        MIDPMoblet.getInstance().setUserId(currentUserId, true);
    }

    /**
     * Remove a key from the recordstore cache.
     * @param key
     */
    public final void remove(String key) {
        removeEntries(key, true);
    }

    /**
     * Reset an entry optionally with indexes.
     */
    public final void removeEntries(String key, boolean removeIndexes) {
        // Removes key and its numbered chunks. With removeIndexes set, it also removes key.obj and
        // key.indexes. The arrays are rebuilt and survivors moved down.
        try {
            if (key == null) {
                return;
            }

            synchronized (this) {
                int capacity = names.length;
                String[] allNames = new String[capacity];
                Object[] newobjects = new Object[capacity];
                long[] newdates = new long[capacity];
                boolean[] removed = new boolean[capacity];
                int removedCount = 0;
                // Removed slots, and the slots of their chunks wherever these stand, are marked
                // first; removedCount then counts them, so survivors are copied to
                // i - removedCount.
                for (int i = 0; i < recordCount; i++) {
                    String rsname = names[i];
                    if (rsname.equals(key) ||
                        (removeIndexes && 
                            (rsname.equals(key + ".obj") || rsname.equals(key + ".indexes")))) {
                        int idx;
                        idx = indexOf(rsname);
                        if (objects[idx] == null) {
                            try {
                                RecordStore.deleteRecordStore(rsname);
                                int o = 2;
                                String pre = "" + o;
                                pre = pre + rsname;
                                while (indexOf(pre) != -1) {
                                    removed[indexOf(pre)] = true;
                                    RecordStore.deleteRecordStore(pre);
                                    o++;
                                    pre = "" + o;
                                    pre = pre + rsname;
                                }
                            } catch (RecordStoreException ex) {
                                ex.printStackTrace();
                            }
                        }
                        removed[i] = true;
                    }
                }
                for (int i = 0; i < recordCount; i++) {
                    String rsname = names[i];
                    if (removed[i]) {
                        removedCount++;
                    } else {
                        allNames[i - removedCount] = rsname;
                        newobjects[i - removedCount] = objects[i];
                        newdates[i - removedCount] = timestamps[i];
                    }
                }

                if (removedCount > 0) {
                    names = allNames;
                    objects = newobjects;
                    timestamps = newdates;
                    recordCount -= removedCount;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ensures record store names array is big enough.
     * @param size min size
     */
    private void ensureCapacity(int size) {
        int capacity;
        if ((capacity = names.length) < size) {
            // Grows to size + 5, not doubling, and the three parallel arrays are grown together.
            String dn[] = new String[size + 5];
            Object dobj[] = new Object[size + 5];
            long dts[] = new long[size + 5];
            System.arraycopy(names, 0, dn, 0, capacity);
            System.arraycopy(objects, 0, dobj, 0, capacity);
            System.arraycopy(timestamps, 0, dts, 0, capacity);
            names = dn;
            objects = dobj;
            timestamps = dts;
        }
    }

    private int indexOf(String key) {
        for (int i = 0; i < recordCount; i++) {
            String curkey = names[i];
            if (curkey.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private void addObject(String key, Object value) {
        recordCount++;
        ensureCapacity(recordCount);
        names[recordCount - 1] = key;
        objects[recordCount - 1] = value;
        timestamps[recordCount - 1] = System.currentTimeMillis();
    }

    /**
     * Allows to store multiple key-value pairs in rms.
     * @param props pairs in the following format:
     * key1=value1,key2=value2,key3=value3
     */
    public static void setProperties(String props) {
        // Parses a string like a=1,b=x,y,c=3. A value runs to the last comma before the next '=',
        // so values may contain commas but not '='.
        if (props != null) {
            String key;
            String val;
            int idx2;
            for (int index = 0; index < props.length(); index = idx2, index++) {
                int max;
                if ((max = props.indexOf('=', index)) == -1) {
                    return;
                }
                key = props.substring(index, max).trim();
                if ((idx2 = props.indexOf('=', max + 1)) != -1) {
                    // step back to the comma ending this value
                    while ((props.charAt(idx2)) != ',') {
                        idx2--;
                    }
                } else {
                    idx2 = props.length();
                }
                val = props.substring(max + 1, idx2);
                MIDPMoblet.getInstance().getStore().putObject(key, val);
            }
        }
    }

    /**
     * Allows to remove multiple keys-value pairs from rms record store.
     * @param keys of type String
     */
    public static void processCommaList(String keys) {
        if (keys != null) {
            int idx2;
            // Each comma-separated key, taken as it is without trimming, is removed together with
            // its index stores.
            for (int start = 0; start < keys.length(); start = idx2, start++) {
                if ((idx2 = keys.indexOf(',', start)) == -1) {
                    idx2 = keys.length();
                }

                if (start == -1) {
                    return;
                }
                MIDPMoblet.getInstance().getStore().remove(keys.substring(start, idx2));
            }
        }
    }

    /**
     * Returns the documents from rms.
     * @return array of document objects
     */
    public final Document[] getObjects() {
        // Only in-memory Document objects are returned, in slot order, and the array is trimmed to
        // that count.
        int x = 0;
        synchronized (objects) {
            Document fin[] = new Document[objects.length];
            for (int i = 0; i < objects.length; i++) {
                Object obj;
                if ((obj = objects[i]) != null && obj instanceof Document) {
                    fin[x++] = (Document) obj;
                }
            }
            if (x < fin.length) {
                Document[] tmp = new Document[x];
                System.arraycopy(fin, 0, tmp, 0, x);
                return tmp;
            } else {
                return fin;
            }
        }
    }
}
