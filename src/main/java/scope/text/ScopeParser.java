package scope.text;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Will parse one sentence in BrAt format and generate scope entries for this
 * sentence. On Syntax Error will throw an SyntaxErrorException.
 * 
 * 
 * 
 */
public class ScopeParser {

	/**
	 * Checks if an empty scope shall be accepted as syntax error or not.
	 * Default is true.
	 * 
	 * @return <code>true</code> if errors for empty scopes are reported as
	 *         syntax errors, otherwise <code>false</code>
	 */
	public boolean isErrorAtEmptyScope() {
		return this.errorAtEmptyScope;
	}

	/**
	 * Defines if an empty scope shall be accepted as syntax error or not.
	 * Default is true.
	 * 
	 * @param errorAtEmptyScope
	 *            boolean value that indicates if the parser shall return a
	 *            syntax error for empty scopes.
	 */
	public synchronized void setErrorAtEmptyScope(boolean errorAtEmptyScope) {
		// Synchronized like parseLine, so the flag cannot change in the middle of a parse.
		this.errorAtEmptyScope = errorAtEmptyScope;
	}

	/**
	 * Checks if multiple keywords for one scope shall be accepted as syntax
	 * error or not. Default is true.
	 * 
	 * @return <code>true</code> if errors for multiple keyword scopes are
	 *         reported as syntax errors, otherwise <code>false</code>
	 */
	public boolean isErrorAtMultipleKeywordScope() {
		return this.errorAtMultipleKeywordScope;
	}

	/**
	 * Defines if multiple keywords for one scope shall be accepted as syntax
	 * error or not. Default is true.
	 * 
	 * @param errorAtMultipleKeywordScope
	 *            boolean value that indicates if the parser shall return a
	 *            syntax error for scopes with multiple keywords.
	 */
	public synchronized void setErrorAtMultipleKeywordScope(
			boolean errorAtMultipleKeywordScope) {
		this.errorAtMultipleKeywordScope = errorAtMultipleKeywordScope;
	}

	/**
	 * A syntax error in the scope annotation
	 */
	public static class SyntaxErrorException extends Exception {
		/**
		 * A scope end was found for a scope that was already closed
		 */
		public static final int SCOPE_END_WITHOUT_BEGIN = 1;
		/**
		 * A scope without a keyword was detected
		 */
		public static final int SCOPE_WITHOUT_KEYWORD = 2;
		/**
		 * A keyword was detected without a surrounding scope
		 */
		public static final int KEYWORD_WITHOUT_SCOPE = 3;
		/**
		 * A keyword of the opposite type was detected
		 */
		public static final int WRONG_KEYWORD_TYPE = 4;
		/**
		 * [ followed by ) or ( followed by ] etc.
		 */
		public static final int UNEXPECTED_PARENTHESIS_TYPE = 5;
		/**
		 * Spelling error in the cues
		 */
		public static final int SPACE_SYNTAX_ERROR = 6;
		/**
		 * The amount of opening parenthesis doesn't match with their closing
		 * parenthesis
		 */
		public static final int SCOPE_END_ERROR = 7;

		public static final long serialVersionUID = 1L;

		private int type;

		private String id;

		private String line;

		/**
		 * Creates an SyntaxErrorException for the given line - the line ID
		 * stays <code>null</code>
		 * 
		 * @param type
		 *            Type of the syntax error
		 * @param line
		 *            Line in which this syntax error starts
		 */
		public SyntaxErrorException(int type, String line) {
			this.line = line;
			this.type = type;
		}

		/**
		 * Creates an SyntaxErrorException for the given line with the given
		 * line ID.
		 * 
		 * @param type
		 *            Type of the syntax error
		 * @param id
		 *            Line ID of the line in which this syntax error starts
		 * @param line
		 *            Line in which this syntax error starts
		 */
		public SyntaxErrorException(int type, String id, String line) {
			this.type = type;
			this.id = id;
			this.line = line;
		}

		/**
		 * Returns the type of this syntax error according to the constants in
		 * the {@link SyntaxErrorException} class
		 * 
		 * @return The type of this syntax error
		 */
		public int getType() {
			return this.type;
		}

		/**
		 * Sets the type of this syntax error according to the constants in the
		 * {@link SyntaxErrorException} class
		 * 
		 * @param type
		 *            The type of the syntax error.
		 */
		public void setType(int type) {
			this.type = type;
		}

		/**
		 * Returns the ID of the line in which this syntax error starts
		 * 
		 * @return the ID of the line
		 */
		public String getId() {
			return this.id;
		}

		/**
		 * Sets the ID of the line in which this syntax error occurs.
		 * 
		 * @param id
		 *            the ID of the line
		 */
		public void setId(String id) {
			this.id = id;
		}

		/**
		 * Returns the line in which this syntax error starts.
		 * 
		 * @return The line in which this syntax error starts
		 */
		public String getLine() {
			return this.line;
		}

