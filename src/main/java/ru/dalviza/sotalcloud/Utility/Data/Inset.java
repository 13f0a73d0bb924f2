package ru.dalviza.sotalcloud.Utility.Data;

/**
 * Space on the four sides of a view, in pixels.
 */
public class Inset {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Inset() {
    }

    public Inset(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int horizontalInset() {
        return left + right;
    }

    public int verticalInset() {
        return top + bottom;
    }
}
