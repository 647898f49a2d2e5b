import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Simple RMS-based cache with optional eviction when running out of space.
 */
public final class RecordCache {
    private String storeName;
    private int maxStoreSize;
    private int maxChunkSize;
    private boolean allowEviction;
    private RecordStore store;
    private Vector recordIds;
    private Vector keys;
    private Vector timestamps;
    private long lastAccessTime;
    private int loadedSize;
    private int lastRecordSize;

    /**
     * @param storeName    name of the record store
     * @param maxStoreSize max total size for the store (or -1 for unlimited)
     * @param maxChunkSize max chunk size when writing values (or -1 for unlimited)
     * @param allowEviction if true, old entries may be removed on quota full
     */
    public RecordCache(String storeName, int maxStoreSize, int maxChunkSize, boolean allowEviction) {
        this.storeName = storeName;
        // -1 becomes Integer.MAX_VALUE so the size checks need no separate unlimited case.
        this.maxStoreSize = (maxStoreSize == -1) ? Integer.MAX_VALUE : maxStoreSize;
        this.maxChunkSize = (maxChunkSize == -1) ? Integer.MAX_VALUE : maxChunkSize;
        this.allowEviction = allowEviction;
    }

    /**
     * Close the store.
     */
    public synchronized void close() {
        closeStore(false);
    }
    
