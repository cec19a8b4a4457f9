/**
 * Writes a list record (Core.toRecord: {String record store name, byte[] data}) to RMS.
 */
public class Persistence {
	/**
	 * Without append the data replaces the store's first record, the one Core.readSetting reads
	 * back; with append it is added as a new record.
	 */
	public static void store(Object[] record, boolean append) {
		Core.saveSetting(-1, (byte[]) record[1], (String) record[0], !append);
	}
}
