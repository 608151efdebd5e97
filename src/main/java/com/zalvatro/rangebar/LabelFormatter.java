/*
 * Turns a thumb's label string into the text that gets drawn.
 */
package com.zalvatro.rangebar;

public interface LabelFormatter {
	public String format(String value);
}
