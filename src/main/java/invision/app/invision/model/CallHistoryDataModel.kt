/*
 * Mutable record of one call: start, end and duration as strings, caller and callee lists, and its
 * status history.
 */
package invision.app.invision.model

data class CallHistoryDataModel(
    var start_time: String,
    var end_time: String,
    var from: ArrayList<Details>,
    var to: ArrayList<Details>,
    var history: ArrayList<HistoryDetailModel>,
    var duration: String
)
