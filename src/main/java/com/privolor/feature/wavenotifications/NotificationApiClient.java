package com.privolor.feature.wavenotifications;

import com.privolor.config.prefs.ServerUrls;
import com.privolor.feature.wavenotifications.model.WaveNotificationSet;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.q.d_2;
import retrofit2.q.q;

/**
 * Singleton retrofit client
 */
public class NotificationApiClient {

    /**
     * Built once in the static block. The API root is read from ServerUrls when the class loads,
     * so later changes to it are not picked up.
     */
    private static Retrofit.Builder retrofitBuilder;
    private static Retrofit retrofit;

    /**
     * Every service shares this single Retrofit instance.
     */
    public static <S> S createService(Class<S> serviceClass) {
        return retrofit.create(serviceClass);
    }

    static {
        retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.a(ServerUrls.getApiRoot());
        retrofitBuilder.a(retrofit2.p.a.a.a());
        retrofit = retrofitBuilder.build();
    }


    /**
     * Endpoint for getnotifications.php server API
     */
    public interface NotificationsEndpoint {
        @d_2("getnotifications.php")
        Call<WaveNotificationSet> fetchNotifications(
                @q("app") String app,
                @q("local") String local
        );
    }
}
