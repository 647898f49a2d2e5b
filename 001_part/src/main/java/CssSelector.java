import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements CSS selector with support for specifing parent selector.
 */
public final class CssSelector {

	private String elementName;
	private int combinator = 0;
	/**
	 * Part 0 of the chain is this selector and part i is children element i-1; later parts are
	 * written after this one.
	 */
	private Vector children; // ancestor CssSelector instances
	private Vector ids;
	private Vector classNames;
	private Vector pseudoClasses;
	private Vector pseudoElements;
	private Hashtable attributes;
	// Stands for the null value of a valueless attribute, which a Hashtable cannot hold.
	private static final String NO_VALUE = new String();

	/**
	 * @param name a name of the HTML element.
	 * Null and empty values are standardized internally.
	 */
	public CssSelector(String name, int combinator) {
		// Null or empty becomes "*", which matches any element name.
		this.elementName = ((name == null) || (name.length() == 0))
					? "*" //$NON-NLS-1$
					: name;
		this.combinator = combinator;
	}
	
	/**
	 * Adds string to a vector at a proper index, so that vector remains sort and
	 * there are no duplicates.
	 * @param c a vector of strings
	 * @param s a string to add
	 */
	private static void insertSorted(Vector c, String s) {
		int index;
		for (index = 0; index < c.size(); index++) {
			int cmp = s.compareTo((String) c.elementAt(index));
			if (cmp == 0) {
				// Is it a duplicate?
				break;
			}
			
			// Keeps ascending compareTo order: inserting "b" into [a, c] gives [a, b, c].
			if (cmp < 0) {
				// A place for insertion found
				c.insertElementAt(s, index);
				// Job done
				return;
			}
		}
		
		// Also reached after a duplicate; index is then below size, so nothing is added.
		if (index == c.size()) {
			// Append to the end
			c.addElement(s);
		}
	}

	public final void addClassName(String className) {
		// Empty names are ignored.
		if (className.length() == 0) {
			return;
		}
		
		if (classNames == null) {
			classNames = new Vector();
		}
		insertSorted(classNames, className);
	}
	
	public final void addId(String id) {
		if (id.length() == 0) {
			return;
		}
		
		if (ids == null) {
			ids = new Vector();
		}
		insertSorted(ids, id);
	}

	// Tells whether the name is one of the known pseudo-classes
	private static boolean isDynamicPseudoClass(String pseudo) {
		return pseudo.equals("link") || pseudo.equals("visited")	//$NON-NLS-1$ //$NON-NLS-2$
				|| pseudo.equals("hover")//$NON-NLS-1$
				|| pseudo.equals("active") //$NON-NLS-1$
				|| pseudo.equals("focus")	//$NON-NLS-1$
				|| pseudo.equals("first-child"); //$NON-NLS-1$
	}

	public final void addPseudoClass(String pseudoClass) {
		if (pseudoClass.length() == 0) {
			return;
		}
		
		// Names in this list count as pseudo-classes (weight 10); any other name is kept as a
		// pseudo-element (weight 1).
		if (isDynamicPseudoClass(pseudoClass)) {
			if (pseudoClasses == null) {
				pseudoClasses = new Vector();
			}
			insertSorted(pseudoClasses, pseudoClass);
		} else {
			if (pseudoElements == null) {
				pseudoElements = new Vector();
			}
			insertSorted(pseudoElements, pseudoClass);
		}
	}

	// Remove all pseudo classes and pseudo elements of this selector.
	public final void clearPseudoClasses() {
		if (pseudoClasses != null) {
			pseudoClasses.removeAllElements();
		}
		if (pseudoElements != null) {
			pseudoElements.removeAllElements();
		}
	}

	public final void addAttribute(String name, String value) {
		if (attributes == null) {
			attributes = new Hashtable();
		}
		attributes.put(name, value != null ? value : NO_VALUE);
	}

	private CssSelector getAncestor(int index) {
		return index == 0 ? this : (CssSelector) children.elementAt(index - 1);
	}

