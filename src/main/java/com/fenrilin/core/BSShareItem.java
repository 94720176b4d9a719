/*
 * Carries one share request (target platform, title, text, link, image bytes and image address)
 * and moves it between Android components as a Parcelable. getTrackUrl wraps the link in a
 * tracking address built from the publisher id in Config and a site id, and validate requires both
 * a link and a platform. Equality and hashing look only at the link. writeToParcel and CREATOR
 * must handle fields in the same order: url, title, platform ordinal, image address, content, then
 * image length and bytes.
 */
package com.fenrilin.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BSShareItem implements Parcelable {

    private PlatformType platform;
    private String title;
    private String content;
    private String url;
    private byte[] img;
    private String imageUrl;

    /**
     * Template for the tracking address; TextUtils.expandTemplate replaces ^1, ^2 and ^3 with the
     * encoded link, the publisher id and the site.
     */
    private final static String BURL_PATTERN = "http://www.bshare.cn/burl?url=^1&publisherUuid=^2&site=^3";

    public BSShareItem() {

    }

    public BSShareItem(PlatformType platform, String title, String summary,
            String url) {
        this.platform = platform;
        this.title = title;
        this.content = summary;
        this.url = url;
    }

    public PlatformType getPlatform() {
        return platform;
    }

    public void setPlatform(PlatformType type) {
        this.platform = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String summary) {
        this.content = summary;
    }

    /**
     * An empty platformId falls back to the item's own platform id, or to an empty string when no
     * platform is set. Only the link is URL-encoded, so a link "a b?c" fills the first slot as
     * "a+b%3Fc".
     */
    public String getTrackUrl(String platformId) {
        String rawUrl;
        String publisherUuid;
        String site;
        publisherUuid = Config.configObject().getPublisherUUID();
        site = platformId;
        // Side effect: a null link is stored back into the field as an empty string, so the
        // encoder never receives null.
        if (TextUtils.isEmpty(url)) {
            url = "";
        }
        rawUrl = url;
        publisherUuid = (TextUtils.isEmpty(publisherUuid)) ? "" : publisherUuid;
        site = (TextUtils.isEmpty(site)) ? (this.platform != null) ? this.platform.getPlatformId() : "" : site;
        try {
            return TextUtils.expandTemplate(BURL_PATTERN, URLEncoder.encode(rawUrl, "UTF-8"),
                    publisherUuid, site).toString();
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback to the unencoded link is
            // not expected to run.
            return rawUrl;
        }
    }

    public String getUrl() {
        if (url == null)
            url = "";
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * An empty array is reported as null, so an item read back from a Parcel without an image
     * looks the same as one never given an image, even though it holds a zero-length array.
     */
    public byte[] getImg() {
        if (img == null || img.length == 0) {
            return null;
        } else {
            return img;
        }
    }

    public void setImg(byte[] img) {
        this.img = img;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public int hashCode() {
        // Only the link takes part, matching equals, so items that differ only in platform or text
        // collide. A null link hashes to 31*1+0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BSShareItem other = (BSShareItem) obj;
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "BSShareItem [platform=" + platform + ", title=" + title
                + ", summary=" + content + ", url=" + url + ", img=" + img
                + "]";
    }

    public boolean validate() {
        // Valid means a non-empty link and a set platform; title, text and image may all be
        // absent.
        return TextUtils.isEmpty(this.url) == false && platform != null;
    }

    public static Creator<BSShareItem> getCreate() {
        return CREATOR;
    }

    public static final Parcelable.Creator<BSShareItem> CREATOR = new Parcelable.Creator<BSShareItem>() {

        @Override
        public BSShareItem[] newArray(int size) {
            return new BSShareItem[size];
        }

        @Override
        public BSShareItem createFromParcel(Parcel source) {
            BSShareItem item = new BSShareItem();
            item.url = source.readString();
            item.title = source.readString();
            // The ordinal written by writeToParcel indexes the enum values, so reordering the
            // PlatformType constants changes which platform a stored ordinal maps to.
            item.platform = PlatformType.values()[source.readInt()];
            item.imageUrl = source.readString();
            item.content = source.readString();
            // Allocates the array at the written length; readByteArray then fills it and expects
            // the length stored by writeByteArray to match.
            item.img = new byte[source.readInt()];
            source.readByteArray(item.img);
            return item;
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeInt(platform.ordinal());
        dest.writeString(imageUrl);
        dest.writeString(content);
        dest.writeInt(img == null ? 0 : img.length);
        // A null image is written as length 0 plus an empty array, so the reader's int read and
        // array read stay aligned.
        dest.writeByteArray(img == null ? new byte[0] : img);
    }
}
