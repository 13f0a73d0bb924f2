/*
 * Marks a player request for one program.
 */
package ru.dalviza.sotalcloud.Menu.Module.Player

import ru.dalviza.sotalcloud.api.Program

class ProgramPlayerSource(val program: Program) : PlayerSource
