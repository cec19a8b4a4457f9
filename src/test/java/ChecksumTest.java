import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChecksumTest {
	private static final byte[] CHECK = "123456789".getBytes();

	@Test
	public void crc32GivesTheZipCheckValue() {
		Crc32 crc = new Crc32();
		crc.update(CHECK, 0, 4);
		crc.update(CHECK, 4, 5);
		assertEquals(0xCBF43926L, crc.getValue());
	}

	@Test
	public void adler32GivesTheZlibCheckValueOverLongInput() {
		AdlerChecksum adler = new AdlerChecksum();
		adler.update(CHECK, 0, CHECK.length);
		assertEquals(0x091E01DEL, adler.getChecksum());
		byte[] big = new byte[10000];
		java.util.Arrays.fill(big, (byte) 0xFF);
		java.util.zip.Adler32 expected = new java.util.zip.Adler32();
		expected.update(big);
		adler = new AdlerChecksum();
		adler.update(big, 0, big.length);
		assertEquals(expected.getValue(), adler.getChecksum());
	}

	@Test
	public void bitWriterPacksLeastSignificantBitFirst() {
		BitWriter writer = new BitWriter(16);
		writer.writeBits(5, 3);
		writer.writeBits(0x1FFF, 13);
		writer.writeBits(1, 1);
		writer.flushBits();
		byte[] out = new byte[3];
		assertEquals(3, writer.writeToBuffer(out, 0, 3));
		assertArrayEquals(new byte[] {(byte) 0xFD, (byte) 0xFF, 1}, out);
	}
}
