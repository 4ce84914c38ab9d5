/*
 * Builds one shared Retrofit instance with the API root and a Gson converter when the class loads,
 * and creates service proxies from it. NotificationsEndpoint is the interface used with it here.
 */
package com.privolor.feature.wavenotifications;

import com.privolor.config.prefs.ServerUrls;
import com.privolor.feature.wavenotifications.model.WaveNotificationSet;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Singleton retrofit client
 */
public class NotificationApiClient {

    private static Retrofit.Builder retrofitBuilder;
    private static Retrofit retrofit;

    public static <S> S createService(Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }

    static {
        retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(ServerUrls.getApiRoot());
        retrofitBuilder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
        retrofit = retrofitBuilder.build();
    }


    /**
     * Endpoint for getnotifications.php server API
     */
    public interface NotificationsEndpoint {
        /**
         * Sends app and local as query parameters and parses the JSON body into a
         * WaveNotificationSet.
         */
        @GET("getnotifications.php")
        Call<WaveNotificationSet> fetchNotifications(
                @Query("app") String app,
                @Query("local") String local
        );
    }
}
