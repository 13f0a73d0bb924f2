package ru.dalviza.sotalcloud.social

/**
 * Twitter needs no settings: its button opens the tweet web link itself (ItemInfoControlPanel).
 * The application keeps one beside FacebookConfig.
 */
class TwitterConfig
