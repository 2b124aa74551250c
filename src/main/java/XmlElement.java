/*
 * Builds a tree of named elements and writes it out as XML text by recursion. write appends the
 * start tag with escaped attribute values, then each child in the order it was added, then the end
 * tag.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * An element of the theme descriptor. Attributes keep the order in which they were first set.
 */
final class XmlElement {

	private final String name;
	/**
	 * Holds each key once, at the position of its first setAttribute; the Hashtable holds the
	 * current value.
	 */
	private final Vector attributeNames = new Vector();
	private final Hashtable attributes = new Hashtable();
	private final Vector children = new Vector();

	XmlElement(String name) {
		this.name = name;
	}

	void setAttribute(String key, String value) {
		// Setting an existing key again replaces its value but keeps its first place in the
		// output.
		if (!attributes.containsKey(key)) {
			attributeNames.addElement(key);
		}
		attributes.put(key, value);
	}

	String getAttribute(String key) {
		return (String) attributes.get(key);
	}

	void addChild(XmlElement child) {
		children.addElement(child);
	}

	XmlElement getChild(String childName) {
		// Returns the first child with that name, or null when none matches.
		for (int i = 0; i < children.size(); i++) {
			XmlElement child = (XmlElement) children.elementAt(i);
			if (child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}

	boolean hasContent() {
		return !attributeNames.isEmpty() || !children.isEmpty();
	}

	/**
	 * Names are written as given, since some carry attribute text of their own.
	 */
	void write(StringBuffer sb) {
		sb.append('<').append(name);
		for (int i = 0; i < attributeNames.size(); i++) {
			String key = (String) attributeNames.elementAt(i);
			sb.append(' ').append(key).append("=\"");
			escape((String) attributes.get(key), sb);
			sb.append('"');
		}
		// An element with no children is closed in its start tag even when it has attributes, as
		// in <a k="v"/>.
		if (children.isEmpty()) {
			sb.append("/>\n");
			return;
		}
		sb.append(">\n");
		for (int i = 0; i < children.size(); i++) {
			((XmlElement) children.elementAt(i)).write(sb);
		}
		sb.append("</").append(name).append(">\n");
	}

	private static void escape(String value, StringBuffer sb) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				sb.append(c);
			}
		}
	}
}
