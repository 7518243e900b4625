/*
 * Generic response envelope: optional payload of type T, message list, status code and success
 * flag.
 */
package invision.app.invision.model

import java.util.ArrayList

class ResponseWrapper<T>{
    var data: T? = null
    var message: MutableList<String> = ArrayList<String>()
    var status_code : Int = 0
    var success : Boolean = false
}
