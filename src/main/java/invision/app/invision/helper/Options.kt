/*
 * Selects chat, video or both; `Configuration` defaults to `Both`.
 */
package invision.app.invision.helper

enum class Options {
    ChatOnly, VideoOnly, Both
}
