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

 MidletJar(String str, Vector v) {
	this.entries = v;
	this.jarName = str;
 }

 final boolean parseManifest(byte[] bytes) {
	try {
	this.manifest = readManifest(bytes);
	this.pageValues = new String[6];
	this.pageValues[0] = "1";
	String str = this.midlet1 = (String) this.manifest.get("MIDlet-1");
	String str2 = this.midlet1;
	int i = str2.indexOf(',') + 1;
	try {
		this.iconPath = str2.substring(i, str2.indexOf(',', i)).trim().substring(1);
	} catch (Exception ignore) {
	}
	long ms = System.currentTimeMillis();
	this.pngName = new StringBuffer().append(ms).append(".png").toString();
	this.iniName = new StringBuffer().append(ms).append(".ini").toString();
	str = str2.substring(0, i-1).trim();
	for (i = 1; i < 6; ++i) {
		this.pageValues[i] = str;
	}
	str = (String) this.manifest.get("MIDlet-2");
	this.midlet2 = str;
	if (str != null) {
		this.pageValues[5] = str.substring(0, str.indexOf(',')).trim();
	}
	return true;
	} catch (Exception e) {
 }
 return false;
}

 private static Hashtable readManifest(byte[] bytes) {
	Hashtable p = new Hashtable();
	ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
	String str = "";
	try {
	String str2;
	while ((str2 = readLine(byteArrayInputStream)) != null) {
		int i;
		if ((i = str2.indexOf(':')) <= 0 || str2.charAt(0) == ' ') {
		// continuation line: appended to the value of the previous key
		if ((str2 = str2.trim()).length() <= 0) {
			continue;
		}
		p.put(str, new StringBuffer().append(p.get(str)).append(str2).toString());
		continue;
		}
		p.put(str = str2.substring(0, i), str2.substring(i + 1).trim());
	}
	byteArrayInputStream.close();
	} catch (Exception ignored) {}
	return p;
 }

 private static String readLine(InputStream byteArrayInputStream) throws IOException {
	int len = 0;
	int i;
	block0:
	while (true) {
	switch (i = byteArrayInputStream.read()) {
	case '\n': {
		break block0;
	}
	case '\r': {
		byteArrayInputStream.mark(1);
		if (byteArrayInputStream.read() != '\n') {
		byteArrayInputStream.reset();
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
	return this.pageCount = Math.min(Integer.parseInt(this.pageValues[0]), this.midlet2 == null ? 5 : 4);
 }

 final String appendPageEntries(Vector vector, int pageIndex) {
	String str2;
	String str = str2 = this.midlet1;
	str = str.substring(str.lastIndexOf(',') + 1).trim();
	int n = this.pageCount + pageIndex;
	for (int i = pageIndex; i < n; ++i) {
		vector.addElement(new StringBuffer().append(this.pageValues[i - pageIndex + 1]).append(",/").append(this.pngName).append(",").append((char) (i + 97)).append('.').append(str).append(",/").append(this.iniName).toString());
	}
	if ((str2 = this.midlet2) != null) {
		vector.addElement(new StringBuffer().append(this.pageValues[5]).append(",/").append(this.pngName).append(",").append((char) (pageIndex + 97)).append('.').append(str2.substring(str2.lastIndexOf(',') + 1).trim()).append(",/").append(this.iniName).toString());
	}
	StringBuffer buffer = new StringBuffer();
	Enumeration enumeration = this.manifest.keys();
	while (enumeration.hasMoreElements()) {
		String string;
		buffer.append(string = (String) enumeration.nextElement()).append(": ").append(this.manifest.get(string)).append("\r\n");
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
