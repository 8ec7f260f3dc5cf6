/*
 * Finds pairs of small variants that sit on the same sequenced molecule by looking for reads, or
 * mate pairs, in a BAM file that carry both alleles. main gathers settings from command-line
 * options and prompts on standard input for anything missing. It takes candidate variants from a
 * VCF (command B, through createList and createListHelper) or from typed positions and bases
 * (command C), then runs iteratePhase once per chromosome or once for the chosen chromosome.
 * iteratePhase picks nearby same-sample pairs and inPhase scans reads around each pair, with
 * hasVariant and locationAdjustment mapping a reference position to a read base through the CIGAR.
 * Supporting evidence collects in a shared static list that main merges and writes out, so the
 * static fields must be set before the phasing calls run.
 */
import htsjdk.samtools.SAMFormatException;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.tribble.AbstractFeatureReader;
import htsjdk.tribble.FeatureReader;
import htsjdk.variant.variantcontext.Allele;
import htsjdk.variant.variantcontext.Genotype;
import htsjdk.variant.variantcontext.GenotypesContext;
import htsjdk.variant.variantcontext.VariantContext;
import htsjdk.variant.vcf.VCFCodec;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class PhaseVariants {

	/**
	 * Largest gap in reference positions for two variants to be tested as a pair; -m replaces it
	 * before any pairing runs.
	 */
	private static int MAX_DISTANCE = 800;
	/**
	 * One container per supporting read, or per variant pair when reads are not printed, filled by
	 * inPhase across all pairs; main merges overlapping containers before writing.
	 */
	private static ArrayList<PhasedContainer> PhasedListContainer = new ArrayList<PhasedContainer>();
	/**
	 * Filled by createList with variants whose records failed filtering; these are only paired
	 * against passed variants, never against each other.
	 */
	private static ArrayList<Variant> variantListFailed = new ArrayList<Variant>();
	private static String bamFile;
	/**
	 * Distinct chromosome names in first-seen VCF order; filled only for command B with chr "all".
	 */
	private static ArrayList<String> chromosomes = new ArrayList<String>();
	/**
	 * Opened fresh for each candidate pair in iteratePhase and closed by inPhase when its scan
	 * ends.
	 */
	private static SamReader reader;
	/**
	 * Second handle on the same BAM, opened once in main, so mate lookups can run while reader
	 * still has an open query iterator.
	 */
	private static SamReader reader2;

	public static void main(String[] args) throws IOException, ParseException {

		String command = null;
		String vars = null;
		String vcfFile = null;
		// "all" means every chromosome seen in the VCF, "passed" keeps only records with no
		// genotype filter, and "no sample" means every sample of each record.
		String chr = "all";
		String allowedFilters = "passed";
		String sample = "no sample";
		boolean printReads = true;
		String outFile = null;
		ArrayList<Variant> variantList = new ArrayList<Variant>();

		// One scanner serves every prompt below, so prompts read standard input in the order they
		// are reached.
		Scanner scanner = new Scanner(System.in);
		VCFCodec vcfCodec = new VCFCodec();

		Options options = new Options();
		options.addOption("m", true, "Max Distance between locations");
		options.addOption("c", true, "Command");
		options.addOption("f", true, "VCF File");
		options.addOption("b", true, "Bam File");
		options.addOption("chr", true, "Chromosome");
		options.addOption("l", true, "Variants");
		options.addOption("R", true, "Relax filters");
		options.addOption("s", true, "Sample name");
		options.addOption("p", true, "Print reads?");
		options.addOption("o", true, "output file ");
		options.addOption("h", false, "Help");
		options.addOption("help", false, "Help");

		CommandLineParser parser = new BasicParser();
		CommandLine commandLine = parser.parse(options, args);

		// Running with no options at all, or with -h or -help, prints usage and exits before any
		// file is touched.
		if (commandLine.getOptions().length == 0 || commandLine.hasOption('h') || commandLine.hasOption("help")) {

			System.out.println("Parameters to run tool: ");
			System.out.println(" --b the bam file");
			System.out.println(" --c the command: C to check specific variants, B to build from VCF ");
			System.out.println(" --chr the chromosome of interest, 'all' to sequence entire genome ");
			System.out.println(" --f the vcf file or --l the variants to check in format 100000A20000B");
			System.out.println(" --m to change max distance between two variants to check if in phase, currently set to 800");
			System.out.println(" --s the sample name if known");
			System.out.println(" --R true to check failed variants from VCF; IF to check IntersectionFailed variants ");
			System.out.println(" --p false to not print out reads that contain phased variants ");
			return;
		} 
		if (commandLine.hasOption("p")) {
			String check = commandLine.getOptionValue("p");
			check = check.toLowerCase();
			// Any other value, or no -p at all, leaves printReads true, which also makes inPhase
			// keep scanning after the first supporting read.
			if (check.equals("no") || check.equals("false") || check.equals("f") || check.equals("n")) {
				printReads = false;
			}
		}
		if (commandLine.hasOption("chr")) {
			chr = commandLine.getOptionValue("chr");
		}
		if (command == null) {
			String check = commandLine.getOptionValue("c", "null");
			if ((!check.equals("null"))) {
				command = check;
			} else {
				System.out.println("Please enter the command 'C' to check specific Variants");
				System.out.println("'B' to build from a vcf file");
				command = scanner.nextLine();
			}
		}
		// Typed variants carry one chromosome, so command C needs a concrete name rather than
		// "all".
		if (command.equals("C") && chr.equals("all")) {
			System.out.println("Please enter the chromosome of the variants to check");
			chr = scanner.nextLine();
		}
		
		// Parses a run of position-then-base tokens. For "100000A20000B" the first pass takes
		// 100000 and 'A', leaves "20000B", and the second takes 20000 and 'B', leaving an empty
		// string that ends the loop.
		if (command.equals("C") && commandLine.hasOption("l")) {
			String check = commandLine.getOptionValue("l");

			if (!check.equals("null")) {
				vars = check;
				while(vars.length()>0) {
					int loc = findLocation(vars);
					char var = findFirstChar(vars);
					System.out.println("variant:  " + loc + " " +var);
					// The flag "n/a" marks a typed variant, and sample holds whatever value it has
					// at this point.
					Variant hold = new Variant(loc, var, chr, "n/a", sample);
					variantList.add(hold);	
					// Drops everything up to and including the base letter just read; digits come
					// before it, so indexOf finds that same letter.
					vars = vars.substring(vars.indexOf(var)+1, vars.length());
				}
							
			} else {
				System.out.println("variants: " + vars);
			}
		}

		if (commandLine.hasOption("m")) {
			String check = commandLine.getOptionValue("m");
			if (!check.equals("null")) {
				// findLocation reads the leading digits, so "500" gives 500; a value starting with
				// a letter makes Integer.parseInt fail.
				MAX_DISTANCE = findLocation(check);
			}
		}
		if (commandLine.hasOption("s")) {
			String check = commandLine.getOptionValue("s");
			// The words "null", "none" and "no sample" keep the per-sample mode, where every
			// sample in each record is used.
			if (!(check.equals("null")) && !(check.equals("none")) && !(check.equals("no sample"))) {
				sample = commandLine.getOptionValue("s");
			}
		}
		if (commandLine.hasOption("f")) {
			vcfFile = commandLine.getOptionValue("f");
		}

		// Runs before the typed-variant prompt below, so a switch to command C here still reaches
		// that prompt. A typed path is taken as the VCF without checking its suffix again.
		if (command.equals("B") && (vcfFile == null || !isVCF(new File(vcfFile)))) {
			System.out.println("A VCF file is needed to find Variants in phase with command 'B' ");
			System.out.println("Please type a valid VCF file to use, or type 'C' to change the command to check specific variants");
			String userInput = scanner.nextLine();
			if (userInput.equals("C")) {
				command = "C";
				if (chr.equals("all")) {
					System.out.println("Please enter the chromosome of the variants to check");
					chr = scanner.nextLine();
				}
			} else {
				vcfFile = userInput;
			}
		}
		// Reads a location and a token in turn until a location of 0 is entered; only the first
		// character of each token is used as the base.
		if (command.equals("C") && (vars==null)){
			System.out.println("Please enter Variants to phase");
			System.out.println("Enter location type '0' to stop input");
			int check = scanner.nextInt();
			while(check!=0) {
				int loc = check;
				System.out.println("Enter var ");
				String varS = scanner.next();
				char var = varS.charAt(0);
				Variant hold = new Variant(loc, var, chr, "n/a", sample);
				variantList.add(hold);				
				System.out.println("Enter location type '0' to stop input");
				check = scanner.nextInt();
			}			
		}
		if (bamFile == null) {
			String check = commandLine.getOptionValue("b", "null");
			// The name must end in ".bam"; otherwise the path is read from standard input and not
			// checked.
			if ((!check.equals("null")) && isBam(new File(check))) {
				bamFile = check;
			} else {
				System.out.println("Bamfile required. Please enter a bamfile location");
				bamFile = scanner.nextLine();
			}
		}
		if (commandLine.hasOption("R")) {
			String check = commandLine.getOptionValue("R");
			check = check.toLowerCase();
			// The value is lowercased first, so "true", "y", "yes" or "t" in any case lets every
			// failed record in, and "if" in any case keeps only IntersectionFailure records.
			if (check.equals("true") || check.equals("y") || check.equals("yes") || check.equals("t")) {
				allowedFilters = "failed";
			} else if (check.equals("IF") || check.equals("if") || check.equals("If") || check.equals("iF")) {
				allowedFilters = "IF";
			}
		}
		if (outFile == null) {
			String check = commandLine.getOptionValue("o", "null");
			if (!check.equals("null")) {
				outFile = check;
			} else {
				System.out.println("Please supply output file ");
				outFile = scanner.nextLine();
			}
		}
		
		System.out.println("Arguments: ");
		System.out.println("command: " + command);
		System.out.println("bam file: " + bamFile);
		System.out.println("max distance: " + MAX_DISTANCE);
		System.out.print("chromosome: " + chr);
		System.out.println();
		System.out.println("vcf file: " + vcfFile);
		System.out.println("allowed filters? " + allowedFilters);
		System.out.println("sample: " + sample);
		System.out.println("print reads? " + printReads);
		System.out.println("output file: " + outFile);
		System.out.println();

		// Held open for the whole run and used only for mate lookups in inPhase.
		reader2 = SamReaderFactory.makeDefault().open(new File(bamFile));
		if (command.equals("B")) {
			if (isGzipped(new File(vcfFile))) {
				System.out.println("Sometimes doens't work with vcf.gz files");
				System.out.println("If an exception is thrown, try and gunzip the vcf file and run again ");
			}

			// The final false opens the VCF without requiring an index; getHeader is read before
			// the records are walked.
			FeatureReader<VariantContext> varReader = AbstractFeatureReader.getFeatureReader(vcfFile, vcfCodec, false);
			varReader.getHeader();
			if (chr.equals("all")) {
				for (VariantContext variant : varReader.iterator()) {
					// With chr "all" this pass fixes the order in which chromosomes are processed;
					// createList then walks the records again through its own iterator() call.
					if (!chromosomes.contains(variant.getChr())) {
						chromosomes.add(variant.getChr());
					}
				}
			}

			variantList = createList(varReader, allowedFilters, sample, chr);

		}
		System.out.println("Total number of variants: " + variantList.size());
		System.out.println();
		if (!allowedFilters.equals("passed")) {
			System.out.println("number of " + allowedFilters + " variants: " + variantListFailed.size());

		}
		// Passed variants come first and failed ones after, which iteratePhase depends on: indexes
		// match between the two lists for the passed part.
		ArrayList<Variant> variantListAll = (ArrayList<Variant>) variantList.clone();
		variantListAll.addAll(variantListFailed);

		if (chr.equals("all")) {
			double percentComplete = 0;
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			System.out.printf("Time: %02d:%02d:%02d\n", hour, minute, second);
			System.out.printf("percent complete: %.2f\n", percentComplete);
			System.out.println();
			for (int i = 0; i < chromosomes.size(); i++) {
				ArrayList<Variant> variantsByChromosome = new ArrayList<Variant>();
				for (Variant var : variantList) {
					if (var.getChrom().equals(chromosomes.get(i))) {
						variantsByChromosome.add(var);
					}
				}
				ArrayList<Variant> variantsAllByChromosome = (ArrayList<Variant>) variantsByChromosome.clone();
				// With the default "passed" filter the per-chromosome list holds only passed
				// variants, the same as variantsByChromosome.
				if (!allowedFilters.equals("passed")) {
					for (Variant var : variantListFailed) {
						if (var.getChrom().equals(chromosomes.get(i))) {
							variantsAllByChromosome.add(var);
						}
					}
				}
				System.out.println("checking chromosome: " + chromosomes.get(i) + "; number of variants: " + variantsByChromosome.size());
				iteratePhase(variantsByChromosome, variantsAllByChromosome, bamFile, printReads);
				System.out.println();
				calendar = Calendar.getInstance();
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				minute = calendar.get(Calendar.MINUTE);
				second = calendar.get(Calendar.SECOND);
				System.out.printf("Time: %02d:%02d:%02d\n", hour, minute, second);
				// Adds this chromosome's share of passed variants; 50 of 200 adds 25.00. Failed
				// variants are not counted.
				percentComplete = percentComplete + 100 * ((double) variantsByChromosome.size() / variantList.size());
				System.out.printf("percent complete: %.2f\n", percentComplete);
				System.out.println();

			}

		} else {
			// A single chromosome was chosen, so all variants go through one pass.
			iteratePhase(variantList, variantListAll, bamFile, printReads);
		}

		// Joins containers that share a variant until no two share one. After a merge, resetting i
		// and j and breaking out of the variant scan restarts the pairs from container 0 so that
		// shifted indexes are not skipped.
		for(int i = 0; i < PhasedListContainer.size(); i++ ) {
			for(int j = i + 1; j < PhasedListContainer.size(); j++ ) {
				for(Variant hold: PhasedListContainer.get(i).getVarList()) {
					if(PhasedListContainer.get(j).getVarList().contains(hold)) {
						merge(i,j);
						i = 0;
						j = 0;
						break;
					}
				}
			}
		}
		// A second pass joins containers holding the same read, so groups linked only through
		// shared reads also end up together.
		for(int i = 0; i < PhasedListContainer.size(); i++ ) {
			for(int j = i + 1; j < PhasedListContainer.size(); j++ ) {
				for(SAMRecord record : PhasedListContainer.get(i).getReadList()) {
					if(PhasedListContainer.get(j).getReadList().contains(record)) {
						merge(i, j);
						i=0;
						j=0;
						break;
					}
				}
			}
		}
		// PrintWriter creates the file or truncates an existing one; the settings echoed to the
		// console are repeated at its top.
		PrintWriter writer = new PrintWriter(outFile);
		writer.println("Arguments: ");
		writer.println("command: " + command);
		writer.println("bam file: " + bamFile);
		writer.println("max distance: " + MAX_DISTANCE);
		writer.print("chromosome: " + chr);
		writer.println();
		writer.println("vcf file: " + vcfFile);
		writer.println("allowed filters? " + allowedFilters);
		writer.println("sample: " + sample);
		writer.println("print reads? " + printReads);
		writer.println("output file: " + outFile);
		writer.println();
		if(PhasedListContainer.size() != 0) {
			for(PhasedContainer aContainer: PhasedListContainer) {
				boolean sameLocation = false;
				writer.println("Variants in phase: ");
				ArrayList<Integer> locations = new ArrayList<Integer>();

				for(Variant hold: aContainer.getVarList()) {
					// Flags a group where two entries share a position, such as two alternate
					// bases at one site or the same site from two samples.
					if(locations.contains(hold.getLocation())) {
						sameLocation = true;
					}
					locations.add(hold.getLocation());

					writer.println(hold.getChrom()+ " " + hold.getLocation() + " " + hold.getAlt() + " " + hold.getFlag() + " "+ hold.getSample());
				}
				if(sameLocation) {
					writer.println("Same location found in multiple variants. Please review results ");
					writer.println("Might be from duplicate sample names ");
				}
				if(printReads) {
					writer.println("Reads that contain variants: ");
					for(SAMRecord record : aContainer.getReadList()) {
						writer.println(record);
					}
				}
				writer.println();
			}
		} else {
			writer.println("No variants were found in phase");
		}	
		System.out.println("Complete");
		writer.close();
	}

	/**
	 * Tests each passed variant against every later entry of the combined list, so each passed
	 * pair is tried once and every failed variant is tried against every passed one. A pair
	 * qualifies when the positions differ by at most MAX_DISTANCE, the samples match, and
	 * equalsWithoutSample is false.
	 */
	private static void iteratePhase(ArrayList<Variant> variantList, ArrayList<Variant> variantListAll, String bamFile,
			boolean printReads) throws IOException {

		for (int i = 0; i < variantList.size(); i++) {
			for (int j = i + 1; j < variantListAll.size(); j++) {
				if ((Math.abs(variantList.get(i).getLocation() - variantListAll.get(j).getLocation()) <= MAX_DISTANCE
						&& variantList.get(i).getSample().equals(variantListAll.get(j).getSample())
						&& !variantList.get(i).equalsWithoutSample(variantListAll.get(j)))) {
					// A new reader for each pair, because inPhase closes the one it is given.
					reader = SamReaderFactory.makeDefault().open(new File(bamFile));
					inPhase(reader, reader2, variantList.get(i), variantListAll.get(j), variantList.get(i).getChrom(), printReads);

				}
			}
		}

	}

	private static boolean isGzipped(File file) {
		return file.getName().endsWith(".gz");
	}

	private static boolean isVCF(File file) {
		return file.getName().endsWith(".vcf") || file.getName().endsWith(".vcf.gz");
	}

	private static boolean isBam(File file) {
		return file.getName().endsWith(".bam");
	}

	/**
	 * Turns VCF records into per-sample variants. Passed records go to the returned list and,
	 * depending on allowedFilters, failed ones go to variantListFailed. Both lists skip entries
	 * that contains already finds, so a homozygous alternate call adds one variant, not two.
	 */
	static ArrayList<Variant> createList(FeatureReader<VariantContext> varReader, String allowedFilters, String sample,
			String chr) throws IOException {
		System.out.println("Creating list of variants...");
		System.out.println();
		ArrayList<Variant> variantList = new ArrayList<Variant>();
		for (VariantContext variant : varReader.iterator()) {
			boolean passed = true;
			boolean intersectionFailure = false;
			GenotypesContext genotypes = variant.getGenotypes();

			// A single genotype with any filter string marks the whole record as not passed for
			// every sample.
			for (Genotype genotype : genotypes) { // checks if the variant
													// passed or not
				if (genotype.getFilters() != null) {
					passed = false;
					// Only an exact match to "IntersectionFailure" counts; a longer filter string
					// that includes it does not.
					if (genotype.getFilters().equals("IntersectionFailure")) {
						intersectionFailure = true;
					}
				}
			}
			// With a named sample, only that sample's genotype is read from each record.
			if (!sample.equals("no sample")) {
				if (passed) {
					// Printed once for every passed record while a sample is named, before the
					// chromosome check.
					System.out.println("chr: " + chr + " variant.getChr " + variant.getChr());
					if (chr.equals("all") || chr.equals(variant.getChr())) {
						ArrayList<Variant> variants = createListHelper(sample, variant, "passed");
						for (Variant var : variants) {
							if (!variantList.contains(var)) {
								variantList.add(var);
							}
						}
					}
				} else if (allowedFilters.equals("IF") && intersectionFailure) {
					if (chr.equals("all") || chr.equals(variant.getChr())) {
						ArrayList<Variant> variants = createListHelper(sample, variant, "IF");
						for (Variant var : variants) {
							if (!variantListFailed.contains(var)) {
								variantListFailed.add(var);
							}
						}
					}
				} else if (allowedFilters.equals("failed")) {
					if (chr.equals("all") || chr.equals(variant.getChr())) {
						ArrayList<Variant> variants = createListHelper(sample, variant, "failed");
						for (Variant var : variants) {
							if (!variantListFailed.contains(var)) {
								variantListFailed.add(var);
							}
						}
					}
				}
			} else {
				// With no sample named, each sample of the record is handled the same way as a
				// named one.
				Set<String> sampleSet = variant.getSampleNames();
				Object[] samples = sampleSet.toArray();
				for (int j = 0; j < samples.length; j++) {
					if (passed) {
						if (chr.equals("all") || chr.equals(variant.getChr())) {
							ArrayList<Variant> variants = createListHelper((String) samples[j], variant, "passed");
							for (Variant var : variants) {
								if (!variantList.contains(var)) {
									variantList.add(var);
								}
							}
						}
					} else if (allowedFilters.equals("IF") && intersectionFailure) {
						if (chr.equals("all") || chr.equals(variant.getChr())) {
							ArrayList<Variant> variants = createListHelper((String) samples[j], variant, "IF");
							for (Variant var : variants) {
								if (!variantListFailed.contains(var)) {
									variantListFailed.add(var);
								}
							}
						}
					} else if (allowedFilters.equals("failed")) {
						if (chr.equals("all") || chr.equals(variant.getChr())) {
							ArrayList<Variant> variants = createListHelper((String) samples[j], variant, "failed");
							for (Variant var : variants) {
								if (!variantListFailed.contains(var)) {
									variantListFailed.add(var);
								}
							}
						}
					}
				}
			}
		}
		return variantList;
	}

	/**
	 * Makes one variant per base of each non-reference allele of the sample, all at the record's
	 * start. An alternate "AT" at 1000 gives (1000, 'A') and (1000, 'T'); reference alleles add
	 * nothing.
	 */
	private static ArrayList<Variant> createListHelper(String sample, VariantContext variant, String filter) {

		ArrayList<Variant> variants = new ArrayList<Variant>();
		String chr = variant.getChr();
		int loc = variant.getStart();

		Genotype genotypes_sample = variant.getGenotype(sample);

		List<Allele> alleles_sample = genotypes_sample.getAlleles();

		for (Allele allele : alleles_sample) {
			if (!allele.isReference()) {
				String vars = allele.getBaseString();
				for (int i = 0; i < vars.length(); i++) {
					Variant var = new Variant(loc, vars.charAt(i), chr, filter, sample);
					variants.add(var);
				}
			}
		}

		return variants;
	}

	/**
	 * Checks whether the read shows the given base at a reference position. The offset from the
	 * alignment start, corrected by locationAdjustment for clips, insertions and deletions,
	 * indexes the read bases.
	 */
	private static boolean hasVariant(SAMRecord aRecord, int location, char var) {

		byte[] nucleotides = aRecord.getReadBases();

		// Both positions are 1-based, so the difference is a 0-based offset. With alignment start
		// 1000 and location 1005 under "100M" it is 5, giving read base 5.
		int arrayLoc = location - aRecord.getAlignmentStart();

		String cigar = aRecord.getCigarString();

		arrayLoc += locationAdjustment(cigar, arrayLoc, var);
		char base;

		// Offsets above 100 stand for "deleted here" and negative ones for "insertion here", so a
		// variant base of 'D' or 'I' matches these markers instead of a read base.
		if (arrayLoc > 100) {
			base = 'D';
		} else if (arrayLoc < 0) {
			base = 'I';
		} else {
			base = (char) nucleotides[arrayLoc];
		}
		if (base == var) {
			return true;
		}
		return false;

	}

	/**
	 * True when the location lies within the read's aligned span, ends included. A
	 * NullPointerException, as from a null mate record, counts as not covering.
	 */
	private static boolean inBounds(SAMRecord aRecord, int location) {
		try {
			if (aRecord.getAlignmentStart() > location || aRecord.getAlignmentEnd() < location) {
				return false;
			}
			return true;
		} catch (NullPointerException e) {
			return false;
		}

	}

	/**
	 * Scans reads near a pair and records each read that shows both alleles itself, or shows one
	 * while its mate shows the other. Each hit adds a new container holding both variants and that
	 * read; the result reports whether any was added.
	 */
	private static boolean inPhase(SamReader reader, SamReader reader2, Variant hold1, Variant hold2, String chr,
			boolean collectReads) throws IOException {
		boolean itemAdded = false;
		SAMRecordIterator iter = null;
		try {
			// The window runs from 1000 before the first variant to 1000 after the second. With
			// the default distance of 800, either order still covers both sites: if hold2 is 800
			// before hold1, the window still reaches 200 past hold1.
			iter = reader.queryOverlapping(chr, hold1.getLocation() - 1000, hold2.getLocation() + 1000);
			while (iter.hasNext()) {
				SAMRecord samRecord = iter.next();
				// Reads covering neither site cannot carry evidence and are skipped before any
				// base lookups.
				if (!(inBounds(samRecord, hold1.getLocation()) || inBounds(samRecord, hold2.getLocation()))) {
					continue;
				}
				// A single read showing both alleles is counted here and never reaches the mate
				// lookup below.
				if (inBounds(samRecord, hold1.getLocation())
						&& hasVariant(samRecord, hold1.getLocation(), hold1.getAlt())
						&& inBounds(samRecord, hold2.getLocation())
						&& hasVariant(samRecord, hold2.getLocation(), hold2.getAlt())) {
					PhasedContainer container = new PhasedContainer(hold1, hold2);
					container.addToReadList(samRecord);
					PhasedListContainer.add(container);
					itemAdded = true;
					// With collectReads off, the first supporting read is enough and the scan
					// stops at once; otherwise every supporting read adds its own container, and
					// they are combined later.
					if (collectReads) {

					} else {
						break;
					}
				} else if (inBounds(samRecord, hold1.getLocation())
						&& hasVariant(samRecord, hold1.getLocation(), hold1.getAlt())
						|| inBounds(samRecord, hold2.getLocation())
								&& hasVariant(samRecord, hold2.getLocation(), hold2.getAlt())) {
					// only one variant is on this read; look for the other on its mate
					SAMRecord mateRecord = reader2.queryMate(samRecord);
					// The mate is fetched through reader2 because reader's query iterator is still
					// open. The test before this block is (first allele on read) or (second allele
					// on read), since && binds tighter than ||.
					if (inBounds(samRecord, hold1.getLocation())
							&& hasVariant(samRecord, hold1.getLocation(), hold1.getAlt())
							&& inBounds(mateRecord, hold2.getLocation())
							&& hasVariant(mateRecord, hold2.getLocation(), hold2.getAlt())) {
						// Only the read from the query is stored, not its mate, so printed reads
						// show one end of each pair.
						PhasedContainer container = new PhasedContainer(hold1, hold2);
						container.addToReadList(samRecord);
						PhasedListContainer.add(container);
						itemAdded = true;
						if (collectReads) {

						} else {
							break;
						}

					} else if (inBounds(samRecord, hold2.getLocation())
							&& hasVariant(samRecord, hold2.getLocation(), hold2.getAlt())
							&& inBounds(mateRecord, hold1.getLocation())
							&& hasVariant(mateRecord, hold1.getLocation(), hold1.getAlt())) {
						PhasedContainer container = new PhasedContainer(hold1, hold2);
						container.addToReadList(samRecord);
						PhasedListContainer.add(container);
						itemAdded = true;

						if (collectReads) {

						} else {
							break;
						}

					}
				}
			}

		} catch (SAMFormatException e) {
			// A malformed record ends the scan for this pair only; the pair keeps whatever
			// containers it already added.
			System.out.println("Malformed record in " + bamFile + "; the rest of the reads for this pair are skipped: " + e.getMessage());
		}
		// The reader is closed here before the iterator, on both the normal path and after a
		// format error.
		reader.close();
		if (iter != null) {
			iter.close();
		}
		return itemAdded;
	}

	/**
	 * Returns the amount to add to a reference offset to reach a read-base index, or a marker: 101
	 * when the target falls in a deletion, -101 when an 'I' variant sits at an insertion. For
	 * "5S95M" and offset 10, the clip adds 5 and the 95M run passes the target, so the result is 5
	 * and the read index is 15.
	 */
	private static int locationAdjustment(String cigar, int originalLocation, char var) {

		ArrayList<Integer> deletionRanges = new ArrayList<Integer>();
		ArrayList<Integer> insertionRanges = new ArrayList<Integer>();
		int adjustment = 0;
		int deleted = 0;
		int currentLocation = -1;
		// Hard clips and padding hold no read bases; X and = are matches, and a skipped region
		// (N) has no read base, as in a deletion.
		cigar = cigar.replaceAll("[0-9]+[HP]", "").replaceAll("[X=]", "M").replace('N', 'D');
		// A plain 100-base match needs no change, so the walk is skipped.
		if (cigar.equals("100M")) {
			return adjustment;
		} else {
			if (cigar.contains("D")) {
				deletionRanges = findRange('D', cigar);
			}
			if (cigar.contains("I")) {
				insertionRanges = findRange('I', cigar);
			}
		}

		// currentLocation is the last reference offset consumed, starting at -1 before the first
		// base; the walk stops once it reaches the target or the CIGAR runs out.
		while ((currentLocation < originalLocation) && (cigar.length() > 0)) {

			int cigarValue = findLocation(cigar);

			// Matched bases move the reference and the read together, so the index needs no
			// change.
			if (nextChar(cigar, 'M')) {
				currentLocation += cigarValue;
				cigar = cigar.substring(cigar.indexOf("M") + 1, cigar.length());
			}

			else if (nextChar(cigar, 'I')) {
				// Inserted bases move the read index but take no reference position.
				if (currentLocation + cigarValue >= originalLocation) {
					// currentLocation does not move inside this loop, so the whole insertion
					// length is added, the same as in the other branch.
					while ((currentLocation <= originalLocation) && (cigarValue > 0)) {
						adjustment++;
						cigarValue--;
					}
				} else {
					adjustment = adjustment + cigarValue;
				}
				cigar = cigar.substring(cigar.indexOf("I") + 1, cigar.length());
			} else if (nextChar(cigar, 'D')) {
				// The target lies inside this deletion. For "50M2D48M" and offset 50, the match
				// ends at 49 and 49 + 2 reaches 50, so 101 is set.
				if (currentLocation + cigarValue >= originalLocation) {
					adjustment = 101;
				} else {
					// A deletion before the target takes reference positions with no read bases.
					// For "50M2D48M" and offset 60 the result is -2, giving read index 58.
					adjustment = adjustment - cigarValue;
					deleted += cigarValue;
					currentLocation += cigarValue;
				}
				cigar = cigar.substring(cigar.indexOf("D") + 1, cigar.length());
			}

			else if (nextChar(cigar, 'S')) {
				// Soft-clipped bases are in the read but not aligned, so they push the index
				// forward, limited so that the total stays near the 100 base limit.
				if (adjustment + cigarValue < 100) {
					adjustment = adjustment + cigarValue;
				} else {
					while (cigarValue > 0 && currentLocation < 100) {
						adjustment++;
						cigarValue--;
						currentLocation++;
					}
				}
				cigar = cigar.substring(cigar.indexOf("S") + 1, cigar.length());
			}
		}

		// A target inside a deletion has no read base, so the deletion marker is returned instead
		// of an index. The ranges count cigar units, so the deletions passed are added back.
		if (deletionRanges.contains(originalLocation + adjustment + deleted)) {
			adjustment = 101;
		}
		// For "50M3I47M", offset 50 and base 'I', the adjustment is 3 and 50 + 3 - 1 = 52 is the
		// last inserted unit, so -101 is returned and hasVariant sees 'I'.
		if (var == 'I' && insertionRanges.contains(originalLocation + adjustment + deleted - 1)) {
			adjustment = -101;
		}

		return adjustment;
	}

	/**
	 * Lists the 0-based CIGAR-unit offsets covered by every operation of the given letter,
	 * counting all operations along the way. For "50M2D48M" and 'D' it gives 50 and 51.
	 */
	private static ArrayList<Integer> findRange(char var, String cigar) {

		ArrayList<Integer> ranges = new ArrayList<Integer>();
		int inc = -1;

		while (cigar.length() > 0) {

			int cigarValue = findLocation(cigar);

			if (!nextChar(cigar, var)) {
				inc = inc + cigarValue;
				cigar = cigar.substring(cigar.indexOf(findFirstChar(cigar)) + 1, cigar.length());
			} else if (nextChar(cigar, var)) {
				while (cigarValue > 0) {
					// inc starts at -1, so the first unit of the CIGAR is offset 0.
					ranges.add(inc + 1);
					cigarValue--;
					inc = inc + 1;
				}
				inc = inc + cigarValue;
				cigar = cigar.substring(cigar.indexOf(var) + 1, cigar.length());
			}
		}
		return ranges;
	}

	/**
	 * Parses the characters before the first letter as an integer: "12M" gives 12, and a string
	 * with no letters is parsed whole. A leading letter makes the prefix empty and parsing throws.
	 */
	private static int findLocation(String name) {
		char[] chars = name.toCharArray();
		int count = 0;
		for (char c : chars) {
			if (Character.isLetter(c)) {
				break;
			} else {
				count++;
			}
		}
		return Integer.parseInt(name.substring(0, count));
	}

	/**
	 * True only when the first letter in the string is c; a string without letters gives false.
	 */
	private static boolean nextChar(String name, char c) {
		char[] chars = name.toCharArray();
		ArrayList<Character> letters = new ArrayList<Character>();
		for (char x : chars) {
			if (Character.isLetter(x)) {
				letters.add(x);
			}
		}
		if (letters.size() != 0) {
			if (letters.get(0) == c) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first letter in the string; with no letters, letters.get(0) throws.
	 */
	private static char findFirstChar(String name) {
		char[] chars = name.toCharArray();
		ArrayList<Character> letters = new ArrayList<Character>();
		for (char x : chars) {
			if (Character.isLetter(x)) {
				letters.add(x);
			}
		}
		return letters.get(0);
	}

	/**
	 * Copies the variants and reads of container j that container i lacks into i, then drops j.
	 */
	private static void merge(int i, int j) {
		for(Variant hold: PhasedListContainer.get(j).getVarList()) {
			if(!PhasedListContainer.get(i).getVarList().contains(hold)) {
				PhasedListContainer.get(i).addToVarList(hold);
			}
		}
		for(SAMRecord record: PhasedListContainer.get(j).getReadList()) {
			if(!PhasedListContainer.get(i).getReadList().contains(record)) {
				PhasedListContainer.get(i).addToReadList(record);
			}
		}
		// Removal comes last, after copying. The callers always pass j greater than i, so index i
		// still points to the merged container.
		PhasedListContainer.remove(j);

	}

}
