/*
 * Builds canonical Huffman decoding tables from per-symbol code lengths and decodes one symbol per
 * call from a BitReader. While building, codes are kept left-aligned in 16 bits. One short array
 * holds both levels: a non-negative entry packs symbol << 4 | code length, and a negative primary
 * entry packs a sub-table offset and that sub-table's longest length. The static tables use the
 * fixed DEFLATE code lengths.
 */
package midlet.jar;

import lib.Static;

// Huffman decoding table: 9-bit primary lookup, longer codes go to sub-tables.
public final class HuffmanTable {

    public static void cinitclone() {
        byte[] data;
        int index = 0;
        int i = 0;
        (data = new byte[288])[i++] = 8;
        while (i < 144) {
            data[i++] = 8;
        }
        while (i < 256) {
            data[i++] = 9;
        }
        while (i < 280) {
            data[i++] = 7;
        }
        while (i < 288) {
            data[i++] = 8;
        }
        fixedLiteral = new HuffmanTable(data, 288);
        (data = new byte[32])[index++] = 5;
        while (index < 32) {
            data[index++] = 5;
        }
        fixedDistance = new HuffmanTable(data, 32);
    }

    /**
     * Leaves both fixed tables null until cinitclone runs again.
     */
    public static void clears() {
        fixedLiteral = null;
        fixedDistance = null;
    }

    static {
        Static.regClass(4);
        cinitclone();
    }

    private short[] table;
    
    public static HuffmanTable fixedLiteral;
    public static HuffmanTable fixedDistance;

	public HuffmanTable(byte[] codeLengths, int count) {
		build(codeLengths, count);
	}

	private void build(byte[] codeLengths, int count) {
        int num;
        int[] bl_count = new int[16];
        int[] nextCode = new int[16];
        for (int n = 0; n < count; n++) {
            int codeLen;
            if ((codeLen = codeLengths[n]) > 0) {
                ++bl_count[codeLen];
            }
        }
        int code = 0;
        int tableSize = 512;
        for (int bits = 1; bits <= 15; bits++) {
            nextCode[bits] = code;
            // Each code of this length takes 2^(16-bits) of the 16-bit space; for example, two
            // 1-bit codes add 32768 each, for 65536.
            code += bl_count[bits] << (16 - bits);
            if (bits >= 10) {
                // Each 9-bit prefix reached by codes of this length adds 2^(bits-9) sub-table
                // slots.
                num = nextCode[bits] & 0x0001ff80;
                tableSize += ((code & 0x0001ff80) - num) >> (16 - bits);
            }
        }
        // Over-full and under-full sets throw, including all-zero lengths and a lone 1-bit code.
        if (code != 65536) {
            throw new RuntimeException("Code lengths not properly.");
        }
        this.table = new short[tableSize];
        int position = 512;
        // sub-table references for codes longer than 9 bits
        for (int bits = 15; bits >= 10; bits--) {
            // Longest lengths go first, so sub-table sizes only shrink and every start offset
            // stays a multiple of its size, which lets offset and index be combined with OR. A
            // prefix shared by two lengths falls only in the longer one's range.
            int end = code & 0x0001ff80;
            int start = (code -= bl_count[bits] << (16 - bits)) & 0x0001ff80;
            for (int i = start; i < end; i += 128) {
                this.table[BitReverser.reverse(i)] = (short) (-position << 4 | bits);
                position += 1 << bits - 9;
            }
        }
        for (int j = 0; j < count; j++) {
            int n;
            if ((n = codeLengths[j]) != 0) {
                num = BitReverser.reverse(nextCode[n]);
                // A code of 9 bits or fewer is copied into every 2^n-th primary slot below 512.
                if (n <= 9) {
                    do {
                        this.table[num] = (short) (j << 4 | n);
                    } while ((num += 1 << n) < 512);
                } else {
                    // Longer codes go into the sub-table named by their first 9 bits, and are
                    // repeated when shorter than that sub-table's longest length.
                    int tableEntry = this.table[num & 511];
                    int tableMask = 1 << (tableEntry & 15);
                    tableEntry = -(tableEntry >> 4);
                    do {
                        this.table[tableEntry | num >> 9] = (short) (j << 4 | n);
                    } while ((num += 1 << n) < tableMask);
                }
                nextCode[n] += 1 << (16 - n);
            }
        }
    }

    public final int decode(BitReader bitReader) {
        int bits;
        short entry;
        if ((bits = bitReader.readBits(9)) >= 0) {
            if ((entry = this.table[bits]) >= 0) {
                bitReader.skipBits(entry & 15);
                return entry >> 4;
            }
            int subTree = -(entry >> 4);
            int bitLen = entry & 15;
            if ((bits = bitReader.readBits(bitLen)) >= 0) {
                entry = this.table[subTree | bits >> 9];
                bitReader.skipBits(entry & 15);
                return entry >> 4;
            }
            // When readBits returns a negative value, the bits that remain are used instead, and
            // an entry is accepted only if its code length fits in them; otherwise the result is
            // -1.
            bitLen = bitReader.remainingBits();
            bits = bitReader.readBits(bitLen);
            if (((entry = this.table[subTree | bits >> 9]) & 15) <= bitLen) {
                bitReader.skipBits(entry & 15);
                return entry >> 4;
            }
            return -1;
        }
        int bitLen = bitReader.remainingBits();
        bits = bitReader.readBits(bitLen);
        if ((entry = this.table[bits]) >= 0 && (entry & 15) <= bitLen) {
            bitReader.skipBits(entry & 15);
            return entry >> 4;
        }
        return -1;
    }
}
