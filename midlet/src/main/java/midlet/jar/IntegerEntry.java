/*
 * Serializes a pool entry as tag byte 3 followed by the int value as four big-endian bytes; IO
 * errors are ignored.
 */
package midlet.jar;

import java.io.DataOutputStream;
import java.io.IOException;

public final class IntegerEntry extends PoolEntry {
 private int value;

 IntegerEntry(int value) {
	this.value = value;
 }

 public final void write(DataOutputStream dataOutputStream) {
	try {
	dataOutputStream.write(3);
	dataOutputStream.writeInt(this.value);
	} catch (IOException e) {
 }
 }
}
