/*
 * Shows a scrolling list of tracks or group entries and builds its menu from the handler for the
 * selected entry. A non-null filter puts the page in typing mode. Typed characters narrow the
 * source's tracks by title or artist into one FilteredTracksTask, and entries, ticks, selection
 * and getSource then all work on that filtered list. setup or setSource has to run before the list
 * is used, since they size the tick array to the shown list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of tracks or group entries, single or multi-select (ticks). With a filter, typed letters
 * narrow the list to the tracks whose title or artist holds them (a FilteredTracksTask list).
 * Its menu comes from the handler's getCommands for the selected entry.
 */
public class ListPage extends InfoPage {
	private PlaylistScreen handler;
	private MediaSource source;
	private FilteredTracksTask filtered;
	private String filter;
	private boolean multi;
	/**
	 * One tick per shown entry; reset whenever the shown list changes size.
	 */
	private boolean[] checked = new boolean[0];
	private int index;
	/**
	 * Index of the first visible row, moved only by paint to keep index on screen.
	 */
	private int top;
	private Object back;
	private Object ok;
	private Track playing;

	public ListPage(String helpId) {
		super(null, helpId);
	}

	public void setMultiSelect(boolean multi) {
		this.multi = multi;
	}

	public boolean isMultiSelect() {
		return multi;
	}

	public void setup(String title, PlaylistScreen handler, MediaSource source, Track selected, Object back,
			Object ok, String filter) {
		this.title = title;
		this.handler = handler;
		this.listener = handler;
		this.back = back;
		this.ok = ok;
		this.filter = filter;
		this.source = source;
		// The filter has to be applied before entries are read, because entries depends on the
		// filtered list; focus then sets index and builds the menu.
		applyFilter();
		checked = new boolean[entries().length];
		focus(selected);
	}

	private Track[] entries() {
		MediaSource list = getCurrentList();
		// Lists that are not TrackLists show as empty.
		return list instanceof TrackList ? ((TrackList) list).tracks : new Track[0];
	}

	private void applyFilter() {
		// An empty or null filter shows the source itself.
		if (filter == null || filter.length() == 0) {
			filtered = null;
			return;
		}
		String f = filter.toLowerCase();
		Track[] all = ((TrackList) source).tracks;
		Vector v = new Vector();
		for (int i = 0; i < all.length; i++)
			if (all[i].getTitle().toLowerCase().indexOf(f) >= 0
					|| (all[i].artist != null && all[i].artist.toLowerCase().indexOf(f) >= 0))
				v.addElement(all[i]);
		Track[] tracks = new Track[v.size()];
		v.copyInto(tracks);
		// one filtered list per page, so playback and its modes keep to it while the filter changes
		if (filtered != null)
			filtered.tracks = tracks;
		else
			filtered = new FilteredTracksTask(tracks);
	}

	/** The list the page's commands, playback and pickers work on: the shown list. */
	public MediaSource getSource() {
		return getCurrentList();
	}

	/** The list shown: the filtered tracks while a filter is typed, else the source. */
	public MediaSource getCurrentList() {
		return filtered != null ? filtered : source;
	}

	public void setSource(MediaSource source) {
		this.source = source;
		applyFilter();
		checked = new boolean[entries().length];
		index = Math.min(index, Math.max(0, entries().length - 1));
	}

	public String getFilter() {
		return filter;
	}

	/** The title bar (styled by ScreenManager.applyStyle). */
	public Object getHeader() {
		return this;
	}

	public String getHelpId() {
		return helpId;
	}

	public int getSelectedIndex() {
		return index;
	}

	public Track getSelected() {
		Track[] e = entries();
		return index < e.length ? e[index] : null;
	}

	public void focus(Track track) {
		Track[] e = entries();
		// Matches by identity; if the track is absent, index is kept unless it is past the end,
		// and then it falls back to 0.
		for (int i = 0; i < e.length; i++)
			if (e[i] == track)
				index = i;
		if (index >= e.length)
			index = 0;
		update();
	}

	public void checkAll(boolean on) {
		checked = new boolean[entries().length];
		for (int i = 0; i < checked.length; i++)
			checked[i] = on;
		update();
	}

	/** The ticks; on a single-select page the selected entry alone. */
	public boolean[] getChecked() {
		boolean[] mask = new boolean[entries().length];
		// On a single-select page with index 2 of 4 entries, this gives {false, false, true,
		// false}.
		if (multi)
			System.arraycopy(checked, 0, mask, 0, Math.min(checked.length, mask.length));
		else if (index < mask.length)
			mask[index] = true;
		return mask;
	}

