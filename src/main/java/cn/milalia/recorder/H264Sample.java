/*
 * Describes one H.264 sample as a byte range in a file and gives it to mp4parser as a 4-byte
 * big-endian length followed by the bytes. mapFromChannel maps the range read-only and has to be
 * called before any method that reads buffer. Readers get duplicates, so moving their position or
 * limit leaves this sample's own view alone.
 */
package cn.milalia.recorder;

import com.googlecode.mp4parser.authoring.Sample;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

public class H264Sample implements Sample {
    private ByteBuffer buffer;
    private int offset;
    private int size;

    public H264Sample(int from, int length) {
        this.offset = from;
        this.size = length;
    }

    public byte getByteAt(int index) {
        return this.buffer.get(index);
    }

    public void mapFromChannel(FileChannel channel) throws IOException {
        this.buffer = channel.map(FileChannel.MapMode.READ_ONLY, this.offset, this.size);
        ((Buffer) this.buffer).rewind();
    }

    public byte[] toByteArray() {
        ByteBuffer dup = this.buffer.duplicate();
        byte[] bytes = new byte[this.buffer.remaining()];
        dup.get(bytes, 0, bytes.length);
        return bytes;
    }

    // the sample is written as a 4-byte length prefix followed by the data
    @Override
    public ByteBuffer asByteBuffer() {
        // Returns a fresh buffer of size + 4 bytes; size 1000 gives 1004 bytes starting 00 00 03
        // E8.
        ByteBuffer result = ByteBuffer.wrap(new byte[this.size + 4]);
        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        sizeBuffer.putInt(this.size);
        ((Buffer) sizeBuffer).position(0);
        result.put(sizeBuffer.duplicate());
        result.put(this.buffer.duplicate());
        ((Buffer) result).rewind();
        return result;
    }

    public ByteBuffer getBuffer() {
        return this.buffer.duplicate();
    }

    /**
     * After mapping, the view is cut to the new size through a limit on a duplicate; getSize, the
     * length prefix and toString follow the new size.
     */
    public void setSize(int size) {
        this.size = size;
        if (this.buffer != null) {
            this.buffer = this.buffer.duplicate();
            ((Buffer) this.buffer).limit(size);
        }
    }

    @Override
    public long getSize() {
        // Counts the 4-byte prefix that writeTo and asByteBuffer add.
        return this.size + 4;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SrecH264Sample");
        stringBuilder.append("{from=");
        stringBuilder.append(this.offset);
        stringBuilder.append(",to=");
        stringBuilder.append(this.offset + this.size);
        stringBuilder.append(",size=");
        stringBuilder.append(this.size);
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    @Override
    public void writeTo(WritableByteChannel channel) throws IOException {
        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        sizeBuffer.putInt(this.size);
        ((Buffer) sizeBuffer).position(0);
        channel.write(sizeBuffer);
        channel.write(this.buffer.duplicate());
    }
}
