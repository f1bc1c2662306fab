/*
 * A named jar entry whose bytes and header values are filled in within its package.
 */
package midlet.jar;

public final class JarEntry {
 private String name;
 byte[] data;
 int compressedSize;
 int crc;
 byte[] extra;
 int offset;
 int modTime;
 int flags;

 JarEntry(String name) {
	this.name = name;
 }

 public final String toString() {
	return this.name;
 }
}
