/*
 * Mutable wrapper holding the whole list of CallHistoryDataModel call records.
 */
package invision.app.invision.model

data class CallHistoryModel(
    var list:ArrayList<CallHistoryDataModel>
)
