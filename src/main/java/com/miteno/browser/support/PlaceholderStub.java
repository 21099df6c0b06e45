/*
 * Empty class with only a no-argument constructor.
 */
package com.miteno.browser.support;

public class PlaceholderStub {
	public PlaceholderStub() {
	}
}
