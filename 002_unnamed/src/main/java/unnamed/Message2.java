package unnamed;

/**
 * Request message whose meaning is chosen by kind. TrackScreen uses kind 3 and kind 4, and sets
 * time for kind 4.
 */
public final class Message2 extends Message {
    public int kind;
    public String text;
    public String label;
    public boolean flag;
    public int param;
    public long time;

    public Message2(int i) {
        this.kind = i;
    }

}
