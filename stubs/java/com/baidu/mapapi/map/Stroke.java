// Stand-in for com.baidu.mapapi.map.Stroke, written for this app from its callers: an outline width and colour.
package com.baidu.mapapi.map;

public class Stroke {
	public final int strokeWidth;
	public final int color;

	public Stroke(int strokeWidth, int color) {
		this.strokeWidth = strokeWidth;
		this.color = color;
	}
}
