/*
 * Stand-in for the Facebook Android SDK 4.x GameRequestContent: message, data and recipients
 * ("to": comma-separated ids, empty = let the user pick) of a game request.
 */
package com.facebook.share.model;

public final class GameRequestContent {

    private final String message;
    private final String data;
    private final String to;

    private GameRequestContent(Builder b) {
        message = b.message;
        data = b.data;
        to = b.to;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public String getTo() {
        return to;
    }

    public static final class Builder {
        private String message;
        private String data;
        private String to;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