    /**
     * Close the RMS store.
     */
    public synchronized void closeStore(boolean closeNow) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }

            // store is nulled even when closing threw, so the next open() reopens the store and
            // reloads the index.
            store = null;
        }
    }

    /**
     * Delete the underlying RMS store and close it.
     */
    public synchronized boolean deleteStore() {
        boolean success = true;
        // The store is closed first because RMS refuses to delete a store that is still open.
        close();

        try {
            // A missing store counts as deleted, so success stays true.
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            success = false;
        }

        return success;
    }

    /**
     * Get all keys.
     */
    public synchronized String[] keys() {
        // Every public call opens the store, loading the index from record 1, and closes it again
        // through releaseStore. The index vectors are only current while store is non-null.
        if (open()) {
            String[] keySet = new String[keys.size()];
            keys.copyInto(keySet);
            releaseStore(0);
            return keySet;
        }
        return new String[0];
    }
    
    /**
     * Remove a cache entry by name.
     * @param key entry name
     * @return true if removed
     */
    public synchronized boolean remove(String key) {
        boolean success = false;

        if (open()) {
            // The index is saved only when an entry was removed. An unknown key returns false
            // without writing.
            if (removeEntry(key)) {
                success = saveIndex();
            }

            releaseStore(3);
        }

        return success;
    }

    /**
     * Rename a cache entry.
     * @param oldKey old key
     * @param newKey new key
     * @return true if renamed
     */
    public synchronized boolean rename(String oldKey, String newKey) {
        boolean success = false;

        if (open()) {
            int iI = keys.indexOf(oldKey);

            if ((iI != -1)
                    && (keys.indexOf(newKey) == -1)) {
                // Only the index entry changes and the record id stays, so no data is rewritten. A
                // newKey already present is refused, keeping keys unique for indexOf.
                keys.setElementAt(newKey, iI);
                saveIndex();
                success = true;
            }

            releaseStore(2);
        }

        return success;
    }
    
    /**
     * Append a list of strings to a named entry.
     * @param key entry key
     * @param values values to append
     * @return true if saved
     */
    public synchronized boolean putValues(String key, String[] values) {
        boolean success = false;

        if (open()) {
            success = appendValues(key, values);

            releaseStore(2);
        }

        return success;
    }
    
    /**
     * Append a value to a named entry.
     * @param key entry key
     * @param value value to append
     * @return true if saved
     */
    public synchronized boolean putValue(String key, String value) {
        return putValues(key, new String[]{value});
    }

    /**
     * Store array of string and delete older entries if there is not enough space
     * in the RMS.
     * 
     * @param key the key of the entry
     * @param values array of strings
     * 
     * @return <code>true</code> if successful, otherwise <code>false</code>
     */
    public synchronized boolean putValuesChunked(String key, String[] values) {
        // check if the store was opened
        boolean success = false;

        if (open()) {
            // skipSize is the new values' total length minus 64, and the quota check subtracts it
            // from the projected size. Values totalling 500 characters give a skipSize of 436, so
            // only 64 is added to store.getSize(). Unlike putValues, this replaces the entry's
            // values instead of appending.
            success = writeValues(key, values, totalLength(values) - 64);

            releaseStore(2);
        }

        return success;
    }
    
    /**
     * Return the string values for a key.
     * @param key entry name
     * @return values array or empty array if missing
     */
    public synchronized String[] getValues(String key) {
        if (open()) {
            // A missing or unreadable record gives an empty array, the same result as an empty
            // entry.
            String[] results = readRecord(key);

            releaseStore(1);
            
            return results;
        } else {
            return new String[0];
        }
    }
    
    public synchronized boolean touch(String key){
        boolean success = false;
        
        if (open()) {
            int iI = keys.indexOf(key);
            
            if (iI != -1) {
                // Only the index timestamp changes. evict() uses this timestamp to choose the
                // oldest entry.
                timestamps.setElementAt(new Long(System.currentTimeMillis()), iI);
                success = saveIndex();
            }
            
            releaseStore(2);
        }
        
        return success;
    }
    
    /**
     * Return available space estimate in bytes.
     */
    public synchronized int getFreeSpace() {
        int freespace = 0;

        if (open()) {
            // computeFreeSpace closes the store itself. The result is maxStoreSize minus the
            // current size minus 64, and can be negative.
            freespace = computeFreeSpace();
        }

        return freespace;
    }
    
    /**
     * Return the size (bytes) of a stored value.
     * @param key entry name
     * @return size in bytes or 0 if not found
     */
    public synchronized int getValueSize(String key) {
        int size = 0;
        
        if (open()) {
            try{
                int iI = keys.indexOf(key);
                
                // -1 if the key is not in the store
                if (iI != -1) {
                    // get the id of the record for this key
                    int idx = intAt(recordIds, iI);
                    // This is the serialised size in bytes, including markers and the count, not
                    // the sum of string lengths.
                    size = store.getRecordSize(idx);                            
                } 
            
                releaseStore(1);
            } catch (RecordStoreException e) {
            }
            
        }
        
        return size;
    }
    
    /**
     * Check whether an entry exists in the cache index.
     * @param key entry name
     * @return true if present
     */
    public synchronized boolean contains(String key) {
        boolean containsFlag = false; 
        
        if (open()) {
            containsFlag = -1 != keys.indexOf(key);
            releaseStore(0);
        }
        
        return containsFlag;
    }
    
    /**
     * Open the underlying RMS and load index.
     */
    private boolean open() {
        // check if the store was already opened
        if (store != null) {
            // opened
            return true;
        }

        boolean success = false;

        // There are up to three attempts. Each failed attempt deletes the whole store, so a
        // corrupt index loses every cached entry, and the next attempt starts empty.
        int attempt = 3;

        while (attempt > 0) {
            try {
                store = RecordStore.openRecordStore(storeName, true);

                // initialize index
                recordIds = new Vector(16);
                keys = new Vector(16);
                timestamps = new Vector(16);

                // An empty store gets an empty index written first, so the index always takes
                // record id 1.
                if (store.getNumRecords() == 0) { // 1st record contains mapping of IDs and names
                    return saveIndex();
                } else {
                    byte[] indexRecord;

                    // load index from 1st record
                    if ((indexRecord = store.getRecord(1)) != null) {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(indexRecord));

                        // check index
                        if (23217 == dis.readShort()) {
                            int numEntries = dis.readShort();

                            for (int iI = 0; iI < numEntries; iI++) {
                                keys.addElement(dis.readUTF());
                                recordIds.addElement(new Integer(dis.readInt()));
                                timestamps.addElement(new Long(dis.readLong()));
                            }

                            // check the magic on the end again to ensure everything is correct
                            if (11242 == dis.readShort()) {
                                success = true;
                            }
                        }

                        closeQuietly(dis);
                    }

                    // make sure we were able to get the index
                    if (success) {
                        return success;
                    }
                }
            } catch (RecordStoreException e) {
            } catch (IOException e) {
            }

            // deleteStore also closes the store and nulls store, so the next attempt opens a fresh
            // one.
            deleteStore();
            attempt--;
        }

        return success;
    }
    
    /**
     * Release (close) the store if the mode is not negative.
     */
    private void releaseStore(int iMode) {
        // Negative modes would keep the store open. Every call shown passes 0 to 3, so the store
        // is closed afterwards.
        if (iMode >= 0) {
            close();
        }
    }
    
    /**
     * Load a record by key; returns empty array if missing.
     */
    private String[] readRecord(String key) {
        boolean success = false;
        String[] results = null;

        // These are reset before the lookup so that a missing or unrecognised record leaves
        // lastAccessTime at Long.MAX_VALUE, and evict() never picks it as the oldest.
        loadedSize = 0;
        lastAccessTime = Long.MAX_VALUE;

        int recordId = findRecordId(key);

        if (recordId != -1) {
            try {
                byte[] aRecord;
                
                if ((aRecord = store.getRecord(recordId)) != null) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(aRecord));
                    
                    // look for magic to make sure this is what we expect
                    if (32494 == dis.readShort()) {
                        lastAccessTime = getTimestamp(key);
                        
                        // read all strings
                        int numEntries = dis.readShort();
                        results = new String[numEntries];
                        
                        for (int iI = 0; iI < numEntries; iI++) {
                            results[iI] = dis.readUTF();
                            // This counts characters, not encoded bytes. evict() treats it as the
                            // amount freed.
                            loadedSize += results[iI].length();
                        }
                        
                        // check magic to verify the data is correct
                        if (4007 == dis.readShort()) {
                            success = true;
                        }
                    }
                      
                    closeQuietly(dis);
                }
            } catch (Exception e) {
            }
        }
        
        if (success) {
            return results;    
        } else {
            return new String[0];
        }
    }
    
    /**
     * Append values to an existing record.
     */
    private boolean appendValues(String key, String[] values) {
        boolean success = false;
        
        // get the existing values
        String[] totalResults =readRecord(key);
        
        // total the size of the existing values
        int totalSize = totalLength(totalResults);
        
        // create a new array to hold the existing and new values together
        String[] allvals = new String[totalResults.length + values.length];
        
        // copy the existing values into the new array
        if (totalResults.length > 0) {
            System.arraycopy(totalResults, 0, allvals, 0, totalResults.length);
        }
        
        // copy the new values
        System.arraycopy(values, 0, allvals, totalResults.length, values.length);
        
        // write it out
        success = writeValues(key, allvals, totalSize);
        
        return success;
    }
        
    /**
     * Write values to the store with optional eviction.
     */
    private boolean writeValues(String key, String[] values, int skipSize) {
        // assume failure
        boolean success = false;
        boolean full = false;
        
        int totalSize = 0;
        
        // work out how many values will fit into the max chunk size
        int startIdx = 0;
        
        // traverse the array adding the total length until the next item will
        // cause it to go over the max chunk size
        for (int iI = values.length - 1; iI >= 0; iI--) {
            if (totalSize + values[iI].length() <= maxChunkSize) {
                totalSize += values[iI].length();
            } else { // this value will make the total size go over the maxChunkSize
                if (allowEviction) {
                    // don't add this value to the total size
                    startIdx = iI + 1;
                    break;
                } else {
                    // adding that much data to the cache would not work
                    return false;
                }
            }
        }
        
        int attempt = 3;
        
        while (attempt > 0) {
            try {
                // check to see if adding these values will put us over the max size, again on
                // each retry, as eviction may have freed too little
                full = store.getSize() + totalSize - skipSize > maxStoreSize;
                if (full) {
                    lastRecordSize = totalSize - skipSize;
                    // force detection of full store
                    throw new RecordStoreFullException();
                }
                
                // serialize
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                
                // write strings
                dos.writeShort(32494);
                int iCount = values.length;
                dos.writeShort(iCount - startIdx);
                
                for (int iI = startIdx; iI < iCount; iI++) {
                    dos.writeUTF(values[iI]);
                }
                
                // write more magic information to know where we ended
                dos.writeShort(4007);
                
                byte[] attrBytes = flushAndGetBytes(dos, baos);
                
                // If addRecord or setRecord reports a full store, evict() uses this as the amount
                // to free.
                lastRecordSize = attrBytes.length - skipSize;
                
                // save
                int iId;
                
                // evict() never removes the key being written, so an existing record id found here
                // survives eviction.
                if ((iId = findRecordId(key)) == -1) {
                    // add the new record
                    iId = store.addRecord(attrBytes, 0, attrBytes.length);
                    
                    keys.addElement(key);
                    recordIds.addElement(new Integer(iId));
                    timestamps.addElement(new Long(System.currentTimeMillis()));
                } else {
                    store.setRecord(iId, attrBytes, 0, attrBytes.length);
                    
                    // update timestamp
                    int iI = keys.indexOf(key);
                    
                    if (iI != -1) {
                        timestamps.setElementAt(new Long(System.currentTimeMillis()), iI);
                    }
                }
                
                // value saved - we're good to go
                success = true;
            } catch (Exception e) {
                // take appropriate action if we get an exception
                // in regards to deleting or clearing the cache
                attempt = handleError(e, attempt, key);
                
                continue ;
            }
            
            // if we got here, then there was no exception
            // we can break out of the loop
            break;
        }
        
        // saveIndex() is evaluated first, so the index is written even when the value write
        // failed. Entries removed by eviction are therefore persisted.
        return (saveIndex() && success);
    }
    
    /**
     * Remove a record by key.
     */
    private boolean removeEntry(String key) {
        boolean success = false;

        try {
            int iI = keys.indexOf(key);
            if (iI != -1) {
                int recordId = intAt(recordIds,iI);
                // remove the index of all entries for this record
                keys.removeElementAt(iI);
                recordIds.removeElementAt(iI);
                timestamps.removeElementAt(iI);

                // delete the record
                store.deleteRecord(recordId);

                success = true;
             }
        } catch (Exception e) {
            success = false;
        }

        return success;
    }
    
    /**
     * Compute approximate available space.
     */
    private int computeFreeSpace() {
        int freespace = 0;
        try {
            // This reserves the same margin of 64 used by putValuesChunked and by the eviction
            // step.
            freespace = maxStoreSize - store.getSize() - 64;
            
            releaseStore(1);
        } catch (RecordStoreNotOpenException e) {
        }
        return freespace;
    }
    
    /**
     * Find the record id for a key.
     */
    private int findRecordId(String key) {
        // Returns -1 for an unknown key, otherwise the record id.
        int iI = keys.indexOf(key);
        if (iI != -1) {
            iI = intAt(recordIds, iI);
        }
        
        return iI;
    }
        
    /**
     * Return the timestamp for a key.
     */
    public final long getTimestamp(String key) {
        int idx = keys.indexOf(key);
        long result = 0;
        
        if (idx != -1) {
            // An unknown key gives 0.
            result = ((Long) timestamps.elementAt(idx)).longValue();
        }
        
        return result;    
    }
    
    /**
     * Handle store errors by evicting or reopening as needed.
     */
    private int handleError(Exception e, int attempt, String key) {
        if (e instanceof RecordStoreFullException) {
            evict(key);
        } else if (e instanceof InvalidRecordIDException) {
            // Reopening reloads the index from record 1, which discards in-memory index changes
            // that were not saved.
            close();
            if (!open()) {
                // Returning 0 ends the caller's retry loop.
                return 0;
            }
        }
        
        attempt--;
        
        return attempt;
    }
    
    /**
     * Evict oldest records until there is enough space.
     */
    private boolean evict(String key) {
        boolean success = false;
        boolean evicted = false;
        
        if (allowEviction) {
            // iI counts characters freed. Each round adds the evicted entry's length plus the step
            // of 64, until lastRecordSize is reached. With lastRecordSize 200 and entries of 100
            // characters: 0→100→164, then 264→328, so two entries go. The 64 step also ends the
            // loop when nothing can be evicted.
            for (int iI = 0; iI < lastRecordSize; iI += 64) {
                // evict oldest cache entry until there is enough space
                long oldestCacheEntryTimestamp = Long.MAX_VALUE;
                String oldestCacheEntryKey = null;
                int oldestCacheEntrySize = 0;
                
                // find the oldest cache entry
                for (int iJ = 0; iJ < keys.size(); iJ++) {
                    String thisKey = (String) keys.elementAt(iJ);
                    
                    // don't evict the entry that is being written
                    if (!thisKey.equals(key)) {
                        // Each candidate is read in full to get its access time and character
                        // length, so every round reads every other record.
                        readRecord(thisKey);
                        
                        if (lastAccessTime < oldestCacheEntryTimestamp) {
                            oldestCacheEntryTimestamp = lastAccessTime;
                            oldestCacheEntryKey = thisKey;
                            oldestCacheEntrySize = loadedSize;
                        }
                    }
                }
                
                if (oldestCacheEntryKey != null) {
                    // add the size of the deleted entry to the freed amount
                    if (removeEntry(oldestCacheEntryKey)) {
                        iI += oldestCacheEntrySize;
                        evicted = true;
                    }
                }
            }
            
            if (evicted) {
                if (saveIndex()) {
                    // Closing and reopening reloads the index, so the caller's retry runs against
                    // the saved index.
                    close();
                    success = open();
                }
            }
        }
        
        return success;
    }
    
    /**
     * Persist the index record.
     */
    private boolean saveIndex() {
        int attempt = 3;
        
        while (attempt > 0) {
            try {
                writeIndex();
                return true;
            } catch (Exception e) {
                // The key is null, so eviction while saving the index may remove any entry.
                attempt = handleError(e, attempt, null);
            }
        }
        
        return false;
    }
    
    /**
     * Serialize index to master record.
     */
    private void writeIndex() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        int numEntries = keys.size();
        
        // write magic to begin index
        dos.writeShort(23217);
        dos.writeShort(numEntries);
        
        for (int iI = 0; iI < numEntries; iI++) {
            dos.writeUTF((String) keys.elementAt(iI));
            dos.writeInt(intAt(recordIds, iI));
            dos.writeLong(((Long) timestamps.elementAt(iI)).longValue());
        }
        
        // write closing magic
        dos.writeShort(11242);
        
        byte[] indexRecord = flushAndGetBytes(dos, baos);
        // This makes a full store during an index write evict about the index's size.
        lastRecordSize = indexRecord.length;
        
        // The index must be record id 1 because open() always reads record 1. Any other id raises
        // InvalidRecordIDException, which handleError answers by closing and reopening.
        if (store.getNumRecords() == 0) { // 1st record contains mapping of IDs and names
            int emptyId = store.addRecord(indexRecord, 0, indexRecord.length);
            // ensure that the ID is the master ID
            if (emptyId != 1) {
                throw new InvalidRecordIDException("idx != MASTER_RECORD_ID");
            }
        } else {
            store.setRecord(1, indexRecord, 0, indexRecord.length);
        }
    }
    
    /**
     * Return int without autoboxing.
     */
    private int intAt(Vector vector, int index) {
        Integer val = (Integer) vector.elementAt(index);
        return val.intValue();
    }
    
    /**
     * Close a DataInputStream without throwing.
     */
    private void closeQuietly(DataInputStream dis) {
        try { if (dis != null) dis.close(); } catch (IOException ignore) { }
    }
    
    /**
     * Close a DataOutputStream without throwing.
     */
    private void closeQuietly(DataOutputStream dos) {
        try { if (dos != null) dos.close(); } catch (IOException ignore) { }
    }
    
    /**
     * Flush the stream and convert to bytes.
     */
    private byte[] flushAndGetBytes(DataOutputStream dos, ByteArrayOutputStream baos) {
        Object obj = null;
        try {
            dos.flush();
        } catch (IOException e) {
                     }
        // A failed flush is ignored, and the bytes buffered so far are returned.
        byte[] attrBytes = baos.toByteArray();
        closeQuietly(dos);
        return attrBytes;
    }
    
    /**
     * Total size of strings in an array.
     */
    private int totalLength(String[] values) {
        int result = 0;
        
        for (int iI = values.length - 1; iI >= 0; iI--) {
            // This counts characters, not UTF-8 bytes.
            result += values[iI].length();
        }
        
        return result;
    }
    
}
