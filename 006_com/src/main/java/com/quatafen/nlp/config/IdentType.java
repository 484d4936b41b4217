/*
 * Type descriptor whose kind is IDENT; it adds nothing else to IType.
 */
package com.quatafen.nlp.config;

public class IdentType extends IType {

	public int getKind() {
		return IDENT;
	}
	
}
