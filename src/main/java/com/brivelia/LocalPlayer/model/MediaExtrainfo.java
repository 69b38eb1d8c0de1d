/*
 * Plain holder that pairs a source id with an image address and a title, all set through the
 * constructor.
 */
package com.brivelia.LocalPlayer.model;

public class MediaExtrainfo{
    public String sourceId;
    public String img;
    public String title;

    public MediaExtrainfo(String sourceId, String img, String title) {
        this.sourceId = sourceId;
        this.img = img;
        this.title = title;
    }
}
