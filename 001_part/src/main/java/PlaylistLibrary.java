import java.util.Hashtable;
import java.util.Vector;

/**
 * The music library: the index of the media files (jukebox/index.txt on the first file system root),
 * the playlists (jukebox/*.m3u), the lists built from them, and the root list of all of these.
 */
public class PlaylistLibrary extends TrackList {
	public static String shopUrl;

	public TrackList allTracks = new TrackList("pl.allTracks", true, 1);
	public TrackList newTracks = new TrackList("pl.newTracks", true, 6);
	public TrackList pendingDownloads = new TrackList("pl.pendingDownload", true, 7);
	public TrackList artists = new ArtistList();
	public TrackList albums = new AlbumList();
	public TrackList genres = new GenreList();
	public boolean showArtists = true;
	public boolean showNewTracks = true;
	public HiddenFilter hiddenFilter = new HiddenFilter();

	private final TrackList visible = new TrackList("pl.allTracks", true, 1);
	private final ShopLinkBlock shop = new ShopLinkBlock();
	private final Vector playlists = new Vector();
	private boolean fullScan = false;

	public PlaylistLibrary() {
		super("listlist", true, 5);
	}

	/** "//root/jukebox/" on the first root, or null without a file system. */
	public static String dataDir() {
		String[] roots = AppContext.listRoots();
		return roots.length == 0 ? null : "//" + roots[0] + "jukebox/";
	}

	// ---- load and save ----

	public void load(DownloadHelper helper, ProgressTask progress, boolean scan) throws Exception {
		Settings s = AppContext.getInstance().settings;
		shopUrl = s.getValue("shopUrl");
		showArtists = s.getBoolean("showArtistList", true);
		showNewTracks = s.getBoolean("showNewTracksList", true);
		String dir = dataDir();
		if (dir == null) {
			rebuild();
			return;
		}
		if (scan || !readIndex(dir)) {
			scanFolders(helper, dir, false);
			saveIndex();
		}
		readPlaylists(dir);
		rebuild();
	}

	/** Reads the index; false if there is none. */
	private boolean readIndex(String dir) throws Exception {
		LocalFile index = new LocalFile(dir + "index.txt");
		if (!index.exists())
			return false;
		String[] lines = Track.split(index.readText(), '\n');
		Vector v = new Vector();
		for (int i = 0; i < lines.length; i++) {
			// path, title, artist, album, genre, duration, size, downloaded, flags (h hidden, n new), url, licence url
			String[] f = Track.split(lines[i], '\t');
			if (f.length < 9 || lines[i].startsWith("#"))
				continue;
			Track t = new Track();
			t.path = f[0];
			t.title = f[1];
			t.artist = f[2];
			t.album = f[3];
			t.genre = f[4];
			t.duration = Integer.parseInt(f[5]);
			t.size = Integer.parseInt(f[6]);
			t.downloadedSize = Integer.parseInt(f[7]);
			t.hidden = f[8].indexOf('h') >= 0;
			t.isNew = f[8].indexOf('n') >= 0;
			t.url = f.length > 9 && f[9].length() > 0 ? f[9] : null;
			t.licenseUrl = f.length > 10 && f[10].length() > 0 ? f[10] : null;
			t.locator = DownloadHelper.typeOf(t.path);
			v.addElement(t);
		}
		Track[] tracks = new Track[v.size()];
		v.copyInto(tracks);
		allTracks.tracks = tracks;
		return true;
	}

	public void saveIndex() throws Exception {
		String dir = dataDir();
		if (dir == null)
			return;
		new LocalFile(dir).mkdirs();
		StringBuffer sb = new StringBuffer("# path\ttitle\tartist\talbum\tgenre\tseconds\tsize\tdownloaded\tflags\turl\tlicence url\n");
		Track[] tracks = allTracks.tracks;
		for (int i = 0; i < tracks.length; i++) {
			Track t = tracks[i];
			sb.append(t.path).append('\t').append(t.title).append('\t').append(t.artist).append('\t')
					.append(t.album).append('\t').append(t.genre).append('\t').append(t.duration).append('\t')
					.append(t.size).append('\t').append(t.downloadedSize).append('\t')
					.append(t.hidden ? "h" : "").append(t.isNew ? "n" : "").append('-').append('\t')
					.append(t.url != null ? t.url : "").append('\t')
					.append(t.licenseUrl != null ? t.licenseUrl : "").append('\n');
		}
		new LocalFile(dir + "index.txt").writeText(sb.toString());
	}

