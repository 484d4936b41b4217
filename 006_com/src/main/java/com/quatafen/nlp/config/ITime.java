/*
 * Declares one method that renders the implementer as text using a pattern.
 */
package com.quatafen.nlp.config;

public interface ITime {
	public String format(String regex);
}