	private int getDepth() {
		return children != null ? children.size() + 1 : 1;
	}

	/**
	 * Weights: id 100, class and pseudo-class 10, named element and pseudo-element 1; attributes
	 * add nothing. Example: "div#a.b:hover" gives 100+10+10+1 = 121.
	 */
	public final int getSpecificity() {
		int result = 0;
		
		if (ids != null) {
			result += 100 * ids.size();
		}
		
		if (classNames != null) {
			result += 10 * classNames.size();
		}
		
		if (pseudoClasses != null) {
			result += 10 * pseudoClasses.size();
		}
		
		if (!elementName.equals("*")) { //$NON-NLS-1$
			result += 1;
		}
		
		if (pseudoElements != null) {
			result += pseudoElements.size();
		}
		
		// Collect specificity of descendant selectors
		if (children != null) {
			for (int i = 1; i <= children.size(); ++i) {
				// Each later part adds its own specificity, including any parts it holds itself.
				result += getAncestor(i).getSpecificity();
			}
		}
		
		return result;
	}

	public final String toCssString() {
		StringBuffer buf = new StringBuffer();
		appendTo(buf);
		return buf.toString();
	}

	public final String getElementName() {
		// Name of the last part of the chain, not of this selector.
		return getLastSelector().elementName;
	}

	/**
	 * Appends the textual form of the selector to the buffer.
	 * 
	 * @param buf a buffer for appending selector
	 */
	public final void appendTo(StringBuffer buf) {
		buf.append(elementName);
		
		if (ids != null) {
			for (int i = 0; i < ids.size(); i++) {
				buf.append('#');
				buf.append(ids.elementAt(i));
			}
		}
		
		if (classNames != null) {
			for (int i = 0; i < classNames.size(); i++) {
				buf.append('.');
				buf.append(classNames.elementAt(i));
			}
		}
		
		if (pseudoClasses != null) {
			for (int i = 0; i < pseudoClasses.size(); i++) {
				buf.append(':');
				buf.append(pseudoClasses.elementAt(i));
			}
		}
		
		if (pseudoElements != null) {
			for (int i = 0; i < pseudoElements.size(); i++) {
				buf.append(':');
				buf.append(pseudoElements.elementAt(i));
			}
		}
		
		if (attributes != null) {
			Enumeration e = attributes.keys();
			// Appending them in a sort order.
			Vector names = new Vector();
			
			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();
				insertSorted(names, name);
			}
			
			for (int i = 0; i < names.size(); i++) {
				String name = (String) names.elementAt(i);
				String value = (String) attributes.get(name);
				buf.append("[" + name); //$NON-NLS-1$
				if (value != NO_VALUE) {
					buf.append("=" + value); //$NON-NLS-1$
				}
				buf.append(']');
			}
		}
		
