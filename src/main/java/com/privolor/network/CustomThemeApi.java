/*
 * Retrofit description of a multipart custom-theme upload: two text parts plus back and front
 * thumbnail file parts, answered by an UploadResult.
 */
package com.privolor.network;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface CustomThemeApi {

    @POST("customThemeUpload.php")
    @Multipart
    Call<UploadResult> uploadCustomTheme(@Part("type") String type,
                                         @Part("shortname") String shortName,
                                         @Part MultipartBody.Part backThumb,
                                         @Part MultipartBody.Part frontThumb);

}
