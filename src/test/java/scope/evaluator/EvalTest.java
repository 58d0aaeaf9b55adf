/*
 * Runs the evaluator end to end on the gold/system XML pair, and on small bracket-format files
 * written for one test, then compares what it printed and the files it wrote with expected text.
 * The run helper swaps System.out for an in-memory UTF-8 stream for one Eval.main call and
 * restores it in a finally block, so later tests print normally even if main throws. Every output
 * path is resolved inside the JUnit temporary folder. That folder is fresh for each test, so tests
 * never see each other's files.
 */
package scope.evaluator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests of the evaluator on the gold/system pair under src/test/resources.
 */
public class EvalTest {
	/**
	 * Both inputs are relative paths, resolved against the working directory, so the tests must
	 * run from the project root.
	 */
	private static final String GOLD = "src/test/resources/gold.xml";
	private static final String SYSTEM = "src/test/resources/system.xml";

	/**
	 * The rule creates a new folder before each test and deletes it afterwards; path and read both
	 * resolve names against its root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	private String read(String name) throws Exception {
		return Files.readString(new File(tmp.getRoot(), name).toPath());
	}

	/**
	 * Runs Eval.main and returns what it printed on stdout.
	 */
	private String run(String... args) throws Exception {
		// Keeping the original stream lets finally put it back; without that, every later test's
		// output would go into this buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "utf-8"));
		try {
			Eval.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString("utf-8");
	}

	@Test
	public void reportGoesToStdoutAndReportFile() throws Exception {
		// One block per cue type, negative first, each giving keyword, left, right and full scope
		// scores in that order.
		String report = "\n=== NEGATIVE ===================\n\nkeyword: 0.8\nleft scope: 1.0\nright scope: 1.0\n"
				+ "full scope: 1.0\n\n=== SPECULATIVE =================\n\nkeyword: 1.0\nleft scope: 1.0\n"
				+ "right scope: 0.5\nfull scope: 0.5\n\n\n";
		assertEquals(report, run("-A", GOLD, "-B", SYSTEM, "-R", path("report.txt")));
		assertEquals(report, read("report.txt"));
		// With -o nothing reaches stdout, yet the report file still gets exactly the same text.
		assertEquals("", run("-A", GOLD, "-B", SYSTEM, "-R", path("quiet.txt"), "-o"));
		assertEquals(report, read("quiet.txt"));
	}

	@Test
	public void scopeErrorListNamesTheMissedLines() throws Exception {
		// Only sentences with errors are written: the gold A line, the system B line, then an E:
		// line naming each error type with the sentence number.
		run("-A", GOLD, "-B", SYSTEM, "-o", "-ES", path("errors.txt"));
		assertEquals("A2\t(<Possibly> the protein binds DNA) in vitro . \n"
				+ "B2\t(<Possibly> the protein) binds DNA in vitro . \n"
				+ "E: | FN(FP) RightScope: 2 | FN(FP) FullScope\n"
				+ "A3\tThe drug had ([no] effect) . \n"
				+ "B3\tThe drug had no effect . \n"
				+ "E: | FN KeyWord (scope kw missing): 3\n", read("errors.txt"));
	}

	@Test
	public void htmlComparisonMarksHitsAndMisses() throws Exception {
		// In the HTML, the gold sentence is bold, hits are green with a TP tag and misses are red
		// with an FN tag, each followed by the sentence number.
		run("-A", GOLD, "-B", SYSTEM, "-o", "-HO", path("out.html"));
		String html = read("out.html");
		assertTrue(html.contains("<b>The test was ([not] positive) . </b>"));
		assertTrue(html.contains("<font color=\"green\">([not] </font></b>positive) . <strong><i>\tTP keyword:3\t"));
		assertTrue(html.contains("<font color=\"red\">protein) </font></b>binds DNA in vitro . "
				+ "<strong><i>\tFN right scope:2\t"));
		assertTrue(html.contains("<font color=\"red\">no </font></b>effect . <strong><i>\tFN scope keyword missing:3\t"));
	}

	@Test
	public void comparedLinesAreWrittenForEachSide() throws Exception {
		// Each side's compared sentences are written one per line in bracket form.
		run("-A", GOLD, "-B", SYSTEM, "-o", "-CA", path("a.txt"), "-CB", path("b.txt"));
		assertTrue(read("a.txt").startsWith("The test was ([not] positive) . \n"
				+ "These results (<suggest> that the gene is ([not] expressed)) . \n"));
		assertTrue(read("b.txt").endsWith("(<Possibly> the protein) binds DNA in vitro . \n"
				+ "The drug had no effect . \n"));
	}

	@Test
	public void badArgumentsGiveUsageAndMissingInputNoRun() throws Exception {
		// A flag without its value, or an argument that is not a flag, makes makeInstance return
		// null instead of an instance.
		assertNull(Eval.makeInstance(new String[] { "-A" }));
		assertNull(Eval.makeInstance(new String[] { "-A", GOLD, "-B" }));
		assertNull(Eval.makeInstance(new String[] { "-A", GOLD, "-B", SYSTEM, "stray" }));
		// A missing input file still yields an instance, but compare then writes no report file.
		Eval eval = Eval.makeInstance(new String[] { "-A", path("missing.xml"), "-B", SYSTEM, "-R", path("r.txt") });
		eval.compare();
		assertFalse(new File(path("r.txt")).exists());
	}

	@Test
	public void bracketTextFormatIsScoredAndItsErrorsListed() throws Exception {
		Files.writeString(tmp.newFile("a.txt").toPath(), "The test was ( [not] positive) .\n"
				+ "(<Possibly> the protein binds DNA) in vitro .\n(a [b] c\n");
		Files.writeString(tmp.newFile("b.txt").toPath(), "The test was ([not] positive) .\n"
				+ "(<Possibly>  the protein ) binds DNA in vitro .\n(a [b] c)\n");
		Eval eval = new Eval();
		eval.setInFileNameA(path("a.txt"));
		eval.setInFileNameB(path("b.txt"));
		eval.setOutFileNameSyntaxErrors(path("syntax.txt"));
		eval.setOutFileNameCorrA(path("ca.txt"));
		eval.setOutFileNameCorrB(path("cb.txt"));
		eval.compare();
		assertEquals(1.0, eval.resultArray[0][0][2], 0);
		assertEquals(1.0, eval.resultArray[0][3][2], 0);
		assertEquals(1.0, eval.resultArray[1][0][2], 0);
		assertEquals(0.0, eval.resultArray[1][2][0], 0);
		assertEquals("3A\t(a [b] c\t7\n", read("syntax.txt"));
		assertEquals("The test was ([not] positive) .\n(<Possibly> the protein binds DNA) in vitro .\n", read("ca.txt"));
		assertEquals("The test was ([not] positive) .\n(<Possibly> the protein) binds DNA in vitro .\n", read("cb.txt"));

		eval.setStrictSyntax(true);
		eval.compare();
		assertTrue(read("syntax.txt").startsWith("1A\tThe test was ( [not] positive) .\t6\n"));
	}
}
