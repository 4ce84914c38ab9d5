package com.privolor.network;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.q.i_2;
import retrofit2.q.l;
import retrofit2.q.n;

/**
 * Uploads a custom theme's back and front thumbnails together with its type and short name.
 */
public interface CustomThemeApi {

    @l("customThemeUpload.php")
    @i_2
    Call<UploadResult> uploadCustomTheme(@n("type") String type,
                                         @n("shortname") String shortName,
                                         @n MultipartBody.Part backThumb,
                                         @n MultipartBody.Part frontThumb);

}