	public void setChecked(boolean[] mask) {
		checked = new boolean[entries().length];
		System.arraycopy(mask, 0, checked, 0, Math.min(mask.length, checked.length));
		update();
	}

	/** Reads the list again (a playlist's title with its count) and selects track (if given and still there). */
	public void refresh(Track track) {
		if (source.type == 2)
			title = source.getName() + " (" + source.size() + ")";
		applyFilter();
		// Ticks are kept when the list size is unchanged.
		if (checked.length != entries().length)
			checked = new boolean[entries().length];
		if (track != null)
			focus(track);
		// Keeps index inside the list: an empty list gives 0.
		index = Math.min(index, Math.max(0, entries().length - 1));
		update();
	}

	public void markPlaying(Track track) {
		playing = track;
		repaint();
	}

	/** Menu for the selected entry, then repaint. */
	private void update() {
		if (handler != null) {
			// The menu order is ok first, then the handler's commands without duplicates and
			// without back, then back last.
			Vector v = new Vector();
			if (ok != null)
				v.addElement(ok);
			Object[] cmds = handler.getCommands(this, getCurrentList(), getSelected());
			for (int i = 0; i < cmds.length; i++)
				if (!v.contains(cmds[i]) && cmds[i] != back)
					v.addElement(cmds[i]);
			v.addElement(back);
			Object[] all = new Object[v.size()];
			v.copyInto(all);
			setCommands(all);
		}
		repaint();
	}

	public void keyPressed(int keyCode) {
		Track[] e = entries();
		int action = getGameAction(keyCode);
		// 8, -8 and 127 erase the last typed character; the list returns to its first entry.
		if (filter != null && (keyCode == 8 || keyCode == -8 || keyCode == 127)) {
			if (filter.length() > 0)
				filter = filter.substring(0, filter.length() - 1);
			index = 0;
			refresh(null);
		} else if (filter != null && keyCode >= 32 && keyCode < 0x10000 && action != Canvas.FIRE) {
			filter += (char) keyCode;
			index = 0;
			refresh(null);
		} else if (action == Canvas.UP && e.length > 0) {
			// Wraps around: UP at index 0 of 5 entries goes to 4.
			index = (index + e.length - 1) % e.length;
			update();
		} else if (action == Canvas.DOWN && e.length > 0) {
			index = (index + 1) % e.length;
			update();
		} else if (action == Canvas.FIRE && index < e.length) {
			if (multi) {
				checked[index] = !checked[index];
				repaint();
			} else {
				final Track t = e[index];
				// The handler runs on its own thread so its work does not hold up key events.
				new Thread() {
					public void run() {
						handler.onTrackSelected(ListPage.this, t);
					}
				}.start();
			}
		}
	}

	protected void paint(Graphics g, int w, int h) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		MediaSource list = getCurrentList();
		String mode = list != null && list.order != 0 ? " (" + AppContext.getText("player.order." + list.order) + ")" : "";
		int y = paintTitle(g, title + mode, w, filter != null);
		Font f = ScreenManager.getFont("mediumFont");
		g.setFont(f);
		if (filter != null) {
			g.setColor(0xE0E0E0);
			g.fillRect(0, y, w, f.getHeight() + 2);
			g.setColor(0x000000);
			g.drawString(AppContext.getText("pl.filter") + ": " + filter + "_", 3, y + 1, Graphics.TOP | Graphics.LEFT);
			y += f.getHeight() + 2;
		}
		Track[] e = entries();
		int rowH = f.getHeight() + 2;
		// At least one row fits; with 5 rows and index 12, top becomes 8 so the selection is the
		// last visible row.
		int rows = Math.max(1, (h - y) / rowH);
		if (index < top)
			top = index;
		if (index >= top + rows)
			top = index - rows + 1;
		if (e.length == 0) {
			g.setColor(0x808080);
			g.drawString(AppContext.getText("pl.empty"), 3, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		for (int i = top; i < e.length && i < top + rows; i++, y += rowH) {
			if (i == index) {
				g.setColor(0x3070C0);
				g.fillRect(0, y, w, rowH);
			}
			// The selected row is white on blue; hidden or unavailable tracks are grey.
			g.setColor(i == index ? 0xFFFFFF : e[i].hidden || e[i].isUnavailable() ? 0x909090 : 0x000000);
			String label = e[i].getTitle();
			if (e[i].kind == 0 && e[i].artist != null)
				label += " - " + e[i].artist;
			if (multi)
				label = (i < checked.length && checked[i] ? "[x] " : "[ ] ") + label;
			if (e[i] == playing)
				label = "> " + label;
			g.drawString(label, 3, y + 1, Graphics.TOP | Graphics.LEFT);
		}
	}
}
