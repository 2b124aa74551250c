/*
 * Builds a small theme document and checks what toXml writes. The XML declaration and doctype come
 * first, the first created element is the root, and attributes keep their first-set order, a later
 * value replacing the earlier one in place. &, quotes and angle brackets are escaped in values,
 * and childless elements close themselves. An element's name is written verbatim, newline
 * included. hasContent turns true once an attribute is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XmlDocumentTest {

	@Test
	public void writesTheFirstElementAsRootWithAttributesInFirstSetOrder() {
		XmlDocument document = new XmlDocument();
		document.setDoctype("<!DOCTYPE theme>");
		XmlElement theme = document.createElement("theme");
		theme.setAttribute("name", "a");
		theme.setAttribute("version", "2.0");
		theme.setAttribute("name", "T & \"<x>\"");
		XmlElement colors = document.createElement("colors");
		assertFalse(colors.hasContent());
		colors.setAttribute("display", "main");
		assertTrue(colors.hasContent());
		theme.addChild(colors);
		theme.addChild(document.createElement("menu_item\nitem_id=\"media\""));

		assertSame(colors, theme.getChild("colors"));
		assertNull(theme.getChild("background"));
		assertEquals("main", colors.getAttribute("display"));
		assertNull(colors.getAttribute("name"));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE theme>\n"
				+ "<theme name=\"T &amp; &quot;&lt;x&gt;&quot;\" version=\"2.0\">\n"
				+ "<colors display=\"main\"/>\n<menu_item\nitem_id=\"media\"/>\n</theme>\n",
				document.toXml());
	}
}
