/*
 * Reads and writes one entry's local and central headers as little-endian fields, with names and
 * comments passed through Cp1251Text. Each setter marks a bit in validFields, and the header
 * readers fill fields through those setters, so an entry that was read reports its fields as
 * known. The modification time is kept as a packed MS-DOS date and time and converted both ways
 * through one shared Calendar. An extended timestamp in the extra field replaces the header time.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * A ZIP entry's headers are read and written here. The getters return -1 for a field until its
 * setter marks the matching bit in validFields.
 */
public final class ZipFileEntry extends ArchiveItem {
	public static int FLAG_UNCOMPRESSED_SIZE=1;
	public static int FLAG_COMPRESSED_SIZE=2;
	public static int FLAG_CRC=4;
	public static int FLAG_TIME=8;
	/**
	 * Shared by every entry and by both conversions, so each sequence of sets and reads on it runs
	 * while holding its lock.
	 */
	public static Calendar calendar;
	public short method;
	public short validFields;
	public byte[] extra;
	public String comment;
	public int dosTime;
	public int crc;
	/**
	 * Value 8 means a descriptor follows the data: getTotalLength counts its 16 bytes and
	 * writeLocalHeader writes zeros for the CRC and sizes.
	 */
	public int generalFlags;
	static {
		calendar=Calendar.getInstance();
	}
	public final void setName(String nameString) {
		// Limits characters, not encoded bytes; the header writers check the encoded length.
		if(nameString.length()>65535) {
			throw new IllegalArgumentException("Name too long");
		} else {
			name=nameString;
		}
	}
	/**
	 * Length of the local record: 30 fixed bytes, encoded name, extra, stored data and descriptor;
	 * e.g. size 100, a 5-byte name, no extra and flag 8 give 151. It is -1 until the stored size
	 * is set.
	 */
	public final int getTotalLength() {
		int length=-1;
		if((validFields&FLAG_COMPRESSED_SIZE)!=0) {
			length=30+size;
			if(name!=null) {
				length+=Cp1251Text.length(name);
			}
			if(extra!=null) {
				length+=extra.length;
			}
			if((generalFlags&8)!=0) {
				length+=16;
			}
		}
		return length;
	}
	public final boolean readLocalHeader(InputStream in) throws IOException {
		// On a wrong signature false is returned and no field is set.
		if(FileTransfer.readInt(in)!=67324752) {
			return false;
		} else {
			// Skips the version-needed field.
			in.skip(2L);
			generalFlags=FileTransfer.readUnsignedShort(in);
			this.setMethod(FileTransfer.readUnsignedShort(in));
			this.setDosTime(FileTransfer.readInt(in));
			// The header order is CRC, then the value kept in size (the stored data length), then
			// the value kept by setOriginalSize (the original length).
			this.setCrc(FileTransfer.readInt(in));
			this.setSize(FileTransfer.readInt(in));
			this.setOriginalSize(FileTransfer.readInt(in));
			int nlen=FileTransfer.readUnsignedShort(in);
			int elen=FileTransfer.readUnsignedShort(in);
			if(nlen>0) {
				this.setName(Cp1251Text.readCp866Stream(in, nlen, 4));
			}
			if(elen>0) {
				byte[] extraBytes=new byte[elen];
				FileTransfer.readUpTo(in, extraBytes, elen);
				this.parseExtra(extraBytes);
			}
			return true;
		}
	}
	public final boolean readCentralHeader(InputStream in) throws IOException {
		if(FileTransfer.readInt(in)!=33639248) {
			return false;
		} else {
			// Skips the version-made-by and version-needed fields.
			in.skip(4L);
			generalFlags=FileTransfer.readUnsignedShort(in);
			this.setMethod(FileTransfer.readUnsignedShort(in));
			this.setDosTime(FileTransfer.readInt(in));
			this.setCrc(FileTransfer.readInt(in));
			this.setSize(FileTransfer.readInt(in));
			this.setOriginalSize(FileTransfer.readInt(in));
			int nlen=FileTransfer.readUnsignedShort(in);
			int elen=FileTransfer.readUnsignedShort(in);
			int clen=FileTransfer.readUnsignedShort(in);
			// Skips the disk number start, internal attributes and external attributes, which are
			// 2, 2 and 4 bytes.
			in.skip(8L);
			// Position of this entry's local header in the file.
			this.offset=FileTransfer.readInt(in);
			if(nlen>0) {
				this.setName(Cp1251Text.readCp866Stream(in, nlen, 4));
			}
			if(elen>0) {
				byte[] extraBytes=new byte[elen];
				FileTransfer.readUpTo(in, extraBytes, elen);
				this.parseExtra(extraBytes);
			}
			if(clen>0) {
				String comment=Cp1251Text.readCp866Stream(in, clen, 4);
				if(comment!=null&&comment.length()>65535) {
					throw new IllegalArgumentException("Comment too long");
				}
				this.comment=comment;
			}
			return true;
		}
	}
	public final int writeLocalHeader(OutputStream out) throws IOException {
		FileTransfer.writeInt(out, 67324752);
		int meth=this.getMethod();
		// Version needed is 10 for stored and 20 for deflated; the central header writes the same
		// value twice.
		FileTransfer.writeShort(out, meth==0?10:20);
		FileTransfer.writeShort(out, generalFlags);
		FileTransfer.writeShort(out, meth);
		FileTransfer.writeInt(out, this.getDosTime());
		// With the descriptor flag set, the real values are written after the data by the caller,
		// as createItem does.
		if((generalFlags&8)==0) {
			FileTransfer.writeInt(out, this.getCrc());
			FileTransfer.writeInt(out, this.getSize());
			FileTransfer.writeInt(out, this.getOriginalSize());
		} else {
			FileTransfer.writeInt(out, 0);
			FileTransfer.writeInt(out, 0);
			FileTransfer.writeInt(out, 0);
		}
		byte[] nameBytes=Cp1251Text.encodeCp866(name, 4);
		if(nameBytes.length>65535) {
			throw new ArchiveException("Name too long.");
		} else {
			byte[] extraBytes;
			if(extra!=null) {
				extraBytes=extra;
			} else {
				extraBytes=new byte[0];
			}
			FileTransfer.writeShort(out, nameBytes.length);
			FileTransfer.writeShort(out, extraBytes.length);
			if(nameBytes.length>0) {
				out.write(nameBytes);
			}
			if(extraBytes.length>0) {
				out.write(extraBytes);
			}
			// The byte count written lets callers advance centralDirOffset.
			return 30+nameBytes.length+extraBytes.length;
		}
	}
	public final int writeCentralHeader(OutputStream out) throws IOException {
		FileTransfer.writeInt(out, 33639248);
		int meth=this.getMethod();
		FileTransfer.writeShort(out, meth==0?10:20);
		FileTransfer.writeShort(out, meth==0?10:20);
		FileTransfer.writeShort(out, generalFlags);
		FileTransfer.writeShort(out, meth);
		FileTransfer.writeInt(out, this.getDosTime());
		FileTransfer.writeInt(out, this.getCrc());
		FileTransfer.writeInt(out, this.getSize());
		FileTransfer.writeInt(out, this.getOriginalSize());
		byte[] nameBytes=Cp1251Text.encodeCp866(name, 4);
		if(nameBytes.length>65535) {
			throw new ArchiveException("Name too long.");
		} else {
			byte[] extraBytes;
			if(extra!=null) {
				extraBytes=extra;
			} else {
				extraBytes=new byte[0];
			}
			byte[] comments;
			if(comment!=null) {
				comments=Cp1251Text.encodeCp866(comment, 4);
			} else {
				comments=new byte[0];
			}
			if(comments.length>65535) {
				throw new ArchiveException("Comment too long.");
			} else {
				FileTransfer.writeShort(out, nameBytes.length);
				FileTransfer.writeShort(out, extraBytes.length);
				FileTransfer.writeShort(out, comments.length);
				// The disk number start and the internal and external attributes are always
				// written as zero.
				FileTransfer.writeShort(out, 0);
				FileTransfer.writeShort(out, 0);
				FileTransfer.writeInt(out, 0);
				FileTransfer.writeInt(out, this.offset);
				if(nameBytes.length>0) {
					out.write(nameBytes);
				}
				if(extraBytes.length>0) {
					out.write(extraBytes);
				}
				if(comments.length>0) {
					out.write(comments);
				}
				// 46 fixed bytes plus the variable parts.
				return 46+nameBytes.length+extraBytes.length+comments.length;
			}
		}
	}
	public final void setOriginalSize(int value) {
		originalSize=value;
		validFields|=FLAG_UNCOMPRESSED_SIZE;
	}
	public final void setTimestamp(long timestamp) {
		int year;
		int month;
		int day;
		int hour;
		int minute;
		int second;
		synchronized(calendar) {
			calendar.setTime(new Date(timestamp));
			year=calendar.get(Calendar.YEAR)-1980;
			month=calendar.get(Calendar.MONTH)+1;
			day=calendar.get(Calendar.DAY_OF_MONTH);
			hour=calendar.get(Calendar.HOUR_OF_DAY);
			minute=calendar.get(Calendar.MINUTE);
			second=calendar.get(Calendar.SECOND);
		}
		// MS-DOS date/time: seconds/2, minutes, hours, day, month, years since 1980
		dosTime=second>>1&31|(minute&63)<<5|(hour&31)<<11|(day&31)<<16|(month&15)<<21|(year&127)<<25;
		// E.g. 10:30:15 packs to 21447 in the low 16 bits (7, 30<<5, 10<<11); an odd second loses
		// one second.
		validFields|=FLAG_TIME;
	}
	private void setDosTime(int time) {
		dosTime=time;
		validFields|=FLAG_TIME;
	}
	private void parseExtra(byte[] data) {
		if(data==null) {
			extra=null;
		} else {
			if(data.length>65535) {
				throw new IllegalArgumentException("Extra too long");
			}
			extra=data;
			try {
				int dataSize;
				int i=0;
				// Each block is a 2-byte id and a 2-byte length, little-endian, followed by that
				// many data bytes, which i then jumps past.
				for(; i<data.length; i+=dataSize&'\uffff') {
					int id=((extra[i++]&255)|(extra[i++]&255)<<8)&'\uffff';
					dataSize=((extra[i++]&255)|(extra[i++]&255)<<8)&'\uffff';
					// 0x5455: extended timestamp field, modification time in Unix seconds
					if(id==21589&&(extra[i]&0x1)!=0) {
						// The first data byte is a flag, and bit 1 means four little-endian bytes
						// of Unix seconds follow. Since this runs after the header fields are
						// read, it replaces the DOS time.
						long seconds=(long)(data[i+1]&255|(data[i+2]&255)<<8|(data[i+3]&255)<<16|(data[i+4]&255)<<24);
						setTimestamp(seconds*1000L);
					}
				}
			} catch (ArrayIndexOutOfBoundsException ignore) {}
		}
	}
	private int getDosTime() {
		// An unset time is written as zero.
		return (validFields&FLAG_TIME)==0?0:dosTime;
	}
	public final long getTimestamp() {
		if((validFields&FLAG_TIME)==0) {
			return -1L;
		} else {
			// Reverses the packing, so 21447 decodes to 10:30:14 and the odd second is lost.
			int seconds=(dosTime&31)<<1;
			int minutes=(dosTime>>5)&63;
			int hours=(dosTime>>11)&31;
			int day=(dosTime>>16)&31;
			int month=((dosTime>>21)&15)-1;
			int year=1980+((dosTime>>25)&127);
			try {
				synchronized(calendar) {
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, month);
					calendar.set(Calendar.DAY_OF_MONTH, day);
					calendar.set(Calendar.HOUR_OF_DAY, hours);
					calendar.set(Calendar.MINUTE, minutes);
					calendar.set(Calendar.SECOND, seconds);
					calendar.set(Calendar.MILLISECOND, 0);
					return calendar.getTime().getTime();
				}
			} catch (RuntimeException e) {
				// If the Calendar rejects the fields, FLAG_TIME is cleared, so later calls return
				// -1 at once and headers get a zero time.
				validFields&=~FLAG_TIME;
				return -1L;
			}
		}
	}
	public final void setCrc(int value) {
		crc=value;
		validFields|=FLAG_CRC;
	}
	public final int getCrc() {
		return (validFields&FLAG_CRC)!=0?crc:-1;
	}
	public ZipFileEntry() {
		extra=null;
		comment=null;
		// -1 marks that no method is set yet; getMethod returns it as is, without checking
		// validFields.
		method=-1;
		validFields=0;
	}
	public ZipFileEntry(String entryName) {
		extra=null;
		comment=null;
		method=-1;
		validFields=0;
		this.setName(entryName);
	}
	public final void setSize(int value) {
		size=value;
		validFields|=FLAG_COMPRESSED_SIZE;
	}
	public final String toString() {
		return name;
	}
	public final void setMethod(int value) {
		// Only 0 (stored) and 8 (deflated) are accepted, so reading a header with any other method
		// throws.
		if(value!=0&&value!=8) {
			throw new IllegalArgumentException("Method not STORED or DEFLATED");
		} else {
			method=(short)value;
		}
	}
	public final int getMethod() {
		return method;
	}
	public final int hashCode() {
		// The hash uses the name, so the name must be set first.
		return name.hashCode();
	}
	public final String getName() {
		return name;
	}
	public final int getSize() {
		return (validFields&FLAG_COMPRESSED_SIZE)!=0?size:-1;
	}
	public final int getOriginalSize() {
		return (validFields&FLAG_UNCOMPRESSED_SIZE)!=0?originalSize:-1;
	}
}
