/*
 * Encodes a MIDP Image into a byte array as either a PNG or an uncompressed 24-bit BMP. The PNG
 * path goes encodePng to writePng: it writes the signature and IHDR, then PLTE and tRNS for
 * palette output, then rows converted to the chosen colour type, filtered with predict, deflated
 * and split into IDAT chunks, and finally IEND. Every chunk passes through writeChunk, which
 * shares the static crc. encodeBmp writes little-endian header fields through the swap helpers and
 * then the rows bottom-up. Both paths can show MainCanvas progress and close the popup when the
 * rows are done.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageEncoder {
	/**
	 * Shared by every writeChunk call and reset before each chunk, so each CRC covers only that
	 * chunk's type and data.
	 */
	public static Crc32 crc = new Crc32();

	/* Reverses the byte order of an int (BMP fields are little-endian) */
	private static int swapInt(int value) {
		// Mirrors the four bytes, e.g. 0x11223344 becomes 0x44332211, so DataOutputStream's
		// big-endian writeInt emits the least significant byte first.
		return (value >>> 24) | ((0xFF & value) << 24) | ((0xFF & (value >> 8)) << 16)
				| ((0xFF & (value >> 16)) << 8);
	}

	/* PNG filter predictor: none, sub, up, average, Paeth */
	private static int predict(int filter, int left, int up, int upLeft) {
		switch (filter) {
		case 1:
			return left;

		case 2:
			return up;

		case 3:
			// The arguments are never negative here, so integer division floors, e.g. left 5 and
			// up 8 give 6.
			return (left + up) / 2;

		case 4:
			// Picks the neighbour closest to left + up - upLeft, preferring left and then up on
			// ties; e.g. left 10, up 20, upLeft 15 gives estimate 15 and returns upLeft.
			int estimate = left + up - upLeft;
			int distLeft = Core.abs(estimate - left);
			int distUp = Core.abs(estimate - up);
			int distUpLeft = Core.abs(estimate - upLeft);
			if ((distLeft <= distUp) && (distLeft <= distUpLeft)) {
				return left;
			}
			return distUp <= distUpLeft ? up : upLeft;

		default:
			// Filter 0 subtracts nothing, so the filtered byte equals the raw byte.
			return 0;
		}
	}

	private static short swapShort(short value) {
		// Swaps the two bytes, so (short) 1 becomes 0x0100 and writeShort emits 01 00, the
		// little-endian form.
		return (short) (((0xFF & (value >> 8))) | (((value & 0xFF) << 8)));
	}

	/**
	 * chunk holds the 4-byte type followed by the data; the length field counts only the data,
	 * hence minus 4, while the CRC covers both type and data.
	 */
	private static void writeChunk(DataOutputStream out, byte chunk[])
			throws IOException {
		out.writeInt(chunk.length - 4);
		out.write(chunk);
		crc.reset();
		crc.update(chunk);
		out.writeInt((int) crc.getValue());
	}

	private static void writePng(Image image, DataOutputStream out,
			int colorType, int filter, int compression, boolean showProgress)
			throws IOException {
		if (colorType == 0 || colorType == 2 || colorType == 3 || colorType == 4
				|| colorType == 6 || colorType == 7) {
			if (showProgress) {
				MainCanvas.instance.showProgress(true, MainCanvas.instance.progressSteps);
			}

			boolean withAlpha = false;

			// Colour type 7 is not a PNG type; it selects indexed colour (3) with per-entry alpha
			// written as a tRNS chunk.
			if (colorType == 7) {
				colorType = 3;
				withAlpha = true;
			}

			// Indexed rows are always written unfiltered; a filter above 4 becomes -1, which later
			// tries all five filters on each row and keeps the cheapest.
			if (colorType == 3) {
				filter = 0;
			} else if (filter > 4) {
				filter = -1;
			}

			int width = image.getWidth();
			int height = image.getHeight();
			ByteArrayOutputStream chunkBytes = new ByteArrayOutputStream();
			DataOutputStream chunk = new DataOutputStream(
					chunkBytes);
			PaletteMapper mapper = null;

			// Writes the eight-byte PNG signature as one big-endian long, before IHDR with bit
			// depth 8 and compression, filter and interlace methods 0.
			out.writeLong(-8552249625308161526L);
			chunk.writeInt(0x49484452);
			chunk.writeInt(width);
			chunk.writeInt(height);
			chunk.writeByte(8);
			chunk.writeByte(colorType);
			chunk.writeByte(0);
			chunk.writeByte(0);
			chunk.writeByte(0);
			writeChunk(out, chunkBytes.toByteArray());
			chunkBytes.reset();

			if (colorType == 3) {
				// Builds a palette of at most 256 entries from the whole image; the same mapper
				// later maps every pixel to an index, so it is needed throughout the row loop.
				mapper = new PaletteMapper(image, 256,
						711512, true, withAlpha, null);
				int palette[] = mapper.getPalette();
				chunk.writeInt(0x504c5445);

				for (int n = 0; n < palette.length; n++) {
					// PLTE takes 3 bytes per entry, and write(int) keeps only the low 8 bits, so
					// the shifts select red, green and blue.
					chunk.write(palette[n] >> 16);
					chunk.write(palette[n] >> 8);
					chunk.write(palette[n]);
				}

				writeChunk(out, chunkBytes.toByteArray());
				chunkBytes.reset();

				if (withAlpha) {
					chunk.writeInt(0x74524e53);

					for (int n = 0; n < palette.length; n++) {
						// tRNS gets the alpha byte of each entry, in the same order as PLTE.
						chunk.write(palette[n] >> 24);
					}

					writeChunk(out, chunkBytes.toByteArray());
					chunkBytes.reset();
				}
			}

			chunk.writeInt(0x49444154);
			// Compressed output goes straight into chunkBytes after the IDAT type, so one deflate
			// stream can span several IDAT chunks.
			DeflateStream deflater = new DeflateStream(
					chunkBytes, new DeflaterSettings(compression, false));
			int bytesPerPixel;

			switch (colorType) {
			// Only colour type 6 (RGBA) reaches the default, since the check above rejects other
			// types and 7 has become 3.
			default:
				bytesPerPixel = 4;
				break;

			case 0:
			case 3:
				bytesPerPixel = 1;
				break;

			case 2:
				bytesPerPixel = 3;
				break;

			case 4:
				bytesPerPixel = 2;
				break;
			}

			// row[0] holds the filter-type byte and samples start at index 1; prevRow starts all
			// zero, so the first row sees 0 as its upper neighbours.
			int row[] = new int[1 + width * bytesPerPixel];
			int prevRow[] = new int[row.length];
			int pixels[] = new int[width];
			int filterCosts[] = new int[5];
			byte filtered[][] = new byte[filterCosts.length][row.length];
			int filterUsage[] = new int[filtered.length];

			for (int y = 0; y < height; y++) {
				image.getRGB(pixels, 0, width, 0, y, width, 1);
				int pos = 0;

				if (colorType == 0) {
					for (int x = 0; x < width; x++) {
						// Gray is the plain mean of the three channels, e.g. pure red 255,0,0
						// gives 85.
						row[++pos] = ((0xff & (pixels[x] >> 16)) + (0xff & (pixels[x] >> 8)) + (0xff & pixels[x]))
								/ 3;
					}
				} else if (colorType == 2) {
					for (int x = 0; x < width; x++) {
						row[++pos] = 0xff & (pixels[x] >> 16);
						row[++pos] = 0xff & (pixels[x] >> 8);
						row[++pos] = 0xff & pixels[x];
					}
				} else if (colorType == 3) {
					for (int x = 0; x < width; x++) {
						row[++pos] = mapper.mapColor(pixels[x]);
					}
				} else if (colorType == 4) {
					for (int x = 0; x < width; x++) {
						row[++pos] = ((0xff & (pixels[x] >> 16)) + (0xff & (pixels[x] >> 8)) + (0xff & pixels[x]))
								/ 3;
						row[++pos] = pixels[x] >>> 24;
					}
				} else if (colorType == 6) {
					for (int x = 0; x < width; x++) {
						row[++pos] = 0xff & (pixels[x] >> 16);
						row[++pos] = 0xff & (pixels[x] >> 8);
						row[++pos] = 0xff & pixels[x];
						row[++pos] = pixels[x] >>> 24;
					}
				}

				int type = filter < 0 ? 0 : filter;

				do {
					if (type >= filterCosts.length) {
						break;
					}

					filtered[type][0] = (byte) type;
					filterCosts[type] = 0;
					int n = 1;

					do {
						// The first pixel's bytes have no left neighbour, so left and upLeft are
						// passed as 0.
						if (n > bytesPerPixel) {
							break;
						}

						filtered[type][n] = (byte) (row[n] - predict(type, 0,
								prevRow[n], 0));

						if (filter == -1) {
							// The cost is the sum of the filtered bytes' absolute values read as
							// signed, so a residue of 255 counts as 1.
							filterCosts[type] += Core.abs(filtered[type][n]);
						}

						n++;
					} while (true);

					for (int m = n; m < row.length; m++) {
						// m - bytesPerPixel is the same channel of the pixel to the left; the byte
						// cast keeps the difference modulo 256.
						filtered[type][m] = (byte) (row[m] - predict(type,
								row[m - bytesPerPixel], prevRow[m],
								prevRow[m - bytesPerPixel]));

						if (filter == -1) {
							filterCosts[type] += Core.abs(filtered[type][m]);
						}
					}

					// With a fixed filter only that one type is computed; with -1 the loop runs
					// types 0 to 4.
					if (filter >= 0) {
						break;
					}

					type++;
				} while (true);

				// Copies the raw, unfiltered samples, because PNG prediction uses unfiltered
				// neighbours.
				System.arraycopy(row, 0, prevRow, 0, row.length);
				int best = 0;

				if (filter < 0) {
					// The lowest cost wins, and ties keep the lower type index.
					for (int n = 1; n < filterCosts.length; n++) {
						if (filterCosts[n] < filterCosts[best]) {
							best = n;
						}
					}
				} else {
					best = filter;
				}

				deflater.write(filtered[best]);
				filterUsage[best]++;

				// Once the buffered IDAT reaches 65536 bytes it is flushed as a chunk and a new
				// IDAT type is started, which bounds the buffer size.
				if (chunkBytes.size() >= 0x10000) {
					writeChunk(out, chunkBytes.toByteArray());
					chunkBytes.reset();
					chunk.writeInt(0x49444154);
				}
			}

			MainCanvas.closePopup();
			System.gc();
			// finish flushes the rest of the deflate stream into chunkBytes before the last IDAT
			// is written; the IEND chunk that follows has an empty body.
			deflater.finish();
			writeChunk(out, chunkBytes.toByteArray());
			chunkBytes.reset();
			chunk.writeInt(0x49454e44);
			writeChunk(out, chunkBytes.toByteArray());
			chunkBytes.close();
			System.gc();
		} else {
			throw new IllegalArgumentException(Integer.toString(colorType));
		}
	}

	public static byte[] encodePng(final Image image, final int colorType, final int filter, final int compression, final boolean showProgress) throws IOException {
        
        final ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(bytearrayoutputstream);
        writePng(image, dataOutputStream, colorType, filter, compression, showProgress);
        final byte[] result = bytearrayoutputstream.toByteArray();
        dataOutputStream.close();
        return result;
    }
    
    public static byte[] encodePng(final Image image, final boolean showProgress) throws IOException {
        // Defaults to truecolour RGB (type 2) with filter 0, and passes -1 on as the compression
        // setting.
        return encodePng(image, 2, 0, -1, showProgress);
    }
	
	public static byte[] encodePng(Image image) {
        try {
            return encodePng(image, false);
        }
        catch (Throwable t){
            return null;
        }
    }

	public static byte[] encodeBmp(Image image, boolean showProgress) {
		try {
			if (showProgress) {
				MainCanvas.instance.showProgress(true, MainCanvas.instance.progressSteps);
			}

			int w = image.getWidth();
			int h = image.getHeight();
			// Pads each 3-byte-per-pixel row to a multiple of 4, e.g. width 5 gives 15 bytes,
			// padding 1 and a 16-byte row; 54 is the 14-byte file header plus the 40-byte info
			// header.
			int padding = (4 - (w * 3 % 4)) % 4;
			int fileSize = 54 + (w * 3 + padding) * h;
			ExposedByteArrayOutputStream mstream = new ExposedByteArrayOutputStream(
					fileSize);
			DataOutputStream stream = new DataOutputStream(mstream);
			// File header: two magic bytes, total size, a reserved zero and pixel offset 54; then
			// the info header with size 40, width, height, 1 plane, 24 bits and six zero fields.
			stream.writeByte(66);
			stream.writeByte(77);
			stream.writeInt(swapInt(fileSize));
			stream.writeInt(0);
			stream.writeInt(swapInt(54));
			stream.writeInt(swapInt(40));
			stream.writeInt(swapInt(w));
			stream.writeInt(swapInt(h));
			stream.writeShort(swapShort((short) 1));
			stream.writeShort(swapShort((short) 24));
			stream.writeInt(0);
			stream.writeInt(0);
			stream.writeInt(0);
			stream.writeInt(0);
			stream.writeInt(0);
			stream.writeInt(0);
			int rowPixels[] = new int[w];

			// A positive height means rows are stored bottom-up, so the last image row is written
			// first.
			for (int y = h - 1; y >= 0; y--) {
				image.getRGB(rowPixels, 0, w, 0, y, w, 1);

				for (int x = 0; x < w; x++) {
					// Each pixel is written in blue, green, red order, and alpha is dropped.
					stream.writeByte(rowPixels[x] & 0xFF);
					stream.writeByte(0xFF & (rowPixels[x] >>> 8));
					stream.writeByte(0xFF & (rowPixels[x] >>> 16));
				}

				for (int i = 0; i < padding; i++) {
					stream.writeByte(0);
				}
			}

			MainCanvas.closePopup();
			byte bytes[] = mstream.getBuffer();
			mstream.close();

			// The buffer length is checked against the precomputed size, and a mismatch throws
			// instead of returning a wrong file.
			if (bytes.length != fileSize) {
				throw new RuntimeException("bad math");
			}

			return bytes;
		} catch (IOException e) {
			// Rethrows the IOException unchecked, so encodeBmp declares no throws clause.
			throw sneakyThrow(e);
		}
	}

	/* Rethrows a checked exception without declaring it */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
