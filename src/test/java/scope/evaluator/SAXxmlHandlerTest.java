/*
 * Feeds a small XML document from a string through SAXxmlHandler and checks the sentence text and
 * per-sentence scope map it collects. The one xcope holds a negation cue and then a speculation
 * cue. The handler gives the scope the first cue's type and records the second cue under a negated
 * token index. It also adds a mirrored speculative scope keyed by that cue's own token, with the
 * id suffixed _D and the same token span.
 */
package scope.evaluator;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Map;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import scope.text.ScopeParser.ScopeEntry;

/**
 * Tests of the XML input handler.
 */
public class SAXxmlHandlerTest {

	@SuppressWarnings("deprecation")
	@Test
	public void cueOfTheOtherTypeGetsAMirrorScope() throws Exception {
		XMLReader reader = XMLReaderFactory.createXMLReader();
		SAXxmlHandler handler = new SAXxmlHandler();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader("<doc><sentence><xcope id=\"X1\"><cue type=\"negation\">not</cue>"
				+ " a <cue type=\"speculation\">may</cue> b</xcope> c</sentence></doc>")));
		Map<Integer, ScopeEntry> scopes = handler.lineScopes.get(0);
		assertEquals("not a may b c", handler.lines.get(0));
		assertEquals('[', scopes.get(0).type);
		// The speculation cue is token 3 of the sentence, and the negation scope stores it under
		// -3.
		assertEquals(Map.of(0, "not", -3, "may"), scopes.get(0).keyword);
		ScopeEntry mirror = scopes.get(2);
		assertEquals("X1_D", mirror.id);
		assertEquals('<', mirror.type);
		assertEquals(Map.of(2, "may"), mirror.keyword);
		assertEquals(0, mirror.beginIndex);
		assertEquals(3, mirror.endIndex);
	}
}