		/**
		 * Sets the line in which this syntax error starts and which created the
		 * exception.
		 * 
		 * @param line
		 *            the line in which this syntax error starts
		 */
		public void setLine(String line) {
			this.line = line;
		}
	}

	/**
	 * This class represents a scope entry with special information
	 * 
	 */
	public static class ScopeEntry implements Comparable<ScopeEntry> {
		/**
		 * Creates a new scope entry that begins at the given token number
		 * 
		 * @param begin
		 *            Token number where this scope starts
		 */
		public ScopeEntry(int begin) {
			// Initialize beginning and keyword
			this.beginIndex = begin;
			// keyword is never null after construction, since callers write into it directly.
			this.keyword = new HashMap<Integer, String>();
		}

		/**
		 * A Map containing all the keywords that are inside this scope. Keys
		 * are the token number and the values are the strings that are the
		 * keywords. If this key is lower than 0 than it is not a keyword for
		 * this scope but a keyword for another scope that this scope is inside
		 */
		public Map<Integer, String> keyword = null;

		/**
		 * The token number where this scope starts
		 */
		public int beginIndex = -1;

		/**
		 * The token number where this scope ends
		 */
		public int endIndex = -1;

		/**
		 * The type of the keyword(s) inside this scope. Possible values are the
		 * ASCII values of '[' or '<'. May be -1 if there is no keyword symbol
		 * found inside this scope (or if the scope was not completed until
		 * now).
		 */
		public int type = -1;

		/**
		 * the identifier of the scope
		 */
		public String id;

		/**
		 * A larger beginIndex sorts first, then a smaller endIndex; e.g. (2,5) precedes (0,7) and
		 * (0,3) precedes (0,7). Returns 0 exactly when equals is true.
		 */
		@Override
		public int compareTo(ScopeEntry o) {
			if (this.beginIndex < o.beginIndex)
				return 1;
			if (this.beginIndex > o.beginIndex)
				return -1;

			if (this.endIndex > o.endIndex)
				return 1;
			if (this.endIndex < o.endIndex)
				return -1;
			return 0;
		}

		@Override
		public boolean equals(Object obj) {
			// Equality looks only at the extent, not at keywords, type or id.
			if (obj instanceof ScopeEntry) {
				ScopeEntry e = (ScopeEntry) obj;
				return this.beginIndex == e.beginIndex && this.endIndex == e.endIndex;
			}
			return false;
		}
	}

	private boolean errorAtEmptyScope = true;

	private boolean errorAtMultipleKeywordScope = true;

