package scope.evaluator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import scope.text.ScopeParser;

public class Eval {
	private BufferedWriter htmlOut = null;
	public String DEFAULT_ENCODING = "utf-8";

	private String inFileNameA = null;
	private String inFileNameB = null;
	private String outFileNameReport = null;
	private String outFileNameCorrA = null;
	private String outFileNameCorrB = null;
	private String outFileNameScopeErrors = null;
	private String outFileNameSyntaxErrors = null;
	private String outFileNameHTML = null;

	/**
	 * Print the usage params
	 */
	private static void printUsage() {
		// Print the help string
		System.out.println("Usage of parameters:\n\n" + " -A filename => A file\n" + " -B filename => B file\n"
				+ " -o  => do not use stdout (default: use)\n" + " -R filename  => report file\n"
				+ " -HO filename  => HTML output file\n" + " -ES fileneme => scope diff. file");
	}

	private BufferedWriter BWoutFileNameReport = null;
	private BufferedWriter BWoutFileNameCorrA = null;
	private BufferedWriter BWoutFileNameCorrB = null;
	private BufferedWriter BWoutFileNameScopeErrors = null;
	private BufferedWriter BWoutFileNameSyntaxErrors = null;
	private BufferedReader BRinFileNameA = null;
	private BufferedReader BRinFileNameB = null;

	private SAXxmlHandler handlerA = null;
	private SAXxmlHandler handlerB = null;

	private boolean strictSyntax = false;
	private boolean useStdOut = true;
	private boolean xmlInput = false;

	public double[][][] resultArray = new double[2][4][3];

	/**
	 * Counts are doubles so calculateResult divides without integer truncation.
	 */
	public double[][][] workingArray = new double[2][4][3]; // SPEC/NEG|KEYWORD,LEFTSC,RIGHTSC,FULL|TP,FP,FN

	private static final int KEYWORD = 0;
	private static final int LEFT_SCOPE = 1;
	private static final int RIGHT_SCOPE = 2;
	private static final int FULL_SCOPE = 3;

	private static final int TP = 0;
	private static final int FP = 1;
	private static final int FN = 2;

	private static final int NEG = 0;
	private static final int SPEC = 1;

	/**
	 * Indexes into the last dimension of resultArray: precision, recall and the F-measure stored
	 * under I.
	 */
	private static final int P = 0;
	private static final int R = 1;
	private static final int I = 2;

	/**
	 * The main func.
	 *
	 * @param args
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public static void main(String[] args) throws FileNotFoundException, UnsupportedEncodingException, IOException {
		Eval main = makeInstance(args);
		if (main != null) {
			try {
				main.compare();
			} catch (SAXException ex) {
				System.err.println("ERROR: error while parsing! Try to validate the XML via the BioScope DTD!");
				ex.printStackTrace();
			}
			// Runs even when compare stopped early; the report then shows whatever resultArray
			// holds, zeros on a fresh instance.
			main.printReport();
		}

	}

	public static Eval makeInstance(String[] args) {
		Eval RET = new Eval();
		// XML input is on from the start.
		RET.setXmlInput(true);
		// Fewer than two arguments cannot name both input files.
		if (args.length < 2) {
			Eval.printUsage();
			return null;
		}
		for (int i = 0; i < args.length; i++) {
			String param = args[i];
			if (param.equals("-A")) {
				// Each value option takes the next argument; if it is the last one, usage is
				// printed and null returned.
				i++;
				if (i >= args.length) {
					Eval.printUsage();
					return null;
				}
				RET.setInFileNameA(args[i]);
			} else if (param.equals("-B")) {
				i++;
				if (i >= args.length) {
					Eval.printUsage();
					return null;
				}
				RET.setInFileNameB(args[i]);
			} else if (param.equals("-R")) {
				i++;
				if (i >= args.length) {
					Eval.printUsage();
					return null;
				}
				RET.setOutFileNameReport(args[i]);
			} else if (param.equals("-ES")) {
				i++;
				if (i >= args.length) {
					Eval.printUsage();
					return null;
				}
				RET.setOutFileNameScopeErrors(args[i]);
			} else if (param.equals("-EX")) {
				i++;
				if (i >= args.length) {
					Eval.printUsage();
					return null;
				}
				RET.setOutFileNameSyntaxErrors(args[i]);
			} else if (param.equals("-CA")) {
				i++;
				if (i >= args.length) {
					Eval.printUsage();
					return null;
				}
				RET.setOutFileNameCorrA(args[i]);
			} else if (param.equals("-CB")) {
				i++;
				if (i >= args.length) {
					Eval.printUsage();
					return null;
				}
				RET.setOutFileNameCorrB(args[i]);
			} else if (param.equals("-HO")) {
				i++;
				if (i >= args.length) {
					Eval.printUsage();
					return null;
				}
				RET.setOutFileNameHTML(args[i]);
			} else if (param.startsWith("-")) {
				if (param.contains("o")) {
					RET.setUseStdOut(false);
				}
				if (param.contains("s")) {
					RET.setStrictSyntax(true);
				}
				if (param.contains("x")) {
					RET.setXmlInput(true);
				}
			} else {
				Eval.printUsage();
				return null;
			}
		}
		return RET;
	}

	/**
	 * This method makes the compare of input files
	 *
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 * @throws SAXException
	 */
	public void compare() throws FileNotFoundException, UnsupportedEncodingException, IOException, SAXException {
		if (!checkParams()) {
			return;
		}

		/**
		 * Reset the counters and the results
		 */
		for (int k = 0; k < 2; k++)
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < 3; j++) {
					// Cleared so that compare can run more than once on the same instance.
					workingArray[k][i][j] = 0;
					resultArray[k][i][j] = 0;
				}

