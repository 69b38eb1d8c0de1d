/*
 * Serializable record for a device, holding its id, name, path, uuid, type and validity flag, with
 * a toString that prints every field.
 */
package com.brivelia.LocalPlayer.model;

import java.io.Serializable;

public class DeviceInfo implements  Serializable{
    public String path;
    public long id;
    public String name;
    public String uuid;
    public String type;
    public boolean isValid;
    /**
     * Only four fields are set here, so type stays null and isValid stays false until they are
     * assigned directly.
     */
    public DeviceInfo(long id,String name,String path,String uuid){
        this.id= id;
        this.path=path;
        this.uuid=uuid;
        this.name=name;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "path='" + path + '\'' +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", type='" + type + '\'' +
                ", isValid=" + isValid +
                '}';
    }
}
