// Stand-in for Bukkit's Color: an RGB colour.
package org.bukkit;

/**
 * Public here, unlike Bukkit, whose Color constructor is private.
 */
public record Color(int getRed, int getGreen, int getBlue) {
    public Color {
        if ((getRed | getGreen | getBlue) >>> 8 != 0) throw new IllegalArgumentException("RGB out of range");
    }

    public static Color fromRGB(int rgb) {
        if (rgb >>> 24 != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    @Override
    public String toString() { return String.format("Color:[#%02X%02X%02X]", getRed, getGreen, getBlue); }
}
