/*
 * Draws a full-screen now-playing view. Each paint takes one reply from replySource and hands it
 * to the current item, lets a "LINK" track screen poll its events, refreshes the duration and sets
 * a 250 ms repaint period through GameCanvas. With an item and a known duration, it draws a
 * progress bar with elapsed and remaining times over a centred cover and returns. Otherwise it
 * shows the cover, a placeholder or the MIDlet name, then the artist and title that the setters
 * keep in static fields.
 */
package unnamed;

import com.lanbedex.ui.MSpotMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MiniPlayerCanvas extends Canvas
{
  private GameCanvas parentScreen;
  public Screen currentItem;
  public long duration;
  /**
   * A 4-pixel progress bar plus one caption line and 2 pixels of margin.
   */
  public int barHeight;
  public MessageQueue replySource;
  public Image coverImage;
  public Image placeholder;

  private static String title;
  private static String artist;

  /**
   * For artist scrolling, the name shifts left by scrollStep pixels per paint and holds for
   * scrollPause paints at each end; textWidth is measured only in setArtist.
   */
  private static int scrollOffset = 0;
  private static int scrollStep = 4;

  private static int textWidth;

  private static int scrollPause = 10;
  private static int pauseCounter = 0;

  public MiniPlayerCanvas( GameCanvas parentScreen, MessageQueue replies )
  {
    this.parentScreen = parentScreen;

    barHeight = 4 + AppStrings.captionFont.getHeight() + 2;
    replySource = replies;
    
    try
    {
      if ( AppStrings.locale.equals( "fr" ) )
      {
        placeholder = Image.createImage( AppStrings.subLcdImageAltFile );
      }
      else
      {
        placeholder = Image.createImage( AppStrings.subLcdImageFile );
      }
    }
    catch( Exception e )
    {
     placeholder = null;
    }
  }

  /**
   * Only a "LINK" item is kept, since syncDuration casts it to TrackScreen; any other item is
   * cleared, so paint shows no progress bar.
   */
  public final void setItem( Screen item )
  {
    if ( item.screenName.equals( "LINK" ) )
    {
      this.currentItem = item;

      syncDuration();
    }
    else
    {
      this.currentItem = null;
    }

    setFullScreenMode( true );
  }

  private void syncDuration()
  {
    TrackScreen track = (TrackScreen) currentItem;

    System.currentTimeMillis();

    duration = track.lengthMs;
  }

  public final void keyPressed( int code )
  {

    new StringBuffer().append("minikey = ").append(code).append(",").append(getWidth()).append("x").append(getHeight()).toString();

    // Codes 89, 86 and 91 are ignored; -92 toggles the display flag and shows the parent screen
    // again.
    if ( ( code == 89 ) || ( code == 86 ) || ( code == 91 ) )
    {
      // these keys are ignored
    }
    else if(code==-92){
    	GameCanvas.toggleDisplayActive();
        	Display.getDisplay( MSpotMIDlet.appMIDlet ).setCurrent( parentScreen );
	        GameCanvas.repaintCanvas();
    }
  }

  public final void clearCover()
  {
    coverImage = null;
  }

  public static void clearArtist()
  {
    artist = null;
  }

  public static void clearTitle()
  {
    title = null;
  }

  public static void setArtist( String newArtist )
  {
    new StringBuffer().append("artist: ").append(newArtist).toString();
    artist = newArtist;

    // A new name restarts scrolling from its left end, with a fresh pause.
    scrollOffset = 0;
    pauseCounter = 0;

    textWidth = AppStrings.smallFont.stringWidth( artist );
  }

  public static void setTrackTitle( String newTitle )
  {
    new StringBuffer().append("title: ").append(newTitle).toString();
    title = newTitle;
  }

  public final void paint( Graphics graphics )
  {
    IntValue value;

    try
    {
      int height = getHeight();
      int width = getWidth();

      graphics.setColor( 16777215 );
      graphics.fillRect( 0, 0, getWidth(), getHeight() );

      long now = 0;

      // One queued reply is handled per paint; with no current item it is discarded.
      value = ( IntValue ) replySource.dequeue();

      if ( value != null )
      {
        if ( currentItem != null )
        {
          currentItem.handleItem( value );
        }
      }

      if ( currentItem != null )    
      {
        if ( currentItem.screenName.equals( "LINK" ) )
        {
          TrackScreen item = ( TrackScreen ) currentItem;

          item.pollEvents();

          syncDuration();

        }
      }

      long speed = 250;

      GameCanvas.setRepaintPeriod( speed );

      // The placeholder is drawn here whenever there is no cover, so it also sits under the
      // progress bar.
      if ( ( coverImage == null ) && ( placeholder != null ) )
      {
        graphics.drawImage( placeholder, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );
      }
      
      if ( currentItem != null && duration > 0 )
      {
        int y;
        int margin;

        int barY;

        // Elapsed play time, with resume, request and buffering times taken out and capped at
        // duration. With duration 180000 and 60000 elapsed on a 176-pixel screen, the bar fills 58
        // pixels and shows "1:00" and "2:00".
        now = System.currentTimeMillis() - GameCanvas.getResumeOffset() - GameCanvas.getRequestTime() - GameCanvas.getBufferingTotal();

        if ( now > duration )
        {
          now = duration;
        }

        // cover/thumb art
        y = 0;

        if ( coverImage != null )
        {
          // Centres the cover vertically in the space above the bar.
          y = ( getHeight() - coverImage.getHeight() - barHeight ) / 2 ;
        }

        barY = getHeight() - barHeight;

        // duration bar
        graphics.setColor( 0xaaaaaa );
        graphics.fillRect( 0, barY, getWidth(), 4 );
        graphics.setColor( 0x49166d );
        graphics.fillRect( 0, barY, (int) ( getWidth() * now / duration ), 4 );

        graphics.setColor( 0x49166d );
        graphics.setFont( AppStrings.captionFont );
        graphics.drawString( AppStrings.truncateToWidth( AppStrings.hintFont, formatTime( now ), getWidth() ), 2, barY + 4, Graphics.LEFT | Graphics.TOP );
        graphics.drawString( AppStrings.truncateToWidth( AppStrings.hintFont, formatTime( duration - now ), getWidth() ), getWidth() - 2, barY + 6, Graphics.RIGHT | Graphics.TOP );

        // centre the cover horizontally
        margin = coverImage != null ? ( getWidth() - coverImage.getWidth() ) / 2 : 0;

        // The cover is drawn only if it is smaller than the screen both ways; title and artist are
        // never drawn in this mode.
        if ( coverImage != null && coverImage.getWidth() < getWidth() && coverImage.getHeight() < getHeight() )
        {
          graphics.drawImage( coverImage, margin, y, Graphics.LEFT | Graphics.TOP );
        }

        return;
      }
      
      // no progress bar: show the cover, the placeholder or the application name
      if ( coverImage != null )
      {
        graphics.drawImage( coverImage, getWidth() / 2, 0 , Graphics.HCENTER | Graphics.TOP );
      }
      else if ( placeholder != null )
      {
        graphics.drawImage( placeholder, getWidth() / 2, getHeight() / 2 , Graphics.HCENTER | Graphics.VCENTER );
      }
      else
      {
        graphics.setColor( 0xffffff );
        graphics.fillRect( 0, 0, getWidth(), getHeight() );

        // The MIDlet name stands in only when there is neither a cover nor a placeholder and the
        // title or artist is missing.
        if ( title == null || artist == null )
        {
          graphics.setFont( AppStrings.smallFont );
          graphics.setColor( 0x49166D );

          String name;

          if ( ( name = MSpotMIDlet.appMIDlet.getAppProperty( "MIDlet-Name" ) ) != null )
          {
            graphics.drawString(name, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE );
          }
        }
      }

      if ( title != null && artist != null )
      {
        new StringBuffer().append("lRef: ").append(speed).toString();

        graphics.setFont( AppStrings.smallFont );
        graphics.setColor( 0x49166D );

        int top = 0;
        int artistTop;

        int fHeight = AppStrings.smallFont.getHeight();

        if ( coverImage != null )
        {
          top = coverImage.getHeight();
        }

        artistTop = top;

       int artistWidth = getWidth() - ( 3 * 2);

        if( textWidth > artistWidth )
        {
          // scroll the artist name, pausing at both ends
          graphics.drawString( artist, 3 - scrollOffset, top, Graphics.LEFT | Graphics.TOP );

          // With textWidth 200 and artistWidth 170, the offset pauses at 0 for ten paints, steps
          // by 4 up to 28, clamps to 30 at 32, pauses again, then passes 34 and returns to 0.
          if ( ( scrollOffset == 0 || ( scrollOffset >= ( textWidth - artistWidth ) ) ) && pauseCounter < scrollPause )
          {
            pauseCounter++;
          }
          else
          {
            pauseCounter = 0;

            scrollOffset += scrollStep;

            if ( scrollOffset >= ( textWidth - artistWidth + scrollStep ) )
            {
              scrollOffset = 0;
            }
            else if ( scrollOffset >= ( textWidth - artistWidth ) )
            {
              scrollOffset = (textWidth - artistWidth );
            }
          }
        }
        else
        {
          graphics.drawString( artist, 3, top, Graphics.LEFT | Graphics.TOP );
        }

        top = artistTop + fHeight;

        if ( AppStrings.smallFont.stringWidth( title ) > artistWidth )
        {
          // wrap the title at the last space that fits
          int end, last = title.lastIndexOf( ' ' );
          // Backs up to earlier spaces until the text before the space fits. The first line ends
          // at that space and the rest goes on a second line, cut back a character at a time and
          // given "..." if it is still too wide.
          String next = null;

          end = last;

          while ( AppStrings.smallFont.substringWidth( title, 0, end + 1) > artistWidth )
          {
            last = title.lastIndexOf( ' ', end - 1 );

            end = last;
          }

          // -1 means no space gave a prefix that fits, so the whole title is drawn on one line.
          if ( end != -1 )
          {
            graphics.drawSubstring( title, 0, end, 3, top, Graphics.LEFT | Graphics.TOP );

            top += fHeight;

            if ( AppStrings.smallFont.substringWidth( title, end + 1, title.length() - end - 1) > artistWidth )
            {
              next = title.substring( end + 1 );

              int endWidth = AppStrings.smallFont.stringWidth( "..." );

              while ( AppStrings.smallFont.stringWidth( next ) > ( artistWidth - endWidth ) )
              {
                next = next.substring( 0, next.length() - 1 );
              }

                graphics.drawString( next + "...", 3, top, Graphics.LEFT | Graphics.TOP );
            }
            else
            {
              graphics.drawSubstring( title, end + 1, title.length() - end - 1, 3, top, Graphics.LEFT | Graphics.TOP );
            }
          }
          else
          {
            graphics.drawString( title, 3, top, Graphics.LEFT | Graphics.TOP );
          }
        }
        else
        {
          graphics.drawString( title, 3, top, Graphics.LEFT | Graphics.TOP );
        }
      }
    }
    catch ( Exception e )
    {
      // Paint errors are dropped, so a failure only cuts this frame short.
      new StringBuffer().append( "mini paint: ").append( e ).toString();
    }
  }
  
  /**
   * Builds m:ss and leaves minutes out when they are zero: 60000 gives "1:00", 5000 gives ":05"
   * and -5000 gives "-:05".
   */
  private static String formatTime( long time )
  {
    long tSeconds, tMinutes;
    long seconds;
    String timeString;

    tSeconds = Math.abs( time ) / 1000;
    tMinutes = tSeconds / 60;

    seconds = tSeconds % 60;

    timeString = null;

    if ( tMinutes > 0 )
    {
      timeString = tMinutes + ":";
    }
    else
    {
      timeString = ":";
    }

    if ( seconds < 10 )
    {
      timeString += 0;
    }

    timeString += seconds;

    if ( time < 0 )
    {
      timeString = "-" + timeString;
    }

    return timeString;
  }
}
