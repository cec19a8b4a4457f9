/*
 * Builds the entry table of a zip file and edits the archive through layered splices. loadEntries
 * reads the end record and central directory into entries and the tree, and after an IOException
 * it rebuilds them by scanning local headers. createItem, deleteItemData and renameItemData wrap
 * sourceStream in a SplicedInputStream and move endRecord.centralDirOffset, which marks the end of
 * entry data. save then writes the spliced data out, truncates the file at that offset and appends
 * a new central directory.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ZipFileArchive extends ArchiveContainer{
	public ZipEndRecord endRecord=new ZipEndRecord();
	protected final void loadEntries() {
		ProgressListener p=ProgressState.listener;
		try {
			int pos;
			try {
				sourceStream.seek(0);
				PagedDataInput pdi=new PagedDataInput(sourceStream);
				// An end record with no comment is 22 bytes, so it is tried at the very end first;
				// a comment of up to 65535 bytes can push it earlier, which sets the search
				// window. E.g. a 100000-byte file gives pos 99978 and searchStart 34443.
				pos=sourceStream.getLength()-22;
				int searchStart=Core.max(0, pos-65535);
				if(p!=null) {
					p.setStatus(Core.getText(581), "Central Directory");
					p.setProgress(0L);
					p.setTotal(0L);
					p.setIndeterminate(true);
					p.refresh();
				}
				pdi.seek(pos);
				if(!endRecord.readFrom(pdi)) {
					// end of central directory signature "PK\5\6"
					pos=pdi.findSignature(new byte[] { 80, 75, 5, 6 }, 0, 4, searchStart, pos, p);
					if(pos<0) {
						entries=new Hashtable();
						throw new ArchiveException("Central Directory not found, probably not a zip file");
					}
					pdi.seek(pos);
					endRecord.readFrom(pdi);
				}
				if(p!=null) {
					p.setIndeterminate(false);
				}
				// Sized at one and a half times the entry count plus one, e.g. 10 entries give 16,
				// so filling the table need not trigger a rehash.
				entries=new Hashtable(endRecord.entryCount+endRecord.entryCount/2+1);
				pdi.seek(endRecord.centralDirOffset);
				if(p!=null) {
					if(p.isCancelled()) {
						entries=null;
						throw new IOException();
					}
					p.setProgress(0L);
					p.setTotal(endRecord.entryCount);
					p.refresh();
				}
				for(int i=0; i<endRecord.entryCount; ++i) {
					ZipFileEntry e=new ZipFileEntry();
					if(!e.readCentralHeader(pdi)) {
						throw new ArchiveException("Wrong Central Directory signature");
					}
					entries.put(e.getName(), e);
					addToTree(e.getName());
					if(p!=null) {
						p.setStatus(p.getMessage(), e.getName());
						p.advance(1);
						p.refresh();
						if(p.isCancelled()) {
							entries=null;
							throw new IOException();
						}
					}
				}
			} catch (IOException first) {
				// An IOException, including the ones thrown on cancellation, lands here; the
				// archive must be writable and is marked not up to date, so save will not return
				// at once.
				checkWritable();
				upToDate=false;
				if(p!=null&&p.isCancelled()) {
					throw new IOException();
				}
				// central directory unusable, rebuild the entry list from the local headers
				try {
					scanLocalHeaders(p);
				} catch (IOException ex) {
					throw new IOException(first.toString()+", "+ex.toString());
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Searches forward for each local header signature, reads that header and records the found
	 * position as its offset until none is left; a later entry with the same name replaces the
	 * earlier one. An end record found afterwards fixes where new data will be written.
	 */
	private void scanLocalHeaders( ProgressListener p) throws IOException {
		int pos;
		sourceStream.seek(0);
		PagedDataInput pdi=new PagedDataInput(sourceStream);
		// local file header signature "PK\3\4"
		byte[] sig=new byte[]{80, 75, 3, 4};
		entries=new Hashtable();
		if(p!=null) {
			p.setStatus(Core.getText(581), "Local Headers");
			p.setProgress(0L);
			p.setTotal(sourceStream.getLength());
			p.setIndeterminate(false);
			p.refresh();
		}
		while(true) {
			if(p!=null&&p.isCancelled()) {
				entries=null;
				throw new IOException();
			}
			pos=pdi.findSignature(sig, 0, 4, -1, -1, p);
			if(pos<0) break;
			pdi.seek(pos);
			ZipFileEntry e=new ZipFileEntry();
			e.readLocalHeader(pdi);
			e.offset=pos;
			entries.put(e.getName(), e);
			addToTree(e.getName());
			if(p==null) continue;
			p.setStatus(p.getMessage(), e.getName());
			p.advance(pos);
			p.refresh();
			if(!p.isCancelled()) continue;
			entries=null;
			throw new IOException();
		}
		// end of central directory signature "PK\5\6"
		sig[0]=80;
		sig[1]=75;
		sig[2]=5;
		sig[3]=6;
		pos=pdi.findSignature(sig, 0, 4, -1, -1, p);
		// With no end record the file size is used, so new items go after everything.
		if(pos>=0) {
			endRecord.centralDirOffset=pos;
		} else {
			endRecord.centralDirOffset=(int)archiveFile.fileSize();
		}
	}
	/**
	 * The cast to the type parameter is unchecked, so any Throwable, checked or not, is thrown as
	 * it is; the RuntimeException return type only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
	}
	/**
	 * Does nothing when upToDate is set. The file is truncated where the old central directory
	 * began. A new central directory and end record are then appended, with the record's entry count
	 * and size recounted from zero.
	 */
	public final void save() throws IOException {
		if(upToDate) return;
		checkWritable();
		ProgressListener p=ProgressState.listener;
		if(p!=null) {
			p.setStatus(Core.getText(386), this.archiveFile.getName());
			p.refresh();
		}
		Enumeration e=enumerateEntries();
		endRecord.centralDirSize=0;
		endRecord.entryCount=0;
		// Spliced edits go to FileTransfer.writeEntries, whose returned connection replaces
		// archiveFile; an unspliced source is only closed.
		if(sourceStream instanceof SplicedInputStream) {
			archiveFile=FileTransfer.writeEntries(archiveFile, (SplicedInputStream)sourceStream, p, modified);
		} else {
			sourceStream.close();
		}
		// If modified is not set, no central directory is written, yet upToDate is still set
		// below.
		if(modified) {
			archiveFile=FileTransfer.reopen(archiveFile);
			archiveFile.truncate(endRecord.centralDirOffset);
			OutputStream out;
			out=archiveFile.openOutputStreamAt(endRecord.centralDirOffset);
			try {
				if(p!=null) {
					p.setProgress(0L);
					p.setTotal(size());
					p.refresh();
				}
				while(e.hasMoreElements()) {
					ZipFileEntry entry=(ZipFileEntry)e.nextElement();
					endRecord.centralDirSize+=entry.writeCentralHeader(out);
					++endRecord.entryCount;
					if(p!=null) {
						p.advance(1);
						p.refresh();
					}
				}
				// end of central directory record
				FileTransfer.writeInt(out, 101010256);
				FileTransfer.writeShort(out, 0);
				FileTransfer.writeShort(out, 0);
				FileTransfer.writeShort(out, endRecord.entryCount);
				FileTransfer.writeShort(out, endRecord.entryCount);
				FileTransfer.writeInt(out, endRecord.centralDirSize);
				FileTransfer.writeInt(out, endRecord.centralDirOffset);
				byte[] zipComment=Cp1251Text.encodeCp866(endRecord.comment, 4);
				FileTransfer.writeShort(out, zipComment.length);
				if(zipComment.length>0) out.write(zipComment);
				out.flush();
			} finally {
				out.close();
			}
		}
		upToDate=true;
		modified=false;
		sourceStream=new ConnectionInputStream(archiveFile);
		FileBrowser.instance.refresh();
	}
	/**
	 * Writes a local header, the deflated data and a data descriptor into a separate file, which
	 * is memory-backed when bufferingMode is 1 and that works, or otherwise a temp file. That file
	 * is then spliced into sourceStream at the old centralDirOffset.
	 */
	protected final ArchiveItem createItem(SearchableInputStream source, String name, long timestamp, ProgressListener p) throws IOException {
		ZipFileEntry entry=new ZipFileEntry(name);
		entry.setTimestamp(timestamp);
		entry.setMethod(8);
		// Flag value 8 puts the CRC and sizes in a descriptor after the data, so the header can be
		// written first with zeros.
		entry.generalFlags=8;
		entry.offset=endRecord.centralDirOffset;
		MemoryFileConnection tempConn=null;
		if(bufferingMode==1) {
			try {
				tempConn=new MemoryFileConnection(archiveFile.getPath(), -1, -1);
			} catch (Throwable t) {
				// Ignore
			}
		}
		FileConnection2 fc=tempConn;
		if(fc==null) {
			fc=(FileConnection2)FileManager.openFile(null, FileManager.createTempFile(archiveFile.getPath(), false));
			fc.create();
		}
		int entryOffset=endRecord.centralDirOffset;
		OutputStream os=fc.openOutputStream();
		try {
			// The offset grows by each part written; e.g. a 30-byte header with a 5-byte name, 100
			// deflated bytes and the 16-byte descriptor add 151.
			endRecord.centralDirOffset+=entry.writeLocalHeader(os);
			int totalIn=0;
			int totalOut=0;
			Crc32 checksum=new Crc32();
			DeflateStream deflater=new DeflateStream(os, new DeflaterSettings(Core.compressionLevel, true));
			if(source!=null) {
				byte[] buf=new byte[8192];
				while(source.available()>0) {
					int len=source.read(buf);
					deflater.write(buf, 0, len);
					totalIn+=len;
					checksum.update(buf, 0, len);
					if(p!=null) {
						p.advance(len);
						p.refresh();
					}
				}
				source.close();
			}
			deflater.finish();
			totalOut=deflater.getCount();
			endRecord.centralDirOffset+=totalOut;
			entry.setOriginalSize(totalIn);
			entry.setSize(totalOut);
			entry.setCrc((int)checksum.getValue());
			if((entry.generalFlags&8)!=0) {
				// data descriptor
				FileTransfer.writeInt(os, 134695760);
				FileTransfer.writeInt(os, entry.getCrc());
				FileTransfer.writeInt(os, entry.getSize());
				FileTransfer.writeInt(os, entry.getOriginalSize());
				endRecord.centralDirOffset+=16;
			}
			deflater.close();
		} catch (Throwable t) {
			// The item is not added: its temp copy is closed and deleted, and the offset put back.
			endRecord.centralDirOffset=entryOffset;
			Core.closeQuietly(os);
			Core.closeQuietly(source);
			fc.delete();
			fc.close();
			throw rethrow(t);
		}
		// Inserting with equal start and end adds the file at entryOffset without dropping any
		// bytes; each added item stacks another splice layer.
		sourceStream=new SplicedInputStream(sourceStream);
		((SplicedInputStream)sourceStream).insert(new ConnectionInputStream(fc), entryOffset, entryOffset);
		return entry;
	}
	/**
	 * Offsets and sizes come from the central record; the local header is read only to reach the
	 * start of the data, since its name and extra lengths may differ.
	 */
	public final InputStream openStream(ArchiveItem item) throws IOException {
		if(item==null) return null;
		checkOpen();
		InputStream stream;
		ZipFileEntry entry=(ZipFileEntry)item;
		ZipFileEntry localHeader=new ZipFileEntry();
		sourceStream.seek(entry.offset);
		if(localHeader.readLocalHeader(sourceStream)) {
			stream=new BoundedInputStream(sourceStream, sourceStream.getPosition(), entry.getSize());
			switch(entry.getMethod()) {
				case 0:
					// Store
					break;
				case 8:
					// Deflate
					((BoundedInputStream)stream).enablePadding();
					stream=new BoundedEntryStream(this, stream, new InflateEngine(true), entry.getOriginalSize());
					break;
				default:
					throw new ArchiveException("Unknown compression method "+entry.getMethod());
			}
		} else throw new ArchiveException("Wrong Local Header signature");
		return stream;
	}
	protected final void deleteItemData(ArchiveItem item) throws IOException {
		if(item instanceof ZipFileEntry) {
			ZipFileEntry entry=(ZipFileEntry)item;
			sourceStream=new SplicedInputStream(sourceStream);
			// The entry's whole local record is replaced with nothing. centralDirOffset and the
			// offsets of later entries then move by the returned delta.
			// getTotalLength counts the central extra field; the local one (at offset 28) may be longer.
			sourceStream.seek(entry.offset+28);
			// E.g. a getTotalLength of 200 with a 10-byte central extra, and 24 read here as the
			// local extra length, gives 214 bytes to remove.
			int length=entry.getTotalLength()-(entry.extra==null?0:entry.extra.length)+FileTransfer.readUnsignedShort(sourceStream);
			int delta=((SplicedInputStream)sourceStream).insert(new byte[0], entry.offset, entry.offset+length);
			endRecord.centralDirOffset+=delta;
			shiftOffsets(entry.offset, delta);
		}
	}
	protected final void renameItemData(ArchiveItem item, String newName) {
		try {
			ZipFileEntry entry=(ZipFileEntry)item;
			byte[] newNameBytes=Cp1251Text.encodeCp866(newName, 4);
			// new name length, unchanged extra length, new name
			byte[] header=new byte[4+newNameBytes.length];
			// Bytes 28 and 29 of the local header hold the extra length, which is copied unchanged
			// into header[2] and header[3].
			sourceStream.seek(entry.offset+28);
			sourceStream.read(header, 2, 2);
			header[0]=(byte)newNameBytes.length;
			header[1]=(byte)(newNameBytes.length>>>8);
			System.arraycopy(newNameBytes, 0, header, 4, newNameBytes.length);
			sourceStream=new SplicedInputStream(sourceStream);
			// The replaced range runs from the name length field at 26 through the old name, e.g.
			// from 26 to 38 for an 8-byte old name.
			int delta=((SplicedInputStream)sourceStream).insert(header, entry.offset+26, entry.offset+26+4+Cp1251Text.length(entry.getName()));
			endRecord.centralDirOffset+=delta;
			shiftOffsets(entry.offset, delta);
			// The name is changed only after the splice, since the range above uses the old name's
			// length.
			item.setName(newName);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
}
