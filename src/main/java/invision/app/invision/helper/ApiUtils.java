/*
 * Builds an ApiInterface service from RetrofitClient's client; Retrofit.create makes a new proxy
 * per call.
 */
package invision.app.invision.helper;

import invision.app.invision.interfaces.ApiInterface;
import invision.app.invision.retrofit.RetrofitClient;

public class ApiUtils {

    public static ApiInterface getApiClient() {
        return RetrofitClient.getClient().create(ApiInterface.class);
    }
}