		/**
		 * Open the files
		 */
		if (xmlInput) {
			// Both files are fully parsed into their handlers before any line is compared.
			XMLReader readerA = XMLReaderFactory.createXMLReader();
			handlerA = new SAXxmlHandler();
			readerA.setContentHandler(handlerA);
			readerA.parse(new InputSource(new FileInputStream(inFileNameA)));

			XMLReader readerB = XMLReaderFactory.createXMLReader();
			handlerB = new SAXxmlHandler();
			readerB.setContentHandler(handlerB);
			readerB.parse(new InputSource(new FileInputStream(inFileNameB)));
		} else {
			BRinFileNameA = makeReader(inFileNameA, DEFAULT_ENCODING);
			BRinFileNameB = makeReader(inFileNameB, DEFAULT_ENCODING);
		}

		// The report writer stays open after compare because printReport writes to it later and
		// closes it.
		if (outFileNameReport != null) {
			BWoutFileNameReport = makeWriter(outFileNameReport, DEFAULT_ENCODING);
		}
		if (outFileNameCorrA != null) {
			BWoutFileNameCorrA = makeWriter(outFileNameCorrA, DEFAULT_ENCODING);
		}
		if (outFileNameCorrB != null) {
			BWoutFileNameCorrB = makeWriter(outFileNameCorrB, DEFAULT_ENCODING);
		}
		if (outFileNameScopeErrors != null) {
			BWoutFileNameScopeErrors = makeWriter(outFileNameScopeErrors, DEFAULT_ENCODING);
		} else {
			BWoutFileNameScopeErrors = null;
		}
		if (outFileNameSyntaxErrors != null) {
			BWoutFileNameSyntaxErrors = makeWriter(outFileNameSyntaxErrors, DEFAULT_ENCODING);
		} else {
			BWoutFileNameSyntaxErrors = null;
		}

		/**
		 * read the lines 1-by-1 and compare them
		 */
		if (xmlInput) {
			compareXMLFiles();
		} else {
			compareTextFiles();
		}

		/**
		 * Calculate the result
		 */
		calculateResult();

