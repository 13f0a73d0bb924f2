/*
 * Thrown to signal that a parental control check was cancelled.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

class ParentalControlAborted : Exception("parental control aborted")
