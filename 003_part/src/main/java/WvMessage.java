import java.util.Vector;

/**
 * A server message in the compact binding, one message a line:
 * "WV1 segment/count TransactionID SessionID TypeCode key=value key=value ...". A value is text,
 * with "%" and two hex digits standing for '%', ' ', '(', ')', '=', CR and LF, or a list
 * "(value value ...)". The keys and values are the ones TransactionMessage stores (ST as
 * (code detail), PR, UN, BL, AP, ...); "PO=T" is the poll flag. A message sent in several
 * segments repeats the header in each (segment 0 to count-1); their parameter texts, joined in
 * segment order, make the whole, which is read once the last one is linked.
 */
public final class WvMessage extends Document {
	private String transactionId;
	private String sessionId;
	private int segment;
	private int count = 1;
	private String params;
	private String next;

	public WvMessage(String data) {
		super(data, (short) 0);
		int end = data.indexOf('\n');
		String line = end == -1 ? data : data.substring(0, end);
		if(end != -1 && data.indexOf("WV1", end) != -1)
			next = data.substring(data.indexOf("WV1", end));
		if(line.endsWith("\r"))
			line = line.substring(0, line.length() - 1);
		int[] pos = { 0 };
		field(line, pos);
		String segments = field(line, pos);
		transactionId = unescape(field(line, pos));
		sessionId = unescape(field(line, pos));
		typeCode = unescape(field(line, pos));
		params = pos[0] < line.length() ? line.substring(pos[0]) : "";
		int slash = segments.indexOf('/');
		if(slash != -1) {
			segment = Config.parseIntOr(segments.substring(0, slash), 0);
			count = Config.parseIntOr(segments.substring(slash + 1), 1);
		}
		if(count <= 1)
			refresh();
	}

	public final String getName() {
		return transactionId;
	}

	public final String getDescription() {
		return sessionId;
	}

	public final boolean hasFooter() {
		return count > 1;
	}

	public final int getLength() {
		return segment;
	}

	public final int getPosition() {
		return count;
	}

	/** Appends the next segment's parameter text. */
	public final void link(Document document, boolean b) {
		params += ((WvMessage) document).params;
	}

	/** Reads the keys and values from the parameter text; a cut-off text gives what came before. */
	public final void refresh() {
		keys.removeAllElements();
		values.removeAllElements();
		int[] pos = { 0 };
		try {
			while(pos[0] < params.length()) {
				int eq = params.indexOf('=', pos[0]);
				if(eq == -1)
					break;
				String key = params.substring(pos[0], eq);
				pos[0] = eq + 1;
				putValue(key, value(params, pos));
				if(pos[0] < params.length() && params.charAt(pos[0]) == ' ')
					pos[0]++;
			}
		} catch(RuntimeException e) {
		}
		if("T".equals(getValue("PO")))
			closed = true;
	}

	public final Document copy() {
		return next == null ? null : new WvMessage(next);
	}

	private static String field(String line, int[] pos) {
		int start = pos[0];
		int end = line.indexOf(' ', start);
		if(end == -1)
			end = line.length();
		pos[0] = Math.min(end + 1, line.length());
		return start < end ? line.substring(start, end) : "";
	}

	private static Object value(String s, int[] pos) {
		if(s.charAt(pos[0]) == '(') {
			Vector list = new Vector(4);
			pos[0]++;
			while(s.charAt(pos[0]) != ')') {
				list.addElement(value(s, pos));
				if(s.charAt(pos[0]) == ' ')
					pos[0]++;
			}
			pos[0]++;
			return list;
		}
		int end = pos[0];
		while(end < s.length() && " ()".indexOf(s.charAt(end)) == -1)
			end++;
		String text = s.substring(pos[0], end);
		pos[0] = end;
		return unescape(text);
	}

	private static String unescape(String s) {
		if(s.indexOf('%') == -1)
			return s;
		StringBuffer sb = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c == '%' && i + 2 < s.length()) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
