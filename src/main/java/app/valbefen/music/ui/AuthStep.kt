/*
 * Lists two auth steps, EMAIL and CODE, in declaration order.
 */
package app.valbefen.music.ui

enum class AuthStep { EMAIL, CODE }
