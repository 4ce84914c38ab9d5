/*
 * Holds one Hint in a mutable public field.
 */
package com.privolor.ftue;

public class HintWrapper {
	public Hint hint;

	public HintWrapper(Hint hint) {
		this.hint = hint;
	}
}
