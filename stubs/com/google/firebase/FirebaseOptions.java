/* Stand-in for FirebaseOptions (com.google.firebase:firebase-common), see FirebaseApp: the sender id. */
package com.google.firebase;

public final class FirebaseOptions {
    private final String gcmSenderId;

    private FirebaseOptions(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public static final class Builder {
        private String gcmSenderId;

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(gcmSenderId);
        }
    }
}
