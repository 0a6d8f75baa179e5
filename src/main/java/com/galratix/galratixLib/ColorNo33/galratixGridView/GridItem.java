package com.galratix.galratixLib.ColorNo33.galratixGridView;

/**
 * One picture of a grid page: the image id (see Zoom_view.setupFigure), its name and its path.
 */
public class GridItem {
	/**
	 * Any id that is not positive and not -1, -2 or -5 loads the bundled figure by name.
	 */
	public int id;
	public String name;
	public String path;
}
