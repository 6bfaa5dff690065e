/*
 * Stores name=value strings as UTF-8 records in a record store named Registration.file.
 * getVariable returns the text after the first record starting with name=, and setVariable
 * overwrites that record or appends a new one. Each call opens and closes the store itself. Any
 * failure in get or set deletes the whole store, so every variable is lost and later reads return
 * null until set again; clearCache deletes the store outright.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class VariableCache {
    public static void clearCache() {
        String rn = "Registration.file";
        Log.out.println("VariableCache.clearCache");
        try {
            RecordStore.deleteRecordStore(rn);
        }
        catch (Exception e) {
            Log.out.println("VariableCache.clearCache exception during deleteRecordStore " + e);
        }
    }

    public static String getVariable(String name) {
        // Including '=' in the prefix keeps name "a" from matching a record "ab=1".
        String prefix = name + "=";
        RecordEnumeration re = null;
        RecordStore rs = null;
        try {
            // Passing true creates the store if it is missing, so a first read returns null rather
            // than failing.
            rs = RecordStore.openRecordStore("Registration.file", true);
            re = rs.enumerateRecords(null, null, false);
            String value = null;
            while (re.hasNextElement()) {
                int recordNum = re.nextRecordId();
                String record = new String(rs.getRecord(recordNum), "UTF-8");
                if (record.startsWith(prefix)) {
                    value = record.substring(prefix.length());
                    break;
                }
            }
            re.destroy();
            rs.closeRecordStore();
            return value;
        }
        catch (Exception e) {
            Log.out.println("VariableCache.getVariable exception " + e);
            if (re != null) {
                try {
                    re.destroy();
                }
                catch (Exception e2) {}
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                }
                catch (Exception e3) {}
            }
            try {
                RecordStore.deleteRecordStore("Registration.file");
            }
            catch (Exception ex) {}
            return null;
        }
    }

    public static void setVariable(String name, String value) {
        RecordEnumeration re = null;
        RecordStore rs = null;
        try {
            String record = name + "=" + value;
            byte[] data = record.getBytes("UTF-8");
            rs = RecordStore.openRecordStore("Registration.file", true);
            re = rs.enumerateRecords(null, null, false);
            // Scans for a record with the same name; reaching the end without one appends, so a
            // name set only through this method keeps a single record.
            while (true) {
                if (!re.hasNextElement()) {
                    rs.addRecord(data, 0, data.length);
                    break;
                }
                int recordNum = re.nextRecordId();
                String s = new String(rs.getRecord(recordNum), "UTF-8");
                if (s.startsWith(name + "=")) {
                    rs.setRecord(recordNum, data, 0, data.length);
                    break;
                }
            }
            re.destroy();
            rs.closeRecordStore();
        }
        catch (Exception e) {
            // Same cleanup as getVariable; the value being set is lost along with the rest of the
            // store.
            Log.out.println("VariableCache.setVariable exception " + e);
            if (re != null) {
                try {
                    re.destroy();
                }
                catch (Exception e2) {}
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                }
                catch (Exception e3) {}
            }
            try {
                RecordStore.deleteRecordStore("Registration.file");
            }
            catch (Exception ex) {}
        }
    }
}
