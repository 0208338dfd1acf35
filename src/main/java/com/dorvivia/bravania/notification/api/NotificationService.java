package com.dorvivia.bravania.notification.api;

import p.b0.l_2;
import p.b0.u;

/**
 * NotificationPayload is both the argument sent and the result type of the returned call.
 */
public interface NotificationService {
    @l_2
    p.d<NotificationPayload> postNotification(@u String url, @p.b0.a NotificationPayload payload);

}
