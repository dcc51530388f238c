import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File operations on one path as the browser builds it: a root is "/a/", a folder ends in "/".
 */
public final class FileManager {

	public String path;

	public FileManager(String path) {
		this.path = path;
	}

	/**
	 * The storage roots, as "/a/", "/c/".
	 */
	public static String[] listRoots() {
		Vector roots = new Vector();
		Enumeration e = FileSystemRegistry.listRoots();
		while (e.hasMoreElements()) {
			roots.addElement("/" + e.nextElement());
		}
		return toArray(roots);
	}

	/**
	 * The folder's entry names; folders end in "/".
	 */
	public final String[] list() {
		Vector names = new Vector();
		try {
			FileConnection fc = (FileConnection) Connector.open("file://" + path,
					Connector.READ);
			Enumeration e = fc.list();
			while (e.hasMoreElements()) {
				names.addElement(e.nextElement());
			}
			fc.close();
		} catch (Exception e) {
			System.out.println("" + e);
		}
		return toArray(names);
	}

	public final long fileSize() {
		// 0 both for an empty file and for one that couldn't be opened.
		long size = 0;
		try {
			FileConnection fc = (FileConnection) Connector.open("file://" + path,
					Connector.READ);
			size = fc.fileSize();
			fc.close();
		} catch (Exception e) {
			System.out.println("" + e);
		}
		return size;
	}

	public final boolean delete() {
		try {
			FileConnection fc = (FileConnection) Connector.open("file://" + path,
					Connector.READ_WRITE);
			// This throws for a folder that still has entries, so such a delete returns false.
			fc.delete();
			fc.close();
			return true;
		} catch (Exception e) {
			System.out.println("" + e);
			return false;
		}
	}

	/**
	 * newPath is a whole path in the same folder; only its name part is used.
	 * False, as on the phone, when a file or folder of that name already exists.
	 */
	public final boolean rename(String newPath) {
		try {
			FileConnection taken = (FileConnection) Connector.open("file://" + newPath,
					Connector.READ);
			boolean exists = taken.exists();
			taken.close();
			if (exists) {
				return false;
			}
			FileConnection fc = (FileConnection) Connector.open("file://" + path,
					Connector.READ_WRITE);
			// FileConnection.rename takes a bare name, not a path: "/a/x/new.mp3" gives "new.mp3".
			fc.rename(newPath.substring(newPath.lastIndexOf('/') + 1));
			fc.close();
			return true;
		} catch (Exception e) {
			System.out.println("" + e);
			return false;
		}
	}

	/**
	 * Copies the file to destPath in blocks of blockSize bytes; false when it can't.
	 */
	public final boolean copyTo(String destPath, int blockSize) {
		// Onto itself the copy would delete the file before reading it.
		if (destPath.equals(path)) {
			return false;
		}
		try {
			FileConnection source = (FileConnection) Connector.open("file://" + path,
					Connector.READ);
			FileConnection dest = (FileConnection) Connector.open("file://" + destPath,
					Connector.READ_WRITE);
			// Deleted first because create() fails on a file that exists; this also drops the tail
			// of a longer old file.
			if (dest.exists()) {
				dest.delete();
			}
			dest.create();
			InputStream is = source.openInputStream();
			OutputStream os = dest.openOutputStream();
			// blockSize must be above 0, as a zero-length buffer reads 0 bytes and ends the loop
			// at once.
			byte[] buf = new byte[blockSize];
			int len;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			is.close();
			os.close();
			source.close();
			dest.close();
			return true;
		} catch (Exception e) {
			System.out.println("" + e);
			return false;
		}
	}

	/**
	 * Fills buf from is, as one read may give fewer bytes than asked; stops early only at the end
	 * of the stream.
	 */
	public static void readFully(InputStream is, byte[] buf) throws IOException {
		int n = 0, len;
		// Stops at -1 or at a 0-byte read; bytes of buf past n keep what they held before.
		while (n < buf.length && (len = is.read(buf, n, buf.length - n)) > 0) {
			n += len;
		}
	}

	/**
	 * Ends a copy into this file that failed: closes what it opened, deletes this unfinished file
	 * and shows the file list again.
	 */
	public final void discard(Object[] opened) {
		// Closed first, so no stream of the copy still writes into the file being deleted.
		close(opened);
		delete();
		MP3Tools.display.setCurrent(MP3Tools.mainList);
	}

	/**
	 * Closes streams and connections, those opened last first; null where not opened yet.
	 */
	public static void close(Object[] opened) {
		// Closed in index order, so callers put the last-opened first; one failing close doesn't
		// stop the rest.
		for (int i = 0; i < opened.length; i++) {
			try {
				if (opened[i] instanceof InputStream) {
					((InputStream) opened[i]).close();
				} else if (opened[i] instanceof OutputStream) {
					((OutputStream) opened[i]).close();
				} else if (opened[i] != null) {
					((Connection) opened[i]).close();
				}
			} catch (Exception e) {
				System.out.println("" + e);
			}
		}
	}

	/**
	 * Puts the file's name into the browser's list, below the selection.
	 */
	public final void show() {
		// Only the name part is listed: "/a/x/song.mp3" gives "song.mp3".
		MP3Tools.updateMainList(path.substring(path.lastIndexOf('/') + 1), 1);
	}

	private static String[] toArray(Vector v) {
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}
}
