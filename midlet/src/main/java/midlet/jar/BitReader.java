package midlet.jar;

// Reads the bits of a byte array least significant first, as deflate packs them.
public final class BitReader {
    private byte[] data;
    private int bitPosition;

    public BitReader(byte[] data) {
        this.data = data;
    }

    // the next n bits, not taken; -1 when fewer remain
    public final int readBits(int n) {
        if (n > this.remainingBits()) {
            return -1;
        }
        int bits = 0;
        for (int i = 0; i < n; i++) {
            int position = this.bitPosition + i;
            // Bit p sits in byte p/8 at bit p%8, and the first bit read becomes bit 0 of the
            // result.
            bits |= (this.data[position >> 3] >> (position & 7) & 1) << i;
        }
        return bits;
    }

    public final void skipBits(int n) {
        // Not bounded: past the end remainingBits goes negative and readBits returns -1.
        this.bitPosition += n;
    }

    // how many bits remain
    public final int remainingBits() {
        return (this.data.length << 3) - this.bitPosition;
    }
}
