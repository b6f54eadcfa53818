// Stand-in for Bukkit's Particle: the kinds the plug-ins draw, each with the data it takes.
package org.bukkit;

public enum Particle {
    DUST;

    /** The colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) { this.color = color; this.size = size; }

        public Color getColor() { return color; }

        public float getSize() { return size; }
    }
}