		if (children != null) {
			for (int i = 1; i <= children.size(); i++) {
				// Parts are joined by a space whatever their combinator.
				buf.append(" ");
				getAncestor(i).appendTo(buf);
			}
		}
	}

	/**
	 * Returns the last element of the selector.
	 * @return last element
	 */
	private CssSelector getLastSelector() {
		return getAncestor(getDepth() - 1);
	}

	/**
	 * Adds ancestor selector.
	 * @param ancestor
	 */
	public final void addChild(CssSelector ancestor) {
		if (children == null) {
			children = new Vector();
		}
		children.addElement(ancestor);
	}

	/**
	 * @see #addChild(CssSelector)
	 */
	public final void removeLastChild() {
		// Needs at least one earlier addChild; otherwise this throws.
		children.removeElementAt(children.size() - 1);
	}

	public final boolean matches(CssSelector descendant) {
		// Matching starts at the last part of both chains and walks back toward part 0.
		return matchFrom(descendant, descendant.getDepth() - 1, getDepth() - 1, true);
	}

	private boolean matchFrom(CssSelector descendant, int episodePos, int suffixPos, boolean firstIteration) {
		// This selector has more parts left than the descendant, so it cannot match.
		if (suffixPos > episodePos) {
			return false;
		}
		
		if (matchesAt(descendant, episodePos, suffixPos)) {
			// The descendant episode matches the suffix episode!
			--episodePos;
			--suffixPos;
			// All parts of this selector matched; extra leading parts of the descendant are
			// allowed.
			if (suffixPos < 0) {
				// Remaining elements are skipped			
				return true;
			} else if (episodePos < 0) {
				return false;
			} else {
				return matchFrom(descendant, episodePos, suffixPos, false);
			}
		} else {
			// The last parts must match each other directly; only later steps may skip descendant
			// parts.
			if (firstIteration) {
				return false;
			}
			
			CssSelector selector = getAncestor(suffixPos); 
			// Combinator 1 on the pending part forbids skipping descendant parts to find it.
			if (selector.combinator == 1) {
				return false;
			}

			// Try the next element of the descendant
			--episodePos;
			if (episodePos < 0) {
				return false;
			}
			
			return matchFrom(descendant, episodePos, suffixPos, false);
		}
	}

	/**
	 * Checks whether for every element in the second vector there is a corresponding
	 * element in the first vector.
	 * 
	 * @param subset nested vector
	 * @param superSet super-set for nested elements
	 * @return true if nested contain a subset of elements from super-set
	 */
	private static boolean containsAll(Vector subset, Vector superSet) {
		// Nothing to do
		if (superSet == null || superSet.size() == 0) {
			// True when every string of superSet is in subset, e.g. subset [a, b, c] and superSet
			// [a, c]. A null or empty superSet always passes.
			return true;
		}

		// Nesting is impossible
		if (subset == null || superSet.size() > subset.size()) {
			// A size check is enough because insertSorted keeps these lists free of duplicates.
			return false;
		}
		
		for (int i = 0; i < superSet.size(); i++) {
			boolean found = false;
			String s = (String) superSet.elementAt(i);
			for (int j = 0; j < subset.size(); j++) {
				String s2 = (String) subset.elementAt(j);
				if (s2.equals(s)) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Utility method used by matchFrom(). Checks whether this selectors episode matches
	 * descendants one.  
	 * @param descendant a descendant selector to match against
	 * @param episodePos index in the descendant selector
	 * @param suffixPos index in this selector
	 */
	private boolean matchesAt(CssSelector descendant, int episodePos, int suffixPos) {
		CssSelector e1 = descendant.getAncestor(episodePos);
		CssSelector e2 = getAncestor(suffixPos);

		String n2 = e2.elementName;
		
		// "*" in this selector matches any name; a "*" in the descendant matches only "*".
		if (!n2.equals(e1.elementName) && !n2.equals("*")) { //$NON-NLS-1$
			return false;
		}
		
		// For each ID in nested there should be an ID
		if (!containsAll(e1.ids, e2.ids)) {
			return false;
		}
		
		// For each Class in nested there should be a Class
		if (!containsAll(e1.classNames, e2.classNames)) {
			return false;
		}

		// The same with pseudos
		if (!containsAll(e1.pseudoClasses, e2.pseudoClasses)) {
			return false;
		}
		
		if (!containsAll(e1.pseudoElements, e2.pseudoElements)) {
			return false;
		}
		
		// Every attribute of this selector needs an equal value in the descendant.
		Hashtable ha = e2.attributes;
		Hashtable hb = e1.attributes;
		
		if (ha != null) {
			if (hb == null) {
				return false;
			} else {
				Enumeration keys = ha.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
				
					// Valueless attribute, such as "checked"
					String va = (String) ha.get(key);
					if (va == NO_VALUE) {
						if (!hb.containsKey(key)) {
							return false;
						}
						continue;
					}
				
					String vb = (String) hb.get(key);
					if (vb == null || !vb.equals(va)) {
						return false;
					}
				}
			}
		}

		return true;
	}
}
