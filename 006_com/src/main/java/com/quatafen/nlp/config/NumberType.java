/*
 * A normal lexicon type whose getKind returns 1.
 */
package com.quatafen.nlp.config;

public class NumberType extends IType {
	
	public NumberType(){
		
	}
	
	public int getKind() {
		return 1;
	}
	
	public boolean isNormalType() {
		return true;
	}
}
