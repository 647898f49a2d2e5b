/*
 * Keeps per-channel chat history in a shared static RecordCache and tracks which channels are
 * listed through a '+'-delimited string held in config entry 15. Channel paths can carry a ':' or
 * '?' prefix; getChannelType classifies them, and stripPrefix removes the prefix before
 * ContactBook resolves a display name. addMessage is the main incoming path: it tags the text with
 * its sender, stores it, lists the channel when its chat is not open, and marks and refreshes the
 * contact list. It then either writes the line into the open chat or raises a notification.
 * initStore must run first, since several methods use chatStore without a null check.
 */
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final
class ChannelManager
implements CommandHandler
{
  /**
   * History store keyed by channel string, each key holding a list of message strings; it stays
   * null until initStore runs.
   */
  public static
  RecordCache
  chatStore;

  private
  Command
  selectCommand,
  exitCommand;

  /**
   * Kinds returned by getChannelType; TYPE_PATH covers both ':'-prefixed strings and strings
   * containing '/'.
   */
  public static final int TYPE_PATH = 0xf3,
                          TYPE_CHANNEL = 0xf2,
                          TYPE_LISTED = 0xf1,
                          TYPE_QUERY = 0xfe;

  /**
   * onCommand closes the channel ":" + targetName, so this holds the name without the ':' prefix.
   */
  private
  String
  targetName;

  static
  {
    new Vector( 2, 1 );
  }

  /**
   * Opens the store named "CHT" with two integers read from config entries 19 and 20.
   */
  public static final void initStore()
  {
    chatStore = new RecordCache( "CHT",
                                 Config.getInt( (short)19 ),
                                 Config.getInt( (short)20 ),
                                 true );
  }
  /**
   * Does nothing if initStore never ran.
   */
  public static final void saveStore()
  {
    if( chatStore != null )
    {
      chatStore.close();
    }
  }

  public static final String[] getChannelNames()
  {
    return chatStore.keys();
  }

  /**
   * Removes at most one leading ':' and then at most one leading '?', in that order. For example,
   * ":?bob" becomes "bob", but "?:bob" becomes ":bob" because the ':' check has already passed.
   */
  public static final String stripPrefix( String in )
  {
    if( in.startsWith(":") )
    {
      in = in.substring(1);
    }
    if( in.startsWith("?") )
    {
      in = in.substring(1);
    }
    return in;
  }

  public static final String getDisplayName( String path )
  {
    path = stripPrefix( path );
    return ContactBook.getAliasOrName( path );
  }

  /**
   * Unless mode 3 is on, a ':' prefix or any '/' gives TYPE_PATH. Otherwise a listed string gives
   * TYPE_LISTED, a '?' prefix gives TYPE_QUERY, and anything else gives TYPE_CHANNEL. The listed
   * check comes first, so a listed "?ann" is TYPE_LISTED. "a/b" is TYPE_PATH normally but
   * TYPE_CHANNEL in mode 3 when not listed.
   */
  public static final short getChannelType( String path )
  {
    int type = -1;
    // In mode 3 the prefix and path checks are skipped
    if( Config.isMode3() )
    {
      // do nothing; type stays -1
    } else {
      if( isColonPrefixed( path ) )
      {
        type = TYPE_PATH;
      } else if( isPath( path ) ) {
        type = TYPE_PATH;
      }
    }
    if( type == -1 )
    {
      if( isListed( path ) )
      {
        type = TYPE_LISTED;
      } else if( isQueryPrefixed( path ) ) {
        type = TYPE_QUERY;
      } else {
        type = TYPE_CHANNEL;
      }
    }
    return (short)type;
  }
  public static final boolean isPath( String opt )
  {
    if( opt.indexOf('/') >= 0 )
    {
      return true;
    } else {
      return false;
    }
  }
  public static final boolean isColonPrefixed( String channel )
  {
    return channel.startsWith(":");
  }
  public static final boolean isQueryPrefixed( String channel )
  {
    return channel.startsWith("?");
  }

  public static final String[] getMessages( String channel )
  {
    return chatStore.getValues( channel );
  }
  public static final void storeMessage( String channel, String data )
  {
    chatStore.putValue( channel, data );
  }
  /**
   * The string is used as given for both the listed set and the store key, so the caller must pass
   * the same prefixed form that was used when storing.
   */
  public static final void closeChannel( String channel )
  {
    // Remove from listed channels
    setListed( channel, false );

    // Remove from channel store
    chatStore.remove( channel );
  }

  /**
   * Both commands close the ':'-prefixed target channel, and exit then refreshes the communicator.
   * Timers are reset on every command, including ones that match neither branch.
   */
  public final void onCommand( Command command,  BaseScreen screen )
  {
    int userChoice = 0;
    OzCommunicator.instance.resetTimers();
    if( command == selectCommand )
    {
      closeChannel( ":" + targetName );
    }
    if( command == exitCommand )
    {
      closeChannel( ":" + targetName );
      OzCommunicator.instance.refresh();
    }
  }

  /**
   * Starts the query channel "?"+path from scratch: any old history and listing are dropped, then
   * the bare path is stored as its first entry. The contact list is marked dirty and refreshed,
   * and an alert plays.
   */
  public static final void openQuery( String path, int side )
  {
    String qpath = "?" + path;

    closeChannel( qpath );

    storeMessage( qpath, path );
    if( OzCommunicator.instance.contactListScreen != null )
    {
      // group 0 (recent chats) is rebuilt only once marked
      OzCommunicator.instance.contactListScreen.markDirty();
      OzCommunicator.instance.contactListScreen.refresh();
    }
    Config.playAlert( false );

  }

  /**
   * Returns the store's success flag. A null localSender marks a line from the channel itself,
   * tagged ">>alias: ", or just "> " when config flag 113 is set. An empty localSender stores the
   * text untouched, and any other value prefixes "sender: ". A null message stores an empty value
   * list for the channel instead.
   */
  public static final boolean addMessage( String channel,
                                          String message,
                                          String localSender )
  {
    String lastMessage = null,
           byWhom      = null;
    boolean success        = false,
            isViewActive   = ( OzCommunicator.openChat != null && // leave this in to prevent crashes
                               OzCommunicator.openChat.path.equals( channel ) );
    String suffix         = "",
           messageToStore = null;
    if( message != null )
    {
      if( localSender == null )
      {
        String nick;
        byWhom = ContactBook.getAliasOrName( channel );
        if( Config.getBoolean( (short)113 ) )
        {
          nick = "> ";
        } else {
          nick = ">>" + ContactBook.getAliasOrName( channel ) + ": ";
        }

        messageToStore = nick + message;
      } else if( localSender.equals("") )
      {
        messageToStore = message;
      } else {
        byWhom = localSender;
        messageToStore = localSender + ": " + message;
      }

      // suffix is empty here, so lastMessage is the tagged text itself.
      lastMessage = messageToStore + suffix;
      success = chatStore.putValue( channel, lastMessage );
    } else {
      success = chatStore.putValues( channel, new String[]{} );
    }

    // A channel whose chat is open is never added to the listed set here.
    if( isViewActive == false && !ChannelManager.isListed( channel ) )
    {
      ChannelManager.setListed( channel, true );
    }

    if( OzCommunicator.instance.contactListScreen != null )
    {
      // group 0 (recent chats) is rebuilt only once marked; the chat open for this channel stays
      OzCommunicator.instance.contactListScreen.markDirty();
      if( !isViewActive )
      {
        OzCommunicator.instance.contactListScreen.refresh();
      }
    }

    if( isViewActive )
    {
      OzCommunicator.openChat.writeLine( channel, lastMessage );
    } else {
      // When the exiting flag is set and a screen is shown, the flag is cleared and a prompt panel
      // for this channel replaces the notification.
      if( OzCommunicator.exiting &&
          !ScreenManager.isScreenHidden() )
      {
        OzCommunicator.exiting = false;
        ScreenController promptScreen =
                 PromptScreen.createPanel(
          OzCommunicator.instance,
          OzCommunicator.instance.contactListScreen,
          channel,
          ContactBook.getAliasOrName( channel ) );
        promptScreen.refresh();
      } else {
        // In SMS mode this returns right after storing, so neither the notification nor the
        // closing alert plays.
        if( Config.isSmsMode() )
        {
          return success;
        }
        OzCommunicator.showNotification( channel, byWhom );
        BaseScreen currentDisplayable = ScreenManager.getScreen();
        // On any screen other than the grouped list, a framed screen has its bounds reset; failing
        // that, an open composer repaints its header.
        if( !(currentDisplayable instanceof GroupedList ) )
        {
          if( currentDisplayable instanceof FramedScreen )
          {
            ((FramedScreen)currentDisplayable).resetBounds();
          } else if( OzCommunicator.openChat instanceof MessageComposer )
          {
            MessageComposer messageComposer = OzCommunicator.openChat;
            if( messageComposer != null )
            {
              messageComposer.repaintHeader();
            }
          }
        }
      }
    }
    Config.playAlert( false );

    return success;
  }

  /**
   * Empties the listed string and deletes the whole history store.
   */
  public static final synchronized void resetChannels()
  {
    Config.setString( (short)15, null );
    if( chatStore != null )
    {
      chatStore.deleteStore();
    }
  }

  /**
   * A null channel asks whether anything is listed at all. Otherwise the name is searched wrapped
   * as '+name+', so "bo" does not match the entry "+bob+".
   */
  public static final boolean isListed( String channel )
  {
    boolean inserted = false;
    String listedChannels = Config.getString( (short)15 ); // '+' delimited
    int i;
    if( channel != null )
    {
      if( ((i = listedChannels.indexOf( '+' + channel + '+' )) > -1) )
      {
        inserted = true;
      } else {
        inserted = false;
      }
    } else {
      inserted = !Config.isEmpty( listedChannels );
    }
    return inserted;
  }
  /**
   * Adding appends '+channel+' only when it is absent, so each entry sits wrapped on its own, as
   * in "+a++bob+". Removing cuts len+2 characters at the match: removing "bob" (found at 3) keeps
   * "+a+" and substring(8), which is empty, giving "+a+". Config is written only when something
   * changes.
   */
  public static final void setListed( String channel, boolean listed )
  {
    int i;
    String listedChannels = Config.getString( (short)15 ),
           inserted       = listedChannels;
    boolean wasListed = (i = listedChannels.indexOf( '+' + channel + '+' )) >= 0;
    if( listed && wasListed == false )
    {
      // add + sign to beginning, otherwise it matches longer nicks
      listedChannels += ('+' + channel + '+' );

      inserted = listedChannels;
      Config.setString( (short)15, listedChannels );
    } else
    if( listed == false && wasListed )
    {
      // look for +path+ to ensure we don't interfere with nicks
      int len = channel.length();

      if( i==0 )
      {
        listedChannels = listedChannels.substring( i + len + 2 );
      } else {
        listedChannels = listedChannels.substring( 0, i ) +
                         listedChannels.substring( i + len + 2 );
      }

      inserted = listedChannels;
      Config.setString( (short)15, listedChannels.toString() );
    }
    listedChannels = inserted;
    inserted       = (listedChannels.length() > 0 ) ? "exists" : "is empty";
    i=0;
  }

  /**
   * Copies the channel's history into the given contact store under the alias. An alias already
   * present there is rejected with an error alert, and a failed write shows a different error
   * alert.
   */
  public static final void confirmAdd( String path, String alias, BaseScreen screen, RecordCache contactStore )
  {
    if( contactStore.contains( alias ) )
    {
      OzCommunicator.showAlert( LangStrings.getString( 1074 ), AlertType.ERROR, screen );
    } else {
      boolean stored = false;
      String[] messages = getMessages( path );
      stored = contactStore.putValues( alias, messages );
      if( !stored )
      {
        OzCommunicator.showAlertImageOn( null,
                         LangStrings.getString( 1087 ),
                         null,
                         AlertType.ERROR, -2,
                         screen );
      } else {
        OzCommunicator.showAlert( LangStrings.getString( 1076 ),
                                  AlertType.CONFIRMATION,
                                  screen );
      }
    }
  }
  /**
   * Uses a width of 999 when the caller gives none.
   */
  public static final String formatText( boolean reformat,
                                         String message,
                                         Document doc )
  {
    return formatTextAt(reformat, message, doc, (short)999 );
  }
  /**
   * With reformat on and a message that is not a success code, this returns the session's error
   * text at the given width. With reformat off, it fills localized template 9 with the message.
   * With reformat on and a success code, it returns null.
   */
  public static final String formatTextAt( boolean reformat,
                                           String message,
                                           Document doc,
                                           short width )
  {
    // reformat text
    String formatted = null;
    if( reformat && !Config.isSuccessCode( message ) )
    {
      formatted = OzCommunicator.instance.session.getErrorText(
        message,
        doc.getStatusDetail(), width );
    } else if( reformat == false ) {
      formatted = LangStrings.getFormattedString( 9, new String[]{
          message
        } );
    }
    return formatted;
  }

  private ChannelManager()
  {
  }
}
