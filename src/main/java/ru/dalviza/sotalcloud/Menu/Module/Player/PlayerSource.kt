/*
 * Common marker type for every kind of player request.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

interface PlayerSource
