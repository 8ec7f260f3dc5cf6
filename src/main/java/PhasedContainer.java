/*
 * Holds a group of variants that starts as a pair and grows, along with the reads that show them.
 * Both lists are returned directly rather than copied, so adding to a returned list changes the
 * container.
 */
import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;

/**
 * One group of variants found in phase, with the reads that show it.
 */
public class PhasedContainer {

	private ArrayList<Variant> varList = new ArrayList<Variant>();
	private ArrayList<SAMRecord> readList = new ArrayList<SAMRecord>();

	public PhasedContainer(Variant first, Variant second) {
		varList.add(first);
		varList.add(second);
	}

	public void addToReadList(SAMRecord record) {
		readList.add(record);
	}

	public void addToVarList(Variant variant) {
		varList.add(variant);
	}

	public ArrayList<Variant> getVarList() {
		return varList;
	}

	public ArrayList<SAMRecord> getReadList() {
		return readList;
	}

}
