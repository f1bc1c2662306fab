/*
 * Writes a tagged record: the tag as a 16-bit value, a 32-bit value, then the raw bytes; IO errors
 * reach the caller.
 */
package midlet.jar;

import java.io.DataOutputStream;
import java.io.IOException;

public final class RawChunk {
 private int tag;
 private int value;
 private byte[] data;

 RawChunk(int tag, int value, byte[] data) {
	this.tag = tag;
	this.value = value;
	this.data = data;
 }

 public final void write(DataOutputStream dataOutputStream) throws IOException {
	dataOutputStream.writeShort(this.tag);
	dataOutputStream.writeInt(this.value);
	dataOutputStream.write(this.data);
 }
}
