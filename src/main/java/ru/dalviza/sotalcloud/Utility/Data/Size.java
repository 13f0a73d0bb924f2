/*
 * Holds a mutable pixel width and height that compare and hash by value, so two instances with
 * equal dimensions count as equal.
 */
package ru.dalviza.sotalcloud.Utility.Data;

/**
 * Mutable width and height in pixels.
 */
public class Size {
    public int width;
    public int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size))
            return false;
        Size other = (Size)o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // Equal sizes give equal hashes, and swapped sides usually differ: 2×3 gives 31*2+3 = 65,
        // while 3×2 gives 96.
        return 31 * width + height;
    }
}
