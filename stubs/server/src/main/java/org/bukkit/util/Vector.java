// Stand-in for Bukkit's Vector: a mutable 3D vector.
package org.bukkit.util;

public class Vector {
    protected double x, y, z;

    public Vector(int x, int y, int z) { this((double) x, y, z); }

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    @Override
    public boolean equals(Object o) {
        // This stub compares exactly, while Bukkit's equals accepts differences below 1e-6.
        return o instanceof Vector v && x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() { return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z); }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
