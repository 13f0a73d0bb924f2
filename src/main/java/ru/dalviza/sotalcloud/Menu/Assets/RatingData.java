/*
 * Plain holder pairing a rating type with its average value, which is boxed and may be null.
 */
package ru.dalviza.sotalcloud.Menu.Assets;

public class RatingData {
    
    public String type;
    public Float avg_value;
}
