/**
 * Filtered tracks source. 
 */
public final class FilteredTracksTask extends TrackSource
{
    public FilteredTracksTask(Track[] tracks)
    {
        super("pl.filteredTracks", true, 13);
        // Keeps the caller's array itself, not a copy.
        this.tracks = tracks;
    }

    /**
     * Always reports enabled, even when the track array is null or empty.
     */
    public final boolean isEnabled()
    {
        return true;
    }
}