	/**
	 * Will parse one sentence in BrAt format and return scope entries for the
	 * given sentence.
	 * 
	 * @param id
	 *            The ID of the sentence, used for syntax errors.
	 * @param line
	 *            The sentence as a unified String value without any line
	 *            breaks.
	 * @return A map containing the ScopeEntry objects with their token numbers
	 *         as keys.
	 * @throws SyntaxErrorException
	 */
	public synchronized Map<Integer, ScopeEntry> parseLine(String id, String line) throws SyntaxErrorException {
		// setup return value
		Map<Integer, ScopeEntry> result = new HashMap<Integer, ScopeEntry>();
		// Open scopes, innermost first at index 0.
		List<ScopeEntry> stack = new LinkedList<ScopeEntry>();

		// Token number is the count of spaces seen so far. In "(a [not] b)" the scope begins at
		// token 0, the keyword "not" sits at token 1 and ')' closes it at token 2.
		int tokenNo = 0;

		for (int posNo = 0; posNo < line.length(); posNo++) {
			char cur = line.charAt(posNo);

			if (cur == ' ')
				tokenNo++;
			else {
				if (cur == '(')
					stack.add(0, new ScopeEntry(tokenNo));

				if (cur == ')') {
					ScopeEntry se = stack.size() == 0 ? null : stack.remove(0);
					if (se != null) {
						// Keyword handling pushes its scope back, so a scope that was created
						// already closed around a lone keyword can be on the stack here.
						if (se.endIndex != -1)
							// a scope may only be closed once!
							throw new SyntaxErrorException(SyntaxErrorException.SCOPE_END_WITHOUT_BEGIN, id, line);

						// This check is raised only while errorAtMultipleKeywordScope is set.
						if (se.keyword.size() == 0 && this.errorAtMultipleKeywordScope)
							// A scope without keyword
							throw new SyntaxErrorException(SyntaxErrorException.SCOPE_WITHOUT_KEYWORD, id, line);
						se.endIndex = tokenNo;
					} else
						throw new SyntaxErrorException(SyntaxErrorException.SCOPE_END_ERROR, id, line);
				}
			}

			// posNo is not moved past the keyword. The outer loop still walks its characters, so
			// spaces inside a keyword advance tokenNo and the closing ']' or '>' is ignored there.
			// The keyword is keyed by the token of its opening bracket.
			if (cur == '[' || cur == '<') {
				// search the characters until the end of the keyword has been
				// found and save the keyword
				int tmpI = posNo + 1;
				while (tmpI < line.length()) {
					char c = line.charAt(tmpI);
					// The first bracket character after the opener must be its matching closer. If
					// none follows before the end of the line, the keyword is dropped without an
					// error.
					if (c == '(' || c == ')' || c == '[' || c == ']' || c == '<' || c == '>') {
						if ((cur == '[' && c == ']' || cur == '<' && c == '>')) {
							// found the end of the keyword
							ScopeEntry scope = stack.size() == 0 ? null : stack.remove(0);

							if (scope != null) {
								if (scope.endIndex != -1) {
									// the found scope is already closed
									// keep it on the stack and create an empty
									// scope at the position of this keyword
									stack.add(0, scope);
									scope = new ScopeEntry(tokenNo);
									scope.endIndex = tokenNo;
								}
							} else {
								// there is no open scope yet for this keyword
								if (this.errorAtEmptyScope) {
									// we're not interested in empty scopes
									throw new SyntaxErrorException(SyntaxErrorException.KEYWORD_WITHOUT_SCOPE, id, line);
								} else {
									// accept empty scopes - add one
									scope = new ScopeEntry(tokenNo);
									scope.endIndex = tokenNo;
								}
							}

							// type holds a char code, so it compares directly with cur.
							// Opposite-type keywords go under -(tokenNo + 1), so token 3 becomes
							// -4 and token 0 becomes -1.
							if (scope.type != -1 && scope.type != cur) {
								if (this.errorAtMultipleKeywordScope)
									// different keywords in one scope
									throw new SyntaxErrorException(SyntaxErrorException.WRONG_KEYWORD_TYPE, id, line);
								else
									// accept multiple keywords differing in
									// type
									// backward the beginIndex of the
									// keyword with negative and mark it is
									// a keyword outside of the scope
									scope.keyword.put(-(tokenNo + 1), line.substring(posNo + 1, tmpI));
							} else
								// add the beginIndex of the keyword to the
								// scope
								scope.keyword.put(tokenNo, line.substring(posNo + 1, tmpI));

							// The first keyword fixes the type of the scope.
							if (scope.type == -1)
								scope.type = cur;

							// add stack entry to result
							result.put(tokenNo, scope);
							// The scope goes back on top so that later keywords and the closing
							// ')' find it. result holds it under every keyword token,
							// opposite-type ones included.
							stack.add(0, scope);
							break;
						} else
							// ) etc. before ] or ] before (
							throw new SyntaxErrorException(SyntaxErrorException.UNEXPECTED_PARENTHESIS_TYPE, id, line);
					}
					tmpI++;
				}
			}
		}
		// Check stack for completeness; empty scopes are already closed
		for (ScopeEntry se : stack)
			if (se.endIndex == -1)
				// scope error
				throw new SyntaxErrorException(SyntaxErrorException.SCOPE_END_ERROR, id, line);

		// Negative keys only exist when this flag is off, since otherwise WRONG_KEYWORD_TYPE is
		// thrown first.
		if (!this.errorAtMultipleKeywordScope) {
			// accept multiple keywords differing in type
			// create a map of new scopes for the keywords outside of their
			// scope

			// iterate over the result and split a problematic scope in two
			// distinct scopes with the same extend
			Map<Integer, ScopeEntry> newScopes = new HashMap<Integer, ScopeEntry>();
			Iterator<Entry<Integer, ScopeEntry>> iter = result.entrySet().iterator();

			// A scope sits in result once per keyword token, so the same scope can be visited
			// several times.
			nextEntry: while (iter.hasNext()) {
				Entry<Integer, ScopeEntry> e = iter.next();
				int pos = e.getKey();
				if (pos < 0) {
					// this is a keyword outside of the scope - remove it
					iter.remove();
				} else {
					ScopeEntry entry = e.getValue();
					// addCopy
					ScopeEntry newEntry = new ScopeEntry(entry.beginIndex);
					newEntry.endIndex = entry.endIndex;
					// The mirror has the same extent and the opposite type.
					newEntry.type = entry.type == '[' ? '<' : '[';
					// the new scope contains the keywords outside of the scope
					Iterator<Entry<Integer, String>> entryIter = entry.keyword.entrySet().iterator();
					while (entryIter.hasNext()) {
						Entry<Integer, String> k = entryIter.next();
						if (k.getKey() < 0) {
							// ok, it's a keyword outside of this scope, may be
							// used here if this scope is free
							int index = -(k.getKey() + 1);
							// If an earlier scope already claimed this keyword token, the rest of
							// this entry is skipped.
							if (newScopes.containsKey(index)) {
								// there is already a scope containing this
								// keyword
								// it is not allowed to add the simmetrically
								// scope for this entry
								continue nextEntry;
							} else {
								newEntry.keyword.put(index, k.getValue());
								// Through putAll, this replaces the original scope that result
								// held under the same keyword token.
								newScopes.put(index, newEntry);
								// Taking it out of the original scope stops a later visit of that
								// scope from moving it again.
								entryIter.remove();
							}
						}
					}
				}

			} // end while

			// add the remaining 'new Scopes'.
			result.putAll(newScopes);
		}

		return result;
	}

}
