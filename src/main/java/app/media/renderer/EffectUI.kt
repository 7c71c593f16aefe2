package app.media.renderer

/**
 * Marks a screen that edits an audio effect; while one is on top of the settings stack the
 * editor previews without sound.
 */
interface EffectUI
