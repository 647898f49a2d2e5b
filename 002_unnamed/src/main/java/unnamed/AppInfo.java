/*
 * Reads the MIDlet version and a refresh rate from application properties into public fields, and
 * publishes itself through the static instance field.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class AppInfo
{
  public String version = null;

  public String refreshRate = null;

  public int state = 0;

  public static AppInfo instance = null;

  public AppInfo( MIDlet midlet )
  {
    try
    {
      instance = this;

      version = midlet.getAppProperty( "MIDlet-Version" ).trim();

      if ( midlet.getAppProperty( "link" ) != null )
      {
        midlet.getAppProperty( "link" ).trim();
      }

      Integer.parseInt( "250" );

      refreshRate = "250";

      // A refresh_rate property replaces the "250" default before parseInt checks it, so a
      // non-numeric value stays stored and the catch swallows the error.
      if ( midlet.getAppProperty( "refresh_rate" ) != null )
      {
        refreshRate = midlet.getAppProperty( "refresh_rate" ).trim();

        Integer.parseInt( refreshRate );
      }
    }
    catch ( Throwable t )
    {
    }
  }

  public final int checkState()
  {
    this.state = 0;

    this.state = 257;

    if (this.state == 0)
    {
      System.exit( 1 );
    }

    return this.state;
  }
}
