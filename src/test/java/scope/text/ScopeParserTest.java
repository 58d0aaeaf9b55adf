/*
 * Checks ScopeParser.parseLine on the bracket format: parentheses mark a scope, square brackets a
 * negation cue and angle brackets a speculation cue. The returned map is keyed by the token index
 * of each cue. Tests create their own parsers because the setErrorAt flags stay set on an instance
 * and change which lines fail.
 */
package scope.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import scope.text.ScopeParser.ScopeEntry;
import scope.text.ScopeParser.SyntaxErrorException;

/**
 * Tests of the bracket format parser.
 */
public class ScopeParserTest {

	/**
	 * Asserts that the line fails with the given syntax error type.
	 */
	private static void assertError(ScopeParser parser, String line, int type) {
		// parseLine must throw; reaching fail means the line was accepted, and the assert message
		// names the input line when the error type differs.
		try {
			parser.parseLine("1", line);
			fail("no syntax error for " + line);
		} catch (SyntaxErrorException ex) {
			assertEquals(line, type, ex.getType());
		}
	}

	@Test
	public void nestedScopesGetTheirTokenPositions() throws SyntaxErrorException {
		// Brackets are not tokens: suggest is token 2 and not is token 7, so the outer scope spans
		// 2 to 8 and the inner one 7 to 8, leaving the final period at 9 outside both.
		Map<Integer, ScopeEntry> result = new ScopeParser().parseLine("1",
				"These results (<suggest> that the gene is ([not] expressed)) .");
		ScopeEntry outer = result.get(2);
		ScopeEntry inner = result.get(7);
		assertEquals(2, result.size());
		assertEquals('<', outer.type);
		assertEquals(2, outer.beginIndex);
		assertEquals(8, outer.endIndex);
		assertEquals("suggest", outer.keyword.get(2));
		assertEquals('[', inner.type);
		assertEquals(7, inner.beginIndex);
		assertEquals(8, inner.endIndex);
		assertEquals("not", inner.keyword.get(7));
	}

	@Test
	public void eachSyntaxErrorHasItsType() {
		ScopeParser parser = new ScopeParser();
		// In order: a scope with no cue, a cue with no scope, one scope with both cue types,
		// crossed brackets, and two unbalanced scope ends.
		assertError(parser, "(a b)", SyntaxErrorException.SCOPE_WITHOUT_KEYWORD);
		assertError(parser, "a [b] c", SyntaxErrorException.KEYWORD_WITHOUT_SCOPE);
		assertError(parser, "([a] <b> c)", SyntaxErrorException.WRONG_KEYWORD_TYPE);
		assertError(parser, "([a) b]", SyntaxErrorException.UNEXPECTED_PARENTHESIS_TYPE);
		assertError(parser, "(a [b] c", SyntaxErrorException.SCOPE_END_ERROR);
		assertError(parser, "a b)", SyntaxErrorException.SCOPE_END_ERROR);
		parser.setErrorAtEmptyScope(false);
		// Only with empty scopes allowed is a lone closing parenthesis after a cue reported as a
		// scope end without a begin.
		assertError(parser, "a [b] c)", SyntaxErrorException.SCOPE_END_WITHOUT_BEGIN);
	}

	@Test
	public void emptyScopesAreAcceptedWhenNotAnError() throws SyntaxErrorException {
		ScopeParser parser = new ScopeParser();
		parser.setErrorAtEmptyScope(false);
		// A cue with no enclosing parentheses gets a scope covering only its own token, here 1 to
		// 1.
		ScopeEntry empty = parser.parseLine("1", "x [no] y").get(1);
		assertEquals(1, empty.beginIndex);
		assertEquals(1, empty.endIndex);
		// The bare cue and the bracketed scope each give one entry, so two in all; an unclosed
		// parenthesis still fails.
		assertEquals(2, parser.parseLine("1", "[no] (a [b] c)").size());
		assertError(parser, "[no] (a [b] c", SyntaxErrorException.SCOPE_END_ERROR);
	}

	@Test
	public void mixedScopeIsSplitWhenMultipleKeywordsAreNoError() throws SyntaxErrorException {
		ScopeParser parser = new ScopeParser();
		// With several cues allowed in one scope, a mixed scope is split into one entry per cue
		// type, each keyed by its cue token and both spanning 0 to 2.
		parser.setErrorAtMultipleKeywordScope(false);
		Map<Integer, ScopeEntry> result = parser.parseLine("1", "([a] <b> c)");
		ScopeEntry neg = result.get(0);
		ScopeEntry spec = result.get(1);
		assertEquals(2, result.size());
		assertEquals('[', neg.type);
		assertEquals(Map.of(0, "a"), neg.keyword);
		assertEquals('<', spec.type);
		assertEquals(Map.of(1, "b"), spec.keyword);
		assertEquals(0, spec.beginIndex);
		assertEquals(2, spec.endIndex);
	}
}
