package com.brivelia.LocalPlayer.model;

/**
 * BDMV is its own constant, so a Video check does not match it.
 */
public enum FileCategory {
    Music,  //音乐
    Video,  //视频
    BDMV,
    Picture,//图片
    Doc,    //文档
    Zip,
    Apk,    //应用
    Other,  //其他
    Dir;
}
