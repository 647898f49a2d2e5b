/*
 * Holds contacts in parallel static arrays indexed by slot and sized from config entry 133, plus
 * two token lists for blocked and alerted names. Lookups go through findIndex, a linear scan of
 * names; the per-name accessors built on it return a default, or do nothing, when the name is
 * absent. initArrays must run before any use. restoreState then fills slots from the "CNT" record
 * and the "BLO" and "ALE" lists, and persist writes them back only while the session is marked
 * dirty. The remaining methods derive display data from this state: icons cut from one strip
 * image, status texts, group labels and a sorted index map.
 */
import javax.microedition.lcdui.Image;

public final class
ContactBook
{
  /**
   * Parallel arrays: one index refers to one contact across names, aliases, statuses, labels,
   * activeFlags and slotIds. A null name marks a free slot.
   */
  private static
  String[]
  names,
  aliases,
  statuses,
  labels;
  /**
   * Token lists that are only edited and searched through Config's token helpers.
   */
  private static
  StringBuffer
  blockedList,
  alertList;
  private static
  boolean[]
  activeFlags;

  private static
  int[]
  slotIds;

  public static RecordCache
  dataStore;

  public static Image
  availableIcon,
  availableMpIcon,
  discreetIcon,
  discreetMpIcon,
  blankIcon,
  queryIcon,
  queryActiveIcon,
  plainIcon,
  alertIcon,
  awayIcon,
  extraIcon;
  /**
   * Treats icon 8192 as a horizontal strip of 15 equal cells and crops cells by index. For a
   * 150-pixel strip each cell is 10 wide, so availableIcon comes from x=30. A 152-pixel strip
   * still gives 10, because the remainder is dropped by integer division.
   */
  public static final void loadIcons()
  {
    Image image = Config.getIcon( (short)8192 );
    int slot = image.getWidth() / 15,
        h = image.getHeight();

    availableIcon = TextUtils.cropImage( image, slot * 3, 0, slot, h );
    availableMpIcon = TextUtils.cropImage( image, slot * 4, 0, slot, h );

    discreetIcon = TextUtils.cropImage( image, slot * 5, 0, slot, h );
    discreetMpIcon = TextUtils.cropImage( image, slot * 6, 0, slot, h );

    blankIcon = TextUtils.cropImage( image, slot * 7, 0, slot, h );
    extraIcon = TextUtils.cropImage( image, slot * 12, 0, slot, h );

    alertIcon = TextUtils.cropImage( image, slot * 8, 0, slot, h );
    TextUtils.cropImage( image, slot * 9, 0, slot, h );
    awayIcon = TextUtils.cropImage(image, slot * 11, 0, slot, h );

    queryIcon = TextUtils.cropImage( image, slot * 10, 0, slot, h );
    queryActiveIcon = TextUtils.cropImage( image, slot * 13, 0, slot, h );

    plainIcon = TextUtils.cropImage( image, slot * 1, 0, slot, h );

  }

  /**
   * Scans only the first count slots (config entry 133) and returns the first exact match, or -1;
   * null names are skipped.
   */
  public static final int findIndex( String name )
  {
    int count=Config.getInt( (short)133 ),
        i, found=-1;

    for( i=0; count > i; ++i)
    {
      String store = names[i];
      if( store != null && store.equals( name ) )
      {
        found = i;
        break;
      }
    }
    return found;
  }
  public static final String resolveName( String name )
  {
    String result=null;
    int index = findIndex( name );
    if( index !=-1 )
    {
      result = names[ index ];
    } else {
      result = name;
    }

    return result;
  }
  /**
   * Reads the slot directly, so a free slot returns null.
   */
  public static final String getNameAt( int index )
  {
    String result=null;

      result = names[ index ];

    return result;
  }

  public static final boolean isActive( String in )
  {
    boolean res = false;
    int i = findIndex( in );
    if( i != -1 )
    {
      res = activeFlags[ i ];
    }
    return res;
  }
  public static final boolean isActiveAt( int index )
  {
    return activeFlags[index];
  }
  public static final String getStatus( String in )
  {
    String s="";
    int i = findIndex( in );
    if( i != -1 )
    {
      s = statuses[ i ];
    }
    return s;
  }

  public static final void deleteStore()
  {
    if( dataStore != null )
    {
      dataStore.deleteStore();
    }
  }

  /**
   * Writes nothing unless the session is dirty. Each used slot becomes name, alias, T or F, and
   * status, separated by '\n' and ended by "\r\n". For example, bob/Bobby/active/AVAILABLE gives
   * "bob\nBobby\nT\nAVAILABLE\r\n". Labels and slot ids are not saved. After the three writes, the
   * store is closed and the dirty flag cleared.
   */
  public static final void persist()
  {
    if( OzCommunicator.instance.session.dirty == false ){return;}
    if( names != null )
    {
      StringBuffer contacts = new StringBuffer();
      for(int i=0;i<names.length;++i)
      {
        if( names[i] != null )
        {
          contacts.append( names[i] + '\n' );
          contacts.append( aliases[i] + '\n' );
          contacts.append( (activeFlags[i] ? "T" : "F") + '\n' );
          contacts.append( (statuses[i] + "\r\n") );
        }
      } // count
      // write contacts and lists to the store
      dataStore.putValuesChunked( "CNT", new String[]{ contacts.toString() } );
      dataStore.putValuesChunked( "BLO", new String[]{ blockedList.toString() } );
      dataStore.putValuesChunked( "ALE", new String[]{ alertList.toString() } );

      dataStore.close();

      OzCommunicator.instance.session.dirty = false;
    } // contacts != null
  }
  /**
   * Returns the first value stored under the key, or "" when the key holds none.
   */
  private static String loadValue( String key )
  {
    String[] values = dataStore.getValues( key );
    if( values.length > 0 )
    {
      return values[0];
    } else {
      return "";
    }
  }

  /**
   * Needs the store open and the arrays built by initArrays. Records are split on "\r\n" and
   * fields on '\n', in persist's order. Parsing stops silently at the first malformed record, when
   * addEntry finds no free slot, or at an empty record, since the loop needs endPos beyond offset.
   * Labels keep addEntry's empty default.
   */
  public static final void restoreState()
  {
    blockedList = new StringBuffer();
    alertList   = new StringBuffer();
    String text = loadValue( "CNT" );

    blockedList.append( loadValue( "BLO" ) );
    alertList.append( loadValue( "ALE" ) );
    dataStore.close();

    int offset = 0,
        endPos = text.indexOf( "\r\n", offset );
    while( endPos > offset )
    {
      // each record: name \n alias \n active flag \n status
      String payload = text.substring( offset, endPos );
      try{
        int rowEnd = payload.indexOf( "\n", 0 );
        String name = payload.substring( 0, rowEnd );
        int rowStart = rowEnd + 1;
        rowEnd = payload.indexOf( "\n", rowStart );
        String alias = payload.substring( rowStart, rowEnd );
        rowStart = rowEnd + 1;
        rowEnd = payload.indexOf( "\n", rowStart );
        String active = payload.substring( rowStart, rowEnd );
        String status = payload.substring( rowEnd + 1 );

        int slot = addEntry( name );
        if( slot == -1 ){ return; }
        aliases[ slot ] = alias;
        activeFlags[ slot ] = active != null && active.equals( "T" );
        statuses[ slot ] = status;
      } catch (Exception e) {
        return;
      }
      // Steps over the two-character record separator.
      offset = endPos + 2;
      endPos = text.indexOf( "\r\n", offset );
    } // for each
  }
  public static final void setAlias( String in, String alias )
  {
    int i = findIndex( in );
    if( i != -1 )
    {
      aliases[ i ] = alias;
    }
  }
  /**
   * Falls back to the path itself when the contact is unknown or Config.isEmpty holds for its
   * alias.
   */
  public static final String getAliasOrName( String path )
  {
    int i = findIndex( path );
    String alias = null;
    if( i != -1 )
    {
      alias = aliases[ i ];
    }
    if( Config.isEmpty( alias ) )
    {
      alias = path;
    }
    return alias;
  }
  /**
   * Index -1 yields an empty string; any other index reads the alias array directly.
   */
  public static final String getAliasAt( int index )
  {
    String path="";
    if( index != -1 )
    {
      path = aliases[ index ];
    }
    return path;
  }
  public static final void setBlocked( String in, boolean blocked )
  {
    addToList( blockedList, in, blocked );
  }
  public static final boolean isBlocked( String in )
  {
    return listContains( blockedList, in );
  }
  public static final void setAlerted( String in, boolean alerted )
  {
    addToList( alertList, in, alerted );
  }
  public static final boolean isAlerted( String in )
  {
    return listContains( alertList, in );
  }
  /**
   * Both -1 and indexes past the array give an empty label.
   */
  public static final String getLabelAt( int index )
  {
    String label = "";
    if( index != -1 && index < labels.length )
    {
      label = labels[index];
    }
    return label;
  }
  /**
   * Empty names are ignored. The token is removed first and appended back only when the flag is
   * set. Each change toggles the item on the contact list screen, if one exists, and marks the
   * session dirty so that persist saves it.
   */
  private static void addToList( StringBuffer list, String in, boolean in2 )
  {
    if( !Config.isEmpty( in ) )
    {
      Config.removeToken( list, in );
      if( in2 )
      {
        Config.appendToken( list, in, false );
      }
      if( OzCommunicator.instance.contactListScreen != null )
      {
        OzCommunicator.instance.contactListScreen.toggleItem( in );
      }
      OzCommunicator.instance.session.dirty = true;
    }
  }
  private static boolean listContains( StringBuffer list, String in )
  {
    if( Config.indexOfToken( list, in ) != -1 )
    {
      return true;
    } else {
      return false;
    }
  }
  public static final void setStatus(String in, String status )
  {
    int i = findIndex( in );
    if( i != -1 )
    {
      statuses[ i ] = status;
    }
  }
  public static final void setLabel( String in, String label )
  {
    int i = findIndex( in );
    if( i != -1 )
    {
      labels[ i ] = label;
    }
  }

  public static final boolean contains( String in )
  {
    boolean res = false;
    int i = findIndex( in );
    if( i != -1 )
    {
      res = true;
    }
    return res;
  }
  // true once every slot is taken
  public static final boolean isFull()
  {
    boolean isAvailable = false;
    int count = Config.getInt( (short)133 ),
        i=0;
    for(i=0;i<count;++i)
    {
      if( names[i] == null )
      {
        isAvailable=true;
        break;
      }
    }
    return isAvailable == false;
  }

  public static final void setActive( String in, boolean active )
  {
    int i = findIndex( in );
    if( i != -1 )
    {
      activeFlags[ i ] = active;
    }
  }

  /**
   * Allocates every array at the config 133 size and empties both token lists, so any previous
   * contacts are discarded.
   */
  public static final void initArrays()
  {
    int count = Config.getInt( (short)133 );
    names = new String[ count ];
    activeFlags = new boolean[ count ];
    slotIds = new int[ count ];
    aliases = new String[ count ];
    statuses = new String[ count ];
    labels = new String[ count ];

    blockedList = new StringBuffer();
    alertList = new StringBuffer();
  }

  /**
   * Claims the first free slot and resets all its parallel fields: inactive, slot id -1, empty
   * alias and label, status "NOT_AVAILABLE". It returns -1 when every slot is used. It does not
   * look for an existing entry with the same name.
   */
  public static final int addEntry( String name )
  {
    int count = Config.getInt( (short)133 ),
        i     = 0,
        index = -1;

    for( i=0; i<count; ++i )
    {
      String item = names[ i ];
      if( item != null )
      {
        continue;
      } else {
        names[ i ] = name;
        activeFlags[ i ] = false;
        slotIds[ i ] = -1;
        aliases[ i ] = "";
        statuses[ i ] = "NOT_AVAILABLE";
        labels[ i ] = "";
        index = i;
        break;
      }
    } // for i

    return index;
  }
  /**
   * Clears the alert token, which also marks the session dirty, then frees the slot by nulling the
   * name. The other arrays keep their values until addEntry reuses the slot.
   */
  public static final void removeEntry( String name )
  {
    int i = findIndex( name );
    if( i != -1 )
    {
      ContactBook.setAlerted( name, false );
      names[ i ] = null;
    }
  }

  /**
   * The first line is the display name truncated to the detail width; the second is the localized
   * status text.
   */
  public static final String buildDetail( String channel, boolean isActive, String status )
  {
    StringBuffer body = new StringBuffer( PromptScreen.truncateText( ContactBook.getAliasOrName( channel ), MessengerMIDlet.detailWidth, 0 ) + "\n");

    body.append( getStatusText( isActive, status ) );

    return body.toString();
  }

  /**
   * Inactive contacts always get string 1020. Active ones default to 1002; "NOT_AVAILABLE"
   * replaces it with a mode-dependent string (52 in mode 4, checked first, 88 in mode 3, otherwise
   * 1019), and "DISCREET" replaces it with 1008.
   */
  public static final String getStatusText( boolean isActive, String status )
  {
    String statusText = null;
    if( isActive )
    {
      statusText = LangStrings.getString( 1002 );
      if( !Config.isEmpty( status ) )
      {
        if( status.equals( "NOT_AVAILABLE" ) )
        {
          if( Config.isMode4() )
          {
            statusText = LangStrings.getString( 52 );
          } else if( Config.isMode3() )
          {
            statusText = LangStrings.getString( 88 );
          } else {
            statusText = LangStrings.getString( 1019 );
          }
        } else
        if( status.equals( "DISCREET" ) )
        {
          statusText =
          LangStrings.getString( 1008 );
        }
      }
    } else {
      statusText =
                 LangStrings.getString( 1020 );
    }
    return statusText;
  }
  /**
   * Fills map with the indexes of used slots, bubble-sorts them, and returns how many were filled;
   * map must hold at least that many entries. A blocked-then-unblocked pair is always swapped.
   * With config flag 13 on, two unblocked entries compare by status string and then by alias
   * ignoring case, so "AVAILABLE" sorts before "NOT_AVAILABLE". An unblocked-then-blocked pair
   * stays, and two blocked entries compare by alias. With the flag off, every other pair compares
   * by alias alone.
   */
  public static final int sortIndices( int[] map )
  {
    int i         = 0,
        count     = 0,
        ocount    = 0,
        icount;
    icount = Config.getInt( (short)133 );
    ocount = 0;
    boolean priorities = Config.getBoolean( (short)13 ),
            blocked1,
            blocked2;

    for( i=0; i<icount; ++i )
    {
      if( names[i] != null )
      {
        map[ocount++] = i;
      }
    }
    count = ocount;
    ocount    = 0;

    boolean swapped;
    for (i=0; i < count-1; i++) {

        swapped = false;

        for( int j=0; j<count-i-1; ++j)
        {

          int in    = 0,
              index1 = map[j],
              index2 = map[j+1];

          blocked1  = isBlocked(names[index1]);
          blocked2  = isBlocked(names[index2]);

          if( blocked1 && !blocked2 )
          {
            in = -1;
          } else {
            if( priorities &&
                ( !blocked1 ||
                  !blocked2 ) )
            {
              if( priorities &&
                  !blocked1 &&
                  !blocked2 )
              {
                int res = statuses[index1].compareTo( statuses[index2] );
                if( res > 0 )
                {
                  in       = -1;
                } else if( res == 0 )
                {
                  res = Config.compareIgnoreCase( aliases[index1],
                                                  aliases[index2] );
                  if( res > 0 )
                  {
                    in       = -1;
                  }
                }
              }
            } else {
              int res = Config.compareIgnoreCase( aliases[index1],
                                                  aliases[index2] );
              if( res > 0 )
              {
                in       = -1;
              }
            }
          }
          if( in == -1 )
          {
            map[j] = index2;
            map[j+1] = index1;
            swapped = true;
          }

        }

        // A pass with no swaps means the map is ordered, so the remaining passes are skipped.
        if ( ! swapped )
        {
            break;
        }
    }

    return count;
  }
  /**
   * A specific string is picked only when the contact is alerted and the status is MP, CO, PD or
   * CL. Any other alerted case falls back to string 4, and a non-alerted contact always gets 6; so
   * alerted "CO" and alerted with an unknown status both give string 4.
   */
  public static final String getGroupLabel( String status, boolean alerted )
  {
    String label = null;
    if( !Config.isEmpty( status ) &&
        alerted )
    {
      if( status.equals( "MP" ) )
      {
        label = LangStrings.getString( 5 );
      } else if( status.equals( "CO" ) ) {
        label = LangStrings.getString( 4 );
      } else if( status.equals( "PD" ) )
      {
        label = LangStrings.getString( 7 );
      } else if( status.equals( "CL" ) ) {
        label = LangStrings.getString( 3 );
      }
    }
    if( label == null )
    {
      if( alerted )
      {
        label = LangStrings.getString( 4 );
      } else {
        label = LangStrings.getString( 6 );
      }
    }
    return label;
  }
  /**
   * The option set depends on config entry 116: 10 gives four entries, 2 and 1 give two each, and
   * anything else gives three. String 1015 always comes first.
   */
  public static final String[] getStatusOptions()
  {
    int detail = Config.getInt( (short)116 );
    String[] options = null;
    if( detail == 10 )
    {
      options = new String[]{ LangStrings.getString( 1015 ),
                              LangStrings.getString( 1016 ),
                              LangStrings.getString( 88 ),
                              LangStrings.getString( 1014 ) };
    } else
    if( detail == 2 )
    {
      options = new String[]{ LangStrings.getString( 1015 ),
                              LangStrings.getString( 1016 ) };
    } else
    if( detail == 1 )
    {
      options = new String[]{ LangStrings.getString( 1015 ),
                              LangStrings.getString( 1014 ) };
    } else {
      options = new String[]{ LangStrings.getString( 1015 ),
                              LangStrings.getString( 1016 ),
                              LangStrings.getString( 1014 ) };

    }
    return options;
  }
  /**
   * Indexes out of range, negatives included, return string 6 instead of throwing.
   */
  public static final String getStatusOptionAt( int index )
  {
    String[] options = getStatusOptions();
    if( index < options.length && index >= 0 )
    {
      return options[ index ];
    } else {
      return LangStrings.getString( 6 );
    }
  }


  /**
   * Blocked names get queryActiveIcon when known and active, and queryIcon otherwise, even when
   * unknown. Unblocked unknown names get blankIcon even when alerted. Inactive contacts get
   * alertIcon if alerted, else blankIcon. For active contacts, AVAILABLE gives alertIcon if
   * alerted, else the MP or plain available icon by label prefix. DISCREET ignores alerts and uses
   * the discreet pair. Any other status gives alertIcon if alerted, else awayIcon in mode 3 or 4
   * and blankIcon otherwise.
   */
  public static final Image getIconFor( String in )
  {
    Image icon = ContactBook.blankIcon;
    int i = findIndex( in );

    boolean isBlocked = isBlocked( in ),
            isActive,
            isAlerted = false;
    if( isBlocked )
    {
      if( i != -1 )
      {
        isActive = activeFlags[i];
        if( isActive )
        {
          icon = queryActiveIcon;
        } else {
          icon = queryIcon;
        }
      } else {
        icon = queryIcon;
      }
    } else {
      isAlerted = isAlerted( in );
      if( i != -1 )
      {
        isActive = activeFlags[i];
        if( isActive )
        {
          if( statuses[i].equals( "AVAILABLE" ) )
          {
            if( isAlerted )
            {
              icon = alertIcon;
            } else {
              if( labels[i].startsWith("MP") )
              {
                icon = availableMpIcon;
              } else {
                icon = availableIcon;
              }
            }
          } else if( statuses[i].equals("DISCREET") )
          {
            if( labels[i].startsWith("MP") )
            {
              icon = discreetMpIcon;
            } else {
              icon = discreetIcon;
            }
          } else {
            if( isAlerted )
            {
              icon = alertIcon;
            } else {
              if( Config.isMode4() || Config.isMode3() )
              {
                icon = awayIcon;
              } else {
                icon = blankIcon;
              }
            }
          }
        } else {
          if( isAlerted )
          {
            icon = alertIcon;
          } else {
            icon = blankIcon;
          }
        }
      }
    }
    return icon;
  }
}
