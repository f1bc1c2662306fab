/*
 * Reads a MIDlet JAR's manifest into a table and turns its MIDlet-1 and MIDlet-2 values into
 * attribute strings. Each string names a shared timestamped png and ini and a class prefixed with
 * a page letter. Call parseManifest first, then getPageCount, whose stored result
 * appendPageEntries uses.
 */
package midlet.jar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lib.Static;

public final class MidletJar {
 String jarName;
 Vector entries;
 String[] pageValues;
 String iconPath;
 String pngName;
 String iniName;
 private Hashtable manifest;
 private String midlet1;
 private String midlet2;
 private int pageCount;

 MidletJar(String jarName, Vector entries) {
	this.entries = entries;
	this.jarName = jarName;
 }

 /**
  * MIDlet-1 is read as name, icon, class; for example, "Game, /i.png, Main" gives the name Game
  * and the iconPath i.png. A missing MIDlet-1, or one without a comma, returns false, while a bad
  * icon part only leaves iconPath unset.
  */
 final boolean parseManifest(byte[] bytes) {
	try {
	this.manifest = readManifest(bytes);
	this.pageValues = new String[6];
	this.pageValues[0] = "1";
	this.midlet1 = (String) this.manifest.get("MIDlet-1");
	int i = this.midlet1.indexOf(',') + 1;
	try {
		this.iconPath = this.midlet1.substring(i, this.midlet1.indexOf(',', i)).trim().substring(1);
	} catch (Exception ignore) {
	}
	// Both file names share one millisecond stamp, so the png and the ini pair up.
	long ms = System.currentTimeMillis();
	this.pngName = ms + ".png";
	this.iniName = ms + ".ini";
	String name = this.midlet1.substring(0, i-1).trim();
	for (i = 1; i < 6; ++i) {
		this.pageValues[i] = name;
	}
	this.midlet2 = (String) this.manifest.get("MIDlet-2");
	if (this.midlet2 != null) {
		this.pageValues[5] = this.midlet2.substring(0, this.midlet2.indexOf(',')).trim();
	}
	return true;
	} catch (Exception e) {
 }
 return false;
}

 /**
  * Keys run up to the first colon and are not trimmed, while values are trimmed. Any error stops
  * reading and returns the pairs parsed so far.
  */
 private static Hashtable readManifest(byte[] bytes) {
	Hashtable manifest = new Hashtable();
	ByteArrayInputStream in = new ByteArrayInputStream(bytes);
	String key = "";
	try {
	String line;
	while ((line = readLine(in)) != null) {
		int i;
		if ((i = line.indexOf(':')) <= 0 || line.charAt(0) == ' ') {
		// continuation line: appended to the value of the previous key
		if ((line = line.trim()).length() <= 0) {
			continue;
		}
		manifest.put(key, manifest.get(key) + line);
		continue;
		}
		manifest.put(key = line.substring(0, i), line.substring(i + 1).trim());
	}
	in.close();
	} catch (Exception ignored) {}
	return manifest;
 }

 /**
  * A line ends at LF, CR or CRLF, with one byte peeked after a CR, and null is returned only at
  * end of input with nothing read. Lines pass through the shared 4096-byte buffer, so a longer
  * line throws.
  */
 private static String readLine(InputStream in) throws IOException {
	int len = 0;
	int i;
	block0:
	while (true) {
	switch (i = in.read()) {
	case '\n': {
		break block0;
	}
	case '\r': {
		in.mark(1);
		if (in.read() != '\n') {
		in.reset();
		}
		break block0;
	}
	default: {
		lineBuffer[len++] = (byte) i;
		continue;
	}
	case -1:
	}

	break;
	}
	if (i == -1 && len == 0) {
	return null;
	}
	return new String(lineBuffer, 0, len, "utf-8");
 }

 private static byte[] lineBuffer;

 final Vector getClassEntries() {
	Vector v = this.entries;
	// Both filters skip element 0 and decide by whether the entry's toString ends in .class.
	int n = v.size() - 1;
	Vector vector = new Vector(n);
	for (int i = 1; i <= n; i++) {
	JarEntry entry;
	if ((entry = (JarEntry) v.elementAt(i)).toString().endsWith(".class")) {
		vector.addElement(entry);
	}
	}
	return vector;
 }

 final Vector getResourceEntries() {
	Vector v = this.entries;
	int n = v.size() - 1;
	Vector vector = new Vector(n);
	int i = 1;
	while (i <= n) {
	JarEntry entry;
	JarEntry jarEntry;
	if (!(entry = (JarEntry) v.elementAt(i++)).toString().endsWith(".class")) {
		// Resource entries are copied into new JarEntry objects, but the data array reference is
		// shared.
		jarEntry = new JarEntry(entry.toString());
		jarEntry.data = entry.data;
		jarEntry.compressedSize = entry.compressedSize;
		jarEntry.crc = entry.crc;
		jarEntry.extra = entry.extra;
		jarEntry.offset = entry.offset;
		jarEntry.modTime = entry.modTime;
		jarEntry.flags = entry.flags;
		vector.addElement(jarEntry);
	}
	}

	return vector;
 }

 final int getPageCount() {
	// Caps the parsed count at 5, or at 4 when MIDlet-2 exists; for example, "7" with MIDlet-2
	// gives 4.
	return this.pageCount = Math.min(Integer.parseInt(this.pageValues[0]), this.midlet2 == null ? 5 : 4);
 }

 final String appendPageEntries(Vector vector, int pageIndex) {
	String className = this.midlet1.substring(this.midlet1.lastIndexOf(',') + 1).trim();
	int n = this.pageCount + pageIndex;
	for (int i = pageIndex; i < n; ++i) {
		// Page letters start at 'a' + pageIndex; for example, pageIndex 0 with two pages and class
		// Main gives a.Main and b.Main, named from pageValues[1] and [2].
		vector.addElement(this.pageValues[i - pageIndex + 1] + ",/" + this.pngName + "," + (char) ('a' + i) + '.' + className + ",/" + this.iniName);
	}
	if (this.midlet2 != null) {
		vector.addElement(this.pageValues[5] + ",/" + this.pngName + "," + (char) ('a' + pageIndex) + '.' + this.midlet2.substring(this.midlet2.lastIndexOf(',') + 1).trim() + ",/" + this.iniName);
	}
	StringBuffer buffer = new StringBuffer();
	Enumeration enumeration = this.manifest.keys();
	while (enumeration.hasMoreElements()) {
		String key = (String) enumeration.nextElement();
		// Each pair is written as key: value plus CRLF, in Hashtable order and with continuation
		// lines already joined; a blank line ends the text.
		buffer.append(key).append(": ").append(this.manifest.get(key)).append("\r\n");
	}
	return buffer.append("\r\n").toString();
 }

 public static void cinitclone() {
	lineBuffer = new byte[4096];
 }

 public static void clears() {
	lineBuffer = null;
 }

 static {
	Static.regClass(3);
	MidletJar.cinitclone();
 }
}
