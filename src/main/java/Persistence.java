import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Writes a list record (Core.toRecord: {String record store name, byte[] data}) to RMS.
 */
public class Persistence {
	/**
	 * Without append the store keeps only this record. A failure is not reported.
	 */
	public static void store(Object[] record, boolean append) {
		String name = (String) record[0];
		byte[] data = (byte[]) record[1];
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (!append) {
				RecordEnumeration old = rs.enumerateRecords(null, null, false);
				while (old.hasNextElement()) {
					rs.deleteRecord(old.nextRecordId());
				}
				old.destroy();
			}
			rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}
}
