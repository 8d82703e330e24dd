package cn.milalia.framework.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A growing byte buffer whose backing array can be read without a copy.
 */
public class ByteArrayBuffer extends ByteArrayOutputStream {

	public ByteArrayBuffer(int capacity) {
		super(capacity);
	}

	@Override
	public void write(byte[] b) {
		write(b, 0, b.length);
	}

	/** Appends len bytes from the buffer's current position. */
	public synchronized void writeBuffer(ByteBuffer buffer, int len) {
		// Grows to at least double. With 16 bytes of room and count 10, writing 20 bytes gives
		// max(30, 32) = 32.
		ensureCapacity(count + len);
		// If fewer than len bytes remain, this throws and count stays unchanged.
		buffer.get(buf, count, len);
		count += len;
	}

	/** The backing array; the first {@link #size()} bytes are valid. */
	public synchronized byte[] getBuffer() {
		// Not a copy: a later write may move the data to a new array.
		return buf;
	}

	private void ensureCapacity(int min) {
		if (min > buf.length) {
			byte[] bigger = new byte[Math.max(min, buf.length * 2)];
			System.arraycopy(buf, 0, bigger, 0, count);
			buf = bigger;
		}
	}

}
