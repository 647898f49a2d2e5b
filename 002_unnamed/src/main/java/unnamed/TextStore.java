/*
 * Reads a stored string when constructed and writes it back when it changes, keeping
 * AppStrings.clientId equal to it. The constructor either uses a store the caller has already
 * opened or opens and closes its own through MusicVarStore. It also publishes itself as the static
 * instance. setValue reopens the store for each change.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/*
 * Keeps a single string in record 6 of the music var store.
 */
public final class TextStore {

    public String value = "";

    public static TextStore instance;

    public TextStore(RecordStore store) throws StoreException {
        // Set before any store access, so instance refers to this object even if the constructor
        // then throws.
        instance = this;

        // A null argument means this constructor opens the store and must close it. A store passed
        // in is left open for its caller.
        boolean openedHere = store == null;

        try {
            byte record[] = null;

            if (openedHere) {
                store = MusicVarStore.openStore();
            }

            // Pads the store with empty records until it holds 14.
            while (store.getNumRecords() < 14) {
                store.addRecord(record, 0, 0);
            }

            if (store.getNumRecords() > 0) {
                // A record with no data gives null, which leaves value as "" and clientId
                // untouched.
                if ((record = store.getRecord(6)) != null) {
                    value = new String(record);
                    AppStrings.clientId = value;
                }
            } else {
                value = "";
            }
        } catch (RecordStoreNotOpenException recordstorenotopenexception) {
            recordstorenotopenexception.printStackTrace();
            throw new StoreException(recordstorenotopenexception.getMessage());
        } catch (InvalidRecordIDException invalidrecordidexception) {
            invalidrecordidexception.printStackTrace();
            throw new StoreException(invalidrecordidexception.getMessage());
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
            throw new StoreException(recordstoreexception.getMessage());
        }

        if (openedHere) {
            MusicVarStore.closeStore(store);
        }
    }

    public final synchronized void setValue(String newValue) {
        RecordStore store = null;
        // Null input, or a value equal to the current one, is ignored, so unchanged values cause
        // no store write.
        if (newValue != null && value.compareTo(newValue) != 0) {
            value = newValue;
            AppStrings.clientId = value;

            try {
                store = MusicVarStore.openStore();
                // When records exist, record 6 is overwritten in place. In an empty store the
                // value is added as a new record instead.
                if (store.getNumRecords() > 0) {
                    store.setRecord(6, value.getBytes(), 0, value.getBytes().length);
                } else {
                    store.addRecord(value.getBytes(), 0, value.getBytes().length);
                }
            } catch (RecordStoreNotOpenException recordstorenotopenexception) {
                recordstorenotopenexception.printStackTrace();
            } catch (RecordStoreException recordstoreexception) {
                recordstoreexception.printStackTrace();
            }

            // Runs whether or not the write succeeded.
            MusicVarStore.closeStore(store);
        }
    }


}
