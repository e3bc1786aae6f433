/*
 * Lists what a chat producer is shown doing, from online to generating.
 */
package app.valbefen.music.ui

enum class ChatProducerActivity { ONLINE, TYPING, RECORDING_VOICE, GENERATING_TRACK }
