import java.util.Vector;

/**
 * A message shown as a page (the error page): a title and paragraphs, turned into markup the
 * page engine reads.
 */
public final class MessagePage {
    private final String title;
    private final int kind;
    private final Vector texts = new Vector();

    /** kind 1 is an error message */
    public MessagePage(String title, int kind) {
        this.title = title;
        this.kind = kind;
    }

    public static String getEncoding() {
        return "UTF-8";
    }

    public void addText(String text) {
        texts.addElement(text);
    }

    public String toMarkup() {
        StringBuffer sb = new StringBuffer();
        sb.append("<html><head><title>").append(BasePage.escapeXml(title)).append("</title>");
        if (kind == 1) sb.append("<style type=\"text/css\">title{background:#993333}</style>");
        sb.append("</head><body>");
        for (int i = 0; i < texts.size(); i++) {
            sb.append("<p>").append(BasePage.escapeXml((String) texts.elementAt(i))).append("</p>");
        }
        sb.append("</body></html>");
        return sb.toString();
    }
}
