/*
 * Base for member functions whose left operand is a pseudo table: it accepts only Pseudo objects,
 * keeps the bound left object in a field for calculate, and clears it on release.
 */
package com.quatafen.expression.mfn.pseudo;

import com.quatafen.expression.MemberFunction;
import com.quatafen.pseudo.Pseudo;

/**
 * 伪表对象的成员函数
 *
 */
public abstract class PseudoFunction extends MemberFunction {
	protected Pseudo pseudo; // 点号左边的伪表对象

	public boolean isLeftTypeMatch(Object obj) {
		return (obj instanceof Pseudo);
	}

	public void setDotLeftObject(Object obj) {
		pseudo = (Pseudo) obj;
	}

	public void releaseDotLeftObject() {
		pseudo = null;
	}
}
