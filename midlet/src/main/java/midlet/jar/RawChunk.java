package midlet.jar;

import java.io.DataOutputStream;
import java.io.IOException;

public final class RawChunk {
 private int tag;
 private int value;
 private byte[] data;

 RawChunk(int i, int j, byte[] bytes) {
	this.tag = i;
	this.value = j;
	this.data = bytes;
 }

 public final void write(DataOutputStream dataOutputStream) throws IOException {
	dataOutputStream.writeShort(this.tag);
	dataOutputStream.writeInt(this.value);
	dataOutputStream.write(this.data);
 }
}
