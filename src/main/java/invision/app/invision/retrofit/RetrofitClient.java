package invision.app.invision.retrofit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds a Gson Retrofit per call. The system property "vets.api.url", when set, wins over BASE_URL.
 */
public class RetrofitClient {

    public static String BASE_URL = "https://dev.sdkbackend.example/api/";

    public static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("vets.api.url", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
