/*
 * Mutable float width/height pair, filled by GetScreenSize; one constructor widens a Size.
 */
package com.elvovel.joinnet.JNUI;

public class SizeF {

	public float cx = 0;
	public float cy = 0;

	public SizeF() {
		cx = 0;
		cy = 0;
	}

	public SizeF(float cx, float cy) {
		this.cx = cx;
		this.cy = cy;
	}

	public SizeF(Size size) {
		this.cx = size.cx;
		this.cy = size.cy;
	}

	public void set(float cx, float cy) {
		this.cx = cx;
		this.cy = cy;
	}
}