	private void readPlaylists(String dir) {
		playlists.removeAllElements();
		String[] names = new LocalFile(dir).list();
		for (int i = 0; i < names.length; i++)
			if (EditableList.isPlaylistFile(names[i]))
				try {
					playlists.addElement(EditableList.read(new LocalFile(dir + names[i]), allTracks));
				} catch (Exception e) {
					AppContext.log(860, e, names[i]);
				}
	}

	/**
	 * Reads the folders: known files keep what the index says, files found the first time join as
	 * new (markNew), files gone leave the library.
	 */
	private void scanFolders(DownloadHelper helper, String dir, boolean markNew) {
		Vector paths = helper.scan(dir);
		Track[] result = new Track[paths.size()];
		for (int i = 0; i < result.length; i++) {
			String path = (String) paths.elementAt(i);
			Track known = allTracks.findByPath(path);
			if (known != null) {
				known.isNew = false;
				known.setAvailable(true);
				known.downloadedSize = new LocalFile(path).getSize();
				result[i] = known;
			} else {
				result[i] = new Track(path, new LocalFile(path).getSize());
				result[i].duration = helper.durationOf(path);
				result[i].isNew = markNew;
			}
		}
		allTracks.tracks = result;
	}

	/** Enters a downloaded or partly downloaded track, or updates its entry; saves the index, rebuilds the lists. */
	public synchronized void addDownload(Track t) throws Exception {
		if (allTracks.findByPath(t.path) != t) {
			Vector v = new Vector();
			for (int i = 0; i < allTracks.tracks.length; i++)
				if (!allTracks.tracks[i].path.equals(t.path))
					v.addElement(allTracks.tracks[i]);
			v.addElement(t);
			allTracks.tracks = toArray(v);
		}
		saveIndex();
		rebuild();
	}

	/** The next sync reads the folders again. */
	public void forgetIndex() {
		fullScan = true;
	}

	/**
	 * Brings the library up to date with the phone: scanFS reads the folders, else the index and
	 * playlist files are read again and tracks whose file is gone are marked. Returns the track that
	 * stands for current now, or null.
	 */
	public Track resync(Track current, DownloadHelper helper, ProgressTask progress, boolean scanFS) {
		String dir = dataDir();
		try {
			if (dir != null) {
				if (scanFS || fullScan || !readIndex(dir))
					scanFolders(helper, dir, true);
				else
					for (int i = 0; i < allTracks.tracks.length; i++)
						allTracks.tracks[i].setAvailable(new LocalFile(allTracks.tracks[i].path).exists());
				fullScan = false;
				saveIndex();
				readPlaylists(dir);
			}
		} catch (Exception e) {
			AppContext.log(861, e);
		}
		rebuild();
		return current == null ? null : allTracks.findByPath(current.path);
	}

	// ---- lists ----

	/** Builds the lists and the root list again from the tracks and playlists. */
	public void rebuild() {
		Vector vis = new Vector(), fresh = new Vector(), pending = new Vector();
		Hashtable seenArtist = new Hashtable(), seenAlbum = new Hashtable(), seenGenre = new Hashtable();
		Vector artistEntries = new Vector(), albumEntries = new Vector(), genreEntries = new Vector();
		Track[] all = allTracks.tracks;
		for (int i = 0; i < all.length; i++) {
			Track t = all[i];
			if (t.hidden)
				continue;
			vis.addElement(t);
			if (t.isNew)
				fresh.addElement(t);
			if (!t.isDownloaded())
				pending.addElement(t);
			if (seenArtist.put(t.artist, t) == null) {
				Track e = new Track(t.artist, 1, null);
				e.artist = t.artist;
				artistEntries.addElement(e);
			}
			String key = AlbumList.albumKey(t.artist, t.album);
			if (seenAlbum.put(key, t) == null) {
				Track e = new Track(t.album, 1, null);
				e.artist = t.artist;
				e.album = key;
				albumEntries.addElement(e);
			}
			if (seenGenre.put(t.genre, t) == null) {
				Track e = new Track(t.genre, 1, null);
				e.genre = t.genre;
				genreEntries.addElement(e);
			}
		}
		visible.tracks = toArray(vis);
		newTracks.tracks = toArray(fresh);
		pendingDownloads.tracks = toArray(pending);
		artists.tracks = sorted(artistEntries);
		albums.tracks = sorted(albumEntries);
		genres.tracks = sorted(genreEntries);
		relabel();
	}

