/*
 * Serializable entry for a file, holding its path, display name, type string, category and whether
 * it is in store.
 */
package com.brivelia.LocalPlayer.model;

import java.io.Serializable;

public class FileItem implements Serializable {
	public String mPath;
	public FileCategory mCategory;
	public String mName;
	public String mType;
    public boolean mIsInStore=true;
	public FileItem(String path,String name,String type,boolean instore,FileCategory category){
		mPath = path;
		mName =name;
		mType =type;
        this.mIsInStore=instore;
		mCategory = category;
	}

    @Override
    public boolean equals(Object o) {
        // Equality rests on mPath alone, so items with the same path but different names or
        // categories compare equal.
        if(o instanceof FileItem){
            FileItem fileItem= (FileItem) o;
            return fileItem.mPath.equals(mPath);
        }
        return false;
    }
}
