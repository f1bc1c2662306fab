package midlet.jar;

import java.io.DataOutputStream;

// An entry of a class file's constant pool.
public abstract class PoolEntry {
 public abstract void write(DataOutputStream dataOutputStream);
}
