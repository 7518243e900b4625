/*
 * Retrofit service declaration that maps each method to a relative HTTP endpoint; Retrofit
 * generates the implementation. Each method returns an unexecuted Call, and the response body is
 * deserialized into a ResponseWrapper around that endpoint's payload type. The login calls send a
 * loose key/value map as the JSON body. The chat, video and logout calls send the caller-supplied
 * Authorization string as a header.
 */
package invision.app.invision.interfaces;

import com.google.gson.JsonArray;

import invision.app.invision.model.CallHistoryModel;
import invision.app.invision.model.LoginWrapper;
import invision.app.invision.model.ResponseWrapper;
import invision.app.invision.model.StartChatModel;
import invision.app.invision.model.StartChatRequest;
import invision.app.invision.model.TokenUserDetails;
import invision.app.invision.model.VideoCallModel;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiInterface {

    @POST("guest/login")
    Call<ResponseWrapper<TokenUserDetails>> sdkLogin(@Body HashMap<String, Object> jsonObject);

    /**
     * The payload is typed as plain Object, so only success or error is meaningful to callers.
     */
    @POST("guest/logout")
    Call<ResponseWrapper<Object>> logout(@Header("Authorization") String authorization);

    /**
     * An explicit JSON Content-Type header is declared only here and on loginNimble.
     */
    @Headers("Content-Type:application/json")
    @POST("user/login")
    Call<ResponseWrapper<LoginWrapper>> login(@Body HashMap<String, Object> jsonObject);

    @Headers("Content-Type:application/json")
    @POST("api/nimble/auth/user")
    Call<ResponseWrapper<JsonArray>> loginNimble(@Body HashMap<String, Object> jsonObject);

    /**
     * chat/create and video/create take the same StartChatRequest body and differ only in path and
     * payload type.
     */
    @POST("chat/create")
    Call<ResponseWrapper<StartChatModel>> startChat(@Header("Authorization") String auth, @Body StartChatRequest request);

    @POST("video/create")
    Call<ResponseWrapper<VideoCallModel>> startCall(@Header("Authorization") String auth, @Body StartChatRequest request);

    /**
     * The action parameters travel as a free-form map, so key names and value types are not
     * checked at compile time.
     */
    @POST("video/action")
    Call<ResponseWrapper<VideoCallModel>> callAction(@Header("Authorization") String auth,  @Body HashMap<String, Object> jsonObject);


    /**
     * The request becomes video/list?type=…&api_key=…&page=…; Retrofit omits a String query whose
     * value is null, while the int page is always sent.
     */
    @GET("video/list")
    Call<ResponseWrapper<CallHistoryModel>> getCallHistory(@Header("Authorization") String auth,
                                                           @Query("type") String vtype,
                                                           @Query("api_key") String apiKey,
                                                           @Query("page") int page);



}
