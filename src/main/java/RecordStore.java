/*
 * Keeps up to SIZE names and scores in two parallel arrays, best first, where only the first count
 * entries hold data. The constructor loads them from the store named "scores", addRecord inserts
 * one in order, and save writes them all back. read and write keep a single record, number 1, in a
 * named store of the phone, and Engine uses them for its settings too.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// The high-score table: the best scores with their names, best first, kept in the phone's record store.
public final class RecordStore {

    static final int SIZE = 10;

    final String[] names = new String[SIZE];
    final int[] scores = new int[SIZE];
    int count;

    public RecordStore() {
        byte[] data = read("scores");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // The stored count byte comes first. If a read fails partway, the entries read so
                // far are kept, because count grows only after both the name and the score of an
                // entry are read.
                for (int n = in.readByte(); count < n; count++) {
                    names[count] = in.readUTF();
                    scores[count] = in.readInt();
                }
            } catch (Exception e) {
            }
        }
    }

    // A score equal to one in the table ranks below it.
    public void addRecord(String name, int score) {
        if (qualifies(score) == 0) {
            return;
        }
        // When the table is full, the last entry is overwritten and so drops out. Example: scores
        // 90, 70, 70 and a new 70: i starts at 3, scores[2] is not below 70, so the new entry
        // lands at index 3.
        int i = count < SIZE ? count++ : SIZE - 1;
        for (; i > 0 && scores[i - 1] < score; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[i] = name;
        scores[i] = score;
    }

    public int qualifies(int score) {
        return (count < SIZE || score > scores[SIZE - 1]) ? 1 : 0;
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            write("scores", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    // The one record of the phone's record store of that name, or null.
    static byte[] read(String name) {
        try {
            // Opening with create set to false makes an absent store throw, so read gives null.
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static void write(String name, byte[] data) {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            try {
                // In an empty store addRecord creates the record, which gets ID 1; after that
                // setRecord replaces it.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
