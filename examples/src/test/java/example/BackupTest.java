/*
 * Checks the General Settings tools that work on files and lists. Create Backup and Import Backup
 * carry the record stores through DRAVINEX.db on DRIVE. Edits to the Saved Directory list must
 * survive a restart that doesn't wipe the stores.
 */
package example;

import static example.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Record-store backups and the saved URL list. */
public class BackupTest {

	@Test
	public void createBackupWritesEveryRecordStoreAndImportBackupWritesThemBack() throws Exception {
		start();
		fire("General Settings");
		fire("Create Backup");
		// With no record store yet, a backup still writes DRAVINEX.db, and the file is empty.
		assertEquals("with no record store yet", "Backup Created", alert());
		assertEquals(0, new File(DRIVE, "DRAVINEX.db").length());
		Thread.sleep(1600);
		RecordStore game = RecordStore.openRecordStore("game", true);
		game.addRecord(new byte[] { 1, 2 }, 0, 2);
		game.addRecord(new byte[] { 3 }, 0, 1);
		game.addRecord(new byte[] { 4, 5, 6 }, 0, 3);
		// Deleting record 2 leaves ids 1 and 3, so the backup must keep the ids rather than
		// renumber them.
		game.deleteRecord(2);
		game.closeRecordStore();
		fire("Create Backup");
		assertEquals("Backup Created", alert());

		// The file, as read here, holds the store's name in modified UTF-8, then an id, a length
		// and that many bytes for each record, closed by an id of zero or less. With one store,
		// nothing follows.
		DataInputStream in = new DataInputStream(new FileInputStream(new File(DRIVE, "DRAVINEX.db")));
		assertEquals("game", in.readUTF());
		Map<Integer, Integer> sizes = new HashMap<Integer, Integer>();
		for (int id; (id = in.readInt()) > 0;) {
			sizes.put(id, in.readInt());
			in.skipBytes(sizes.get(id));
		}
		// The deleted record is absent: record 1 holds 2 bytes and record 3 holds 3.
		assertEquals("{1=2, 3=3}", sizes.toString());
		assertEquals(-1, in.read());
		in.close();

		RecordStore.deleteRecordStore("game");
		Thread.sleep(1600);
		fire("Import Backup");
		assertEquals("Backup Imported!", alert());
		// Import recreates the deleted store with records 1 and 3 under their ids and with their
		// bytes, and id 2 reads as null.
		game = RecordStore.openRecordStore("game", false);
		assertArrayEquals(new byte[] { 1, 2 }, game.getRecord(1));
		assertNull(game.getRecord(2));
		assertArrayEquals(new byte[] { 4, 5, 6 }, game.getRecord(3));
		game.closeRecordStore();
	}

	@Test
	public void savedDirectoryIsEditedAndKeptForTheNextStart() throws Exception {
		start();
		fire("General Settings");
		fire("Saved Directory");
		Displayable list = screen("Saved Directory");
		assertEquals(1, call(list, "size"));
		assertEquals("sms://106*", call(list, "getString", 0));

		key(-5);
		screen("Edit");
		// The edit form shows both URLs of the entry, and only the first is changed.
		assertEquals("sms://106*", text(0));
		assertEquals("sms://10086", text(1));
		type(0, "sms://107*");
		fire("Confirm");
		assertSame(list, screen("Saved Directory"));
		fire("Add New");
		screen("Edit");
		type(0, "http://a");
		type(1, "http://b");
		fire("Confirm");
		fire("Add New");
		type(0, "http://gone");
		fire("Confirm");
		// The list holds the edited entry and the two added ones; the third, selected by index 2,
		// is then deleted.
		assertEquals(3, call(list, "size"));
		call(list, "setSelectedIndex", 2, true);
		fire("Delete");
		assertEquals(2, call(list, "size"));
		fire("Save");
		fire("Back");
		screen("General Settings");

		start(MANAGER, false);
		fire("General Settings");
		fire("Saved Directory");
		list = screen("Saved Directory");
		assertEquals(2, call(list, "size"));
		// This test doesn't fix the order of the two entries after the restart, so the entry is
		// selected by its text.
		call(list, "setSelectedIndex", call(list, "getString", 0).equals("http://a") ? 0 : 1, true);
		fire("Edit");
		assertEquals("http://a", text(0));
		assertEquals("http://b", text(1));
		// Cancel goes back to the same list screen without changes.
		fire("Cancel");
		assertSame(list, screen("Saved Directory"));
	}
}
