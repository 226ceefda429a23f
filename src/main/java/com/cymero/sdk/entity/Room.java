/*
 * Holds a dialog id and its party ids, which Session fills and then updates in place.
 */
package com.cymero.sdk.entity;

import java.util.List;

public class Room {
	public List<Integer> parties = null;
	public int did;	// dialog ID
}
