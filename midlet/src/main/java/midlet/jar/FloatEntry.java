/*
 * Serializes a pool entry as tag byte 4 followed by the stored int's four bytes, big-endian; IO
 * errors are dropped.
 */
package midlet.jar;

import java.io.DataOutputStream;
import java.io.IOException;

public final class FloatEntry extends PoolEntry {
 private int value;

 FloatEntry(int value) {
	this.value = value;
 }

 public final void write(DataOutputStream dataOutputStream) {
	try {
	dataOutputStream.write(4);
	dataOutputStream.writeInt(this.value);
	} catch (IOException iOException) {
 }
 }
}
