/*
 * Checks the jar converter's package-visible parts directly: manifest parsing and the page entries
 * built from it, the split of entries into classes and resources, Huffman decoding, and the bytes
 * written by constant-pool entries and raw chunks. Huffman tables are checked against a small
 * canonical encoder in this class. That encoder writes symbols in deflate's bit order, so
 * BitReader and HuffmanTable.decode must read them back in sequence.
 */
package midlet.jar;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

/** The jar converter's pieces: manifest and entries, Huffman decoding, class-file entries. */
public class MidletJarTest {

    /**
     * Entries get names only, because the split and manifest tests depend on names alone.
     */
    static MidletJar jar(String... names) {
        Vector entries = new Vector();
        for (int i = 0; i < names.length; i++) {
            entries.addElement(new JarEntry(names[i]));
        }
        return new MidletJar("app.jar", entries);
    }

    @Test
    public void readsTheManifestAndWritesThePageEntries() {
        MidletJar jar = jar();
        // The manifest uses CRLF line ends and folds the description onto a line that starts with
        // spaces. Its last lines end with a bare LF before the final CRLF. The icon path loses its
        // leading slash, and the two MIDlet names land at indexes 1 and 5.
        assertTrue(jar.parseManifest(("Manifest-Version: 1.0\r\nMIDlet-1: Game, /icon.png, com.x.Game\r\n"
                + "MIDlet-Description: a long\r\n  description\r\nMIDlet-2: Other,,com.x.Other\n\r\n").getBytes()));
        assertEquals("icon.png", jar.iconPath);
        assertEquals("Game", jar.pageValues[1]);
        assertEquals("Other", jar.pageValues[5]);
        assertEquals(1, jar.getPageCount());

        Vector pages = new Vector();
        // Each MIDlet becomes a MidletInfo-style entry. The icon and ini parts come from the jar's
        // pngName and iniName, even when the icon field was empty, and the class name gets a "c."
        // prefix. The returned manifest keeps four keys: split drops the trailing empty strings of
        // the final blank line.
        String manifest = jar.appendPageEntries(pages, 2);
        String png = jar.pngName, ini = jar.iniName;
        assertEquals("[Game,/" + png + ",c.com.x.Game,/" + ini + ", Other,/" + png + ",c.com.x.Other,/" + ini + "]",
                pages.toString());
        assertTrue(manifest.endsWith("\r\n\r\n"));
        assertTrue(manifest.contains("MIDlet-Description: a longdescription\r\n"));
        assertTrue(manifest.contains("MIDlet-1: Game, /icon.png, com.x.Game\r\n"));
        assertEquals("four keys", 4, manifest.split("\r\n").length);

        assertFalse("no MIDlet-1", jar().parseManifest("Manifest-Version: 1.0\r\n".getBytes()));
    }

    @Test
    public void splitsClassEntriesFromResourceEntries() {
        // Only names ending in .class are classes, and the manifest counts as neither class nor
        // resource. Resources come back as new JarEntry objects that share the data array and keep
        // crc and offset.
        MidletJar jar = jar("META-INF/MANIFEST.MF", "a/B.class", "icon.png", "C.class", "data.bin");
        JarEntry icon = (JarEntry) jar.entries.elementAt(2);
        icon.data = new byte[] { 1 };
        icon.crc = 7;
        icon.offset = 9;
        assertEquals("[a/B.class, C.class]", jar.getClassEntries().toString());
        Vector resources = jar.getResourceEntries();
        assertEquals("[icon.png, data.bin]", resources.toString());
        JarEntry copy = (JarEntry) resources.elementAt(0);
        assertNotSame(icon, copy);
        assertSame(icon.data, copy.data);
        assertEquals(7, copy.crc);
        assertEquals(9, copy.offset);
    }

