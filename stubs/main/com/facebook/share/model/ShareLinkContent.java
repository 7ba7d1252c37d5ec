/*
 * Stand-in for the Facebook Android SDK 4.x ShareLinkContent: a link with title, description and
 * image, built with ShareLinkContent.Builder.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Keeps only title, description, link and image; the SDK's class also carries people ids, place id
 * and ref, and is Parcelable.
 */
public final class ShareLinkContent extends ShareContent {

    private final String contentTitle;
    private final String contentDescription;
    private final Uri contentUrl;
    private final Uri imageUrl;

    private ShareLinkContent(Builder b) {
        contentTitle = b.contentTitle;
        contentDescription = b.contentDescription;
        contentUrl = b.contentUrl;
        imageUrl = b.imageUrl;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public static final class Builder {
        private String contentTitle;
        private String contentDescription;
        private Uri contentUrl;
        private Uri imageUrl;

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
