/*
 * Reads bytes in one of two modes fixed by the constructor and keeps a running checksum fed
 * through updateChecksum. Mode 1 serves reads from a wrapped stream through a bufferSize buffer.
 * Mode 0 puts the target, offset and count in fields, passes the stream to Core.queueRead and
 * polls until pendingBuffer is null, which this class never sets itself. Timeouts, messages and
 * aborts go through the owning BrowserPage.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ChecksumInputStream extends InputStream
{
	public static int bufferSize = 8192;

	public int flags;

	public BrowserPage owner;

	public int bufferedCount;

	public byte[] buffer;

	/**
	 * Mode 1: next unread buffer index; mode 0: offset into pendingBuffer.
	 */
	public int bufferPos;

	public byte[] pendingBuffer;

	public int checksum = 0;

	public boolean closing;

	public int streamId;

	public DataInputStream dataIn;

	public boolean timedOut;

	/**
	 * Mode 1 adds each byte pulled from dataIn; mode 0 holds the requested count and, once
	 * pendingBuffer clears, the count returned.
	 */
	public int bytesRead;

	public boolean endOfData;

	public int bytesRequested;

	public boolean discardData;

	public int counter;

	public int mode;

	public final int getFlags()
	{
		if (Core.streamFlagEnabled)
		{
			// Bit 16 is added to the result only; the stored flags stay as they were.
			return this.flags | 16;
		}
		else
		{
			return this.flags;
		}
	}

	public final String getErrorMessage()
	{
		if (this.timedOut)
		{
			return "Timeout";
		}
		else
		{
			return this.owner.errorMessage;
		}
	}

	public final void abort() throws IOException
	{
		this.close();
		// Assigned rather than OR'd, so earlier flag bits are dropped.
		this.flags = 32;
		Core.setStreamAborted(true);
	}

	public final void markClosed(boolean closeNow, boolean discard) throws IOException
	{
		this.closing = true;
		this.discardData = discard;
		if (closeNow)
		{
			this.close();
		}
	}

	// Adds the unsigned byte values to the checksum, kept below Integer.MAX_VALUE
	public final void updateChecksum(byte[] data, int offset, int count)
	{
		// count becomes the end index. Example: checksum 2147483640 plus bytes 0xFF and 0x10 gives
		// 2147483895, reduced to 248, then 264.
		count += offset;
		long sum = this.checksum;

		while (offset < count)
		{
			sum += data[offset] & 255;
			++offset;
			if (sum > 2147483647L)
			{
				sum %= 2147483647L;
			}
		}

		this.checksum = (int) sum;
	}

	public final boolean isReady()
	{
		return this.owner.contentChanged;
	}

	public final int getChecksum()
	{
		return this.checksum;
	}

	public final void requestFlush()
	{
		this.owner.markChanged();
	}

	@Override
	public final void close() throws IOException
	{
		// Mode 0 has no stream of its own, so closing asks the owner to abort the load by streamId
		// with code 6.
		if (this.mode == 0)
		{
			this.owner.abortLoad(this.streamId, 6);
		}
		else
		{
			this.dataIn.close();
		}
	}

	@Override
	public final int read() throws IOException
	{
		int result = -1;
		if (this.mode != 0)
		{
			if (this.bufferedCount <= 0)
			{
				this.bufferPos = 0;
				this.bufferedCount = this.dataIn.read(this.buffer, 0, bufferSize);
				if (this.bufferedCount > 0)
				{
					this.bytesRead += this.bufferedCount;
				}

				// At end of stream bufferedCount stays negative, so the next call tries to refill
				// again.
				if (this.bufferedCount < 0)
				{
					return result;
				}
			}

			--this.bufferedCount;
			// Masking keeps 0xFF as 255, distinct from the -1 end marker.
			return this.buffer[this.bufferPos++] & 255;
		}
		else
		{
			// In mode 0 the single byte goes through the pending-buffer path into the one-byte
			// buffer; the end of the data gives -1.
			if (this.read(this.buffer, 0, 1) < 0)
			{
				return result;
			}
			result = this.buffer[0] & 255;
			return result;
		}
	}

	@Override
	public final int read(byte[] target, int offset, int count) throws IOException
	{
		int total;
		if (this.mode == 0)
		{
			// All fields are set before queueing so the loader sees the full request.
			this.bytesRequested += count;
			this.bufferPos = offset;
			this.bytesRead = count;
			this.pendingBuffer = target;
			Core.queueRead(this);

			// Wait until the loader has filled the pending buffer
			while (true)
			{
				// Closing only fails a read still pending; one already filled returns normally.
				if (this.closing && this.pendingBuffer != null)
				{
					throw new IOException();
				}

				if (this.pendingBuffer == null)
				{
					total = this.bytesRead;
					break;
				}

				// Each pass lets the owner check for a timeout, then waits up to 1000 ms.
				this.owner.checkTimeout(this);
				Core.waitOn(this, 1000);
			}
		}
		else
		{
			total = 0;
			int copied;
			if (this.bufferedCount > 0)
			{
				// Buffered bytes go first. Example: 100 buffered and count 300 copy 100, then read
				// the other 200 straight from dataIn.
				total = Core.min(this.bufferedCount, count);
				System.arraycopy(this.buffer, this.bufferPos, target, offset, total);
				this.bufferedCount -= copied = total;
				offset += copied;
				this.bufferPos += copied;
				count -= copied;
			}

			while (count > 0)
			{
				int readCount;
				if ((readCount = this.dataIn.read(target, offset, count)) < 0)
				{
					// -1 only when nothing was copied; otherwise the partial total is returned.
					if (total == 0)
					{
						return -1;
					}
					break;
				}

				this.bytesRead += readCount;
				total += readCount;
				offset += readCount;
				count -= readCount;
			}
		}

		return total;
	}

	public ChecksumInputStream()
	{
		this.mode = 0;
		this.buffer = new byte[1];
	}

	public ChecksumInputStream(InputStream stream)
	{
		this.mode = 1;
		this.buffer = new byte[bufferSize];
		this.dataIn = new DataInputStream(stream);
	}
}
