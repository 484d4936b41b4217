/*
 * Type whose only behaviour is reporting kind code 35.
 */
package com.quatafen.nlp.config;

public class ConditionType extends IType {
	public int getKind() {
		return 35;
	}
}
