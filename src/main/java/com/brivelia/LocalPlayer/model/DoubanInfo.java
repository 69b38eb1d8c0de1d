/*
 * One search result: its id, title, act line and image address, printed as the title above the act
 * line.
 */
package com.brivelia.LocalPlayer.model;

public class DoubanInfo{
	    public String doubanId;
	    public String title;
	    public String act;
		public String img;
		
		@Override
		public String toString() {
			return title+"\n"+act;
		}
}
