package com.galratix.galratixLib.ColorNo33.galratixManual;

import android.graphics.Bitmap;

/**
 * One row of the manual list: an icon and a title.
 */
public class ManualItem {
	/**
	 * Both fields stay null until set.
	 */
	private Bitmap image;
	private String title;

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