    /** Packs the canonical Huffman codes of the symbols as deflate does. */
    static byte[] encode(byte[] lengths, int[] symbols) {
        // Builds deflate's canonical codes. For lengths 1, 2, 2: count[1]=1 and count[2]=2, so
        // next[1]=0 and next[2]=(0+1)<<1=2. The symbols then get codes 0, 10 and 11.
        int[] count = new int[16], next = new int[16], codes = new int[lengths.length];
        for (int i = 0; i < lengths.length; i++) {
            count[lengths[i]]++;
        }
        // Zero-length symbols must not reserve code space.
        count[0] = 0;
        for (int bits = 1, code = 0; bits < 16; bits++) {
            next[bits] = code = (code + count[bits - 1]) << 1;
        }
        for (int i = 0; i < lengths.length; i++) {
            codes[i] = lengths[i] == 0 ? 0 : next[lengths[i]]++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, used = 0;
        for (int i = 0; i < symbols.length; i++) {
            // Emits each code from its top bit down, but packs the bits into bytes from the low
            // bit up, which is the order BitReader reads.
            for (int bit = lengths[symbols[i]] - 1; bit >= 0; bit--) {
                buffer |= (codes[symbols[i]] >> bit & 1) << used++;
                if (used == 8) {
                    out.write(buffer);
                    buffer = used = 0;
                }
            }
        }
        // Flushes the last partial byte with zero padding.
        if (used > 0) {
            out.write(buffer);
        }
        return out.toByteArray();
    }

    static void assertDecodes(HuffmanTable table, byte[] lengths, int[] symbols) {
        BitReader reader = new BitReader(encode(lengths, symbols));
        // All symbols share one reader, so one wrong code length shifts every later symbol.
        for (int i = 0; i < symbols.length; i++) {
            assertEquals(symbols[i], table.decode(reader));
        }
    }

    @Test
    public void huffmanTablesDecodeFixedAndGivenCodes() {
        // Deflate's fixed literal/length code lengths. The test symbols sit at the edges of each
        // length range.
        byte[] literal = new byte[288];
        for (int i = 0; i < 288; i++) {
            literal[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
        }
        assertDecodes(HuffmanTable.fixedLiteral, literal, new int[] { 0, 143, 144, 255, 256, 279, 280, 287, 65 });
        // Deflate's fixed distance codes are all 5 bits.
        byte[] distance = new byte[32];
        java.util.Arrays.fill(distance, (byte) 5);
        assertDecodes(HuffmanTable.fixedDistance, distance, new int[] { 0, 31, 17 });

        // codes of 10 and 11 bits go through the sub-tables, at the end of the data too
        byte[] lengths = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 11 };
        // Lengths 1 to 10 plus two 11s add up exactly: 1/2 + 1/4 + … + 1/1024 + 2/2048 = 1.
        HuffmanTable table = new HuffmanTable(lengths, lengths.length);
        assertDecodes(table, lengths, new int[] { 11, 0, 9, 10, 8, 1, 11 });
        assertDecodes(table, lengths, new int[] { 2, 3, 4, 5, 6, 7, 9 });
        // With no bits left, decode reports -1.
        assertEquals("no code left", -1, table.decode(new BitReader(new byte[0])));
    }

    @Test
    public void huffmanTablesRefuseLengthsThatDoNotAddUp() {
        // {1,2} leaves a quarter of the code space unused, {1,1,1} claims 3/2 of it, and {0,0} has
        // no codes at all.
        byte[][] bad = { { 1, 2 }, { 1, 1, 1 }, { 0, 0 } };
        for (int i = 0; i < bad.length; i++) {
            try {
                new HuffmanTable(bad[i], bad[i].length);
                fail("lengths " + i);
            } catch (RuntimeException e) {
                assertEquals("Code lengths not properly.", e.getMessage());
            }
        }
    }

    @Test
    public void poolEntriesAndChunksWriteClassFileBytes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Expected bytes start with the constant-pool tags: 7 for class, 9 for field reference, 3
        // for integer, 4 for float. Each index follows as two bytes, with 258 giving 1, 2. The
        // integer -2 gives ff ff ff fe, and 1.5f gives 3f c0 00 00.
        PoolEntry[] entries = { new ClassEntry(5), new FieldRefEntry(1, 258), new IntegerEntry(-2),
                new FloatEntry(Float.floatToIntBits(1.5f)) };
        for (int i = 0; i < entries.length; i++) {
            entries[i].write(out);
        }
        // The chunk writes its two ints as four bytes each, then its raw bytes.
        new RawChunk(1, 2, new byte[] { 9 }).write(out);
        assertArrayEquals(new byte[] { 7, 0, 5, 9, 0, 1, 1, 2, 3, -1, -1, -1, -2, 4, 0x3f, (byte) 0xc0, 0, 0,
                0, 1, 0, 0, 0, 2, 9 }, bytes.toByteArray());
    }
}
