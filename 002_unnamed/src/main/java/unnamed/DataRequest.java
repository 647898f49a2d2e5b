package unnamed;

/**
 * Request to the DataThread whose meaning is chosen by kind. TrackScreen uses kind 3 and kind 4,
 * and sets time for kind 4.
 */
public final class DataRequest extends Message {
    public int kind;
    public String url;
    public String infoUrl;
    public boolean resume;
    public int param;
    public long time;

    public DataRequest(int kind) {
        this.kind = kind;
    }

}
