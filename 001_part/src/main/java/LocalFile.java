/*
 * Maps a slash-separated phone path to a JSR-75 file URL and wraps FileConnection for checks,
 * reads, writes, deletes, renames, folder creation and listing. Each operation opens its own
 * connection through open or getUrl and closes it before returning. The two stream methods are the
 * exception: their returned wrappers close the connection when the stream is closed. exists,
 * getSize and list turn any failure into false, 0 or an empty array, while the others throw
 * IOException. readText and writeText move whole files as UTF-8.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A file or folder of the phone's file system by its path "//root/dir/name", read and written through
 * JSR-75 FileConnection ("file:///root/dir/name").
 */
public class LocalFile implements DownloadSource {
	public final String path;

	public LocalFile(String path) {
		this.path = path;
	}

	public String getUrl() {
		String p = path;
		while (p.startsWith("/"))
			p = p.substring(1);
		return "file:///" + p;
	}

	private FileConnection open(int mode) throws IOException {
		return (FileConnection) Connector.open(getUrl(), mode);
	}

	public boolean exists() {
		try {
			FileConnection fc = open(Connector.READ);
			try {
				return fc.exists();
			} finally {
				fc.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/** Size in bytes, 0 if missing. */
	public int getSize() {
		try {
			FileConnection fc = open(Connector.READ);
			try {
				// The long size is cast to int, and a missing file reports 0, the same as an empty
				// one.
				return fc.exists() ? (int) fc.fileSize() : 0;
			} finally {
				fc.close();
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/** Reads the file; the connection closes with the stream. */
	public InputStream openInputStream() throws IOException {
		final FileConnection fc = open(Connector.READ);
		if (!fc.exists()) {
			fc.close();
			throw new IOException("no file " + path);
		}
		final InputStream in = fc.openInputStream();
		// The wrapper lets closing the stream also close the FileConnection, which would otherwise
		// stay open with nothing left to close it.
		return new InputStream() {
			public int read() throws IOException {
				return in.read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return in.read(b, off, len);
			}

			public int available() throws IOException {
				return in.available();
			}

			public void close() throws IOException {
				in.close();
				fc.close();
			}
		};
	}

	/** Writes the file, created if missing; append keeps the present bytes. */
	public OutputStream openOutputStream(boolean append) throws IOException {
		final FileConnection fc = open(Connector.READ_WRITE);
		// An existing file is truncated unless appending, so bytes past the end of the new content
		// cannot survive; appending opens the stream at the current size.
		if (!fc.exists())
			fc.create();
		else if (!append)
			fc.truncate(0);
		final OutputStream out = append ? fc.openOutputStream(fc.fileSize()) : fc.openOutputStream();
		return new OutputStream() {
			public void write(int b) throws IOException {
				out.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void flush() throws IOException {
				out.flush();
			}

			public void close() throws IOException {
				out.close();
				fc.close();
			}
		};
	}

	/** Drops the file as a cache entry: deletes it if it is there. */
	public void invalidate() throws IOException {
		if (exists())
			delete();
	}

	public void delete() throws IOException {
		FileConnection fc = open(Connector.READ_WRITE);
		try {
			if (fc.exists())
				fc.delete();
		} finally {
			fc.close();
		}
	}

	public void rename(String newName) throws IOException {
		FileConnection fc = open(Connector.READ_WRITE);
		try {
			fc.rename(newName);
		} finally {
			fc.close();
		}
	}

	public void mkdirs() throws IOException {
		String p = path.endsWith("/") ? path : path + "/";
		// Skips the root. For "//root/dir/name", p is "//root/dir/name/" and the search from index
		// 2 finds the slash at 6. The first prefix made is "//root/dir/" (slash 10), then
		// "//root/dir/name/" (slash 15), and the loop ends when no slash is left.
		int slash = p.indexOf('/', p.indexOf('/', 2) + 1);
		while (slash > 0) {
			FileConnection fc = (FileConnection) Connector.open(new LocalFile(p.substring(0, slash + 1)).getUrl(),
					Connector.READ_WRITE);
			try {
				if (!fc.exists())
					fc.mkdir();
			} finally {
				fc.close();
			}
			slash = p.indexOf('/', slash + 1);
		}
	}

	/** Names in this folder (folders end with '/'); empty if it is missing. */
	public String[] list() {
		Vector v = new Vector();
		try {
			FileConnection fc = open(Connector.READ);
			try {
				if (fc.exists() && fc.isDirectory())
					for (Enumeration e = fc.list(); e.hasMoreElements();)
						v.addElement(e.nextElement());
			} finally {
				fc.close();
			}
		} catch (Exception e) {
			// On failure the names gathered so far are still returned, an empty array if none.
			AppContext.log(804, e, path);
		}
		String[] names = new String[v.size()];
		v.copyInto(names);
		return names;
	}

	public String readText() throws IOException {
		return new String(readAll(openInputStream()), "UTF-8");
	}

	public void writeText(String text) throws IOException {
		OutputStream out = openOutputStream(false);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reading stops at the first non-positive count, and the finally block closes the
			// given stream whether or not reading succeeds.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
