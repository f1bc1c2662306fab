/*
 * Turns an Image into PNG bytes in memory and writes them to a file URL. encode lays out the pixel
 * rows, zlib wraps the smallest of a stored stream and the deflate tries, and chunk frames each
 * part with its CRC. The CRC table and the length and distance bases are built once in the static
 * initializer. An instance is only a bit writer, made new by each deflate call, so calls share no
 * mutable state.
 */
package teldetec.microedition.lcdui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Writes an image as an RGB PNG file. Its zlib stream is stored at level 0 and
 * deflated with the fixed Huffman codes at levels 1 to 9: each level searches
 * longer match chains and keeps the smallest stream of those it and the lower
 * levels make.
 */
public final class PNGWriter
{

    /**
     * Opens the URL for reading and writing, empties an existing file or creates a new one, then
     * writes all the encoded bytes at once. The stream and the connection are closed in finally
     * blocks even when writing throws.
     */
    public static final void save(Image image, String url, int level)
        throws IOException
    {
        FileConnection file = (FileConnection)Connector.open(url, Connector.READ_WRITE);
        try
        {
            if(file.exists())
            {
                file.truncate(0L);
            } else
            {
                file.create();
            }
            OutputStream out = file.openOutputStream();
            try
            {
                out.write(encode(image, level));
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            file.close();
        }
    }

    static final byte[] encode(Image image, int level)
        throws IOException
    {
        int width = image.getWidth();
        int height = image.getHeight();
        int row[] = new int[width];
        // each row: filter type 0, then red, green and blue of each pixel
        byte raw[] = new byte[height * (1 + width * 3)];
        // p walks raw, and row y starts at y * (1 + 3 * width); for example, an image 2 pixels
        // wide has 7-byte rows.
        int p = 0;
        for(int y = 0; y < height; y++)
        {
            // Reads one row at a time, so only width ints are held besides raw; the alpha in the
            // top byte is dropped.
            image.getRGB(row, 0, width, 0, y, width, 1);
            raw[p++] = 0;
            for(int x = 0; x < width; x++)
            {
                raw[p++] = (byte)(row[x] >> 16);
                raw[p++] = (byte)(row[x] >> 8);
                raw[p++] = (byte)row[x];
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The fixed eight-byte PNG signature.
        out.write(new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10
        });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerOut = new DataOutputStream(header);
        headerOut.writeInt(width);
        headerOut.writeInt(height);
        // 8 bits a sample, RGB, deflate, adaptive filtering, no interlace
        headerOut.write(new byte[] {
            8, 2, 0, 0, 0
        });
        // IHDR comes first and IEND last, and a single IDAT holds all the image data.
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", zlib(raw, level));
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static final void chunk(DataOutputStream out, String type, byte data[])
        throws IOException
    {
        byte typeBytes[] = type.getBytes();
        // Chunk layout: the length of the data alone, the type, the data, then a CRC over the type
        // and data but not the length.
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        // The CRC starts at all ones and is inverted at the end, the usual CRC-32 form.
        int crc = update(-1, typeBytes);
        out.writeInt(~update(crc, data));
    }

    private static final int update(int crc, byte data[])
    {
        for(int i = 0; i < data.length; i++)
        {
            // One table-driven CRC-32 step per byte, low bits first.
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        }
        return crc;
    }

    private static final byte[] zlib(byte data[], int level)
    {
        // Level 0 keeps only the stored stream. Levels 1 to level try chains of 1 << (l - 1)
        // links, so 1, 2, 4 and up to 256. A try replaces best only when it is strictly smaller,
        // so a higher level never gives a larger stream.
        byte best[] = stored(data);
        for(int l = 1; l <= level; l++)
        {
            byte deflated[] = deflate(data, 1 << l - 1);
            if(deflated.length < best.length)
            {
                best = deflated;
            }
        }
        // Adler-32 of the uncompressed data: a starts at 1 and b sums the running a, both mod
        // 65521. For bytes 1 and 2, a goes to 2 then 4 and b to 2 then 6, giving 0x00060004.
        int a = 1;
        int b = 0;
        for(int i = 0; i < data.length; i++)
        {
            a = (a + (data[i] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        byte stream[] = new byte[best.length + 6];
        // zlib header: 120 selects deflate with a 32 KB window. Read as a 16-bit number, 120 * 256
        // + 1 = 30721 = 31 * 991, the multiple of 31 the header check needs, with no preset
        // dictionary.
        stream[0] = 120;
        stream[1] = 1;
        System.arraycopy(best, 0, stream, 2, best.length);
        int adler = b << 16 | a;
        for(int i = 0; i < 4; i++)
        {
            // The checksum follows the deflate data, most significant byte first.
            stream[best.length + 2 + i] = (byte)(adler >> 24 - 8 * i);
        }
        return stream;
    }

    // deflate's stored blocks, 65535 bytes at the most each
    private static final byte[] stored(byte data[])
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        // The do-while writes one block even for empty data, a final block of length 0.
        do
        {
            int length = Math.min(65535, data.length - offset);
            // The first byte holds BFINAL in bit 0 and block type 00; the rest is padding, since a
            // stored block's length starts on a byte boundary. LEN and its complement NLEN follow,
            // low byte first. For 150000 bytes, the blocks are 65535, 65535 and 18930 long, and
            // only the last has BFINAL set.
            out.write(offset + length == data.length ? 1 : 0);
            out.write(length);
            out.write(length >> 8);
            out.write(~length);
            out.write(~length >> 8);
            out.write(data, offset, length);
            offset += length;
        } while(offset < data.length);
        return out.toByteArray();
    }

    // one block of fixed Huffman codes; matches found on hash chains of at most chain links
    private static final byte[] deflate(byte data[], int chain)
    {
        PNGWriter out = new PNGWriter();
        // Block header: the value 3, written low bit first, sets BFINAL and type 01, the fixed
        // codes.
        out.bits(3, 3);
        // head maps each 15-bit hash to the latest position that has it, previous links each
        // position to the earlier one with the same hash, and -1 ends a chain.
        int head[] = new int[32768];
        int previous[] = new int[data.length];
        for(int i = 0; i < head.length; i++)
        {
            head[i] = -1;
        }
        int i = 0;
        while(i < data.length)
        {
            int bestLength = 0;
            int bestDistance = 0;
            int hash = hash(data, i);
            // Walks the chain newest first and stops at its end, after chain links, or past
            // deflate's 32768-byte distance limit. Hash collisions cost only time, because the
            // bytes are compared one by one.
            for(int j = hash < 0 ? -1 : head[hash], n = chain; j >= 0 && i - j <= 32768 && n > 0; j = previous[j], n--)
            {
                int length = 0;
                // A match may run past i into the bytes being matched, which deflate allows, and
                // stops at 258, the longest length it can code.
                while(length < 258 && i + length < data.length && data[j + length] == data[i + length])
                {
                    length++;
                }
                // Only a strictly longer match wins, so among equal lengths the nearest one, found
                // first, is kept.
                if(length > bestLength)
                {
                    bestLength = length;
                    bestDistance = i - j;
                }
            }
            int end = i + 1;
            // Matches of 3 bytes or more are coded; shorter ones go out as a single literal.
            if(bestLength >= 3)
            {
                // Picks the largest code whose base fits. For example, length 12 takes code 8 with
                // base 11, so symbol 265 with 1 extra bit of value 1. Length 258 takes code 28,
                // symbol 285, with no extra bits.
                int code = 28;
                while(LENGTH_BASE[code] > bestLength)
                {
                    code--;
                }
                out.literal(257 + code);
                out.bits(bestLength - LENGTH_BASE[code], code == 28 ? 0 : extraBits(code, 8, 4));
                code = 29;
                // Distances are coded the same way but written as a fixed 5-bit code. For example,
                // distance 6 takes code 4 with base 5, plus 1 extra bit of value 1.
                while(DISTANCE_BASE[code] > bestDistance)
                {
                    code--;
                }
                out.code(code, 5);
                out.bits(bestDistance - DISTANCE_BASE[code], extraBits(code, 4, 2));
                end = i + bestLength;
            } else
            {
                out.literal(data[i] & 0xff);
            }
            // Every position the output covered, whether by a match or a literal, goes into the
            // chains so later searches find it. The last two positions have no hash and are left
            // out.
            for(; i < end; i++)
            {
                if((hash = hash(data, i)) >= 0)
                {
                    previous[i] = head[hash];
                    head[hash] = i;
                }
            }
        }
        out.literal(256);
        // After the end-of-block symbol, seven zero bits flush any partly filled byte; bits left
        // over stay unwritten.
        out.bits(0, 7);
        return out.bytes.toByteArray();
    }

    private static final int hash(byte data[], int i)
    {
        // Mixes three bytes into 15 bits: the first shifted by 10, the second by 5 and the third
        // as it is, all XORed. Returns -1 when fewer than three bytes remain, since no match can
        // start there.
        return i + 2 < data.length ? ((data[i] & 0xff) << 10 ^ (data[i + 1] & 0xff) << 5 ^ data[i + 2] & 0xff) & 0x7fff : -1;
    }

    // extra bits of a length or distance code: none for the first codes, then one more every step codes
    private static final int extraBits(int code, int first, int step)
    {
        // Example: length code 12, with first 8 and step 4, gives 12 / 4 - (8 / 4 - 1) = 2 extra
        // bits. Distance code 29, with first 4 and step 2, gives 29 / 2 - 1 = 13.
        return code < first ? 0 : code / step - (first / step - 1);
    }

    /**
     * Fixed Huffman codes: 0-143 take 8 bits starting at 48, 144-255 take 9 bits from 400, 256-279
     * take 7 bits from 0, and 280-287 take 8 bits from 192. Each offset below is that start minus
     * the range's first value, for example 400 - 144 = 256.
     */
    private final void literal(int value)
    {
        if(value < 144)
        {
            code(48 + value, 8);
        } else
        if(value < 256)
        {
            code(256 + value, 9);
        } else
        if(value < 280)
        {
            code(value - 256, 7);
        } else
        {
            code(value - 88, 8);
        }
    }

    // a Huffman code goes most significant bit first
    private final void code(int code, int length)
    {
        for(int i = length - 1; i >= 0; i--)
        {
            bits(code >> i & 1, 1);
        }
    }

    // other values go least significant bit first
    private final void bits(int value, int length)
    {
        for(int i = 0; i < length; i++)
        {
            // Fills each byte from bit 0 upward and writes it out once it holds 8 bits.
            buffer |= (value >> i & 1) << used;
            if(++used == 8)
            {
                bytes.write(buffer);
                buffer = 0;
                used = 0;
            }
        }
    }

    /**
     * Bit writer state: the bytes written so far, the byte being filled, and how many of its bits
     * are used.
     */
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int buffer;
    private int used;
    private static final int crcTable[];
    private static final int LENGTH_BASE[];
    private static final int DISTANCE_BASE[];

    static
    {
        crcTable = new int[256];
        for(int n = 0; n < 256; n++)
        {
            int c = n;
            for(int k = 0; k < 8; k++)
            {
                // Builds the byte table for the reflected CRC-32 with the 0xedb88320 polynomial,
                // one bit at a time.
                c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
            }
            crcTable[n] = c;
        }
        LENGTH_BASE = new int[29];
        for(int code = 0, base = 3; code < 28; code++)
        {
            LENGTH_BASE[code] = base;
            // Each base is the previous one plus the range its extra bits cover: 3 to 10 in steps
            // of 1, then 11, 13, 15 and 17 with 1 extra bit each, and so on.
            base += 1 << extraBits(code, 8, 4);
        }
        // Code 28 stands for 258 alone, with no extra bits, so it is set outside the loop.
        LENGTH_BASE[28] = 258;
        DISTANCE_BASE = new int[30];
        for(int code = 0, base = 1; code < 30; code++)
        {
            DISTANCE_BASE[code] = base;
            // Distance bases run 1, 2, 3, 4, then 5, 7, 9, 13 and on, up to 24577 for code 29,
            // whose 13 extra bits reach 32768.
            base += 1 << extraBits(code, 4, 2);
        }
    }
}
