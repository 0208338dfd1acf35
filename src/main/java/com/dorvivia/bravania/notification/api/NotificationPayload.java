package com.dorvivia.bravania.notification.api;

/**
 * getMessage returns null until setMessage is called; title, subtitle and data are accepted but never kept.
 */
public final class NotificationPayload {
    private String message;

    public final String getMessage() {
        return this.message;
    }

    // The title is not stored
    public final void setTitle(String title) {
    }

    // The subtitle is not stored
    public final void setSubtitle(String subtitle) {
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    // The data is not stored
    public final void setData(String data) {
    }

}
