/*
 * Adapts Retrofit's two-method Callback into one abstract onResponse(result, error), so subclasses
 * handle success and every failure in one place. A successful response passes the body with a null
 * error. An HTTP error tries to parse the error body as ResponseWrapper and reports its first
 * message. Exceptions and network failures pass a null result with an Error built from the
 * exception's message.
 */
package invision.app.invision.model;

import android.util.Log;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RetrofitBaseCallBack<T> implements Callback<T> {
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        try {
            if (response.isSuccessful()) {
                onResponse(response.body(), null);
            } else {
                ResponseWrapper mError = null;
                try {
                    // Reading the error body consumes its stream, so it can be read only once; any
                    // failure here falls back to the status message.
                    String error = response.errorBody().string();
                    mError = new Gson().fromJson(error, ResponseWrapper.class);
                } catch (Exception ignored) {
                }
                // An unparsable error body or an empty message list reports the HTTP status
                // message instead.
                onResponse(null, new Error(mError != null && mError.getMessage() != null && !mError.getMessage().isEmpty()
                        ? mError.getMessage().get(0).toString() : response.message()));

            }
        } catch (Exception e) {
            e.printStackTrace();
            // This also catches exceptions thrown by a subclass's own onResponse, which then gets
            // a second call carrying an error.
            onResponse(null, new Error(e.getMessage()));
        }

    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.d("RetrofitBase", "on Failure" + t.getMessage());
        // t.getMessage() can be null, which gives an Error with no message.
        onResponse(null, new Error(t.getMessage()));
    }

    public abstract void onResponse(T response, Error error);
}
