import java.util.Vector;

/**
 * A user playlist, kept as an M3U file ("#EXTM3U", "#PLAYLIST:name", one track path a line).
 */
public class EditableList extends TrackList {
	public LocalFile file;

	public EditableList(String name, LocalFile file, Track[] tracks) {
		super(name, false, 2, tracks);
		this.file = file;
	}

	public static boolean isPlaylistFile(String path) {
		return path.toLowerCase().endsWith(".m3u");
	}

	/** Reads a playlist file; paths not in the library are left out. */
	public static EditableList read(LocalFile file, TrackList library) throws Exception {
		String text = file.readText();
		String name = file.path.substring(file.path.lastIndexOf('/') + 1, file.path.length() - 4);
		Vector v = new Vector();
		String[] lines = Track.split(text, '\n');
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.startsWith("#PLAYLIST:"))
				name = line.substring(10);
			else if (line.length() > 0 && !line.startsWith("#")) {
				Track t = library.findByPath(line);
				if (t != null)
					v.addElement(t);
			}
		}
		Track[] tracks = new Track[v.size()];
		v.copyInto(tracks);
		return new EditableList(name, file, tracks);
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Swaps the track at idx with the one above (up) or below it. */
	public void move(int idx, boolean up) {
		int other = up ? idx - 1 : idx + 1;
		Track t = tracks[idx];
		tracks[idx] = tracks[other];
		tracks[other] = t;
	}

	public void save() throws Exception {
		StringBuffer sb = new StringBuffer("#EXTM3U\n#PLAYLIST:").append(name).append('\n');
		for (int i = 0; i < tracks.length; i++)
			sb.append(tracks[i].path).append('\n');
		file.writeText(sb.toString());
	}
}
