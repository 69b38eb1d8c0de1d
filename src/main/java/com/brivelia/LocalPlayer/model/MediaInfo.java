package com.brivelia.LocalPlayer.model;

import java.io.Serializable;

/**
 * Serializable record for one media file, holding its id, name, title, poster, path and the id and
 * path of its device. The no-argument constructor leaves id at -1, and every other field at its
 * default.
 */
public class MediaInfo implements Serializable{
    public long id=-1;
    public String name;
    public String title;
    public String poster;
    public String path;
    public long deviceId;
    public String devicePath;
    public MediaInfo(){};
    public MediaInfo(long id, String path, String name, String title, String poster, long deviceId,String devicePath) {
        this.path = path;
        this.name = name;
        this.devicePath = devicePath;
        this.title = title;
        this.poster = poster;
        this.id = id;
        this.deviceId=deviceId;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof MediaInfo){
            MediaInfo target= (MediaInfo) o;
            // Title, poster, deviceId and devicePath are ignored, so two records with the same id,
            // name and path compare equal.
            return target.id==id&&target.name.equals(name)&&target.path.equals(path);
        }
        // Reached only when o is not a MediaInfo (null included), so the identity check inherited
        // from Object always gives false here.
        return super.equals(o);
    }

    @Override
    public String toString() {
        return "MediaInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", path='" + path + '\'' +
                ", deviceId=" + deviceId +
                ", devicePath='" + devicePath + '\'' +
                ", poster='" + poster + '\'' +
                '}';
    }
}
