// Stand-in for the missing calculation engine: a sequence and the position being computed in it,
// pushed on the ComputeStack so that expressions see the current member.
package com.quatafen.dm;

public class Current {
	private Sequence sequence;
	private int current;

	public Current(Sequence sequence) {
		this.sequence = sequence;
	}

	public Current(Sequence sequence, int current) {
		this.sequence = sequence;
		this.current = current;
	}

	public Sequence getSequence() {
		return sequence;
	}

	public int getCurrentIndex() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	/** The member at the current position, null before the first. */
	public Object getCurrent() {
		return current < 1 || current > sequence.length() ? null : sequence.getCurrent(current);
	}

	public int length() {
		return sequence.length();
	}

	public Object get(int index) {
		return sequence.getMem(index);
	}
}
