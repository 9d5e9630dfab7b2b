/*
 * Declares the HTTP endpoints the app calls through Retrofit. RetrofitAdapter.getRetroInterface
 * creates an implementation bound to a base URL, and each relative path here is resolved against
 * it. Most calls send Timestamp and Application headers; POST calls send form-encoded fields and
 * GET calls send query parameters. Jackson converts the responses into ApiResponse, WarningModel,
 * SubscriptionInfo or the shortener types, while the device calls return the raw ResponseBody.
 */
package com.selnevia.crma.util;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RetrofitInterface {

    /**
     * UserName and Password travel as form fields in the request body, not in the URL, and the
     * reply is parsed into ApiResponse.
     */
    @FormUrlEncoded
    @POST("Login")
    Call<ApiResponse> login(@Header("Timestamp") String timeStamp,
                            @Header("Application") String app,
                            @Field("UserName") String userName,
                            @Field("Password") String password);

    /**
     * Sends the same credential fields as login plus Email, Phone and Device, posted to the Users
     * path.
     */
    @FormUrlEncoded
    @POST("Users")
    Call<ApiResponse> createUser(@Header("Timestamp") String timeStamp,
                             @Header("Application") String app,
                             @Field("UserName") String userName,
                             @Field("Password") String password,
                             @Field("Email") String email,
                             @Field("Phone") String phone,
                             @Field("Device") String device);

    /**
     * Order id and both dates are sent as plain strings, so their format is whatever the caller
     * passes.
     */
    @FormUrlEncoded
    @POST("Subscription")
    Call<ApiResponse> updateSubscription(@Header("Timestamp") String timeStamp,
                                         @Header("Application") String app,
                                         @Field("orderId") String orderId,
                                         @Field("purchaseDate") String purchaseDate,
                                         @Field("expirationDate") String expirationDate);

    /**
     * All device values, including coordinates and radius, are sent as strings, so callers format
     * the numbers first. The raw ResponseBody returned must be closed by the caller after reading,
     * as OkHttp requires.
     */
    @FormUrlEncoded
    @POST("Devices")
    Call<okhttp3.ResponseBody> updateDeviceInfo(@Header("Timestamp") String timeStamp,
                                                @Header("Application") String app,
                                                @Field("DeviceID") String deviceId,
                                                @Field("Model") String model,
                                                @Field("DeviceTypeID") String deviceType,
                                                @Field("SDKVersion") String sdkVersion,
                                                @Field("PushToken") String pushToken,
                                                @Field("Latitude") String latitude,
                                                @Field("Longitude") String longitude,
                                                @Field("Radius") String radius);

    /**
     * Takes the same ten parameters as updateDeviceInfo but posts them to the stateDevices path
     * instead of Devices.
     */
    @FormUrlEncoded
    @POST("stateDevices")
    Call<okhttp3.ResponseBody> updateStateDeviceInfo(@Header("Timestamp") String timeStamp,
                                                     @Header("Application") String app,
                                                     @Field("DeviceID") String deviceId,
                                                     @Field("Model") String model,
                                                     @Field("DeviceTypeID") String deviceType,
                                                     @Field("SDKVersion") String sdkVersion,
                                                     @Field("PushToken") String pushToken,
                                                     @Field("Latitude") String latitude,
                                                     @Field("Longitude") String longitude,
                                                     @Field("Radius") String radius);

    /**
     * Has the same path and fields as updateStateDeviceInfo.
     */
    @FormUrlEncoded
    @POST("stateDevices")
    Call<okhttp3.ResponseBody> updateDeviceInfoStateAPI(@Header("Timestamp") String timeStamp,
                                                        @Header("Application") String app,
                                                        @Field("DeviceID") String deviceId,
                                                        @Field("Model") String model,
                                                        @Field("DeviceTypeID") String deviceType,
                                                        @Field("SDKVersion") String sdkVersion,
                                                        @Field("PushToken") String pushToken,
                                                        @Field("Latitude") String latitude,
                                                        @Field("Longitude") String longitude,
                                                        @Field("Radius") String radius);

    /**
     * This overload posts only DeviceID and Alerts to DeviceAlerts.
     */
    @FormUrlEncoded
    @POST("DeviceAlerts")
    Call<okhttp3.ResponseBody> updateDeviceAlerts(@Header("Timestamp") String timeStamp,
                                                  @Header("Application") String app,
                                                  @Field("DeviceID") String deviceId,
                                                  @Field("Alerts") String alerts);

    /**
     * This overload adds AppCode and posts to stateDeviceAlerts; which endpoint is hit depends
     * only on which Java overload is called.
     */
    @FormUrlEncoded
    @POST("stateDeviceAlerts")
    Call<okhttp3.ResponseBody> updateDeviceAlerts(@Header("Timestamp") String timeStamp,
                                                  @Header("Application") String app,
                                                  @Field("DeviceID") String deviceId,
                                                  @Field("AppCode") String appCode,
                                                  @Field("Alerts") String alerts);

    /**
     * aid is appended as a query parameter, and Retrofit leaves it out when appCode is null.
     */
    @GET("Warnings")
    Call<WarningModel> getAPIAlerts(@Header("Timestamp") String timeStamp,
                                    @Header("Application") String app,
                                    @Query("aid") String appCode);

    /**
     * The fixed compress=true in the path is combined with the id parameter. Example: id 42 gives
     * Warnings?compress=true&id=42.
     */
    @GET("Warnings?compress=true")
    Call<WarningModel> getWarningDetails(@Header("Timestamp") String timeStamp,
                                         @Header("Application") String app,
                                         @Query("id") String id);

    /**
     * The state value is fixed in the path, so only aid varies between calls.
     */
    @GET("StateWarnings?compress=true&state=LAC")
    Call<WarningModel> getStateAPIAlerts(@Header("Timestamp") String timeStamp,
                                         @Header("Application") String app,
                                         @Query("aid") String appCode);

    /**
     * last is an int, so it is always sent. Example: deviceId d1 and last 10 give
     * StateWarnings?compress=true&did=d1&last=10.
     */
    @GET("StateWarnings?compress=true")
    Call<WarningModel> getMyStateWarnings(@Header("Timestamp") String timeStamp,
                                          @Header("Application") String app,
                                          @Query("did") String deviceId,
                                          @Query("last") int last);

    /**
     * Uses the same id query as getWarningDetails but against StateWarnings.
     */
    @GET("StateWarnings?compress=true")
    Call<WarningModel> getStateWarningDetails(@Header("Timestamp") String timeStamp,
                                              @Header("Application") String app,
                                              @Query("id") String id);

    /**
     * Uses the same id query as getWarningDetails, but without compress=true in the path.
     */
    @GET("Warnings")
    Call<WarningModel> getWarningAudio(@Header("Timestamp") String timeStamp,
                                       @Header("Application") String app,
                                       @Query("id") String id);

    /**
     * Counterpart of getWarningAudio on the StateWarnings path.
     */
    @GET("StateWarnings")
    Call<WarningModel> getStateWarningAudio(@Header("Timestamp") String timeStamp,
                                            @Header("Application") String app,
                                            @Query("id") String id);

    /**
     * date, aid and range are sent as query parameters to Warnings, and each is left out when
     * null.
     */
    @GET("Warnings")
    Call<WarningModel> getHistoryWarnings(@Header("Timestamp") String timeStamp,
                                          @Header("Application") String app,
                                          @Query("date") String date,
                                          @Query("aid") String appCode,
                                          @Query("range") String range);
    /**
     * Overload of getHistoryWarnings that adds a state parameter and targets StateWarnings. Unlike
     * getStateAPIAlerts, the caller chooses the state here.
     */
    @GET("StateWarnings")
    Call<WarningModel> getHistoryWarnings(@Header("Timestamp") String timeStamp,
                                          @Header("Application") String app,
                                          @Query("date") String date,
                                          @Query("aid") String appCode,
                                          @Query("range") String range, @Query("state") String state);

    /**
     * Takes the same did and last parameters as getMyStateWarnings, sent to Warnings without
     * compress=true.
     */
    @GET("Warnings")
    Call<WarningModel> getMyWarnings(@Header("Timestamp") String timeStamp,
                                     @Header("Application") String app,
                                     @Query("did") String deviceId,
                                     @Query("last") int last);

    /**
     * key is sent as a query parameter and the ShortURLPostObject body is serialized by the
     * Jackson converter. contentType is set as an explicit header.
     */
    @POST("url")
    Call<GoogleShortURLResponse> getGoogleShortURL(@Header("Content-Type") String contentType,
                                                   @Query("key") String key,
                                                   @Body ShortURLPostObject uri);

    /**
     * Sends only the two common headers and parses the reply into SubscriptionInfo.
     */
    @GET("Subscription")
    Call<SubscriptionInfo> checkSubscription(@Header("Timestamp") String timeStamp,
                                             @Header("Application") String app);

    // region AMAZON APIs
    @GET("alerts2?compress=true")
    Call<WarningModel> getAmazonAlerts(@Header("x-api-key") String apiKey,
                                       @Header("Timestamp") String timeStamp,
                                       @Header("Application") String app,
                                       @Query("aid") String appCode);

    /**
     * Sends an x-api-key header ahead of the usual two headers, and the id query follows the fixed
     * compress=true.
     */
    @GET("alert?compress=true")
    Call<WarningModel> getAmazonAlertDetails(@Header("x-api-key") String apiKey,
                                             @Header("Timestamp") String timeStamp,
                                             @Header("Application") String app,
                                             @Query("id") String id);

    // endregion

    // region URL Shortner API
    @POST("URLShortner")
    Call<String> getShortURL(@Header("Content-Type") String contentType,
                             @Body okhttp3.RequestBody uri);
    // endregion
}
