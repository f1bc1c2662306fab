/*
 * Serializes a pool entry as tag byte 9, then two big-endian 16-bit indexes, the class index first
 * and the name-and-type index second; IO errors are caught and dropped.
 */
package midlet.jar;

import java.io.DataOutputStream;
import java.io.IOException;

public final class FieldRefEntry extends PoolEntry {
 int nameAndTypeIndex;
 private int classIndex;

 FieldRefEntry(int classIndex, int nameAndTypeIndex) {
	this.nameAndTypeIndex = nameAndTypeIndex;
	this.classIndex = classIndex;
 }

 public final void write(DataOutputStream dataOutputStream) {
	try {
	dataOutputStream.write(9);
	dataOutputStream.writeShort(this.classIndex);
	dataOutputStream.writeShort(this.nameAndTypeIndex);
	} catch (IOException iOException) {
	}
 }
}
