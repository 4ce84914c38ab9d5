/*
 * Lets Retrofit send and receive raw strings. String response bodies are read whole as text, and
 * String request bodies are sent as text/plain. For any other type both methods return null, which
 * makes Retrofit try the next converter factory.
 */
package com.privolor.network;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class StringConverterFactory extends Converter.Factory {
    /**
     * The media type used for text.
     */
    private static final MediaType TEXT_MEDIA_TYPE = MediaType.parse("text/plain");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                            Annotation[] annotations,
                                                            Retrofit retrofit) {
        if (String.class.equals(type)) {
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(ResponseBody value) throws IOException {
                    // Reads the whole body into memory and closes it, decoding with the charset
                    // from the response content type, or UTF-8 when none is given.
                    return value.string();
                }
            };
        }
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(
            Type type,
            Annotation[] parameterAnnotations,
            Annotation[] methodAnnotations,
            Retrofit retrofit
    ) {
        if (String.class
                .equals(type)) {
            return new Converter<String, RequestBody>() {
                @Override
                public RequestBody convert(String value
                ) {
                    // The media type has no charset, so OkHttp encodes the text as UTF-8.
                    return RequestBody.create(TEXT_MEDIA_TYPE, value);
                }
            };
        }
        return null;
    }
}
