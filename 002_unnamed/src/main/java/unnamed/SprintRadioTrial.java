package unnamed;

import com.lanbedex.ui.MSpotMIDlet;

/**
 * Trial variant of the MSpot MIDlet.
 */
public class SprintRadioTrial extends MSpotMIDlet{
}
