/*
 * Declares nothing, so it runs exactly as the MSpotMIDlet it extends.
 */
package unnamed;

import com.lanbedex.ui.MSpotMIDlet;

public class mSpotMusic extends MSpotMIDlet
{
}
