/*
 * Turns the XML output of the scope model into, per sentence, the sentence text in lines and a map
 * from keyword token index to ScopeEntry in lineScopes. The token index is the number of spaces
 * seen so far in the sentence text. An xcope element opens a scope, a cue element inside it adds a
 * keyword, and closing the xcope fixes its end and creates a "_D" copy for cues of the other type.
 * Closing a sentence stores both results under a running line counter.
 */
package scope.evaluator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import scope.text.ScopeParser.ScopeEntry;

/**
 * This class is a SAX XML handler used for parsing the xml output of the scope
 * model
 * 
 */
public class SAXxmlHandler extends DefaultHandler {
	private String cueType;
	/**
	 * Every opened scope, keyed by its xcope id attribute, so the later cue and xcope ends can
	 * find it again.
	 */
	private Map<String, ScopeEntry> tmpScopes = new HashMap<String, ScopeEntry>();
	public Map<Integer, ScopeEntry> scopes = new HashMap<Integer, ScopeEntry>();
	private int countTokens = 0;
	public Map<Integer, Map<Integer, ScopeEntry>> lineScopes = new HashMap<Integer, Map<Integer, ScopeEntry>>();
	public Map<Integer, String> lines = new HashMap<Integer, String>();
	private StringBuffer tmpSb = new StringBuffer();
	private StringBuffer tmpKeyword;
	private Integer keywordID = null;
	/**
	 * Ids of the open xcope elements, innermost at index 0; each closing cue attaches to that
	 * innermost scope.
	 */
	private List<String> scopeId = new LinkedList<String>();
	private int lineCnt = 0;

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		localName = localName.toLowerCase();
		if (localName.equals("sentence")) {
			this.tmpSb = new StringBuffer();
			this.countTokens = 0;
		}
		if (localName.equals("xcope")) {
			// The scope begins at the current token count, so its begin is the token after the
			// last space seen.
			ScopeEntry tmpScopeEntry = new ScopeEntry(this.countTokens);
			String tmpId = attributes.getValue("id");
			tmpScopeEntry.id = tmpId;
			tmpScopeEntry.type = -1;
			this.tmpScopes.put(tmpId, tmpScopeEntry);
			this.scopeId.add(0, tmpId);
		}
		if (localName.equals("cue")) {
			this.cueType = attributes.getValue("type");
			// A non-null keywordID marks that characters are inside a cue, so they also go into
			// tmpKeyword.
			this.keywordID = this.countTokens;
			this.tmpKeyword = new StringBuffer();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		for (int i = start; i < start + length; i++) {
			this.tmpSb.append(ch[i]);
			if (this.keywordID != null) {
				this.tmpKeyword.append(ch[i]);
			}
			// Each space ends a token: after the text "not a " the next token index is 2.
			if (ch[i] == ' ') {
				this.countTokens++;
			}

		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		localName = localName.toLowerCase();
		if (localName.equals("sentence")) {
			this.lines.put(this.lineCnt, String.valueOf(this.tmpSb));
			// lineScopes keeps this map object, so a fresh map is made instead of clearing it.
			this.lineScopes.put(this.lineCnt, this.scopes);
			this.scopes = new HashMap<Integer, ScopeEntry>();
			this.lineCnt++;
			this.countTokens = 0;
		}
		if (localName.equals("xcope")) {
			String tmpId = this.scopeId.remove(0);
			ScopeEntry tmpScopeEntry = this.tmpScopes.get(tmpId);
			tmpScopeEntry.endIndex = this.countTokens;
			ScopeEntry tmpScopeEntryD = new ScopeEntry(tmpScopeEntry.beginIndex);
			tmpScopeEntryD.endIndex = tmpScopeEntry.endIndex;
			tmpScopeEntryD.id = tmpScopeEntry.id + "_D";// mark the id
			// The _D copy takes the opposite type.
			tmpScopeEntryD.type = tmpScopeEntry.type == '[' ? '<' : '[';
			// Cues of the opposite type were stored under -(token+1); decoding -4 gives token 3,
			// which moves to the copy and is registered there.
			for (Entry<Integer, String> e : tmpScopeEntry.keyword.entrySet()) {
				int key = e.getKey();
				if (key < 0) {
					tmpScopeEntryD.keyword.put(-(key + 1), e.getValue());
					this.scopes.put(-(key + 1), tmpScopeEntryD);
				}
			}
		}
		if (localName.equals("cue")) {
			String id = this.scopeId.get(0);
			ScopeEntry scope = this.tmpScopes.get(id);
			// A negation cue maps to '[' and any other cue type maps to '<'. The first cue in a
			// scope sets the scope's type.
			int type = this.cueType.equals("negation") ? '[' : '<';
			if (scope.type == -1) {
				scope.type = type;
			}
			if (scope.type == type) {
				scope.keyword.put(this.keywordID, String.valueOf(this.tmpKeyword));
				this.scopes.put(this.keywordID, scope);
			} else {
				// The negative key keeps an opposite-type keyword apart from the scope's own keys,
				// since token 0 becomes -1. The xcope end handles it later.
				scope.keyword.put(-(this.keywordID + 1), String.valueOf(this.tmpKeyword));
			}

			// Clearing keywordID stops characters being collected as keyword text until the next
			// cue opens.
			this.tmpKeyword = new StringBuffer();
			this.keywordID = null;
			this.cueType = null;
		}
	}
}
