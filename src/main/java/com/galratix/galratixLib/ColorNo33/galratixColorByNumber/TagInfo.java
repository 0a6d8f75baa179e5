package com.galratix.galratixLib.ColorNo33.galratixColorByNumber;

/**
 * One row of assets/tagInfo.txt: tags joined by "__", and the credit's name and URL.
 */
public class TagInfo {
    /**
     * Split on "__" to get the separate tags.
     */
    public String tags;
    public String creditName;
    public String creditUrl;
}
