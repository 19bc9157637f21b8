/*
 * Mutable integer width/height pair; IsEqual compares both fields, and the copy constructor copies
 * values.
 */
package com.elvovel.joinnet.JNUI;

public class Size {

	public int cx = 0;
	public int cy = 0;

	public Size() {
		cx = 0;
		cy = 0;
	}

	public Size(int cx, int cy) {
		this.cx = cx;
		this.cy = cy;
	}

	public Size(Size size) {
		this.cx = size.cx;
		this.cy = size.cy;
	}

	public void set(int cx, int cy) {
		this.cx = cx;
		this.cy = cy;
	}

	public boolean IsEqual(Size size) {
		return (this.cx == size.cx && this.cy == size.cy);
	}
}
