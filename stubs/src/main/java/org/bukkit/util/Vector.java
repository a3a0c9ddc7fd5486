// Stand-in for Bukkit's Vector: a mutable 3D vector.
package org.bukkit.util;

public class Vector {
    private double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    public Vector add(Vector v) {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    public Vector subtract(Vector v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    public Vector multiply(double f) {
        x *= f;
        y *= f;
        z *= f;
        return this;
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public Vector normalize() {
        double len = Math.sqrt(lengthSquared());
        // A zero vector stays zero here; Bukkit divides by its zero length and gets NaN
        // components.
        return len == 0 ? this : multiply(1 / len);
    }

    public boolean isZero() {
        return x == 0 && y == 0 && z == 0;
    }
}
