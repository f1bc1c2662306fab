package midlet.jar;

import java.io.DataOutputStream;
import java.io.IOException;

public final class FieldRefEntry extends PoolEntry {
 int nameAndTypeIndex;
 private int classIndex;

 FieldRefEntry(int i, int j) {
	this.nameAndTypeIndex = j;
	this.classIndex = i;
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
