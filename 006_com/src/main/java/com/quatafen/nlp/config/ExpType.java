/*
 * Type whose only behaviour is reporting kind code 34.
 */
package com.quatafen.nlp.config;

public class ExpType extends IType {
	public int getKind() {
		return 34;
	}
}
