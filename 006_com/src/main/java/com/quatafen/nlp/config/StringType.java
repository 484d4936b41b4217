/*
 * A normal IType whose kind code is 2, with no further state.
 */
package com.quatafen.nlp.config;

public class StringType extends IType {
	public StringType(){
		
	}

	public int getKind(){
		return 2;
		
	}
	@Override
	public boolean isNormalType() {
		return true;
	}
}
