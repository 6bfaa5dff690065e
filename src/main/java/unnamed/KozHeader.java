/*
 * Reads and writes a fixed 19-byte header: the ASCII magic "koz", two version bytes, a 32-bit
 * header length, two flag bytes, a 32-bit data length and a 32-bit index offset, with every int
 * big-endian. read and write use the same field order, so a header written by write reads back
 * with the same values, and checksum is a separate helper that sums unsigned byte values.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class KozHeader {
    public byte versionMajor = 0;
    public byte versionMinor = 0;
    public int headerLength = 0;
    public byte flags = 0;
    public byte extraFlags = 0;
    public int dataLength = 0;
    public int indexOffset = 0;

    /**
     * Assembles four bytes, most significant first, into an int; e.g. 0x00 0x00 0x01 0x02 gives
     * 258. EOF on any of the four aborts with IOException.
     */
    private static int readInt(InputStream is) throws IOException {
        int a = is.read();
        int b = is.read();
        int c = is.read();
        int d = is.read();
        if (a == -1 || b == -1 || c == -1 || d == -1) {
            throw new IOException("KozHeader.readInt saw premature EOF");
        }
        return (a << 24) | (b << 16) | (c << 8) | (d << 0);
    }

    /**
     * Adds the bytes from offset to offset+len-1, walking backwards, each masked to 0..255 so 0xFF
     * counts as 255 rather than -1; len 0 returns 0.
     */
    public static int checksum(byte[] data, int offset, int len) {
        int total = 0;
        int i = len;
        while (true) {
            i--;
            if (i >= 0) {
                total += data[offset + i] & 255;
            } else {
                return total;
            }
        }
    }

    public final void read(InputStream is) throws IOException {
        // Header starts with the magic bytes 'k', 'o', 'z'
        if (107 != is.read() || 111 != is.read() || 122 != is.read()) {
            throw new IOException("KozHeader.read 'koz' not present");
        }
        this.versionMajor = (byte) is.read();
        this.versionMinor = (byte) is.read();
        this.headerLength = readInt(is);
        this.flags = (byte) is.read();
        this.extraFlags = (byte) is.read();
        this.dataLength = readInt(is);
        this.indexOffset = readInt(is);
    }

    /**
     * OutputStream.write keeps only the low 8 bits, so each shift emits one byte, high byte first.
     */
    private static void writeInt(OutputStream os, int value) throws IOException {
        os.write(value >> 24);
        os.write(value >> 16);
        os.write(value >> 8);
        os.write(value >> 0);
    }

    public final void write(OutputStream os) throws IOException {
        os.write(107);
        os.write(111);
        os.write(122);
        os.write(this.versionMajor);
        os.write(this.versionMinor);
        writeInt(os, this.headerLength);
        os.write(this.flags);
        os.write(this.extraFlags);
        writeInt(os, this.dataLength);
        writeInt(os, this.indexOffset);
    }
}
