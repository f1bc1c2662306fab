/*
 * Serializes a pool entry as tag byte 7 followed by the name index as a big-endian 16-bit value;
 * write errors are ignored.
 */
package midlet.jar;

import java.io.DataOutputStream;

public final class ClassEntry extends PoolEntry {
 int nameIndex;

 ClassEntry(int nameIndex) {
	this.nameIndex = nameIndex;
 }

 public final void write(DataOutputStream dataOutputStream) {
	try {
	dataOutputStream.write(7);
	dataOutputStream.writeShort(this.nameIndex);
	} catch (Throwable throwable) {
 }
 }
}
