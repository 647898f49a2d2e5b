/*
 * Keeps app variables in a RecordStore that the caller opens and closes and passes into each read
 * and write call. openStore opens or creates the named store. getInstance builds the single
 * instance, whose constructor pads the store with empty records up to a fixed count. loadVariables
 * then reads the app-name record into AppStrings. A write overwrites a record when the store
 * already holds at least id records and appends one otherwise. A failed write or read can record a
 * flag byte in the main-vars record.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Manages storage of app variables in a record store. Singleton.
 */
public final class MusicVarStore
{
    public static final String VARIABLE_STORE_NAME = "MSPOTMUSICVARSTORE";
    // global vars below
    private static final int REC_IDX_MAIN_VARS = 1;
    private static final int REC_IDX_APPNAME = 3;


    /** the virtual VAR store consists of (NUM_RECORDS) records */
    private static final int NUM_RECORDS = 14;

    /**
     * Assigned at the very start of the constructor, so getInstance still returns the new object
     * even when padding the store throws.
     */
    public static MusicVarStore instance;

    /**
     * Only the first call constructs; later calls return the existing instance and ignore the rms
     * passed in. Anything thrown during construction is swallowed here.
     */
    public static synchronized MusicVarStore getInstance(RecordStore rms){
        try{
            if(instance == null)
                instance = new MusicVarStore(rms);
        } catch (Throwable e) {
        }
        return instance;
    }

    private MusicVarStore(RecordStore rms) throws StoreException{
        instance = this;
		try {
            // Adds empty records until the store holds NUM_RECORDS, so a fresh store gets one
            // record per slot; a store already holding 14 or more is left alone.
            int num = rms.getNumRecords();
            for (; num < NUM_RECORDS; num++) {
                byte[] data = null;
                // A null array with a byte count of 0 adds an empty record.
                rms.addRecord(data, 0, 0);
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();throw new StoreException(e.getMessage());
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();throw new StoreException(e.getMessage());
        } catch (RecordStoreException e) {
            e.printStackTrace();throw new StoreException(e.getMessage());
        }

    }

    /**
     * Returns null when opening or creating the store fails, since the exceptions are only
     * printed.
     */
    public static RecordStore openStore() {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore(VARIABLE_STORE_NAME, true);
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
            return rms;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return rms;
        }
        return rms;
    }

    /**
     * rms must be non-null; failures while closing are printed and ignored.
     */
    public static void closeStore(RecordStore rms) {
        try {
            rms.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * data must not be null here, because its length is read before the longer overload checks for
     * null.
     */
    private synchronized void writeRecord(int id, byte[] data, RecordStore rms) {

        writeRecord(id, data, 0, data.length, rms);
    }

    /**
     * Null data is skipped. Ids up to the current record count are overwritten with setRecord; a
     * larger id appends a new record, which takes the next id the store assigns.
     */
    private synchronized void writeRecord(int id, byte[] data, int offset, int numBytes, RecordStore rms) {
        if (data == null) {
            return;
        }

        try {

            if (rms.getNumRecords() >= id) {
				rms.setRecord(id, data, offset, numBytes);
            } else {
				rms.addRecord(data, offset, numBytes);
            }
        } catch (RecordStoreNotOpenException e) {
	    	closeStore(rms);
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();

            // A failure while writing the flag record itself does not write the flag again;
            // without this check saveFlag would recurse into the same failing write.
            if (id != REC_IDX_MAIN_VARS) {
				saveFlag(true, rms);
            }
        }
    }

	/**
	 * Stores one byte, 1 for true and 0 for false, in the main-vars record.
	 */
	public final void saveFlag(boolean flag, RecordStore rms) {
		byte[] data = new byte[1];
		data[0] = (byte)(flag ? 1 : 0);
		writeRecord(REC_IDX_MAIN_VARS, data, rms);
	}

    /**
     * Returns null when the store has fewer than id records or the read fails. The not-open and
     * invalid-id subclasses are caught first, so only other store errors set the flag.
     */
    private byte[] readRecord(int id, RecordStore rms) throws StoreException {
        byte[] d = null;

        try {
            if (rms.getNumRecords() >= id) {
                d = rms.getRecord(id);
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
	    	saveFlag(true, rms);
        }

        return d;
    }

    /**
     * Uses the platform default encoding; an absent or empty record keeps the current name, and
     * read errors are ignored.
     */
    public final void loadVariables(RecordStore rms) {
        try {
            byte[] d = null;

            d = readRecord(REC_IDX_APPNAME, rms);

            if ((d != null) && (d.length > 0)) {
                AppStrings.appName = new String(d);
            }

        } catch (StoreException e) {
        }

    }


}
