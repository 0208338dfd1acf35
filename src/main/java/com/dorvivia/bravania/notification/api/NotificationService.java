/*
 * Retrofit call that POSTs a NotificationPayload body to a per-call URL and parses the reply
 * likewise.
 */
package com.dorvivia.bravania.notification.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface NotificationService {
    @POST
    Call<NotificationPayload> postNotification(@Url String url, @Body NotificationPayload payload);

}
