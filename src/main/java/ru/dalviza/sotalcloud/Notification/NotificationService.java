/*
 * Empty class with no fields or methods; it holds no state.
 */
package ru.dalviza.sotalcloud.Notification;

public class NotificationService {
}