	/** The root list's entries again, titled in the current language. */
	public void relabel() {
		Vector root = new Vector();
		root.addElement(new Track(visible.getName(), 1, visible));
		if (showNewTracks)
			root.addElement(new Track(newTracks.getName(), 1, newTracks));
		if (showArtists)
			root.addElement(new Track(artists.getName(), 1, artists));
		root.addElement(new Track(albums.getName(), 1, albums));
		root.addElement(new Track(genres.getName(), 1, genres));
		if (pendingDownloads.size() > 0)
			root.addElement(new Track(pendingDownloads.getName(), 1, pendingDownloads));
		for (int i = 0; i < playlists.size(); i++)
			root.addElement(new PlaylistRef((EditableList) playlists.elementAt(i)));
		if (shopUrl != null)
			root.addElement(new Track(shop.getName(), 1, shop));
		Track[] entries = toArray(root);
		// the entry for the list that was selected stays selected
		if (selected != null)
			for (int i = 0; i < entries.length; i++)
				if (entries[i].list == selected.list)
					selected = entries[i];
		tracks = entries;
	}

	private static Track[] toArray(Vector v) {
		Track[] a = new Track[v.size()];
		v.copyInto(a);
		return a;
	}

	private static Track[] sorted(Vector v) {
		Track[] a = toArray(v);
		for (int i = 1; i < a.length; i++)
			for (int j = i; j > 0 && a[j - 1].title.compareTo(a[j].title) > 0; j--) {
				Track t = a[j];
				a[j] = a[j - 1];
				a[j - 1] = t;
			}
		return a;
	}

	public TrackList getVisibleTracks() {
		return visible;
	}

	/** The list a root-list entry stands for. */
	public MediaSource resolve(Track entry) {
		return entry.list;
	}

	/** The list of the first chosen root entry that is a list of tracks or groups. */
	public TrackList listFor(Track[] entries) {
		for (int i = 0; i < entries.length; i++)
			if (entries[i].list instanceof TrackList)
				return (TrackList) entries[i].list;
		return null;
	}

	private TrackList select(String name, int type, String artist, String albumKey, Object genre) {
		Vector v = new Vector();
		for (int i = 0; i < visible.tracks.length; i++) {
			Track t = visible.tracks[i];
			if ((artist != null && artist.equals(t.artist))
					|| (albumKey != null && albumKey.equals(AlbumList.albumKey(t.artist, t.album)))
					|| (genre != null && genre.equals(t.genre)))
				v.addElement(t);
		}
		return new TrackList(name, false, type, toArray(v));
	}

	public TrackList artistTracks(String artist) {
		return select(artist, 4, artist, null, null);
	}

	/** The tracks of the album with key AlbumList.albumKey(artist, album). */
	public TrackList albumTracks(String albumKey) {
		TrackList list = select(albumKey, 9, null, albumKey, null);
		if (list.tracks.length > 0)
			list.name = list.tracks[0].album;
		return list;
	}

	public TrackList genreTracks(Object genre) {
		return select((String) genre, 11, null, null, genre);
	}

	// ---- playlists ----

	public EditableList findPlaylist(String name) {
		for (int i = 0; i < playlists.size(); i++) {
			EditableList l = (EditableList) playlists.elementAt(i);
			if (l.getName().equals(name))
				return l;
		}
		return null;
	}

