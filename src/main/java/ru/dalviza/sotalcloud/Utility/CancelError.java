/*
 * Checked exception carrying no message or cause; callers can tell it apart only by its type.
 */
package ru.dalviza.sotalcloud.Utility;

public class CancelError extends Exception {
    public CancelError() {

    }
}
