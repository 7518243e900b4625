/*
 * Lists three deployment targets as plain constants.
 */
package invision.app.invision.helper

enum class Environment {
    Development, Production, Local
}
