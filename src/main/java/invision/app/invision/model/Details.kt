/*
 * One call participant's first and last name, with VetDetail that may be null.
 */
package invision.app.invision.model

data class Details(
    var first_name: String,
    var last_name: String,
    var vet_details: VetDetail?
)
