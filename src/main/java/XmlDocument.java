/**
 * The theme descriptor: a doctype and one root element, written out as XML text.
 */
final class XmlDocument {

	private String doctype = "";
	private XmlElement root;

	void setDoctype(String doctype) {
		this.doctype = doctype;
	}

	/**
	 * The first element made becomes the document's root.
	 */
	XmlElement createElement(String name) {
		XmlElement element = new XmlElement(name);
		if (root == null) {
			root = element;
		}
		return element;
	}

	String toXml() {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append(doctype).append('\n');
		if (root != null) {
			root.write(sb);
		}
		return sb.toString();
	}
}
