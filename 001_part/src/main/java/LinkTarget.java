/**
 * Where a link leads: its absolute URL, and for WML the POST data its go element collects.
 */
public final class LinkTarget {
    public String url;
    /** link kind handed to the host with the load request; -1 for a plain link */
    public int type = -1;
    public SyncHandlerResult result;
    public String referer;
    /** free space in bytes a download link asks for (minfree attribute) */
    public int minFree;
    /** POST body, null for a GET link */
    public String postData;
    /** true while the link's focus group has the focus */
    boolean focused;

    public LinkTarget(String absUrl) {
        url = absUrl;
    }

    /** Adds a "name=value" field, joined with '&'. */
    public void appendPostData(String field) {
        if (postData == null || postData.length() == 0) postData = field;
        else postData = postData + '&' + field;
    }
}
