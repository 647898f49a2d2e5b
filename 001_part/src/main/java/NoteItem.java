/**
 * A note at the foot of an InfoPage whose text can change.
 */
public class NoteItem extends TextItem {
	public NoteItem(Object context, String text) {
		super(context, text, -1);
		fontName = "smallFont";
	}

	public void setText(String text) {
		this.text = text;
	}

	/** Lays the page out again for the new text. */
	public void relayout() {
		if (context instanceof InfoPage)
			((InfoPage) context).refresh();
	}
}
