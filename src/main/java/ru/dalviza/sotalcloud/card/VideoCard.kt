/*
 * Holds a title, a subtitle and a cover string for one video card.
 */
package ru.dalviza.sotalcloud.card

class VideoCard(
    val title: String,
    val subtitle: String,
    val cover: String
)
