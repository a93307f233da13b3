package com.ci123.util;

/**
 * Declares no fields or methods, so instances carry no state.
 */
public class SlidingMenu {
	
}
