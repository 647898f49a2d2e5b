/*
 * Runs the playlist browser and its playback. A stack of pages (pageStack) tracks the panels on
 * screen, and the commands those pages and the player send all arrive in handleCommand, which
 * edits the shared static library or starts playback. post and postCommandAsync run commands on
 * worker threads, and pendingThread under lock lets only one handleCommand worker own the screen
 * at a time. playTrack starts startThread, which deals with an unfinished download or a missing
 * licence and then calls openPlayback; it also writes the chosen list and track to settings as
 * plSelList and plSelSong, which loadPlaylists reads back on the next activate. library,
 * currentList, currentTrack and allTracks are static and shared with the static helpers; activate
 * sets the static instance that isCurrent and showInPanel check before anything is drawn.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class PlaylistScreen extends BaseHandler implements CommandListener, PlayerListener
{
	/**
	 * handleCommand compares commands by reference, so each constant below is its own identity
	 * even where two share a key. backCommandAlt and backCommand share "pl.cmd.back", and
	 * msgOkAltCommand and msgOkCommand share "msg.cmd.ok", yet each pair takes a different branch.
	 */
	private static final AppCommand hideTracksCommand = new AppCommand("pl.cmd.hideTracks");
	private static final AppCommand hideTracksSaveCommand = new AppCommand("pl.cmd.hideTracksSave");
	private static final AppCommand newPlaylistCommand = new AppCommand("pl.cmd.newPlaylist");
	/**
	 * OK button of the pick-from pages in the new-playlist flow; confirmNewPlaylist either drills
	 * one level deeper or asks for the playlist name.
	 */
	private static final AppCommand newPlaylistSelOkCommand = new AppCommand("pl.cmd.newPlSelOK");
	private static final AppCommand newPlaylistSaveCommand = new AppCommand("pl.cmd.newPlSave");

	public static final AppCommand backCommand = new AppCommand("pl.cmd.back");

	private static final AppCommand renameSaveCommand = new AppCommand("pl.cmd.renameSave");

	private static final AppCommand removeSaveCommand = new AppCommand("pl.cmd.removeSave");

	/** A "home" command */
	public static final AppCommand homeCommand = new AppCommand("pl.cmd.home", "pl.cmd.homeShort");

	/** A "shop" command */
	public static final AppCommand shopCommand = new AppCommand("pl.cmd.shop");

 	private static final AppCommand renamePlaylistCommand = new AppCommand("pl.cmd.renamePL");
 	private static final AppCommand deletePlaylistCommand = new AppCommand("pl.cmd.deletePL");

 	private static final AppCommand deleteTrackOptionCommand = new AppCommand("pl.cmd.o.deleteTrack"); 
 	private static final AppCommand deleteTrackCommand = new AppCommand("pl.cmd.deleteTrack");
 	private static final AppCommand deleteSaveCommand = new AppCommand("pl.cmd.deleteSave");

	private static final AppCommand removeTrackCommand = new AppCommand("pl.cmd.removeTrack");
	private static final AppCommand moveUpCommand = new AppCommand("pl.cmd.moveUp");
	private static final AppCommand moveDownCommand = new AppCommand("pl.cmd.moveDown");

	private static final AppCommand deleteYesCommand = new AppCommand("pl.cmd.deleteYes");
	private static final AppCommand deleteNoCommand = new AppCommand("pl.cmd.deleteNo");

	private static final AppCommand addTracksCommand = new AppCommand("pl.cmd.addTracks");
	private static final AppCommand addTracksOkCommand = new AppCommand("pl.cmd.addTracksOk");
	
	/** Show information on the selected track */
	public static final AppCommand trackInfoCommand = new AppCommand("pl.cmd.trackInfo");

	/**
	 * Buy a license for the current track
	 */
	public static final AppCommand purchaseLicenseCommand = new AppCommand("pl.cmd.purchaseLicense");

	/**
	 * Apply the settings and leave the settings page
	 */
	public static final AppCommand backCommandAlt = new AppCommand("pl.cmd.back");
	
	/**
	 * Posted by the settings page when a language is picked; handleCommand clears pendingThread
	 * before applyLanguage rebuilds the page stack and the player screen.
	 */
	public static final AppCommand langCommand = new AppCommand("lang");
	
	private static final AppCommand msgYesCommand = new AppCommand("msg.cmd.yes"); 
	private static final AppCommand msgNoCommand = new AppCommand("msg.cmd.no");
	private static final AppCommand okCommand = new AppCommand("cmd.ok", Command.OK);

	/**
	 * Handled by resyncLibrary(false); scanFilesCommand below runs the same resync with a
	 * filesystem scan.
	 */
	public static final AppCommand syncPlaylistCommand = new AppCommand("dummy_syncPlaylist");
	public static final AppCommand scanFilesCommand = new AppCommand("pl.cmd.scanFS");

	private static final AppCommand msgOkCommand = new AppCommand("msg.cmd.ok"); 
	private static final AppCommand msgCancelCommand = new AppCommand("msg.cmd.cancel");
	
	/** 
	 * Download a license for the current track
	 */
	public static final AppCommand downloadLicenseCommand = new AppCommand("cmd.downloadLicense");

	/**
	 * Posted from playerUpdate at end of media; handleCommand treats it like NEXT, except that
	 * advanceTrack gets acrossSongs false.
	 */
	public static final AppCommand msgOkAltCommand = new AppCommand("msg.cmd.ok");
	
	/**
	 * Panels in the order they were opened, with the visible one on top. Many handlers cast the
	 * top, or the entry below it, to a fixed page type, so each flow must push its pages in the
	 * order its handlers expect.
	 */
	public Vector pageStack = new Vector();

	
	/** Library behind the browsing lists */
	public static PlaylistLibrary library = new PlaylistLibrary();

	/** Language code of visible language */
	public String language = null;
	
	/** Selected playlist (null=none) */
	public static TrackList currentList = null;
	
	/** List of all tracks */
	public static TrackList allTracks = null;
	
	/** Selected track (null=none) */
	public static Track currentTrack = null;

	/**
	 * Non-null while a track start is in progress. playTrack starts no new thread until the
	 * running one clears this on every exit path.
	 */
	private Thread startThread = null;

	/**
	 * Created lazily by getPlayerScreen and dropped by deactivate and applyLanguage; most callers
	 * check it for null first.
	 */
	private PlayerScreen playerScreen = null;
	/**
	 * The list page that a track was last started from. When usePlayer is false, this page stays
	 * visible instead of the player and shows the playing mark.
	 */
	private ListPage currentPage = null;
	
	/** Playback session of the current track */
	private PlaybackSession playbackSession = null;
	
	/** Processing a command */
	public Thread pendingThread = null;
	
	/**
	 * Created lazily by getHelper from the player registry config and shared by loadPlaylists and
	 * resyncLibrary.
	 */
	public DownloadHelper helper = null;
	
	/** True after the screen was disposed */
	private boolean disposed = false;
	
	/** Command to resume after asking a question */
	private Object pendingCommand = null;
	
	/** Check for expiry at startup */
	private static boolean renewChecked = true;
	
	/** Check the launch mode at startup */
	private static boolean launchModeChecked = true;
	
	/**
	 * Guards pendingThread in postCommandAsync, so that checking for a running command and
	 * claiming the slot happen as one step.
	 */
	private final Object lock = new Object();
	
	/**
	 * Read once when the screen is built. It decides whether the root list offers
	 * hideTracksCommand and whether showRootList may skip the root list.
	 */
	private boolean showHideTrack = AppContext.getInstance().settings.getBoolean("showHideTrackCmd", false);

	/**
	 * True while the player screen should be in front. startThread sets it false after an
	 * interactive playback error so the list page stays visible, and restorePage uses it to choose
	 * the panel.
	 */
	private boolean usePlayer = true;
	
	/**
	 * Set in activate and cleared in deactivate.
	 */
	private static PlaylistScreen instance;
	
	public static PlaylistScreen getInstance()
	{
		return instance;
	}
	
	/**
	 * True only while this instance is the handler AppService shows. showInPanel and showMessage
	 * draw nothing otherwise, so background playback and command work can go on without taking
	 * over the display.
	 */
	public static boolean isCurrent()
	{
		if (instance == null || (instance != AppService.getInstance().currentHandler))
			return false;
		else
			return true;
	}
	
	/**
	 * Pops the top panel and shows the one below it. Example: with stack [root, artist tracks],
	 * back shows root; with a single entry, the stack empties and showHome runs.
	 */
	public final void goBack()
	{
		if (pageStack.size() > 0)
			pageStack.removeElementAt(pageStack.size() - 1);
		if (pageStack.size() == 0)
			showHome();
		else
			showInPanel(pageStack.elementAt(pageStack.size() - 1));
 	}

	private void openAddTracks()
	{
		// The new playlist starts from whatever page is on top. A track list allows multiple
		// selection, while a category page (artists, albums, genres) allows a single pick that
		// confirmNewPlaylist then drills into.
		ListPage page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
		String id;
		if (page.getSource().isTrackList())
			id = "pageHelp.chooseTracks.add";
		else 
			id = "pageHelp.chooseList.add";

		ListPage nextPage = ScreenManager.getInstance().createListPage(id);
		nextPage.setMultiSelect(page.getSource().isTrackList());
		MediaSource source = page.getSource();
		nextPage.setup(AppContext.getText("pl.ti.getFrom"), this, source, page.getSelected(), backCommand, newPlaylistSelOkCommand, null);
				
		// Track pickers start with nothing checked, and category pickers keep the parent's focused
		// entry.
		if (source.isTrackList())
			nextPage.checkAll(false);
		else 			
			nextPage.focus(page.getSelected());
		showPage(nextPage);
	}
	
	private void showPage(ListPage page)
	{
		ScreenManager screenManager = ScreenManager.getInstance(); 
		// Pages with a filter get the back-title style, others the plain one. The page is pushed
		// only after it is shown, so the stack top always matches the panel that was just handed
		// to the screen manager.
		ScreenTitles titleInfo = (ScreenTitles)ThemeManager.getInstance().get("SDAtitle");
		if (page.getFilter() != null)
			screenManager.applyStyle(page.getHeader(), titleInfo.backTitle);
		else
			screenManager.applyStyle(page.getHeader(), titleInfo.plainTitle);
		showInPanel(page);
		pageStack.addElement(page);
	}
	
	private static void showInPanel(Object panel)
	{
		// Every panel change goes through here, so nothing is drawn while another handler owns the
		// screen.
		if (isCurrent())
			ScreenManager.getInstance().show(panel);
	}
	
 	private void confirmNewPlaylist() 
 	{
 		// Reads the checked entries of the top picker. A category picker opens the next level for
 		// the first checked entry only: its artist, album or first genre. A track list leaves
 		// source null and goes to the name prompt.
 		ListPage srcPage = (ListPage)pageStack.elementAt(pageStack.size() - 1);
 		Track[] tracks = selectedTracks(srcPage.getSource(), srcPage.getChecked());
 		
 		MediaSource source = null;
 		
 		MediaSource oldList = srcPage.getSource();
 		if (oldList instanceof PlaylistLibrary)
 		{
 			source = ((PlaylistLibrary)oldList).listFor(tracks);	
 		}
 		else if (oldList instanceof ArtistList)
 		{
 			source = library.artistTracks(tracks[0].artist);
 		}
 		else if (oldList instanceof AlbumList)
 		{
 			source = library.albumTracks(tracks[0].album);
  		}
 		else if (oldList instanceof GenreList)
 		{
 			source = library.genreTracks(tracks[0].getGenres()[0]);
 		}
 		
 		if (source != null)
 		{
 			String id;
 			if (source.isTrackList())
 				id = "pageHelp.chooseTracks.add";
 			else 
 				id = "pageHelp.chooseList.add";
 	 
 			ListPage nextPage = ScreenManager.getInstance().createListPage(id);
 			nextPage.setMultiSelect(source.isTrackList());
 			Track item0 = null;
 			// Each drill-down source is a TrackList, so its first track becomes the initial
 			// selection or focus of the next picker.
 			Track[] items = ((TrackList)source).tracks;
 			if (items != null && items.length > 0)
 				item0 = items[0];
 					
 			nextPage.setup(AppContext.getText("pl.ti.getFrom"), this, source, item0, backCommand, newPlaylistSelOkCommand, null);
 			if (source.isTrackList())
 				nextPage.checkAll(false);
 			else
 				nextPage.focus(((TrackList)source).tracks[0]);
 			showPage(nextPage);
 			return;
 		}
 		
  		// The chosen tracks travel as the prompt page's tag, and saveNewPlaylist reads them back
  		// once the name is confirmed.
  		showPrompt(AppContext.getText("pl.ti.enterPLname"), 
 				AppContext.getText("pl.enterPLname"), 
 				"",	backCommand, newPlaylistSaveCommand, tracks);		
 	}
 	
 	private void saveNewPlaylist() throws Exception
 	{
 		// validatePlaylistName pushes a message page only on failure, so after a true result the
 		// top is still this prompt and its tag still holds the Track array.
 		TextEditPage lastPage = (TextEditPage)pageStack.elementAt(pageStack.size() - 1);
 		String plName = lastPage.getText();
 		if (validatePlaylistName(plName, "pl.ti.enterPLname", pageStack, this))
 		{
 			lastPage = (TextEditPage)pageStack.elementAt(pageStack.size() - 1);
	 		Track tracks[] = (Track[])lastPage.tag;
			library.createPlaylist(plName, tracks);
	 		showRootList();
 		}
 	}
 	
	/**
	 * First matching branch wins, and several commands reach an early branch before any later one
	 * can see them. Every Throwable, including those from recursive calls, ends in the error
	 * message at the bottom, whose right button is homeCommand.
	 */
	public void handleCommand(Object command) throws Throwable
	{
		try {
		
		if (command == backCommand || command == deleteNoCommand || command == okCommand ||
			command == msgCancelCommand || command == msgNoCommand)
		{
			goBack();
			return;
		}
		if (command == homeCommand || command == AppCommand.HOME)
		{
			showHome();
			return;
		}

		if (command == shopCommand)
		{
			// Re-dispatches as a DownloadRequest for the default shop server, so the shop link
			// goes through the same licence check as other downloads.
			handleCommand(ShopScreen.defaultServerInfo());
			return;
		}
		
		if (command == AppCommand.ROOT_LIST)
		{
			showRootList();
			return;
		}
		
		if (command == newPlaylistCommand)
		{
			openAddTracks();
			return;
		}
		
		if (command == hideTracksCommand)
		{
			openHideTrack();
			return;
		}

		if (command == hideTracksSaveCommand)
		{
			hideTracks();
			return;
		}
		
		if (command == newPlaylistSelOkCommand)
		{
			confirmNewPlaylist();
			return;
		}
		if (command == addTracksOkCommand)
		{
			addSelectedTracks();
			return;
		} 
		if (command == newPlaylistSaveCommand)
		{
			saveNewPlaylist();
			return;
		}
		
 		if (command == renameSaveCommand)
 		{
 			renamePlaylist();
 			return;
 		}
		
 		if (command == deletePlaylistCommand)
 		{
 			confirmDeletePlaylist();
 			return;
 		}
  		if (command == deleteYesCommand)
  		{
  			deletePlaylist();
  			return;
  		}
  		 
 		if (command == renamePlaylistCommand)
 		{
 			renamePlaylistPrompt();
 			return;
 		}
 		
		if (command == AppCommand.SETTINGS)
		{
			openSettings();
			return;
		}
		
		if (command == removeTrackCommand)
		{
			removeTracksPrompt();
			return;
		}

		if (command == removeSaveCommand)
		{
			removeSelectedTracks();
			return;
		}
 		
 		if (command == deleteSaveCommand)
 		{
 			removeTracks();
 			return;
 		}
 		if (command == moveUpCommand || command == moveDownCommand)
 		{
 			moveTrack(command == moveUpCommand);
 			return;
 		}
 		if (command == deleteTrackOptionCommand || command == deleteTrackCommand) 
 		{
 			confirmDeleteTracks();
 			return;
 		}
 		if (command == addTracksCommand)
 		{	
 	 		addTracksPrompt();
 	 		return;
 		}
 		if (command == AppCommand.REPEAT_ONE)
 		{
 			setRepeatMode(2);
 			return;
 		}
 		if (command == AppCommand.REPEAT_ALL)
 		{
 			setRepeatMode(1);
 			return;
 		}
 
 		if (command == AppCommand.EXIT)
 		{
 			AppService.getInstance().exit();
 			return;
 		}

 		if (command == downloadLicenseCommand || command == purchaseLicenseCommand)
 		{
 			downloadLicense();
 			return;
 		}
 		
 		if (command == AppCommand.HELP)
 		{
 			showHelp();
 			return;
 		}
 		
 		if (command == AppCommand.PLAY_ONCE)
 		{
 			setRepeatMode(3);
 			return;
 		}
 		if (command == syncPlaylistCommand)
 		{
 			resyncLibrary(false);
 			return;
 		}
 		if (command == scanFilesCommand)
 		{
 			resyncLibrary(true);
 			return;
 		}
 		
 		if (command == trackInfoCommand)
 		{
 			showTrackInfo();
 			return;
 		}
 		
 		if (command == AppCommand.FILTERED_TRACKS)
 		{
 			showFilteredTracks();
 			return;
 		}
 		
 		if (command == AppCommand.NO_ACTION || command == AppCommand.NO_ACTION_ALT)
 		{
 			return;
 		}
 		if (command == AppCommand.RESTORE_VIEW)
 		{
 			// A popup showing the wheel page goes home; any other view lets restorePage choose
 			// between the player and the list.
 			Object current = ScreenManager.getInstance().current;
 			if (current instanceof PopupScreen && ((PopupScreen)current).content instanceof WheelPage)
 				showHome();
 			else 
 				restorePage();
 			return;
 		}
 		if (command == AppCommand.IDENTIFY)
 		{
 			identifySong();
 			return;
 		}

 		if (command == AppCommand.SHOW_LOG)
 		{
 			ScreenManager.getInstance().showMessage("Logging", AppContext.getInstance().getLog(), AppCommand.HOME, AppCommand.CLEAR_LOG, this);
 			return;
 		}

 		if (command == AppCommand.DELETE_SRL)
 		{
 			// After the SRL data is deleted, the command is re-dispatched as back to leave the
 			// page it came from.
 			Cleanup.getInstance();
 			Cleanup.deleteSrl();
 			handleCommand(backCommand);
 			return;
 		}
 		
 		if (command == msgYesCommand)
 		{
 			// msgYesCommand is the positive answer to the missing-file message from the start
 			// thread, so agreeing starts a full filesystem rescan.
 			handleCommand(scanFilesCommand);
 			return;
 		}
 		if (command == backCommandAlt)
 		{
 			applyDisplaySettings();
			goBack();
 			return;
 		}
 		
 		if (command == langCommand)
 		{
 			pendingThread = null;
 			applyLanguage();
 			return;
 		}
		
 		if (command == AppCommand.PLAY)
		{
 			// With no list, or an empty one, playback falls back to all tracks. If those are empty
 			// too, the no-tracks message is shown instead.
 			if (currentList == null || currentList.size() == 0)
 				currentList = allTracks;
 		
 			if (currentList.size() == 0)
			{
				showNoTracks();
				return;
			}
 			
 			usePlayer = true;
 			
 			// advanceTrack may pick a track or refuse one that can't be played in the background;
 			// on refusal nothing is started.
 			if (!advanceTrack(false, false, true))
				return;
			playTrack(currentTrack);
			return;
		}
		
		if (command == AppCommand.RESUME)
		{
			if (playerScreen == null)
			{
				handleCommand(AppCommand.PLAY);
				return;
			}
			
			 
			if (!advanceTrack(false, false, true))
			{
				// can't play anything
				return;
			}
			
			if (currentTrack == null)
			{
				showNoTracks();
				return;
			}
 			usePlayer = true;

			try {
				// In player state 3 the loaded player is resumed unless the track first needs its
				// download resumed or a licence fetched; in any other state openPlayback rebuilds
				// playback. PlayerException is logged rather than shown.
				if (MediaPlayerBase.getInstance().getState() == 3)
				{
					if (needsPurchase(currentTrack))
					{
						try {
							resumeDownload(currentTrack);
						} catch (Exception e) {
							AppContext.log(933, e);
						}
					}
					else if (currentTrack.needsLicense())
					{
						downloadLicenseUrl(currentTrack.getLicenseUrl());
					}
					else 
						MediaPlayerBase.getInstance().resume();
				}
				else 
					openPlayback();
			} catch (PlayerException e) {
				AppContext.log(934, e);
			}
			if (playerScreen != null)
				playerScreen.setState(1, false);
			restorePage();
			return;
		}
		
		if (command == AppCommand.PAUSE)
		{
			MediaPlayerBase.getInstance().pause();
			
			if (playerScreen != null)
			{
 				playerScreen.setState(1, true);
			}
			restorePage();
			return;
		}
		
		if (command == AppCommand.RESTART)
		{
			// The session is closed and the player released before playTrack, so openPlayback
			// builds a fresh session and player for the same track instead of reusing the paused
			// one.
			if (playbackSession != null)
				playbackSession.close();
			playbackSession = null;
			MediaPlayerBase.getInstance().release();
			playTrack(currentTrack);
			if (playerScreen != null)
 				playerScreen.setState(1, false);
			return;
		}
		
		if (command == AppCommand.STOP)
		{
			// Stop releases the player and session but keeps currentTrack, so a later RESUME or
			// PLAY finds the same track.
			if (playbackSession != null)
				playbackSession.close();
			playbackSession = null;
			MediaPlayerBase.getInstance().release();
			if (playerScreen != null)
				playerScreen.setState(4, false);
			return;
		}

		if (command == AppCommand.NEXT || command == msgOkAltCommand)
		{
			MediaPlayerBase.getInstance().release();
			// The player is released before advancing so the next track opens a new one; a manual
			// NEXT may cross songs, while end of media (msgOkAltCommand) passes acrossSongs false.
			if (advanceTrack(true, false, (command == AppCommand.NEXT)))
				playTrack(currentTrack);
		}
		else
 		if (command == AppCommand.PREVIOUS)
 		{
 			// previous item in the list
			MediaPlayerBase.getInstance().release();
 			if (advanceTrack(false, true, true))
 				playTrack(currentTrack);
			return;
 		}
 		else
 		if (command == AppCommand.DOWNLOAD)
 		{
 			// ensureLicense returns false after showing a message and storing this command, which
 			// msgOkCommand then replays.
 			if (ensureLicense(command))
 				AppService.getInstance().startTask(new DownloadRequest("btn.download", true, ShopScreen.defaultServerInfo().url));
 			return;
 		}
 		else
 		if (command instanceof DownloadRequest)
 		{
 			if (ensureLicense(command))
 				AppService.getInstance().startTask(((DownloadRequest)command));
 			return;
 		}
 		else
 		if (command == AppCommand.PLAY_ONCE)
 		{
 			currentList.setOrder(3);
 			if (!usePlayer)
 				currentPage.refresh((Track)null);
 			restorePage();
 			return;
 		}
 		else
 		if (command == AppCommand.REPEAT_ALL)
 		{
 			currentList.setOrder(1);
 			if (!usePlayer)
 				currentPage.refresh((Track)null);
 			restorePage();
 			return;
 		}
 		else
 		if (command == AppCommand.REPEAT_ONE)
 		{
 			currentList.setOrder(2);
 			if (!usePlayer)
 				currentPage.refresh((Track)null);
 			restorePage();
 			return;
 		}
 		else
 		if (command == AppCommand.FULL_SCREEN_ON)
 		{
 			TrackList.setFullScreen(true);
 			if (playerScreen != null)
 				playerScreen.setState(2, true);
			restorePage();
 			return;
 		}
 		else
 		if (command == AppCommand.FULL_SCREEN_OFF)
 		{
 			TrackList.setFullScreen(false);
 			if (playerScreen != null)
 				playerScreen.setState(2, false);
			restorePage();
 			return;
 		} 
 		else
 		if (command == AppCommand.RANDOM_ON)
 		{
 			TrackList.setRandom(true);
 			if (playerScreen != null)
 				playerScreen.setState(3, true);
			restorePage();
 			return;
 		}
 		else
 		if (command == AppCommand.RANDOM_OFF)
 		{
 			TrackList.setRandom(false);
 			if (playerScreen != null)
 				playerScreen.setState(3, false);
			restorePage();
 			return;
 		} 
 		else
 		if (command == okCommand || command == msgCancelCommand || command == msgNoCommand)
 		{
			if (usePlayer && playerScreen != null)
				showInPanel(playerScreen);
			else
				showRootList();
 			return;
 		} 
		else
 		if (command == msgOkCommand) 
 		{
 	 		// Replays the command stored by ensureLicense once and clears it; with nothing stored
 	 		// it acts as okCommand and goes back.
 	 		if (pendingCommand != null)
 	 		{
 	 			command = pendingCommand;
 	 			pendingCommand = null;
 	 		}
 	 		else
 	 			command = okCommand;
 	 		handleCommand(command);
 	 		return;
 		}
 		else
 		if (command == AppCommand.CLEAR_LOG)
 		{
 			AppContext.getInstance().clearLog();
 			showHome();
 			return;
 		}
 		else
 		{
 			// Unknown commands are only logged with their key and label; nothing on screen
 			// changes.
 			AppContext.log(936, "" + AppCommand.getKey(command) + ' ' + AppCommand.getLabel(command));
 		}
		} catch (Throwable t) {
			// Any failure while handling a command, whether thrown by a helper or by a nested
			// handleCommand, ends here with a formatted error and a home button.
			ScreenManager.getInstance().showMessage(AppContext.getText("playlist.err.title"), ErrorFormatter.format(t, 6452), 
					null, homeCommand, this);
		}
	}

	private static boolean needsPurchase(Track track)
	{
		// Same test the start thread uses to decide between resuming the download and playing.
		if (!track.isDownloaded() && AppContext.getInstance().settings.isSrlEnabled())
			return true;
		return false;
	}
	
	/**
	 * Move the current track forward or back.
	 */
	private boolean advanceTrack(boolean trackFinished, boolean prev, boolean acrossSongs)
	{
		// With no current track, the list's first track is taken. If there is still none, true is
		// returned so callers go on and show no-tracks or play nothing.
		if (currentTrack == null && currentList.size() > 0)
			currentTrack = currentList.tracks[0];
		if (currentTrack == null)
			return true;
		
		// In the background (screen not current) the move is tested before it is made. If
		// isPlayableTrack rejects the candidate, false is returned and currentTrack stays
		// unchanged. With neither flag set, a current track that isPlayableTrack rejects is
		// stepped forward, while an accepted one is kept.
		if (!isCurrent())
		{
			Track newTrack = null;
			
			if (prev)
				newTrack = currentList.previous(currentTrack, acrossSongs, true);
			else if (trackFinished || isPlayableTrack(currentTrack))
				newTrack = currentList.next(currentTrack, acrossSongs, true);
			else
				newTrack = currentTrack;
		
			if (isPlayableTrack(newTrack))
				return false;
			
			currentTrack = newTrack;
		}
		else
		{
			// On screen the move always happens. With neither flag set the track is unchanged,
			// which is how PLAY and RESUME replay the current track.
			if (trackFinished)
				currentTrack = currentList.next(currentTrack, acrossSongs, false);
			else if (prev)
				currentTrack = currentList.previous(currentTrack, acrossSongs, false);
		}
		return true;
	}
	
	/** True if the track can't be played */
	private static boolean isPlayableTrack(Track track)
	{
		// Null, unavailable, not yet downloaded, or waiting for a licence all count as "can't be
		// played" here.
		return track == null || track.isUnavailable() || !track.isDownloaded() || track.needsLicense(); 
	}

	public final void loadPlaylists() throws Exception
	{			
		// Loads the library and then makes all tracks the current list. The saved selection below
		// only replaces it when plSelList is present.
		library.load(getHelper(), getProgress(), false);
		allTracks = library.allTracks;
		currentList = allTracks;
		
		Settings settings = AppContext.getInstance().settings;
		
		// Reads back the list name written by playTrack: bracketed tags for built-in lists and
		// categories, angle brackets for user playlists.
		String listName = (String)settings.values.get("plSelList");
		if (listName == null)
			return;

		TrackList tl = null;
		
		if (listName.equals("[all]"))
			tl = library.allTracks;
		else 
		if (listName.equals("[new]"))
			tl = library.newTracks;
		else 
		if (listName.equals("[pdl]"))
			tl = library.pendingDownloads;
		else 
		if (listName.equals("[alb]"))
			tl = library.albums;
		else 
		if (listName.equals("[gnr]"))
			tl = library.genres;
		else 
		if (listName.startsWith("[artist="))
		{
			// The name runs from after the prefix up to, but not including, the closing bracket.
			// Example: "[artist=Foo]" gives substring(8, 11), which is "Foo".
			String artist = listName.substring("[artist=".length(), listName.length() - 1);
			tl = library.artistTracks(artist);
		}
		else 
		if (listName.startsWith("[album="))
		{
			String album = listName.substring("[album=".length(), listName.length() - 1);
			tl = library.albumTracks(album);
		}
		else 
		if (listName.startsWith("[genre="))
		{
			String genre = listName.substring("[genre=".length(), listName.length() - 1);
			tl = library.genreTracks(genre);
		}
		else 
		if (listName.charAt(0) == '<')
		{
			String plName = listName.substring(1, listName.length() - 1);
			tl = library.findPlaylist(plName);
		}
		
		// A saved list that no longer resolves falls back to all tracks rather than leaving
		// currentList null.
		if (tl == null)
			tl = library.allTracks;
		
		// move current track to the new position (later)
		String trackLoc = (String)settings.values.get("plSelSong");
		if (trackLoc != null)
		{
			// The saved track is looked up by path inside the restored list only; when it is
			// missing, currentTrack keeps its earlier value.
			Track plTrack = tl.findByPath(trackLoc);
			if (plTrack != null)
				currentTrack = plTrack;
		}
			
		currentList = tl;
	}
	
	private static void openShop()
	{
		// An open info page is deactivated and closed before the shop download starts.
		Object currentPage = ScreenManager.getInstance().current;
		if (currentPage instanceof InfoPage)
		{
			((InfoPage)currentPage).setActive(false);
			((InfoPage)currentPage).close();
		}
		
		String shopURL = PlaylistLibrary.shopUrl;
		char separator = '?';
		// A shop URL that already has a query string gets "&VER=" appended, and one without gets
		// "?VER=", followed by the app version.
		if (shopURL.indexOf(separator) != -1)
			separator = '&';
			
		shopURL = shopURL + separator + "VER=" + VersionInfo.getVersion();
		
		DataTask.setTitle(shopURL);
		DataTask.setTitle(shopURL);
		DownloadRequest request = new DownloadRequest("pl.shopLink", true, shopURL);
		AppService.getInstance().startTask(request);
	}

	/**
	 * Track was selected from a list
	 */
	public final void onTrackSelected(ListPage page, Track selectedTrack)
	{
		MediaSource tl, source;
		String helpId = null;
		source = page.getSource();
		// Records the pick on the source, so the list can focus it again when it is shown later.
		source.selected = selectedTrack;
		
		// A root-list entry that resolves to type 12 acts as the shop link. It opens only if
		// storage can find a volume for the configured download level; otherwise a
		// not-enough-memory message is pushed so back returns here.
		if (source.type == 5 && 
				library.resolve(selectedTrack).type == 12)
		{
			long level = Settings.getDownloadLevel();
			if (AppContext.getInstance().getStorage().findVolume(level, 1) == null)
			{
				ScreenManager mgr = ScreenManager.getInstance();
				mgr.showMessage(AppContext.getText("nem.title"), AppContext.getText("nem.jmp.download"), backCommand, null, this);
				pageStack.addElement(mgr.current);
			}
			else
				openShop();
			return;
		}
		
		tl = null;
		
		// These types are track lists themselves, so choosing an entry plays it; the other types
		// open a further page.
		switch (source.type)
		{
		case 1:
		case 2:
		case 4:
		case 6:
		case 7:
		case 9:
		case 11:
		case 13:
				tl = source;
				break;
				
		case 8:
			tl = library.albumTracks(selectedTrack.album);
			helpId = "pageHelp.albumTracks";
			break;

		case 3:
			tl = library.artistTracks(selectedTrack.artist);
			helpId = "pageHelp.artistTracks";
			break;

		case 5:
			tl = library.resolve(selectedTrack);
			
			// The root list's entries resolve to the list they stand for, and the help id follows
			// that list's type; unknown types get no help id.
			switch (tl.type)
			{
			case 1:
				helpId = "pageHelp.allTracks";
				break;
				
			case 2:
				helpId = "pageHelp.playList";
				break;
				
			case 3:
				helpId = "pageHelp.artistNames";
				break;
				
			case 4:
				helpId = "pageHelp.artistTracks";
				break;
				
			case 6:
				helpId = "pageHelp.newTracks";
				break;

			case 7:
				helpId = "pageHelp.pendingDownloads";
				break;
				
			case 8:
				helpId = "pageHelp.albums";
				break;

			case 9:
				helpId = "pageHelp.albumTracks";
				break;

			case 10:
				helpId = "pageHelp.genres";
				break;
				
			case 11:
				helpId = "pageHelp.genreTracks";
				break;

			case 13:
				helpId = "pageHelp.filteredTracks";
				break;

			default:
				helpId = null;
				break;
			}
			break;
			
		case 10:
			tl = library.genreTracks(selectedTrack.getGenres()[0]);
			helpId = "pageHelp.genreTracks";
			break;

		default:
			break;
		}

		// Reference equality marks the direct-play case: the list is the page's own source.
		if (tl == source)
		{
			currentList = (TrackList)source;
			this.currentPage = page;
			// Re-picking the track that is already current skips stopPlayback, so openPlayback can
			// reuse its session and the loaded player.
			if (selectedTrack != currentTrack) 
				stopPlayback();
			playTrack(selectedTrack);
			return;
		}

		// Drilling down builds a new page titled by the picked entry and pushes it through
		// showPage, so back returns to this page.
		ListPage nextPage = ScreenManager.getInstance().createListPage(helpId);
		nextPage.setup(selectedTrack.getTitle(), this, tl, tl.selected, 
				backCommand, null, null);
		showPage(nextPage);
	}

	/**
	 * Starts playback on a background thread and records the selection in settings. If a start is
	 * already running, no second thread starts, but the list name and path below are still
	 * written, so the saved state follows the latest request.
	 */
	public final void playTrack(Track track)
	{
		if (track == null)
			return;

		if (startThread == null)
		{
			usePlayer = true;
			startThread = new Thread(new Runnable()
			{
				private Track queued = null;
				
				public void run()
				{
					// Progress marker for the catch below; it is logged as one character so the
					// log shows how far the start got.
					int step = 65;
					ScreenManager screenManager = ScreenManager.getInstance();
					
					try
					{
						currentTrack = queued;
						
						// resume the download of a track that isn't complete yet
						step = 66;
						
						// An undownloaded track with SRL enabled resumes its download instead of
						// playing. startThread is cleared before each early return so the next
						// request can start.
						if (!currentTrack.isDownloaded() && AppContext.getInstance().settings.isSrlEnabled())
						{
							step = 67;
							resumeDownload(currentTrack);
							startThread = null;
							return;
						}						
						
						if (currentTrack.needsLicense())
						{
							step = 99;
							downloadLicenseUrl(currentTrack.getLicenseUrl());
							startThread = null;
							return;
						}						
						
						try
						{
						// Unless the player reports state 2 or 3, the old playback is torn down
						// here. In those two states the loaded player is kept, and openPlayback
						// reuses it the same way.
						step = 68;
						// stop current track
						if (MediaPlayerBase.getInstance().getState() != 2 &&
								MediaPlayerBase.getInstance().getState() != 3)
						{
							step = 69;
							stopPlayback();
						}
					
						playerScreen = getPlayerScreen();
						
						step = 70;
						// The player screen is shown and pushed only when it is not already on
						// screen; pushPage also avoids a second entry for it on the stack.
						if (usePlayer && screenManager.current != playerScreen.view)
						{
							step = 71;
							showInPanel(playerScreen);
 							pushPage(playerScreen);
						}
						
						step = 72;
						showPlaybackInfo(null);
						
						step = 73;
						// After an earlier error set usePlayer false, the list page takes the
						// place of the player and is refreshed to show the current track.
						if (!usePlayer && screenManager.current == playerScreen)
						{
							if (screenManager.current != currentPage)
								showInPanel(currentPage);

							step = 74;
							currentPage.refresh(currentTrack);
							pushPage(currentPage);
						}
						step = 75;
						
						try
						{
							step = 76;
							// Waits at most 2000 ms, in 100 ms steps, for the screen manager to
							// finish its work before opening the player.
							long giveUp = System.currentTimeMillis() + 2000;
							while (screenManager.isBusy() && System.currentTimeMillis() < giveUp)
							{
								Thread.sleep(100);
							}
							openPlayback();
						}
						catch (PlayerException e)
						{
							// The failed session is closed and dropped here, then the exception is
							// rethrown to the handler below, which decides between showing a
							// message and skipping to the next track.
							AppContext.log(930, e);
							
							// open failed, drop the session
							if (playbackSession != null)
								playbackSession.close();
							playbackSession = null;
							
							throw e;
						}
						
						step = 77;
						if (currentPage != null)
							currentPage.markPlaying(currentTrack);
						} catch (PlayerException e) {
							boolean licensed = false;
							try {
								Cleanup.getInstance().checkLicense();
								licensed = true;
							} catch (PlayerException e1) {
								// just assume we're not licensed
							}
							if (licensed)
							{
								// With a valid licence, error code 11 hands over to
								// AppService.recover and ends this attempt; any other code marks
								// the track invalid.
								if (e.code == 11)
								{
									startThread = null;
									AppService.getInstance().recover(null);
									return;
								}
								currentTrack.invalidate();
							}
							
							// When the screen is current and not in autoplay, the user gets a
							// message. Otherwise NEXT is posted so playback moves on without
							// stopping.
							if (!screenManager.isAutoPlay() && isCurrent())
							{
								boolean exists = false;
								try {
									exists = AppContext.getInstance().getFile(currentTrack.path).exists();
								} catch (Exception e2) {
								}
								
								// A missing file gets a No/Yes question whose yes (msgYesCommand)
								// triggers a rescan; a file that is present gets a plain error
								// message.
								if (!exists)
								{
									screenManager.showMessage(AppContext.getText("playlist.err.title"), 
											AppContext.getText("playlist.err.noFile"), msgNoCommand, msgYesCommand, PlaylistScreen.this);
				
								}
								else
								{
									String content = null;
									// Without a licence, the radio-specific text replaces the
									// generic error, if the language defines it.
									if (!licensed && AppContext.hasText("err.DrmNeedsRadio"))
									{
										content = AppContext.getText("err.DrmNeedsRadio");
									}
									
									if (content == null)
										content = errorMessage(e);
									
									screenManager.showMessage(AppContext.getText("playlist.err.title"), 
											content, 
											null, okCommand, PlaylistScreen.this);
								}
								if (currentPage != null)
									currentPage.refresh(currentTrack);
								// Keeps the list in front after an error, so restorePage and later
								// starts no longer push the player screen.
								usePlayer = false;
							}
							else
							{
								startThread = null;
								
								// move to the next track
								PlaylistScreen.this.post(AppCommand.NEXT);
							}
						}
					}
					catch (Throwable e)
					{
						AppContext.log(931, e, 
								" " + (char)step); 
						// Unexpected failures skip to the next track in autoplay, so an unattended
						// run keeps going; otherwise the error is shown with an OK button.
						if (screenManager.isAutoPlay())
						{
							startThread = null;
							
							// move to the next track
							PlaylistScreen.this.post(AppCommand.NEXT);
						}
						else
						{		
							screenManager.showMessage(AppContext.getText("playlist.err.title"), 
								AppContext.getText("playlist.err.player") + ' ' + e, 
								null, okCommand, PlaylistScreen.this);
						}
					}
					startThread = null;
				}
				
				{
					// The track parameter is not final, so this initializer copies it into the
					// anonymous Runnable for use in run().
					this.queued = track;
				}
			});
			startThread.start();
		}

		// Writes the selection on the calling thread, separate from the start thread, so
		// loadPlaylists can restore it once settings are saved.
		Settings settings = AppContext.getInstance().settings;
		
		Hashtable newState = settings.values;
		
		if (currentList instanceof MediaSource)
		{
			MediaSource source = currentList;
			String listName;
			// Encodes the list in the form loadPlaylists parses. Example: an artist list named "X"
			// is stored as "[artist=X]". Types 1 and 13 both save as "[all]". Any other type
			// returns at once, so neither plSelList nor plSelSong is updated.
			switch (source.type)
			{
			case 1:
			case 13:
				listName = "[all]";
				break;
			
			case 2:
				listName = '<' + source.getName() + '>';
				break;
				
			case 4:
				listName = "[artist=" + source.getName() + ']';
				break;
	
			case 6:
				listName = "[new]";
				break;
				
			case 7:
				listName = "[pdl]";
				break;

			case 8:
				listName = "[alb]";
				break;
	
			case 9:
				// Album lists are stored by the key built from this track's artist and album,
				// which loadPlaylists passes back to albumTracks.
				String generatedName = AlbumList.albumKey(track.artist, track.album);
				listName = "[album=" + generatedName + ']';
				break;
	
			case 10:
				listName = "[gnr]";
				break;
			
			case 11:
				listName = "[genre=" + source.getName() + ']';
				break;
			
			default:
				return;
			}
			
			newState.put("plSelList", listName);
		}
		
		newState.put("plSelSong", track.path);
	}

	public static void saveSettings()
	{
		try {
			// Save failures are only logged, so deactivate always gets past this step.
			AppContext.getInstance().settings.save();
		} catch (Exception e) {
			AppContext.log(7534262, e);
		}
	}
	
	/**
	 * Build an array of selected tracks from a boolean array
	 */
	private static Track[] selectedTracks(MediaSource src, boolean[] mask)
	{
		Vector result = new Vector();
		Track[] all = ((TrackList)src).tracks;
		// mask[j] belongs to tracks[j], so the mask must have an entry for each track. Checked
		// tracks keep their list order, and no checks give an empty array.
		for (int j = 0; j < all.length; j++)
		{
			if (mask[j])
				result.addElement(all[j]);
		}
		Track[] tracks = new Track[result.size()];
		result.copyInto(tracks);
		return tracks;
	}
	
	public final PlayerScreen getPlayerScreen()
	{
		// Created once and reused until deactivate or applyLanguage disposes it.
		if (playerScreen == null)
			playerScreen = ScreenManager.getInstance().createPlayerScreen(backCommand, this);
		return playerScreen;
	}
	
	/**
	 * Commands offered for a list page and its selected track
	 */
	public final Object[] getCommands(ListPage page, MediaSource source, Track track)
	{
		Vector commands = new Vector();
		int type = source.type;
		// A null selection gets kind -1, which matches none of the kind tests below.
		int kind = track != null ? track.kind : -1;
		// A filtered page gets back as its first command. Multi-select pages offer only the
		// confirm button, and every other page builds the full menu below in a fixed order.
		if (page.getFilter() != null && page.getFilter().length() > 0)
			commands.addElement(backCommand);
		if (page.isMultiSelect())
			commands.addElement(newPlaylistSelOkCommand);
		else
		{
			ScreenManager screenManager = ScreenManager.getInstance();
			commands.addElement(newPlaylistCommand);
			// Kind 2 entries are playlists and can be renamed; further down they can also be
			// deleted, while kind 0 tracks get info and delete.
			if (kind == 2)
				commands.addElement(renamePlaylistCommand);
			// Playlists (type 2) can take more tracks and be reordered. Move up needs a track
			// above, and move down needs one below. Example: with 5 tracks, index 0 offers only
			// move down and index 4 only move up.
			if (type == 2)
			{
				commands.addElement(addTracksCommand);
				if (page.getSelectedIndex() > 0)
					commands.addElement(moveUpCommand);
				int count = page.getSource().size();
				if (page.getSelectedIndex() < count - 1 && count != 0)
					commands.addElement(moveDownCommand);
			}
			// Order modes are offered on the all, new, pending and filtered lists; the filtered
			// list (13) does not get play-once.
			if (type == 1 || type == 6 || type == 7 || type == 13)
			{
				commands.addElement(AppCommand.REPEAT_ONE);
				commands.addElement(AppCommand.REPEAT_ALL);
				if (type != 13)
					commands.addElement(AppCommand.PLAY_ONCE);
			}
			if (kind == 0)
			{
				commands.addElement(trackInfoCommand);
				commands.addElement(deleteTrackOptionCommand);
			}
			// A selected playlist can be deleted; a track inside a playlist can only be removed
			// from it, which leaves the track in the library.
			if (track != null && track.kind == 2)
				commands.addElement(deletePlaylistCommand);
			else if (type == 2 && track != null && track.kind == 0)
				commands.addElement(removeTrackCommand);
			if (type == 5 || type == 1)
				commands.addElement(scanFilesCommand);
			// Without a home screen, the root list also carries the menu items a home screen would
			// otherwise hold: filtered tracks, settings, log and SRL deletion.
			if (!screenManager.hasHomeScreen && type == 5)
			{
				commands.addElement(AppCommand.FILTERED_TRACKS);
				commands.addElement(AppCommand.SETTINGS);
				AppContext context = AppContext.getInstance();
				if (AppContext.isLoggingEnabled())
					commands.addElement(AppCommand.SHOW_LOG);
				Cleanup.getInstance();
				// SRL deletion appears only when SRL data exists and both the showDeleteSRL and
				// subscription settings are on.
				if (Cleanup.hasSrl() && context.settings.getBoolean("showDeleteSRL", false)
						&& context.settings.getBoolean("subscription", false))
					commands.addElement(AppCommand.DELETE_SRL);
			}
			if (showHideTrack && type == 5)
				commands.addElement(hideTracksCommand);
			if (screenManager.hasHomeScreen)
				commands.addElement(homeCommand);
			commands.addElement(shopCommand);
			Object identify = getIdentifyCommand();
			if (identify != null)
				commands.addElement(identify);
			// Help is offered only when the language file has text for the page's help id.
			if (AppContext.hasText(page.getHelpId()))
				commands.addElement(AppCommand.HELP);
		}
		Object[] result = new Object[commands.size()];
		commands.copyInto(result);
		return result;
	}
	
	public static Object getIdentifyCommand()
	{
		// Identify is offered only when its server setting is present.
		if (AppContext.getInstance().settings.getValue("server.shazam") != null)
			return AppCommand.IDENTIFY;
		return null;
	}
	
	private boolean ensureLicense(Object command)
	{
		// Returns true when the licence check passes or fails with code 12. For any other failure,
		// the command is stored so the OK button of the message can replay it through
		// msgOkCommand, and false is returned.
		try {
			Cleanup.getInstance().checkLicense();
			return true;
		} catch (PlayerException e) {
			if (e.code == 12)
				return true;

			pendingCommand = command;
 			
 			boolean freeRadio = (e.code == 12) &&
 				AppContext.hasText("err.shoppingNeedsRadio");
 
 			String errText  = null;
 			if (freeRadio)
 				errText = AppContext.getText("err.shoppingNeedsRadio");
 			if (errText == null)
 				errText = errorMessage(e);
 			
 			// Cancel goes back through msgCancelCommand, and pendingCommand stays set until the
 			// next OK.
 			ScreenManager.getInstance().showMessage(AppContext.getText("playlist.err.title"), 
 					errText, 
 					msgOkCommand, msgCancelCommand, PlaylistScreen.this);

 			return false;
		}
	}
	
	/**
	 * Tell the user that there are no tracks
	 */
	public final void showNoTracks()
	{
 		showMessage("noTracks.title");
	}
	 
	public void showMessage(String titleId)
	{
 		// Shows nothing unless this screen is current. With a home screen the message offers home;
 		// without one it offers download instead.
 		if (!isCurrent())
 			return;
 		
		ScreenManager screenManager = ScreenManager.getInstance();
		AppCommand leftCmd = null;
		if (screenManager.hasHomeScreen)
			leftCmd = AppCommand.HOME;
		AppCommand rightCmd = null;
		if (leftCmd == null)
			rightCmd = AppCommand.DOWNLOAD;

 		screenManager.showMessage(AppContext.getText(titleId), 
				AppContext.getText("err.noTracks"), 
				leftCmd, rightCmd, this);
	}
	
	public ProgressTask getProgress()
	{
		return null;
	}

	/**
	 * Open the current track in the player
	 */
	public final void openPlayback() throws PlayerException
	{
		// Reuses the session while it belongs to currentTrack. Otherwise a non-DRM track gets a
		// TrialPlaybackSession and a DRM track a LicensedItem. The loading flag is cleared in
		// finally on every path, and a failed open closes and drops the session before rethrowing.
		ImageScaler art = null;

		try {
 			playerScreen.setLoading(true);
 			
			if (playbackSession == null || playbackSession.track != currentTrack)
			{
				if (!currentTrack.isDrm())
					playbackSession = new TrialPlaybackSession(currentTrack);
				else
					playbackSession = new LicensedItem(currentTrack);
			}

			// The track's stored duration goes to the player as a fallback, and its stored offset
			// is used as the start position for the open.
			MediaPlayerBase.getInstance().fallbackDuration = playbackSession.track.duration; 
			
			int offset = playbackSession.track.offset;
			// In player states 2 and 3 the loaded player is kept and only the cover art is
			// prepared; any other state releases the player and builds a new one from the track
			// locator.
			if (MediaPlayerBase.getInstance().getState() != 2 &&
					MediaPlayerBase.getInstance().getState() != 3)
			{
				MediaPlayerBase.getInstance().release();
				String locator = currentTrack.locator; 
				// The registry may map the locator to another one; when it returns null, the
				// original locator is used.
				String resolved = PlayerRegistry.getInstance().resolve(locator);
				if (resolved == null)
					resolved = locator;
				art = createPlayback(playbackSession, resolved, offset);
				ImageScaler.prepare(art);
			}
			else
			{
				art = ImageScaler.prepare(playbackSession.track.path);
			} 
			playerScreen.ready();
		} 
		catch (PlayerException e)
		{
			// open failed, drop the session
			if (playbackSession != null)
				playbackSession.close();
			playbackSession = null;
			throw e;
		} 
		finally
		{
			playerScreen.setLoading(false);
		}
		
		// Playback info is updated only after a successful open, since a failure has already been
		// rethrown from the catch.
		showPlaybackInfo(art);
	}

	/**
	 * Build a player for 'url'
	 */
	private ImageScaler createPlayback(PlaybackSession pb, String url, int offset) throws PlayerException
	{
		ImageScaler art = null;

		MediaPlayerBase player = MediaPlayerBase.getInstance(); 
		// Encrypted sessions, and a player that is not looping, open through the session with the
		// track file. Otherwise the player opens the path directly, and the art comes from the
		// track.
		if (!player.isLooping || pb.isEncrypted())
		{
			art = pb.open(AppContext.getInstance().getFile(pb.track.path), url, this, offset, pb.track.path);
		}
		else 
		{
			art = pb.track.getArt();
			player.open(pb.track.path, url, PlaylistScreen.this, offset);
		}
		return art;
	}
	
	public DownloadHelper getHelper()
	{
		if (helper == null)
			helper = new DownloadHelper(PlayerRegistry.getInstance().config);
		return helper;
	}
	
	public final void showPlaybackInfo(ImageScaler art) throws PlayerException
	{
		// Chooses the left button, info text and preview length from the licence state. Example: a
		// count-limited item with 0 of 5 plays left gets the download-licence button, error mode
		// and its preview seconds; with 3 of 5 left, the purchase command is added and the left
		// button stays empty.
		if (playerScreen == null)
			return;

		String infoText = null;
		AppCommand leftCmd = null;
		boolean showPurchase = false;
		boolean errorMode = false;
		int previewSecs = 0;
		
		if (playbackSession instanceof LicensedItem && currentTrack != null)
		{
			LicensedItem item = (LicensedItem)playbackSession;
			boolean superDist = AppContext.getInstance().settings.getBoolean("superdistribution", false);
			// Superdistribution is treated as such only when the item is superdistributed and the
			// superdistribution setting is on; the item then plays as a preview with a
			// download-licence button.
			if (item.superdistributed && superDist)
			{
				leftCmd = downloadLicenseCommand;
				errorMode = true;
				infoText = AppContext.getText("msg.superdistributed");
				previewSecs = item.previewSeconds;
			}
			else
			if (item.hasPlayCount())
			{
				boolean canPlay = item.remainingPlays > 0;
				leftCmd = (canPlay ? null : downloadLicenseCommand);
				showPurchase = canPlay;
				if (!canPlay)
				{
					errorMode = true;
					previewSecs = item.previewSeconds;
				}
				
				String rem = String.valueOf(item.remainingPlays);
				String total = String.valueOf(item.totalPlays);
				String remPlays = AppContext.getText("lt.remainingPlays");
				// The remaining-plays label is followed by the count text filled with the
				// remaining and total plays.
				infoText = remPlays + AppContext.getText("lt.remainingPlays.cnt", new String[] {rem, total});
			}
		}
 		// Purchase is added only while plays remain and is removed otherwise, so it never stays
 		// from an earlier track.
 		if (showPurchase)
 			playerScreen.addCommand(purchaseLicenseCommand);
 		else
 			playerScreen.removeCommand(purchaseLicenseCommand); 			
		
		playerScreen.setLeftCommand(leftCmd);
		playerScreen.show(currentTrack, infoText, art, this, errorMode);
		playerScreen.setPreview(previewSecs);
	}

	/**
	 * Download a new license for the selected player-item
	 */
	private void downloadLicense()
	{
		// Releases the player, then treats the session as a LicensedItem; this command is offered
		// only from showPlaybackInfo for such items. Superdistributed or count-limited items fetch
		// from their licence URL, and others ask AppService for a renewal.
		MediaPlayerBase.getInstance().release();
		
		LicensedItem licItem = (LicensedItem)playbackSession;
		if (licItem.superdistributed || licItem.hasPlayCount())
			downloadLicenseUrl(licItem.licenseUrl);
		else
		{
			// Request license renewal.
			AppService.getInstance().renewLicense();
		}
	}
	
	/**
	 * Download the license from licenseUrl
	 * 
	 * licenseUrl may be null
	 */
	private void downloadLicenseUrl(String licenseUrl)
	{
		// Without a licence URL, an error message is shown whose right button is a download
		// request for the default shop server, so the user can still go to the store.
		if (licenseUrl == null)
		{
			// no license URL was provided. Just show the error message to the user.
			DownloadRequest request = new DownloadRequest("btn.download", true, ShopScreen.defaultServerInfo().url);
			ScreenManager mgr = ScreenManager.getInstance();
			String title = AppContext.getText("lic.title");
			String text = AppContext.getText("msg.err.downloadLicense");
			mgr.showMessage(title, text, backCommand, request, this);
			return;
		}
		
		DataTask.setTitle(licenseUrl);
		DownloadRequest request = new DownloadRequest("btn.download", true, licenseUrl);
		// Marked external before the task starts, unlike the shop and download requests elsewhere
		// in this screen.
		request.external = true;
		AppService.getInstance().startTask(request);		
	}
	
	private void setRepeatMode(int command)
	{
		// Orders toggle. Choosing the mode a list already has resets its order, except play-once
		// (3), which is always set again. Example: the list is in mode 1 and REPEAT_ALL (1) is
		// chosen, so the order is reset.
		ListPage nextPage = (ListPage)pageStack.elementAt(pageStack.size() - 1);
		MediaSource list = nextPage.getCurrentList();
		Track currentTrack = nextPage.getSelected();
		
		if (command == list.order && command != 3)
			list.resetOrder();
		else
		{
			list.setOrder(command);
			list.order = command;
		}
 		nextPage.refresh(currentTrack);
 		showInPanel(nextPage);
	}

	private void showHelp()
	{
		// Finds the panel the help belongs to. A popup is unwrapped to its content, and an
		// unsupported view is logged and sends the user home.
		ScreenManager screenMgr = ScreenManager.getInstance();
		
		Object panel = screenMgr.current;
		
		if (panel instanceof SettingsPage)
			panel = (SettingsPage)panel;
		else if (panel instanceof PopupScreen)
		{
			panel = ((PopupScreen)panel).content;
			// When the player popup is shown with an empty stack, it is pushed first, so leaving
			// the help returns to the player.
			if (pageStack.size() == 0 && panel instanceof PlayerScreen)
				pageStack.addElement(panel);
		}
		else
		{
			AppContext.log(982374);
			showHome();
			return;
		}
		
		String pageSet = null;
		if (panel instanceof InfoPage)
			pageSet = ((InfoPage)panel).helpId;
		else if (panel instanceof WheelPage)
			pageSet = "pageHelp.wheelPage";
		else if (panel instanceof PlayerScreen)
			pageSet = "pageHelp.player";
		
		screenMgr.showMessage(AppContext.getText("pageHelp.title"), AppContext.getText("" + pageSet), backCommand, null, this);
		// The help message is pushed, so back pops it and shows the panel below.
		pageStack.addElement(screenMgr.current);
	}

	private void pushPage(Object page)
	{
		// Pushes only when the page is not already on top, so repeated starts don't stack the same
		// player screen.
		if (pageStack.size() == 0 || pageStack.elementAt(pageStack.size() - 1) != page)
			pageStack.addElement(page);
	}
	
	private void resumeDownload(Track track) throws Exception
	{
		DownloadSource source = ErrorFormatter.openSource(track.path, SkipInputStream.isEnabled());
		// Space needed is the bytes still missing plus a 200000-byte margin; without appending to
		// files, the full size is added for the rewritten copy. Example: size 5,000,000 with
		// 3,000,000 downloaded needs 2,200,000 bytes, or 7,200,000 without appending.
		int level = (source.getSize() - track.getDownloadedSize()) + 200000;

		if (!AppContext.getInstance().canAppendFiles() || 
				!AppContext.getInstance().settings.getBoolean("resumeDLoadByFileAppending", true)) 
		{
			level += source.getSize();
		}
		
		if (AppContext.getInstance().getStorage().findVolume(level, 1) == null)
		{
			// With no volume large enough, the current track is cleared and a not-enough-memory
			// message is pushed, so back returns to the list.
			currentTrack = null;
			ScreenManager mgr = ScreenManager.getInstance();
			mgr.showMessage(AppContext.getText("nem.title"), AppContext.getText("nem.resume"), backCommand, null, this);
			pageStack.addElement(mgr.current);
			return;
		}
		
		// Starts the resume task on the source opened above, together with the track's path.
		AppService.getInstance().startTask(new ResumeDownloadRequest(source, track.path));
	}
	
	public final void activate()
	{
		// Setting instance first makes isCurrent true for this screen, so the messages and pages
		// below can draw.
		instance = this;
		ScreenManager screenManager = ScreenManager.getInstance();
		// Progress marker appended to the error message in the catch, showing which startup step
		// failed.
		int step = 65;
		try {
			// Loads the library only the first time, or while it holds no tracks. quietStart
			// suppresses the starting message once and is then cleared.
			if (allTracks == null || allTracks.size() == 0) 
			{
				if (AppService.quietStart)
					AppService.quietStart = false;
				else
					screenManager.showMessage(AppContext.getText("jukebox.title"), AppContext.getText("jukebox.starting"), 
						null, null, (CommandListener)null);
				step = 66;
				loadPlaylists();
				step = 67;
			}
			
			step = 49;
			boolean displaySubMsg = false;
			// renewChecked is static, so the auto-renew check runs at most once per process and
			// only when subscrAutoRenew is on.
			if (renewChecked)
			{
				if (AppContext.getInstance().settings.getBoolean("subscrAutoRenew", false))
				{
					renewChecked = false;
					
					Cleanup.getInstance();
					
					Hashtable licenseRoot = null;
					if ((licenseRoot = Cleanup.getLicenseInfo()) != null)
					{
						try {
							long endDate = Long.parseLong((String)licenseRoot.get("license.enddate.plain"));
							long grace = Long.parseLong((String)licenseRoot.get("license.graceperiod"));
							long now = System.currentTimeMillis(); 
							// The grace message is shown when the licence has ended but the grace
							// period has not. Example: end date E with grace G is flagged when E
							// <= now < E + G. Unparsable values leave it off.
							if (now >= endDate && now < (endDate + grace))
								displaySubMsg = true;
						} 
						catch (Exception e) {}
					}
				}
			}
			
			boolean playIntent = false;
			// The launch mode is read once per process and skipped while the grace message is
			// pending. For each launch value the prefixed property name is tried first, then the
			// plain one.
			if (launchModeChecked && !displaySubMsg)
			{
				launchModeChecked = false;
				String mode = System.getProperty("telus.mod.launch_mode");
				if (mode == null)
					mode = System.getProperty("LAUNCH_MODE");
				if (mode != null && mode.equals("myplaylist"))
					playIntent = true;
			}

			step = 68;
			if (currentList.size() == 0)
			{
				// While AppService is busy, the current screen is left in place unless the grace
				// message must be shown.
				if (displaySubMsg || !AppService.getInstance().isBusy())
				{
					if (screenManager.hasHomeScreen)
					{
						step = 69;
						// there are no tracks, show the home screen
						showHome();
					}
					else
					{
						step = 70;
						showNoTracks();
					}
				}
			}
			else
			{
				if (screenManager.hasHomeScreen)
				{
					step = 73;
					if (displaySubMsg || !AppService.getInstance().isBusy())
						showHome();

					// With a home screen the list is not opened, so the first track is preset for
					// autoplay and later PLAY.
					if (currentTrack == null && currentList.size() > 0)
						currentTrack = currentList.tracks[0];
				}
				else
				{
					step = 74;
					showRootList();
				}
			}
	
			step = 75;
			// The grace-period download starts with reason "ingrace" and returns before any
			// launch-intent playback.
			if (displaySubMsg)
			{
				DownloadRequest req = new DownloadRequest("btn.download", true, ShopScreen.defaultServerInfo().url);
				req.reason = "ingrace";
				AppService.getInstance().startTask(req);
				return;
			}
			else if (playIntent)
			{	
				String pathname = System.getProperty("telus.mod.selected_song_path");
				if (pathname == null)
					pathname = System.getProperty("SELECTED_SONG_PATH");
				if (pathname != null && pathname.length() > 0)
				{
					if (pathname.startsWith("file:/"))
						pathname = pathname.substring("file:/".length());
					else if (!pathname.startsWith("//"))
						pathname = "//" + pathname;
						
					// A playlist file plays that playlist from the launch index; any other path is
					// looked up among all tracks.
					if (EditableList.isPlaylistFile(pathname))
					{
						TrackList list = library.playlistForFile(pathname);
						if (list != null)
						{
							Track[] tracks = list.tracks;
							if (tracks.length > 0)
							{
								String sTrackIndex = System.getProperty("telus.mod.launch_index");
								if (sTrackIndex == null)
									sTrackIndex = System.getProperty("LAUNCH_INDEX");
								int trackIndex = 0;
								if (sTrackIndex != null)
								{
									try { 
										trackIndex = Integer.parseInt(sTrackIndex);
										// An index out of range, or one that doesn't parse, falls
										// back to the first track, because trackIndex starts at 0
										// and parseInt throws before assigning it.
										if (trackIndex < 0 || trackIndex >= tracks.length)
											trackIndex = 0;
									} catch (Exception e) {
										AppContext.log(466324642, e);
									}
								}
								Track track = tracks[trackIndex];
								playIntent = true;
								currentList = list;
								currentTrack = track;
							}
						}
					}
					else
					{
						TrackList list = library.allTracks;
						Track track = list.findByPath(pathname);
						if (track != null)
						{
							playIntent = true;
							currentList = list;
							currentTrack = track;
						}
					}
				}
			}
			// Plays automatically only after a launch intent or in autoplay mode, and only with a
			// track chosen.
			if ((playIntent || screenManager.isAutoPlay()) && currentTrack != null)
				playTrack(currentTrack);
		}
		catch (Throwable e)
		{
			// The error shows the failed step after a '-'. EXIT is always offered; OK is offered
			// only when a current list exists to go back to.
			screenManager.showMessage(AppContext.getText("playlist.err.title"), 
				ErrorFormatter.format(e, 932) + '-' + (char)step,
				AppCommand.EXIT, 
				currentList != null ?
				okCommand : null, this);
			
			AppContext.log(932, e);
		}
	}

	public final void post(Object command)
	{
		// Posts without waiting, so the command is dropped while another command is still running.
		postCommandAsync(command, false);
	}
	
	/**
	 * Process {@param command} on a worker thread, one command at a time via 'pendingThread'.
	 * If another command is running, the new one is dropped unless 'wait' is set, in which
	 * case it runs after the running one has finished.
	 */
	public final void postCommandAsync(final Object command, final boolean wait)
	{
		// The busy check, the mustWait decision and the claim of pendingThread happen under lock.
		// A waiting worker starts unclaimed and claims the slot itself in its loop.
		synchronized (lock)
		{
			if (pendingThread != null)
			{
				if (!wait)
					return;
			}
			
			final boolean mustWait = (pendingThread != null);
			Thread worker = new Thread() {
		
				private boolean waitFirst = false;
				private Object pending = null;
			
				public final void run()
				{
					// Loops until the slot is free. Each pass either claims the idle slot under
					// lock, or joins the current owner and tries again, so several waiters may run
					// in any order but only one at a time.
					while (waitFirst)
					{
						Thread myThread = null;
						
						synchronized (lock)
						{
							myThread = pendingThread;
							if (pendingThread == null)
							{
								// it became idle, so we can leave the wait loop
								pendingThread = this;
								break;
							}
						}
						try {
 							// wait for the running command to finish
							myThread.join();
						} catch (Exception e) {
							// If the join is interrupted, the slot is cleared so this worker can
							// claim it on the next pass.
							pendingThread = null;
						}
					}
					
					try {
						handleCommand(pending);
					} catch (Throwable e) {
						AppContext.log(937, e, AppCommand.getKey(pending) + " " + AppCommand.getLabel(pending));
					}
					// The slot is freed under lock even after a failed command, so later posts are
					// not blocked for good.
					synchronized (lock)
					{
						pendingThread = null;
					}
				}
	
				{
					// The final parameters are copied into the anonymous thread's fields before it
					// starts.
					this.pending = command;
					this.waitFirst = mustWait;
				}
			};
			if (mustWait)
				worker.start();
			else
			{
				// A non-waiting worker claims the slot before it starts, so a post arriving in
				// between sees the screen as busy.
				pendingThread = worker;
				pendingThread.start();
			}
		}
	}
	
	public void playerUpdate(Player player, String event, Object eventData)
	{
		// End of media is posted with wait set, so advancing to the next track is queued behind a
		// running command instead of dropped.
		if (event.equals(PlayerListener.END_OF_MEDIA))
		{
			postCommandAsync(msgOkAltCommand, true);
		}
		else
		if (event.equals(PlayerListener.VOLUME_CHANGED))
		{
			if (playerScreen != null)
			{
				((VolumeControl)eventData).getLevel();
				playerScreen.updateVolume();
			}
		}
		else if (event.equals(PlayerListener.ERROR))
		{
			ScreenManager.getInstance().showMessage(AppContext.getText("playlist.err.title"), 
					AppContext.getText("playlist.err.player") + ": " + eventData, null, okCommand, this);
		} 
	}

	/**
	 * Restore the right page
	 */
	private void restorePage()
	{
		// Brings back the panel that fits usePlayer: the player if it is not already shown,
		// otherwise the list page; a leftover popup is replaced by the home screen.
		Object current = ScreenManager.getInstance().current; 
		if (usePlayer && playerScreen != null && current != playerScreen)
			showInPanel(playerScreen);
		else if (!usePlayer && currentPage != null && current != currentPage)
			showInPanel(currentPage);
		else if (current instanceof PopupScreen)
			showHome();
	}
	
	public void deactivate() 
	{
		// instance is cleared on every call, so nothing more is drawn. The disposed guard makes
		// the rest run once: save settings, stop playback, dispose the player and clear the thread
		// references.
		instance = null;
		if (disposed)
			return;
		saveSettings();
		disposed = true;
		stopPlayback();
		if (playerScreen != null)
			playerScreen.dispose();
		currentPage = null;
		playerScreen = null;
		pendingThread = null;
		startThread = null;
	}

	public final void stopPlayback()
	{
		// Stops the screen, closes the session and releases the player, so a later openPlayback
		// builds everything again.
		if (playerScreen != null)
			playerScreen.stop();
		if (playbackSession != null)
		{
			playbackSession.close();
			playbackSession = null;
		}
		MediaPlayerBase.getInstance().release();
	}

	public final void onReset()
	{
		// On reset a library resync is posted unless the rescanFilesOnRestart setting (default
		// true) is off.
		if (AppContext.getInstance().settings.getBoolean("rescanFilesOnRestart", true))
		{
			post(syncPlaylistCommand);
		}
	}

	public final void rescanAndReset()
	{
		// After the media rescan, the player is released and the root list is put in front
		// (usePlayer false), before the library resync is posted.
		AppService.getInstance().rescanMedia();
		
		MediaPlayerBase.getInstance().release();
		usePlayer = false;
		showRootList();

		post(syncPlaylistCommand);
	}
	
	private static String errorMessage(PlayerException e)
	{
		// The text key comes from the error code, with any detail added on a new line in
		// parentheses. Example: code 7 with detail "x" gives the "err.7" text, then "\n(x)".
		String message = AppContext.getText("err." + e.code);
		if (e.detail != null && e.detail.length() > 0)
			message = message + "\n(" + e.detail + ")";
		return message;
	}
	
	public void identifySong()
	{
	}
	
	public final void showHome()
	{
		// Home always starts a fresh stack; without a home screen, the root list stands in for it.
		pageStack.removeAllElements();
		ScreenManager scrMgr = ScreenManager.getInstance();
		if (scrMgr.hasHomeScreen)
			scrMgr.show(this);
		else
			showRootList();
	}
	
	public void showRootList()
	{
		// The root list always starts a fresh stack. Its back button exits the app when there is
		// no home screen.
		pageStack.removeAllElements();
		ScreenManager screenManager = ScreenManager.getInstance();
		AppCommand backCmd = backCommand;
		if (!screenManager.hasHomeScreen)
			backCmd = AppCommand.EXIT;
		
		// With a home screen and an empty library, the no-tracks message appears only when there
		// is no shop URL; otherwise the root list still shows its shop entry.
		if (library.allTracks.size() == 0 && screenManager.hasHomeScreen)
		{
			if (PlaylistLibrary.shopUrl == null)
			{
				showNoTracks();
				return;
			}
		}
		else
		if (library.size() == 1 && screenManager.hasHomeScreen && showHideTrack == false)
		{
			// With a home screen, a library of exactly one entry and the hide-track option off,
			// the visible tracks open directly and the root list is skipped.
			ListPage nextPage = screenManager.createListPage("pageHelp.allTracks");
			nextPage.setup(library.allTracks.getName(), this, 
					library.getVisibleTracks(), 
					library.selected, backCmd, null, null);
			showPage(nextPage);
			return;
	        
		}
		
		ListPage listPage = screenManager.createListPage("pageHelp.rootList");
		listPage.setup(AppContext.getText("pl.ti.rootList"), this, 
				library, library.selected,
				backCmd, null, null);
		
		showPage(listPage);
	}

	private void showPrompt(String title, String labelText, String initText,
			Object backCmd, Object saveCmd, Object tag)
	{
		// The tag carries the flow's data: a Track array for a new playlist, the selected playlist
		// entry for a rename. The save handlers and validatePlaylistName read it back.
		TextEditPage prompt = new TextEditPage(this, title, labelText, initText, backCmd, saveCmd);
		prompt.tag = tag;
		showInPanel(prompt);
		pageStack.addElement(prompt);
	}
	
	public static boolean validatePlaylistName(String plName, String title, Vector pageStack, CommandListener listener) 
	{
		// The tag of the top prompt tells the two cases apart. A PlaylistRef means a rename, which
		// may keep its own name; anything else is a new playlist, which may not reuse any existing
		// name.
		Object session = ((TextEditPage)pageStack.elementAt(pageStack.size() - 1)).tag;
		
		String problem = null;
		// An empty name is rejected before any other check.
		if (plName.length() == 0)
		{
			problem = "pl.name.empty";
		}		
		else if (!(session instanceof PlaylistRef))
		{
			if (library.findPlaylist(plName) != null)
				problem = "pl.name.used";
		}
		else
		{
			if (library.findPlaylist(plName) != null &&
					library.findPlaylist(plName) != ((PlaylistRef)session).playlist)
				problem = "pl.name.used";
		}
		
		if (problem == null)
		{
			// Reserved names are compared with their translated texts, so the set follows the
			// current language.
			String[] reserved = RESERVED_NAMES;
			for (int j = 0; j < reserved.length; j++)
			{
				if (plName.equals(AppContext.getText(reserved[j])))
				{
					problem = "pl.name.reserved";
					break;
				}
			}
		}

		// On failure, an error message is shown and pushed, so back returns to the still-open
		// prompt; the caller's save step is skipped.
		if (problem != null)
		{
			ScreenManager screenManager = ScreenManager.getInstance();
			screenManager.showMessage(AppContext.getText(title), AppContext.getText(problem), 
					backCommand, null, listener);
			pageStack.addElement(screenManager.current);
			return false;
		}
		
		return true;
	}
	
	private void renamePlaylistPrompt() {
		ListPage page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
		Track selected = page.getSelected();
		// The prompt starts with the playlist's display name, and the selected entry becomes the
		// tag that renamePlaylist uses as a PlaylistRef.
		String initText = MediaSource.displayName(selected.getTitle());
		
		showPrompt(AppContext.getText("pl.ti.renamePLname"), 
				AppContext.getText("pl.enterRenPLname"), 
				initText, backCommand, renameSaveCommand, selected);
	}
	
	private void confirmDeletePlaylist() {
		ListPage page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
		
		Track selected = page.getSelected();

		String deleteMsg = AppContext.getText("pl.sureToDelPL1") + MediaSource.displayName(selected.getTitle()) + AppContext.getText("pl.sureToDelPL2");
 		
 		ScreenManager screenManager = ScreenManager.getInstance();
		screenManager.showMessage(AppContext.getText("pl.ti.confirm"),
				deleteMsg, 
				deleteNoCommand, deleteYesCommand, this);
		// The confirmation is pushed, so deletePlaylist finds the list page one entry below the
		// top.
		pageStack.addElement(screenManager.current);
	}
	
	private void refreshFirstPage() {
		// Refreshes only a bottom page that shows the library itself, so playlist counts and names
		// there follow edits made deeper in the stack.
		if (pageStack.size() > 0 && 
				pageStack.elementAt(0) instanceof ListPage && 
				((ListPage)pageStack.elementAt(0)).getSource() instanceof  PlaylistLibrary)
		{
			ListPage root = (ListPage)pageStack.elementAt(0);
			root.refresh(root.getSelected());
		}
	}

	private void deletePlaylist() throws Exception {
		// The top is the confirmation message, so the playlist is read from the page below it;
		// after deleting, the whole stack is rebuilt from the root list.
		ListPage page = (ListPage)pageStack.elementAt(pageStack.size() - 2);
		PlaylistRef ref = (PlaylistRef)page.getSelected();
		library.deletePlaylist(ref.playlist);
		showRootList();
	}

	private void renamePlaylist() throws Exception
	{
		TextEditPage lastPage = (TextEditPage)pageStack.elementAt(pageStack.size() - 1);
		String plName = lastPage.getText();
		if (validatePlaylistName(plName, "pl.ti.renamePLname", pageStack, this))
		{
			// The top is re-read after validation; success leaves the prompt on top, so its tag is
			// the PlaylistRef being renamed.
			lastPage = (TextEditPage)pageStack.elementAt(pageStack.size() - 1);
			PlaylistRef ref = (PlaylistRef)lastPage.tag;
			library.renamePlaylist(ref, plName);
			refreshFirstPage();
			// After the rename, the root list is refreshed and the prompt is popped, returning to
			// the page it was opened from.
			goBack();
		}
	}

	private void confirmDeleteTracks() {
		// Deletion takes two steps. From a normal list it opens a multi-select picker whose OK is
		// deleteTrackCommand. From that picker it counts the checks and asks for confirmation,
		// with wording for zero, one or many tracks.
		ListPage page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
		
		ScreenManager screenManager = ScreenManager.getInstance();
		if (!page.isMultiSelect())
		{
			ListPage nextPage = screenManager.createListPage("pageHelp.chooseTracks.delete");
			nextPage.setMultiSelect(true);
			nextPage.setup(AppContext.getText("pl.ti.deleteTacks"), this, 
					page.getSource(), page.getSelected(),
					backCommand, 
					deleteTrackCommand, null);
			nextPage.checkAll(false);
			showPage(nextPage);
		}
		else
		{
			String deleteMsg;
			AppCommand leftButton = null;
			AppCommand rightButton = null;
			int selectedCount = 0;
			boolean[] mask = page.getChecked();
			for (int j = 0; j < mask.length; j++)
				if (mask[j])
					selectedCount++;
			// With nothing checked, the message offers only back, so removeTracks cannot run on an
			// empty selection.
			if (selectedCount == 0)
			{
				deleteMsg = AppContext.getText("pl.sureToDelTrack0");
				leftButton = backCommand;
			}
			else if (selectedCount == 1)
			{
				deleteMsg = AppContext.getText("pl.sureToDelTrack1") + " " + 
						AppContext.getText("pl.sureToDelTrack2a");
				leftButton = deleteNoCommand;
				rightButton = deleteSaveCommand;
			}
			else
			{
				deleteMsg = AppContext.getText("pl.sureToDelTrack1") + " " + selectedCount
					+ " " + AppContext.getText("pl.sureToDelTrack2b");
				leftButton = deleteNoCommand;
				rightButton = deleteSaveCommand;
			}
				
			screenManager.showMessage(AppContext.getText("pl.ti.confirm"),
					deleteMsg, 
					leftButton, rightButton, this);
			pageStack.addElement(screenManager.current);
		}
	}
	
	private void removeTracks() throws Exception {
		// The stack is expected as [..., list, picker, confirmation], or [..., list, confirmation]
		// when deleting a single track. The confirmation is popped first, then the picker when one
		// is present.
		pageStack.removeElementAt(pageStack.size() - 1);
		ListPage page = null;
		if (pageStack.elementAt(pageStack.size() - 1) instanceof ListPage)
		{
			page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
			
			Track[] tracks;
			if (page.isMultiSelect())
			{
				pageStack.removeElementAt(pageStack.size() - 1);
				tracks = selectedTracks(page.getSource(), page.getChecked());
				page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
			}
			else
				tracks = new Track[] { page.getSelected() };

			// Deleting the playing track clears currentTrack and stops playback before the files
			// go.
			for (int j = 0; j < tracks.length; j++)
				if (tracks[j] == currentTrack)
				{
					currentTrack = null;
					stopPlayback();
					break;
				}
			
			// Delete, save the index, then rebuild, so the library and the root page reflect the
			// removal before the pages above are refreshed.
			library.deleteTracks(tracks);
			library.saveIndex();
			library.rebuild();
			refreshFirstPage();

			MediaSource oldSrcList;
			// Walks down from the top, giving each category page a freshly built list. A page
			// whose list is now empty is popped. Example: deleting an artist's last track pops the
			// artist-tracks page, then refreshes the artists page below with library.artists.
			while (pageStack.size() > 0 && (oldSrcList = page.getCurrentList()) != null)
			{
				MediaSource newSrcList = null;
				if (oldSrcList.type == 4)
					newSrcList = library.artistTracks(oldSrcList.getName());
				else if (oldSrcList.type == 3)
					newSrcList = library.artists;
				else if (oldSrcList.type == 10)
					newSrcList = library.genres;
				else if (oldSrcList.type == 9)
					newSrcList = library.albumTracks(AlbumList.albumKey(tracks[0].artist, tracks[0].album)); 
				else if (oldSrcList.type == 8)
					newSrcList = library.albums;
				else if (oldSrcList.type == 11)
					newSrcList = library.genreTracks(tracks[0].getGenres()[0]);
				else if (oldSrcList.type == 6)
					newSrcList = library.newTracks;
				else
					break;
				
				if (newSrcList == null || newSrcList.size() == 0)
					pageStack.removeElementAt(pageStack.size() - 1);
				else
				{
					// replace the source list with the new one
					page.setSource(newSrcList);
					break;
				}
				
				page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
			}
			
			// When no page is left, or the library is empty, the no-tracks message replaces the
			// list.
			if (pageStack.isEmpty() || library.allTracks.size() == 0)
				showNoTracks();
			else
			{
				page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
				page.refresh(page.getSelected());
				showInPanel(page);
			}
		}
	}
	
	private void addTracksPrompt()
	{
		// Adding always starts from the bottom page of the stack, so tracks can be picked from the
		// whole library. OK goes to addTracksOkCommand.
		ListPage parent = (ListPage)pageStack.elementAt(0);
		ScreenManager screenManager = ScreenManager.getInstance();
		ListPage nextPage = screenManager.createListPage("addTracks");
		nextPage.setMultiSelect(parent.getSource().isTrackList());
		nextPage.setup(AppContext.getText("pl.ti.getFrom"), this, parent.getSource(), parent.getSelected(),
				backCommand, addTracksOkCommand, null);
		
		if (parent.getSource().isTrackList())
			nextPage.checkAll(false);
		else
			nextPage.focus(parent.getSelected());
		showPage(nextPage);
	}
	
	private void addSelectedTracks() throws Exception
	{
		ListPage page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
		Track[] tracks = selectedTracks(page.getSource(), page.getChecked());
		
		MediaSource source = null;
		MediaSource oldList = page.getSource();
		// A category picker drills into the first checked entry and opens another picker. A plain
		// track list leaves source null, meaning the checked tracks go into the playlist.
		if (oldList instanceof PlaylistLibrary)
		{
			source = ((PlaylistLibrary)oldList).listFor(tracks);	
		}
		else if (oldList instanceof ArtistList)
		{
			source = library.artistTracks(tracks[0].artist);
		}
		else if (oldList instanceof AlbumList)
		{
			source = library.albumTracks(tracks[0].album);
  		}
		else if (oldList instanceof GenreList)
		{
			source = library.genreTracks(tracks[0].getGenres()[0]);
		}
		
		// Pops every multi-select picker off the top to reach the playlist page, then adds the
		// tracks to its list and refreshes it and the root page.
		if (source == null)
		{
			// tracks were added to a playlist
			while (((ListPage)pageStack.elementAt(pageStack.size() - 1)).isMultiSelect())
			{
				pageStack.removeElementAt(pageStack.size() - 1);
			}
			page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
			EditableList dest = (EditableList)page.getSource();
			library.addTracks(dest, tracks);
			refreshFirstPage();
			page.refresh(page.getSelected());
			showInPanel(page);
			return;
		}		
		
		// An empty category gives no next page, and the current picker stays on screen.
		if (source.size() > 0)
		{
			ScreenManager screenManager = ScreenManager.getInstance();
			ListPage nextPage = screenManager.createListPage("nextWithCB");
			nextPage.setMultiSelect(source.isTrackList());
			Track item0 = ((TrackList)source).tracks[0];
			nextPage.setup(AppContext.getText("pl.ti.getFrom"), this, source, item0,
					backCommand, addTracksOkCommand, null);
			if (source.isTrackList())
				nextPage.checkAll(false);
			else
				nextPage.focus(((TrackList)source).tracks[0]);
			showPage(nextPage);
		}
	}
	

	public final void resyncLibrary(boolean scanFS)
	{
		// Starts from a fresh stack holding only the sync message. The screen manager is marked
		// busy for the length of the resync, and the track it returns becomes the current one.
		pageStack.removeAllElements();
		ProgressTask task = showSyncProgress();
		
		// add current page to the page stack
		pageStack.addElement(ScreenManager.getInstance().current); 
		
		ScreenManager.setBusy(true);
		currentTrack = library.resync(currentTrack, getHelper(), task, scanFS);
		ScreenManager.setBusy(false);
		
		showRootList();
	}
	
	public ProgressTask showSyncProgress()
	{		
 		// Shows the sync message with no buttons in the plain title style; no progress task is
 		// returned, so the resync runs without one.
 		ScreenTitles titleInfo = (ScreenTitles)ThemeManager.getInstance().get("SDAtitle");
 		ScreenManager screenMgr = ScreenManager.getInstance();
  		screenMgr.showMessage(AppContext.getText("sync.title"), 
				AppContext.getText("sync.text"), null, null, this);
 		screenMgr.applyStyle((InfoPage)screenMgr.current, titleInfo.plainTitle);
 		return null;
	}
	
	/** Open the user interface to specify settings */
	public void openSettings()
	{
		Settings settings = AppContext.getInstance().settings;
		
		Vector result = new Vector();
		// Languages come from config keys language.1 to language.10 and stop at the first gap.
		// Example: with language.1 and language.2 set and language.3 missing, two languages are
		// offered.
		for (int j = 1; j <= 10; j++)
		{
			String lang = (String)settings.config.get("language." + j);
			if (lang == null)
				break;
			result.addElement(lang);
		}
	
		String[] languages = new String[result.size()];
		result.copyInto(languages);
		// The saved language goes to the settings page as its current choice, and the same value
		// is kept in the language field.
		language = (String)settings.values.get("language");
		SettingsPage page = new SettingsPage(this, library.showArtists,
				library.showNewTracks,
				TrackList.isRandom(),
				backCommandAlt, AppCommand.HELP,
				languages, language,
				settings.getBoolean("showPlayRandomSetting", false),
				"pageHelp.settings");
		ScreenTitles titleInfo = (ScreenTitles)ThemeManager.getInstance().get("SDAtitle");
		ScreenManager.getInstance().applyStyle(page, titleInfo.settingsTitle);
 		
 		showInPanel(page);
		pageStack.addElement(page);
	}
	
	private void applyLanguage() throws Exception
	{
		// Runs under the settings lock. It saves the chosen language, cuts the stack down to the
		// settings page alone, and recreates the player screen and library labels so they use the
		// new texts.
		if (pageStack.size() == 0)
			return;
		SettingsPage current = (SettingsPage)pageStack.elementAt(pageStack.size() - 1);
		Settings settings = AppContext.getInstance().settings;
		synchronized (settings)
		{
			String newLanguage = current.getLanguage();
			Hashtable table = settings.values;
			if (newLanguage != null)
			{
				table.put("language", newLanguage);
			}
	
			settings.save();
			
			pageStack.removeAllElements();
			pageStack.addElement(current);
			if (playerScreen != null)
			{
				playerScreen.dispose();
				playerScreen = null;
			}
			playerScreen = getPlayerScreen();
							
			library.relabel();
		} 
	}

	public final void applyDisplaySettings() throws Exception
	{
		// Artist, new-track and font changes count only when their settings options are shown. The
		// library is rebuilt once if any of them changed, and the random setting is applied in
		// every case.
		SettingsPage page = (SettingsPage)pageStack.elementAt(pageStack.size() - 1);
		Settings settings = AppContext.getInstance().settings;
		boolean newGroupArtists = page.showArtists();
		boolean newIncNew = page.showNewTracks();
		boolean random = page.isRandom();
		
		boolean changed = false;
		boolean showArtistsOption = AppContext.getInstance().settings.getBoolean("showArtistAndNewTracksSelection", false);
		boolean showFont = AppContext.getInstance().settings.getBoolean("showFontSelection", false);
		
		if (showArtistsOption && newGroupArtists != library.showArtists)
		{
			library.showArtists = newGroupArtists;
			settings.putBoolean("showArtistList", newGroupArtists);
			
			changed = true;
		}

		if (showArtistsOption && newIncNew != library.showNewTracks)
		{
			library.showNewTracks = newIncNew;
			settings.putBoolean("showNewTracksList", newIncNew);
			changed = true;
		}
		
		if (showFont && page.fontChanged())
		{
			// The font values are read from ScreenManager's static fields, as the settings page
			// left them.
			settings.putBoolean("forceBoldFont", ScreenManager.forceBoldFont);
			settings.putInt("forcedFontSize", ScreenManager.forcedFontSize);
			changed = true;
		}
		
		if (changed)
			library.rebuild();

		TrackList.setRandom(random);
		if (playerScreen != null)
			playerScreen.setState(3, random);
	}

	private void moveTrack(boolean moveUp) throws Exception
	{
		// Moves the selected track one slot in the playlist and saves at once. The selection then
		// goes to the neighbouring slot in the move direction, where the moved track now sits.
		ListPage page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
		MediaSource ml = page.getSource();
		((EditableList)ml).move(page.getSelectedIndex(), moveUp);

		((EditableList)page.getSource()).save();
		int newPos = page.getSelectedIndex(); 
		Track newSelection = ((TrackList)page.getSource()).tracks[newPos + (moveUp ? -1 : 1)];
		page.refresh(newSelection);
		showInPanel(page);
	}

	private void removeTracksPrompt()
	{
		// Unlike delete, removal only takes tracks out of this playlist. The picker starts
		// unchecked, and its OK is removeSaveCommand.
		ListPage page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
		ScreenManager screenManager = ScreenManager.getInstance();
		ListPage nextPage = screenManager.createListPage("pageHelp.chooseTracks.delete");
		nextPage.setMultiSelect(true);
		Track selTrack = page.getSelected();
		nextPage.setup(AppContext.getText("pl.ti.removeTacks"), this, page.getSource(), selTrack,
				backCommand, removeSaveCommand, null);
		nextPage.checkAll(false);
		showPage(nextPage);
	}
	
	private void removeSelectedTracks() throws Exception
	{
		// Pops the picker, removes the checked positions from the playlist it showed, and
		// refreshes the page below along with the root page.
		ListPage page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
		pageStack.removeElementAt(pageStack.size() - 1);
		boolean[] mask = page.getChecked();
		library.removeTracks((EditableList)page.getSource(), null, mask);
		refreshFirstPage();
		page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
		page.refresh(page.getSelected());
		showInPanel(page);
	}
	
	private void showFilteredTracks()
	{
		// Starts a fresh stack. An empty library shows the no-tracks message titled for filtered
		// tracks instead of an empty list.
		pageStack.removeAllElements();
		
		TrackList allTracks = library.allTracks;
		if (allTracks.size() == 0)
		{
			showMessage("pl.filteredTracks");
			return;
		}
		
		ScreenManager screenManager = ScreenManager.getInstance();
		ListPage listPage = screenManager.createListPage("pageHelp.filteredTracks");
		listPage.setup(AppContext.getText("pl.filteredTracks"), this,
				library.allTracks, library.selected, backCommand, null, "");
		
		showPage(listPage);
	}
	
	private void openHideTrack() 
	{
		// The picker shows all tracks with the currently hidden ones pre-checked, so saving
		// replaces the hidden set with whatever is left checked.
		ScreenManager screenManager = ScreenManager.getInstance();
		ListPage nextPage = screenManager.createListPage("pageHelp.hideTrack");
		nextPage.setMultiSelect(true);
		nextPage.setup(AppContext.getText("pl.ti.hideTrack"), this, library.allTracks, null, 
				backCommand, hideTracksSaveCommand, null);
		nextPage.setChecked(library.hiddenFilter.getMask(library.allTracks.tracks));
		showPage(nextPage);
	}
	
	private void hideTracks() throws Exception {
		// Applies the checks to the tracks of the page's current list, then rebuilds the stack
		// from the root list.
		ListPage page = (ListPage)pageStack.elementAt(pageStack.size() - 1);
		library.hideTracks(((TrackList)page.getCurrentList()).tracks, page.getChecked());
		showRootList();
	}
	
	private void showTrackInfo()
	{
		// A list page on top gives its selected track; otherwise the current track is used. With
		// an empty stack, the player screen is pushed first, so back from the info returns to it.
		Object panel; 
		if (pageStack.size() > 0)
			panel = pageStack.elementAt(pageStack.size() - 1);
		else 
			panel = null;
		
		Track track;
		if (panel instanceof ListPage)
		{
			ListPage page = (ListPage)panel;
			track = page.getSelected();
		}
		else
		{
			if (panel == null && playerScreen != null)
				pageStack.addElement(playerScreen);
			track = currentTrack;
		}

		// With no track to describe, the request is only logged.
		if (track == null)
		{
			AppContext.log(53273116);
			return;
		}
		
		String msg = new TrackInfoFormatter().format(track);
		ScreenManager screenManager = ScreenManager.getInstance();
		screenManager.showMessage(AppContext.getText("ti.title"), msg, PlaylistScreen.backCommand, null, this);
		
		pageStack.addElement(screenManager.current);
	}
	
	public static PlaylistLibrary getLibrary()
	{
		return library;
	}
	
	public static TrackList getCurrentList() { return currentList; }
	public static TrackList getAllTracks() { return allTracks; }
	public static Track getCurrentTrack() { return currentTrack; }
	
	/**
	 * Set the current track and playlist (with persistence)
	 * 
	 * @return null=success, otherwise an error message
	 */
	public static String setCurrentTrack(String trackFileName, Track track, boolean stop)
	{
		// Returns null on success, or an error message instead of throwing. With SRL enabled, the
		// track is first looked up by file path, and that choice is then replaced by the given
		// track.
		String err = null;
		try {
			if (AppContext.getInstance().settings.isSrlEnabled())
				selectTrackByPath(trackFileName);
			// With stop set, the track's position is reset so it plays from the start next time.
			if (track != null && stop)
			{
				track.resetPosition();
			}
			library.select(track);
			currentTrack = track;
	
			NowPlaying.getInstance().setTrack(currentTrack);
		} catch (Exception e) {
			err = AppContext.getText("playlist.err.containerCorrupt") + ' ' + e.toString();
		}
		return err;
	}

	/**
	 * Select the track by file path
	 */
	public static void selectTrackByPath(final String trackFileName)
	{
		// Leading slashes are stripped from both sides before comparing. Example: "//a/b.mp3"
		// matches a track stored as "/a/b.mp3". Only the first match is used, and failures are
		// logged.
		String searchName = trackFileName;
		while (searchName.startsWith("/"))
			searchName = searchName.substring(1);
		try {
			Track[] track = allTracks.tracks;
			for (int j = 0; j < track.length; j++)
			{				
				String path = track[j].path;
				while (path.startsWith("/"))
					path = path.substring(1);
				
				if (path.equals(searchName))
				{
					// The library decides the resulting current track from the match and the
					// previous one.
					currentTrack = library.switchTrack(track[j], currentTrack);
					break;
				}
			}
		}
		catch (Exception e)
		{
			AppContext.log(98324, e);
		}
	}
	
	/**
	 * Names that playlists may not use
	 */
	private static final String[] RESERVED_NAMES = 
		{"pl.shopLink", "listlist", "pl.pendingDownload", "pl.newTracks", 
			 "pl.genres", "pl.artists", "pl.allTracks", "pl.albums"};
}
