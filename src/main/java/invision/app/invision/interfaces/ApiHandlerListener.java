/*
 * Generic callback that receives a result of type T together with an Error.
 */
package invision.app.invision.interfaces;

public interface ApiHandlerListener<T> {
    void onApiResponse(T t, Error e);
}