	/** The playlist kept in the file at path (read if the library does not hold it), or null. */
	public TrackList playlistForFile(String path) {
		for (int i = 0; i < playlists.size(); i++) {
			EditableList l = (EditableList) playlists.elementAt(i);
			if (l.file.path.equals(path))
				return l;
		}
		try {
			LocalFile f = new LocalFile(path);
			return f.exists() ? EditableList.read(f, allTracks) : null;
		} catch (Exception e) {
			AppContext.log(862, e, path);
			return null;
		}
	}

	/** A file name for a playlist name: characters file systems refuse become '_'. */
	private static String fileName(String name) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append("/\\:*?\"<>|".indexOf(c) >= 0 || c < ' ' ? '_' : c);
		}
		return sb.append(".m3u").toString();
	}

	private LocalFile freeFile(String name) {
		String base = dataDir() + fileName(name);
		LocalFile f = new LocalFile(base);
		for (int n = 2; f.exists(); n++)
			f = new LocalFile(base.substring(0, base.length() - 4) + "-" + n + ".m3u");
		return f;
	}

	public EditableList createPlaylist(String name, Track[] tracks) throws Exception {
		new LocalFile(dataDir()).mkdirs();
		EditableList list = new EditableList(name, freeFile(name), tracks);
		list.save();
		playlists.addElement(list);
		relabel();
		return list;
	}

	public void deletePlaylist(TrackList list) throws Exception {
		EditableList l = (EditableList) list;
		l.file.delete();
		playlists.removeElement(l);
		relabel();
	}

	public void renamePlaylist(PlaylistRef ref, String name) throws Exception {
		EditableList l = ref.playlist;
		if (!name.equals(l.getName())) {
			LocalFile to = freeFile(name);
			l.file.rename(to.path.substring(to.path.lastIndexOf('/') + 1));
			l.file = to;
			l.setName(name);
			l.save();
		}
		relabel();
	}

	public void addTracks(EditableList dest, Track[] add) throws Exception {
		Track[] t = new Track[dest.tracks.length + add.length];
		System.arraycopy(dest.tracks, 0, t, 0, dest.tracks.length);
		System.arraycopy(add, 0, t, dest.tracks.length, add.length);
		dest.tracks = t;
		dest.save();
		relabel();
	}

	/** Removes the tracks ticked in mask (or the track 'track' if mask is null) from list. */
	public void removeTracks(EditableList list, Object track, boolean[] mask) throws Exception {
		Vector keep = new Vector();
		for (int i = 0; i < list.tracks.length; i++)
			if (mask != null ? !mask[i] : list.tracks[i] != track)
				keep.addElement(list.tracks[i]);
		list.tracks = toArray(keep);
		list.save();
		relabel();
	}

	// ---- tracks ----

	/** Deletes the files of the tracks and takes them out of the library and the playlists. */
	public void deleteTracks(Track[] del) throws Exception {
		for (int i = 0; i < del.length; i++)
			new LocalFile(del[i].path).delete();
		allTracks.tracks = without(allTracks.tracks, del);
		for (int i = 0; i < playlists.size(); i++) {
			EditableList l = (EditableList) playlists.elementAt(i);
			Track[] left = without(l.tracks, del);
			if (left.length != l.tracks.length) {
				l.tracks = left;
				l.save();
			}
		}
	}

	private static Track[] without(Track[] from, Track[] del) {
		Vector v = new Vector();
		outer: for (int i = 0; i < from.length; i++) {
			for (int j = 0; j < del.length; j++)
				if (from[i] == del[j])
					continue outer;
			v.addElement(from[i]);
		}
		return toArray(v);
	}

	/** Hides the tracks ticked in mask and shows the others again; kept in the index. */
	public void hideTracks(Track[] list, boolean[] mask) throws Exception {
		for (int i = 0; i < list.length; i++)
			list[i].hidden = mask[i];
		saveIndex();
		rebuild();
	}

	public void select(Track track) {
		allTracks.selected = track;
	}

	public Track switchTrack(Track newTrack, Track oldTrack) {
		select(newTrack);
		return newTrack;
	}
}
