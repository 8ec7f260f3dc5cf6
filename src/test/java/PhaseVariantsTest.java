/*
 * Drives PhaseVariants end to end, the way a user would. Each test builds command-line arguments
 * and starts a child JVM with the same classpath. It writes any prompt answers to the child's
 * standard input, then checks the console text and the output file. run fails a test on any
 * nonzero exit code and returns stdout and stderr merged. groups counts phased groups by counting
 * their header text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as a user does, each time in a fresh JVM since it keeps its state in static
 * fields. In example/, samples S1 and S2 have 1000C and 1050T on the reads of pairA1 and pairA2;
 * S1 has 1500G on the first read of pairB and 1700A on its mate, and 1020A (IntersectionFailure)
 * and 1030G (LowQual) on pairA1 and pairA2; S2 is 1/1 at 1500; chr2 has 2000T and 2030C on pairC.
 */
public class PhaseVariantsTest {

	/**
	 * Both paths are relative; the child process inherits this JVM's working directory, so they
	 * resolve against it.
	 */
	private static final String VCF = "example/example.vcf";
	private static final String BAM = "example/example.bam";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private String out;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new path in a folder the rule creates and removes, so no earlier test's
		// file can satisfy an assertion.
		out = folder.getRoot() + "/out.txt";
	}

	private static String run(String input, String... args) throws Exception {
		ArrayList<String> command = new ArrayList<String>();
		// Starts the same java binary that runs the tests.
		command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("PhaseVariants");
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout puts stack traces into the returned text, which the usage
		// test checks for "Exception".
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getOutputStream().write(input.getBytes());
		// Closing stdin ends the input, so every answer to a prompt must be in the string written
		// above.
		process.getOutputStream().close();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String console = new String(process.getInputStream().readAllBytes());
		// The console text is the failure message, so a nonzero exit shows what the program
		// printed.
		assertEquals(console, 0, process.waitFor());
		return console;
	}

	private String output() throws Exception {
		return Files.readString(Path.of(out));
	}

	private static int groups(String text) {
		// A limit of -1 keeps trailing empty pieces, so occurrences equal pieces minus one. For
		// example, "Variants in phase: a Variants in phase: b" gives ["", "a ", "b"], and 3 - 1 =
		// 2; text with no header gives 0.
		return text.split("Variants in phase: ", -1).length - 1;
	}

	@Test
	public void usagePrintsParametersAndEnds() throws Exception {
		// Covers no arguments, -h and --help.
		for (String[] args : new String[][] { {}, { "-h" }, { "--help" } }) {
			String console = run("", args);
			assertTrue(console.contains("Parameters to run tool"));
			assertFalse(console.contains("Exception"));
		}
	}

	@Test
	public void phasesVcfOnOneChromosome() throws Exception {
		String console = run("", "-c", "B", "-f", VCF, "-b", BAM, "-chr", "chr1", "-o", out);
		assertTrue(console.contains("Total number of variants: 7"));
		String text = output();
		// Both samples' groups of 1000C and 1050T share the reads, so they are merged and flagged;
		// pairB gives 1500G and 1700A through the mate.
		assertEquals(2, groups(text));
		assertTrue(text.contains("chr1 1000 C passed S1\nchr1 1050 T passed S1\nchr1 1000 C passed S2\n"
				+ "chr1 1050 T passed S2\nSame location found in multiple variants"));
		assertTrue(text.contains("chr1 1500 G passed S1\nchr1 1700 A passed S1\nReads that contain variants: \npairB"));
		assertFalse(text.contains("chr2"));
	}

	@Test
	public void phasesWholeGenome() throws Exception {
		String console = run("", "-c", "B", "-f", VCF, "-b", BAM, "-o", out);
		assertTrue(console.contains("checking chromosome: chr2"));
		assertTrue(console.contains("percent complete: 100.00"));
		// Three groups: the two on chr1 plus 2000T and 2030C on chr2.
		assertEquals(3, groups(output()));
		assertTrue(output().contains("chr2 2000 T passed S1\nchr2 2030 C passed S1"));
	}

	@Test
	public void addsFailedVariants() throws Exception {
		String console = run("", "-c", "B", "-f", VCF, "-b", BAM, "-chr", "chr1", "-R", "true", "-o", out);
		assertTrue(console.contains("number of failed variants: 2"));
		// The failed 1020A and 1030G form no group of their own, so the count stays at two.
		assertEquals(2, groups(output()));
		assertTrue(output().contains("chr1 1020 A failed S1\nchr1 1030 G failed S1"));

		// With IF, only 1020A (IntersectionFailure) is taken and LowQual 1030G stays out.
		console = run("", "-c", "B", "-f", VCF, "-b", BAM, "-chr", "chr1", "-R", "IF", "-o", out);
		assertTrue(console.contains("number of IF variants: 1"));
		assertTrue(output().contains("chr1 1020 A IF S1"));
		assertFalse(output().contains("1030"));
	}

	@Test
	public void takesOneSample() throws Exception {
		run("", "-c", "B", "-f", VCF, "-b", BAM, "-chr", "chr1", "-s", "S1", "-o", out);
		// Both chr1 groups remain with S1 alone: 1000C/1050T and 1500G/1700A.
		assertEquals(2, groups(output()));
		assertFalse(output().contains("S2"));
	}

	@Test
	public void tunesDistanceAndReads() throws Exception {
		// -m 199bp rules out the 1500/1700 pair, and -p false leaves out the read list.
		run("", "-c", "B", "-f", VCF, "-b", BAM, "-chr", "chr1", "-m", "199bp", "-p", "false", "-o", out);
		// 1500 and 1700 are 200 apart
		assertEquals(1, groups(output()));
		assertTrue(output().contains("chr1 1000 C passed S1"));
		assertFalse(output().contains("Reads that contain variants"));
	}

	@Test
	public void checksGivenVariants() throws Exception {
		// -l joins each location with its alt letter, giving four variants; given variants carry
		// flag n/a and sample "no sample".
		run("", "-c", "C", "-l", "1000C1050T1500G1700A", "-chr", "chr1", "-b", BAM, "-o", out);
		assertEquals(2, groups(output()));
		assertTrue(output().contains("chr1 1000 C n/a no sample\nchr1 1050 T n/a no sample\nReads"));
		assertTrue(output().contains("chr1 1500 G n/a no sample\nchr1 1700 A n/a no sample\nReads"));

		// Without -chr the chromosome is asked for.
		run("chr1\n", "-c", "C", "-l", "1000C1050T", "-b", BAM, "-o", out);
		// Only the 1000C/1050T group appears.
		assertEquals(1, groups(output()));
	}

	/**
	 * The timeout fails the test instead of letting a stuck run hang it.
	 */
	@Test(timeout = 60000)
	public void walksCigars() throws Exception {
		// pairD is 10M2D90M at 3000, pairI 10M2I88M at 3400 and pairS 5S95M at 3800; the second
		// variant of each sits 40 or 50 bases in, past the deletion or insertion.
		run("", "-c", "C", "-l", "3010D3040A3410I3440G3820T3850C", "-chr", "chr1", "-b", BAM, "-o", out);
		// One group per pair, each listing only its own read.
		assertEquals(3, groups(output()));
		assertTrue(output().contains("chr1 3010 D n/a no sample\nchr1 3040 A n/a no sample\nReads that contain variants: \npairD"));
		assertTrue(output().contains("chr1 3410 I n/a no sample\nchr1 3440 G n/a no sample\nReads that contain variants: \npairI"));
		assertTrue(output().contains("chr1 3820 T n/a no sample\nchr1 3850 C n/a no sample\nReads that contain variants: \npairS"));

		// pairH is 5H10=2D10M2I10M3I17X100N43M at 200: 212 is the first base after the deletion, 222
		// and 232 follow the insertions and 349 the skipped region.
		run("", "-c", "C", "-l", "212A222I232A349G", "-chr", "chr1", "-b", BAM, "-o", out);
		// All four variants of pairH come out as one group.
		assertTrue(output().contains("chr1 212 A n/a no sample\nchr1 222 I n/a no sample\nchr1 232 A n/a no sample\n"
				+ "chr1 349 G n/a no sample\nReads"));
	}

	@Test
	public void asksForTypedVariants() throws Exception {
		// Variants are typed as a location line followed by an alt line; 0 ends the list.
		run("1000\nC\n1050\nT\n0\n", "-c", "C", "-chr", "chr1", "-b", BAM, "-o", out);
		assertTrue(output().contains("chr1 1000 C n/a no sample\nchr1 1050 T n/a no sample"));
	}

	@Test
	public void asksForWhatIsMissing() throws Exception {
		// "null" and non-VCF/BAM names trigger prompts, answered in order with command B, the VCF,
		// the BAM and the output path.
		run("B\n" + VCF + "\n" + BAM + "\n" + out + "\n", "-c", "null", "-f", "notes.txt", "-chr", "chr1", "-b",
				"reads.txt", "-o", "null");
		// The output file echoes the command and BAM path that were answered at the prompts.
		assertTrue(output().contains("command: B\nbam file: " + BAM));
		assertTrue(output().contains("chr1 1050 T passed S2\nSame location found in multiple variants"));

		// Switching to C at the VCF prompt goes on to ask for the variants.
		run("C\nchr1\n1000\nC\n1050\nT\n0\n", "-c", "B", "-f", "notes.txt", "-b", BAM, "-o", out);
		assertTrue(output().contains("chr1 1000 C n/a no sample\nchr1 1050 T n/a no sample"));

		// A missing command, BAM or output file is asked for as well.
		run("B\n" + BAM + "\n" + out + "\n", "-f", VCF, "-chr", "chr1");
		assertEquals(2, groups(output()));
	}

}