		/**
		 * Close the opened files
		 */
		if (BWoutFileNameCorrA != null) {
			BWoutFileNameCorrA.close();
		}
		if (BWoutFileNameCorrB != null) {
			BWoutFileNameCorrB.close();
		}
		if (BWoutFileNameScopeErrors != null) {
			BWoutFileNameScopeErrors.close();
		}
		if (BWoutFileNameSyntaxErrors != null) {
			BWoutFileNameSyntaxErrors.close();
		}
	}

	private void compareXMLFiles() throws IOException {
		// Only line numbers present in A are visited; a line found only in B adds nothing to any
		// count.
		for (Map.Entry<Integer, Map<Integer, ScopeParser.ScopeEntry>> EA : handlerA.lineScopes.entrySet()) {
			int lineNum = EA.getKey();
			Map<Integer, ScopeParser.ScopeEntry> scopesA = EA.getValue();
			Map<Integer, ScopeParser.ScopeEntry> scopesB = handlerB.lineScopes.get(lineNum);
			String lineA = handlerA.lines.get(lineNum);
			String lineB = handlerB.lines.get(lineNum);
			// A line missing from either side is reported and skipped without touching the
			// counters.
			if (lineA == null || lineB == null || scopesB == null) {
				System.err.println("ERROR: line or scope not found in handler:\n" + lineA + "\n" + lineB);
				continue;
			}
			try {
				// The decorated text is used only in the HTML, scope error and -CA/-CB output;
				// the comparison works on the scope maps.
				lineA = decorateLine(scopesA, lineA);
				lineB = decorateLine(scopesB, lineB);

				compareLineMaps(lineNum, scopesA, scopesB, lineA, lineB);
			} catch (ScopeParser.SyntaxErrorException ex) {
				if (BWoutFileNameSyntaxErrors != null) {
					BWoutFileNameSyntaxErrors.write(ex.getId() + "\t" + ex.getLine() + "\t" + ex.getType());
					BWoutFileNameSyntaxErrors.newLine();
					BWoutFileNameSyntaxErrors.flush();
				}
			}
		}
	}

	private void compareTextFiles() throws IOException {
		String lineA = null;
		String lineB = null;
		/**
		 * Lines counter
		 */
		long cnt = 0;
		// A is read before B, so the loop ends at the shorter file and any further lines of the
		// longer one are ignored.
		while (((lineA = BRinFileNameA.readLine()) != null) && ((lineB = BRinFileNameB.readLine()) != null)) {
			cnt++;
			/**
			 * Delete the doc line numbers
			 */
			int indx = lineA.indexOf("\t");
			// Everything from the first tab on is dropped, so only the text before it is compared.
			if (indx != -1) {
				lineA = lineA.substring(0, indx);
			}
			indx = lineB.indexOf("\t");
			if (indx != -1) {
				lineB = lineB.substring(0, indx);
			}
			// Empty lines are skipped, but cnt has already advanced, so line ids stay aligned with
			// the file lines.
			if ((lineA.length() == 0) || (lineB.length() == 0)) {
				continue;
			}
			try {
				lineA = checkForSpaceErrors(cnt + "A", lineA);
				lineB = checkForSpaceErrors(cnt + "B", lineB);
			} catch (ScopeParser.SyntaxErrorException ex) {
				if (BWoutFileNameSyntaxErrors != null) {
					BWoutFileNameSyntaxErrors.write(ex.getId() + "\t" + ex.getLine() + "\t" + ex.getType());
					BWoutFileNameSyntaxErrors.newLine();
					BWoutFileNameSyntaxErrors.flush();
				}
				continue;
			}
			try {
				compareLines(cnt, lineA, lineB);
			} catch (ScopeParser.SyntaxErrorException ex) {
				if (BWoutFileNameSyntaxErrors != null) {
					BWoutFileNameSyntaxErrors.write(ex.getId() + "\t" + ex.getLine() + "\t" + ex.getType());
					BWoutFileNameSyntaxErrors.newLine();
					BWoutFileNameSyntaxErrors.flush();
				}
				continue;
			}

		}
	}

	/**
	 * Make a BufferedReader with some encoding
	 *
	 * @param fileName
	 * @param encoding
	 * @return the abovementioned object
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public static BufferedReader makeReader(String fileName, String encoding)
			throws FileNotFoundException, UnsupportedEncodingException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(fileName), encoding));
	}

	/**
	 * Make a BufferedWriter with some encoding
	 *
	 * @param fileName
	 * @param encoding
	 * @return the above mentioned object
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public static BufferedWriter makeWriter(String fileName, String encoding)
			throws FileNotFoundException, UnsupportedEncodingException {
		// FileOutputStream replaces any existing file content.
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), encoding));
	}

	/**
	 * Getter for input file name. The first parameter (-A) sets the value of this
	 * field.
	 *
	 * @return the inFileNameA
	 */
	public String getInFileNameA() {
		return inFileNameA;
	}

	/**
	 * Setter for input file name. The first parameter (-A) sets the value of this
	 * field.
	 *
	 * @param aInFileNameA the inFileNameA to set
	 */
	public void setInFileNameA(String aInFileNameA) {
		this.inFileNameA = aInFileNameA;
	}

	/**
	 * Getter for input file name. The second parameter (-B) sets the value of this
	 * field.
	 *
	 * @return the inFileNameB
	 */
	public String getInFileNameB() {
		return inFileNameB;
	}

	/**
	 * Setter for input file name. The second parameter (-B) sets the value of this
	 * field.
	 *
	 * @param aInFileNameB the inFileNameB to set
	 */
	public void setInFileNameB(String aInFileNameB) {
		this.inFileNameB = aInFileNameB;
	}

	/**
	 * Getter for the report file name. (-R attribute)
	 *
	 * @return the outFileNameReport
	 */
	public String getOutFileNameReport() {
		return outFileNameReport;
	}

	/**
	 * Setter for report file name. (-R attribute)
	 *
	 * @param aOutFileNameReport the outFileNameReport to set
	 */
	public void setOutFileNameReport(String aOutFileNameReport) {
		this.outFileNameReport = aOutFileNameReport;
	}

	/**
	 * Getter for A output file. (-CA)
	 *
	 * @return the outFileNameCorrA
	 */
	public String getOutFileNameCorrA() {
		return outFileNameCorrA;
	}

	/**
	 * Setter for A output file. (-CA)
	 *
	 * @param aOutFileNameCorrA the outFileNameCorrA to set
	 */
	public void setOutFileNameCorrA(String aOutFileNameCorrA) {
		this.outFileNameCorrA = aOutFileNameCorrA;
	}

	/**
	 * Getter for B output file. (-CB)
	 *
	 * @return the outFileNameCorrB
	 */
	public String getOutFileNameCorrB() {
		return outFileNameCorrB;
	}

	/**
	 * Setter for B output file. (-CB)
	 *
	 * @param aOutFileNameCorrB the outFileNameCorrB to set
	 */
	public void setOutFileNameCorrB(String aOutFileNameCorrB) {
		this.outFileNameCorrB = aOutFileNameCorrB;
	}

	/**
	 * Gets the "strict" setting.
	 *
	 * @return true if spacing errors around brackets are reported as syntax errors
	 *         instead of being corrected
	 */
	public boolean isStrictSyntax() {
		return strictSyntax;
	}

	/**
	 * Sets the "strict" setting. True means that spacing errors around brackets
	 * are reported as syntax errors instead of being corrected
	 *
	 * @param strictSyntax
	 */
	public void setStrictSyntax(boolean strictSyntax) {
		this.strictSyntax = strictSyntax;
	}

	/**
	 * (getter) Report file for scope errors, where the lines with scope errors are
	 * reported.
	 *
	 * @return the outFileNameScopeErrors
	 */
	public String getOutFileNameScopeErrors() {
		return outFileNameScopeErrors;
	}

	/**
	 * (setter) Report file for scope errors, where the lines with scope errors are
	 * reported.
	 *
	 * @param aOutFileNameScopeErrors the outFileNameScopeErrors to set
	 */
	public void setOutFileNameScopeErrors(String aOutFileNameScopeErrors) {
		this.outFileNameScopeErrors = aOutFileNameScopeErrors;
	}

	/**
	 * (getter) Report file for syntax errors. Should we make one, where the lines
	 * with syntax error are reported.
	 *
	 * @return the outFileNameSyntaxErrors
	 */
	public String getOutFileNameSyntaxErrors() {
		return outFileNameSyntaxErrors;
	}

	/**
	 * (setter) Report file for syntax error. Should we make one, where the lines
	 * with syntax error are reported.
	 *
	 * @param aOutFileNameSyntaxErrors the outFileNameSyntaxErrors to set
	 */
	public void setOutFileNameSyntaxErrors(String aOutFileNameSyntaxErrors) {
		this.outFileNameSyntaxErrors = aOutFileNameSyntaxErrors;
	}

	/**
	 * @return the useStdOut
	 */
	public boolean isUseStdOut() {
		return useStdOut;
	}

	/**
	 * @param useStdOut the useStdOut to set
	 */
	public void setUseStdOut(boolean useStdOut) {
		this.useStdOut = useStdOut;
	}

	private static String[] rxpFindPar = { " +\\)", " +\\]", " +\\>", "\\( +", "\\[ +", "\\< +", "\\)", "\\]", "\\>",
			"\\(", "\\[", "\\<" };

	private static String[] rxpPar = { " +\\)", " +\\]", " +\\>", "\\( +", "\\[ +", "\\< +", "\\)(?=[^\\(\\)\\[\\]\\<\\>])",
			"\\](?=[^\\(\\)\\[\\]\\<\\>])", "\\>(?=[^\\(\\)\\[\\]\\<\\>])", "(?<=[^\\(\\)\\[\\]\\<\\>])\\(",
			"(?<=[^\\(\\)\\[\\]\\<\\>])\\[", "(?<=[^\\(\\)\\[\\]\\<\\>])\\<" };

	private static String[] rxpRepPar = { ")", "]", ">", "(", "[", "<", ") ", "] ", "> ", " (", " [", " <" };

	/**
	 * Index i must match the same index in rxpPar and rxpRepPar.
	 */
	private static Pattern[] patPar = { Pattern.compile(rxpPar[0]), Pattern.compile(rxpPar[1]),
			Pattern.compile(rxpPar[2]), Pattern.compile(rxpPar[3]), Pattern.compile(rxpPar[4]),
			Pattern.compile(rxpPar[5]), Pattern.compile(rxpPar[6]), Pattern.compile(rxpPar[7]),
			Pattern.compile(rxpPar[8]), Pattern.compile(rxpPar[9]), Pattern.compile(rxpPar[10]),
			Pattern.compile(rxpPar[11]) };

	private static Pattern[] patFindPar = { Pattern.compile(rxpPar[0]), Pattern.compile(rxpPar[1]),
			Pattern.compile(rxpPar[2]), Pattern.compile(rxpPar[3]), Pattern.compile(rxpPar[4]),
			Pattern.compile(rxpPar[5]), Pattern.compile(rxpPar[6]), Pattern.compile(rxpPar[7]),
			Pattern.compile(rxpPar[8]), Pattern.compile(rxpPar[9]), Pattern.compile(rxpPar[10]),
			Pattern.compile(rxpPar[11]) };

	private static Pattern patSpace = Pattern.compile("\\s(\\s)+");

	/**
	 * Checks bracket spacing with each pattern in turn, each one running on the output of the
	 * previous one. In strict mode the first hit throws error 6; otherwise all hits are rewritten.
	 */
	private String checkForSpaceErrors(String id, String line) throws ScopeParser.SyntaxErrorException {
		String RET = line;

		for (int i = 0; i < patPar.length; i++) {
			Matcher matFindPar = patFindPar[i].matcher(RET);
			Matcher matPar = patPar[i].matcher(RET);
			if (matFindPar.find()) {
				if (isStrictSyntax()) {
					// The exception carries the line as given, not the partly rewritten one.
					throw new ScopeParser.SyntaxErrorException(ScopeParser.SyntaxErrorException.SPACE_SYNTAX_ERROR, id,
							line);
				} else {
					// Replaces every hit, e.g. with the first pattern "foo  )" becomes "foo)".
					RET = matPar.replaceAll(rxpRepPar[i]);
				}
			}
		}
		Matcher matSpace = patSpace.matcher(RET);
		// Runs of two or more whitespace characters become one space, so the parser sees single
		// separators.
		RET = matSpace.replaceAll(" ");

		return RET;
	}

	/**
	 * This method checks the params. During the checking it do not tries to open
	 * files!
	 *
	 * @return true if arguments are good, otherwise false
	 */
	private boolean checkParams() {
		boolean RET = true;
		// Only checks that the inputs exist; the output files are not checked here.
		if ((inFileNameA == null) || (inFileNameB == null)) {
			System.err.println("ERROR: Two input files must be setted");
			RET = false;
		} else if ((!new File(inFileNameA).exists()) || (!new File(inFileNameB).exists())) {
			System.err.println("ERROR: Wrong input file");
			RET = false;
		} else if ((!isUseStdOut()) && (outFileNameReport == null)) {
			// Only a warning: the check still passes and the run goes on without any report
			// output.
			System.err.println("WARNING: No report file setted, and std out is off, there will be no report ");
		}
		return RET;
	}

	private boolean errorAtEmptyScope = false;
	private boolean errorAtMultipleKeywordScope = false;

	/**
	 * This method makes the evaluation of 2 lines
	 *
	 * @param cnt   the number of curent line
	 * @param lineA the target line
	 * @param lineB the actual line
	 */
	private void compareLines(long cnt, String lineA, String lineB)
			throws ScopeParser.SyntaxErrorException, IOException {
		/**
		 * These scope entries have as the key the position of the keyword in the line.
		 */
		ScopeParser parser = new ScopeParser();
		parser.setErrorAtEmptyScope(isErrorAtEmptyScope());
		parser.setErrorAtMultipleKeywordScope(isErrorAtMultipleKeywordScope());
		Map<Integer, ScopeParser.ScopeEntry> stackA = parser.parseLine(cnt + "A", lineA);

		Map<Integer, ScopeParser.ScopeEntry> stackB = parser.parseLine(cnt + "B", lineB);
		compareLineMaps(cnt, stackA, stackB, lineA, lineB);

	}

	/**
	 * Keys of both maps are keyword positions. Matched entries are marked by setting type to -1,
	 * which changes the parsed maps, so the same maps cannot be compared twice.
	 */
	private void compareLineMaps(long cnt, Map<Integer, ScopeParser.ScopeEntry> stackA,
			Map<Integer, ScopeParser.ScopeEntry> stackB, String lineA, String lineB)
			throws ScopeParser.SyntaxErrorException, IOException {
		/**
		 * This is a list of actual errors in the evaluated line for reporting purpose.
		 */
		List<String> errors = new LinkedList<String>();

		/**
		 * Write out the compared lines
		 */
		if (BWoutFileNameCorrA != null) {
			BWoutFileNameCorrA.write(lineA);
			BWoutFileNameCorrA.newLine();
		}
		if (BWoutFileNameCorrB != null) {
			BWoutFileNameCorrB.write(lineB);
			BWoutFileNameCorrB.newLine();
		}

		/**
		 * Go through the scope list of A file
		 */
		Iterator<Map.Entry<Integer, ScopeParser.ScopeEntry>> J = stackA.entrySet().iterator();

		while (J.hasNext()) {
			Map.Entry<Integer, ScopeParser.ScopeEntry> EA = J.next();

			/**
			 * This is the keyword position and the related scope
			 */
			int posA = EA.getKey();
			ScopeParser.ScopeEntry scopeA = EA.getValue();

			if (scopeA.type == -1) {
				// Already processed
				continue;
			}
			int typeA = scopeA.type == '[' ? NEG : SPEC;

			/**
			 * Look up the scope at the same position in the B file
			 */
			ScopeParser.ScopeEntry scopeB = stackB.get(posA);

			if (scopeB == null) {
				/**
				 * False negative, missing keywrod.
				 */
				workingArray[typeA][KEYWORD][FN]++;
				logHTML(cnt, posA, KEYWORD, "FN scope keyword missing", lineA, lineB);
				errors.add("FN KeyWord (scope kw missing): " + posA);

			} else {
				/**
				 * The B file has a keyword in that place where is the A file. We have to check
				 * the keywords, the scopes right and left side. Only one fail counts here
				 */
				if (scopeA.type == scopeB.type) {
					/**
					 * the files keywords types are the same. Check (only) the keywords!
					 */
					boolean ok = true;
					// Every keyword of A must appear in B under the same key with equal text;
					// extra keywords in B are not checked.
					Iterator<Map.Entry<Integer, String>> I = scopeA.keyword.entrySet().iterator();
					while (I.hasNext()) {
						Map.Entry<Integer, String> keywordA = I.next();
						String keyWordB = scopeB.keyword.get(keywordA.getKey());
						if (keyWordB == null) {
							ok = false;
							logHTML(cnt, keywordA.getKey(), KEYWORD, "FN keyword missing", lineA, lineB);
							errors.add("FN KeyWord (missing): " + keywordA.getKey());
						} else if (!keyWordB.equals(keywordA.getValue())) {
							ok = false;
							logHTML(cnt, keywordA.getKey(), KEYWORD, "FN keyword not eq", lineA, lineB);
							errors.add("FN KeyWord (not_eq): " + keywordA.getKey());
						}
					}
					// On a keyword mismatch the scope is not compared, so left, right and full
					// scope get no counts for this entry.
					if (!ok) {
						/**
						 * False negative
						 */
						workingArray[typeA][KEYWORD][FN]++;
					} else {
						/**
						 * True positive, both keyword matches
						 */
						// TP
						workingArray[typeA][KEYWORD][TP]++;
						logHTML(cnt, scopeA.beginIndex, KEYWORD, "TP keyword", lineA, lineB);
						ok = compareScopes(cnt, scopeA, scopeB, errors);
					}

					/**
					 * Mark this as processed
					 */
					scopeB.type = -1;
				} else {
					/**
					 * Difrrent type of keywords
					 */
					workingArray[typeA][KEYWORD][FN]++;
					// scopeB is not marked here, so the second loop also counts it as an FP: a
					// type mismatch costs one FN for A and one FP for B.
					logHTML(cnt, scopeA.beginIndex, KEYWORD, "FN different type of keywors", lineA, lineB);
					errors.add("FN KeyWord (diff. type): " + scopeA.beginIndex);

				}
			}
			/**
			 * Mark this scope as processed
			 */
			scopeA.type = -1;

		}
		/**
		 * Go through the scope list of stackB file to find some entrys that rest.
		 */
		J = stackB.entrySet().iterator();

		while (J.hasNext()) {
			Map.Entry<Integer, ScopeParser.ScopeEntry> EB = J.next();

			/**
			 * This is the related scope
			 */
			ScopeParser.ScopeEntry scopeB = EB.getValue();

			if (scopeB.type == -1) {
				// Already matched with an A scope
				continue;
			}
			int typeB = scopeB.type == '[' ? NEG : SPEC;

			/**
			 * False positive, mindenki csak B, nincs keyword..
			 */
			workingArray[typeB][KEYWORD][FP]++;
			logHTML(cnt, scopeB.beginIndex, KEYWORD, "FP all only B entry is fp", lineA, lineB);
			errors.add("FP KeyWord: " + scopeB.beginIndex);
		}
		flushHTML();

		/**
		 * Write out the error list
		 */
		writeScopeErrors(BWoutFileNameScopeErrors, errors, cnt, lineA, lineB);
	}

	/**
	 * @return the xmlInput
	 */
	public boolean isXmlInput() {
		return xmlInput;
	}

	/**
	 * @param xmlInput the xmlInput to set
	 */
	public void setXmlInput(boolean xmlInput) {
		this.xmlInput = xmlInput;
	}

	public boolean isErrorAtEmptyScope() {
		return errorAtEmptyScope;
	}

	public void setErrorAtEmptyScope(boolean errorAtEmptyScope) {
		this.errorAtEmptyScope = errorAtEmptyScope;
	}

	public boolean isErrorAtMultipleKeywordScope() {
		return errorAtMultipleKeywordScope;
	}

	public void setErrorAtMultipleKeywordScope(boolean errorAtMultipleKeywordScope) {
		this.errorAtMultipleKeywordScope = errorAtMultipleKeywordScope;
	}

	/**
	 * @return the outFileNameHTML
	 */
	public String getOutFileNameHTML() {
		return outFileNameHTML;
	}

	/**
	 * @param outFileNameHTML the outFileNameHTML to set
	 */
	public void setOutFileNameHTML(String outFileNameHTML) {
		this.outFileNameHTML = outFileNameHTML;
	}

	/**
	 * One HTML row per line; errors holds one map per category (KEYWORD to FULL_SCOPE) from token
	 * index to label, and a later label for the same token replaces the earlier one.
	 */
	static class HtmlEntry {
		public long cnt;
		public String lineA;
		public String lineB;
		@SuppressWarnings("unchecked")
		public Map<Integer, String>[] errors = new HashMap[] { new HashMap<Integer, String>(),
				new HashMap<Integer, String>(), new HashMap<Integer, String>(), new HashMap<Integer, String>() };

	}

	/**
	 * Static, so all instances share it; flushHTML empties it after each compared line.
	 */
	static Map<Long, HtmlEntry> htmlEntrys = new HashMap<Long, HtmlEntry>();

	/**
	 * Tokens split on whitespace, and the token index is used as the scope key. Tokens that
	 * already hold "[" or "<" are left as they are. For a '[' scope with keyword 1, begin 1 and
	 * end 3, "a b c d" becomes "a ([b] c d) ".
	 */
	@Deprecated
	private String decorateLine(Map<Integer, ScopeParser.ScopeEntry> scopes, String line) {
		StringBuffer RET = new StringBuffer();
		String[] tokens = line.split("\\s");
		for (int i = 0; i < tokens.length; i++) {
			ScopeParser.ScopeEntry scope = scopes.get(i);
			if (scope != null && !tokens[i].contains("[") && !tokens[i].contains("<")) {
				for (Map.Entry<Integer, String> K : scope.keyword.entrySet()) {
					// A negative keyword key k maps to token -(k+1), e.g. -1 to 0 and -3 to 2.
					int key = K.getKey() < 0 ? -(K.getKey() + 1) : K.getKey();
					tokens[key] = (scope.type == '[' ? "[" : "<") + tokens[key] + (scope.type == '[' ? "]" : ">");
				}
				tokens[scope.beginIndex] = "(" + tokens[scope.beginIndex];
				tokens[scope.endIndex] = tokens[scope.endIndex] + ")";
			}
		}
		// Each token is followed by a space, so the result always ends in one.
		for (String tok : tokens) {
			RET.append(tok);
			RET.append(" ");
		}
		return RET.toString();

	}

	/**
	 * Only angle brackets are escaped, so scope markers in the lines show as text rather than
	 * tags.
	 */
	private CharSequence escapeHTML(CharSequence out) {
		String RET = out.toString().replaceAll("<", "&lt;");
		RET = RET.replaceAll(">", "&gt;");
		return RET;
	}

	/**
	 * Does nothing unless an HTML file name is set. Entries are keyed by line number, so all calls
	 * for one line add to the same row.
	 */
	private void logHTML(long cnt, int token, int sort, String type, String lineA, String lineB) {
		if (getOutFileNameHTML() != null) {
			HtmlEntry entry = htmlEntrys.get(cnt);
			if (entry == null) {
				entry = new HtmlEntry();
				entry.cnt = cnt;
				entry.lineA = lineA;
				entry.lineB = lineB;
			}
			entry.errors[sort].put(token, type);
			htmlEntrys.put(cnt, entry);
		}
	}

	/**
	 * The writer is opened on the first call and reused for the later lines.
	 */
	private void flushHTML() {
		if (getOutFileNameHTML() != null) {
			try {
				if (htmlOut == null) {
					try {
						htmlOut = new BufferedWriter(new FileWriter(getOutFileNameHTML()));
					} catch (IOException ex) {
						Logger.getLogger(Eval.class.getName()).log(Level.SEVERE, null, ex);
						return;
					}
				}

				Iterator<Map.Entry<Long, HtmlEntry>> J = htmlEntrys.entrySet().iterator();

				while (J.hasNext()) {
					HtmlEntry entry = J.next().getValue();
					writeHTMLline(entry);
					J.remove();
				}
				htmlOut.flush();
			} catch (IOException ex) {
				Logger.getLogger(Eval.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

	}

	static String[] labels = { "KEYWORD", "LEFT SCOPE", "RIGHT SCOPE", "FULL SCOPE" };

	private void writeHTMLline(HtmlEntry entry) {
		try {
			StringBuffer out = new StringBuffer();
			out.append("A:<br>\n<b>");
			out.append(escapeHTML(entry.lineA));
			out.append("</b><br>\n");
			htmlOut.write(out.toString());
			StringBuffer info = null;
			// Split on single spaces so that token indexes line up with the positions used in
			// logHTML.
			String[] tokens = entry.lineB.split(" ");
			// Only the first three categories are drawn; nothing in this class logs under
			// FULL_SCOPE.
			for (int jx = 0; jx < 3; jx++) {
				out = new StringBuffer();
				out.append(labels[jx]);
				out.append("<br>\n");
				info = new StringBuffer("\t");
				for (int i = 0; i < tokens.length; i++) {
					String type = entry.errors[jx].get(i);
					String color = "#000000";
					if (type != null) {
						info.append(type);
						info.append(":");
						info.append(i);
						info.append("\t");
						if (type.contains("TP")) {
							color = "green";
						}
						if (type.contains("FP")) {
							color = "orange";
						}
						// Checks run in order and later ones win, so a label containing both TP
						// and FN is shown red.
						if (type.contains("FN")) {
							color = "red";
						}
						if (type.contains("TN")) {
							color = "blue";
						}
						out.append("<b><font color=\"");
						out.append(color);
						out.append("\">");
					}
					out.append(escapeHTML(tokens[i]));
					out.append(" ");
					if (type != null) {
						out.append("</font></b>");
					}
				}
				htmlOut.write(out.toString());
				htmlOut.write("<strong><i>");
				htmlOut.write(info.toString());
				htmlOut.write("</i></strong>");
				htmlOut.write("<br>");
				htmlOut.newLine();
			}
			htmlOut.write("<br>");
			htmlOut.newLine();
		} catch (IOException ex) {
			Logger.getLogger(Eval.class.getName()).log(Level.SEVERE, null, ex);
		}

	}

	/**
	 * The two keywords match. From now we have only one parameter, this is the
	 * type. Will check the left and right indexes.
	 *
	 * @return true if the two scope cover each ont,false otherwise
	 */
	private boolean compareScopes(long cnt, ScopeParser.ScopeEntry scopeA, ScopeParser.ScopeEntry scopeB,
			List<String> errors) {
		// Every mismatch adds one FP and one FN together, so for left, right and full scope FP
		// always equals FN and P, R and F come out equal, e.g. 6 hits and 2 misses give 0.75 for
		// all three.
		int type = scopeA.type == '[' ? NEG : SPEC;
		boolean both = true;
		if (scopeA.beginIndex == scopeB.beginIndex) {
			workingArray[type][LEFT_SCOPE][TP]++;
			// Passes null lines, relying on the keyword log for the same line having already
			// created the HTML entry.
			logHTML(cnt, scopeB.beginIndex, LEFT_SCOPE, "TP left scope", null, null);
		} else {
			workingArray[type][LEFT_SCOPE][FP]++;
			workingArray[type][LEFT_SCOPE][FN]++;
			logHTML(cnt, scopeB.beginIndex, LEFT_SCOPE, "FN left scope", null, null);
			errors.add("FN(FP) LeftScope: " + scopeB.beginIndex);
			both = false;
		}

		if (scopeA.endIndex == scopeB.endIndex) {
			workingArray[type][RIGHT_SCOPE][TP]++;
			logHTML(cnt, scopeB.endIndex, RIGHT_SCOPE, "TP right scope", null, null);
		} else {
			workingArray[type][RIGHT_SCOPE][FP]++;
			workingArray[type][RIGHT_SCOPE][FN]++;
			logHTML(cnt, scopeB.endIndex, RIGHT_SCOPE, "FN right scope", null, null);
			errors.add("FN(FP) RightScope: " + scopeB.endIndex);
			both = false;
		}

		if (both) {
			workingArray[type][FULL_SCOPE][TP]++;
		} else {
			/**
			 * Something is bad. Left or right is false negative
			 */
			workingArray[type][FULL_SCOPE][FP]++;
			workingArray[type][FULL_SCOPE][FN]++;
			errors.add("FN(FP) FullScope");
		}
		return both;
	}

	/**
	 * Write out the scope errors in a file.
	 *
	 * @param BWoutFileNameScopeErrors
	 * @param errors
	 * @param cnt
	 * @param lineA
	 * @param lineB
	 * @throws IOException
	 */
	private void writeScopeErrors(BufferedWriter BWoutFileNameScopeErrors, List<String> errors, long cnt,
			String lineA, String lineB) throws IOException {
		// Writes nothing for a line without errors. Otherwise writes three lines: "A<cnt>" with
		// line A, "B<cnt>" with line B, and "E:" followed by " | "-separated errors.
		if ((errors.size() > 0) && (BWoutFileNameScopeErrors != null)) {
			BWoutFileNameScopeErrors.write("A" + cnt + "\t" + lineA);
			BWoutFileNameScopeErrors.newLine();
			BWoutFileNameScopeErrors.write("B" + cnt + "\t" + lineB);
			BWoutFileNameScopeErrors.newLine();

			String err = "";

			for (String e : errors) {
				err += " | " + e;
			}
			BWoutFileNameScopeErrors.write("E:" + err);
			BWoutFileNameScopeErrors.newLine();
			BWoutFileNameScopeErrors.flush();
		}
	}

	/**
	 * Turns counts into scores, e.g. TP=8, FP=2, FN=4 gives P=0.8, R=0.667,
	 * F=2*0.8*0.667/1.467=0.727. A category with no counts divides 0 by 0 and yields NaN.
	 */
	private void calculateResult() {
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < 4; i++) {
				/**
				 * precision
				 */
				resultArray[k][i][P] = workingArray[k][i][TP] / (workingArray[k][i][TP] + workingArray[k][i][FP]);
				/**
				 * recall
				 */
				resultArray[k][i][R] = workingArray[k][i][TP] / (workingArray[k][i][TP] + workingArray[k][i][FN]);
				/**
				 * F-measure = 2 (P * R)/(P + R)
				 */
				resultArray[k][i][I] = 2 * resultArray[k][i][P] * resultArray[k][i][R]
						/ (resultArray[k][i][P] + resultArray[k][i][R]);
			}
		}
	}

	/**
	 * Print out the report
	 */
	public void printReport() throws IOException {

		// Only the F-measure of each category is printed.
		String report = "" + "\n" + "=== NEGATIVE ===================\n\nkeyword: " + resultArray[NEG][KEYWORD][I] + "\n"
				+ "left scope: " + resultArray[NEG][LEFT_SCOPE][I] + "\n" + "right scope: "
				+ resultArray[NEG][RIGHT_SCOPE][I] + "\n" + "full scope: " + resultArray[NEG][FULL_SCOPE][I] + "\n"
				+ "\n" + "=== SPECULATIVE =================\n\n" + "keyword: " + resultArray[SPEC][KEYWORD][I] + "\n"
				+ "left scope: " + resultArray[SPEC][LEFT_SCOPE][I] + "\n" + "right scope: "
				+ resultArray[SPEC][RIGHT_SCOPE][I] + "\n" + "full scope: " + resultArray[SPEC][FULL_SCOPE][I] + "\n"
				+ "\n\n";
		if (isUseStdOut()) {
			System.out.print(report);
			System.out.flush();
		}
		if (BWoutFileNameReport != null) {
			BWoutFileNameReport.write(report);
			BWoutFileNameReport.flush();
			BWoutFileNameReport.close();
		}
	}

}
