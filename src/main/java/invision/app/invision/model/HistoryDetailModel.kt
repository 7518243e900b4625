/*
 * Holds the single status string for one entry in a call's history.
 */
package invision.app.invision.model

data class HistoryDetailModel(
    var status: String
)
