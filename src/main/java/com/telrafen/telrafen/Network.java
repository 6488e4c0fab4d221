/*
 * Posts a rehearsal code as a form field to rehearsal/legacy, with platform and client id headers,
 * and parses the reply into GetShowResponse.
 */
package com.telrafen.telrafen;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface Network {
    @POST("rehearsal/legacy")
    @FormUrlEncoded
    Call<GetShowResponse> logInWithRehearsalCode(@Header("x-platform-id") String platformId,
                                                 @Header("x-client-id") String clientId,
                                                 @Field("rehearsalCode") String rehearsalCode);
}
