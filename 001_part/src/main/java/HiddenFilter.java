/**
 * Which tracks the user hid.
 */
public class HiddenFilter {
	public boolean[] getMask(Track[] tracks) {
		boolean[] mask = new boolean[tracks.length];
		for (int i = 0; i < tracks.length; i++)
			mask[i] = tracks[i].hidden;
		return mask;
	}
}
