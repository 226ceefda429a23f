/*
 * Pairs an int with a string and a flag; isSame compares only the int and the string, ignores b,
 * and gives false for a null record.
 */
package com.cymero.sdk.entity;

public class IntStr {
	public IntStr() {}
	
	public IntStr(int i, String s) {
		this.i = i;
		this.s = s;
	}
	public int i = 0;
	public String s = null;
	public boolean b = false;
	
	public static boolean isSame(IntStr is1, IntStr is2) {
		if ((is1 == null) || (is2 == null))
			return false;
		
		// equals is called on the first record's s, so that s must be set.
		return ((is1.i == is2.i) && is1.s.equals(is2.s));
	}
	
	public static boolean isSame(IntStr is1, int i, String s) {
		if ((is1 == null))
			return false;
		
		return ((is1.i == i) && is1.s.equals(s));
	}
}
