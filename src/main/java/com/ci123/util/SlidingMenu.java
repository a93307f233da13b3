/*
 * Declares an empty public class with no fields or methods.
 */
package com.ci123.util;

public class SlidingMenu {
	
}
