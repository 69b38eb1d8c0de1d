/*
 * Searches a movie site by keyword and picks a cover image for a chosen entry, working on raw HTML
 * text rather than a parser. getResult fetches the search page, uses cut to trim it to the results
 * block, splits that block into per-entry chunks, and reads each entry's fields with preg_substr.
 * getCoverByDoubanId fetches one entry's photo page and builds a full image address from the first
 * photo id it finds, or falls back to the small image it was given. Every method is static and
 * nothing is shared between calls.
 */
package com.brivelia.LocalPlayer.model;

import com.brivelia.dev.common.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DoubanApi {

	private static final String SEARCH_FORMAT="http://movie.douban.com/subject_search?search_text=%s&cat=1002";
	private static final String COVER_FORMAT="http://movie.douban.com/subject/%s/photos?type=R";
	
	public static ArrayList<DoubanInfo> getResult(String kw){
		try {
			// The keyword is URL-encoded as UTF-8, and the response bytes are turned into text
			// with the platform default charset.
			String url=String.format(SEARCH_FORMAT, URLEncoder.encode(kw,"UTF-8"));
			String result=new String(Utils.doGet(url,null,null));
			String startTag ="<p class=\"ul first\"></p>";
			String endTag ="<div class=\"entrance\">";
			// If either marker is missing, cut returns "", the split below yields one empty chunk,
			// and the method returns an empty list.
			result=cut(result, startTag, endTag);
			String[] vlist=result.split("</table>");
			ArrayList<DoubanInfo> list=new ArrayList<DoubanInfo>();
			// The limit of 8 counts chunks, not matches. If 10 chunks come back and only chunks 0,
			// 2 and 5 contain "/subject/", the list has 3 entries, and chunks 8 and 9 are never
			// examined.
			for(int i=0;i<vlist.length&&i<8;i++){
				String p=vlist[i];
				if(p!=null&&p.contains("/subject/")){
					p=p.replace("<span style=\"font-size:12px;\">","").replace("</span>","");
					// Newlines are removed first because "." in these patterns does not match line
					// breaks, so fields spread over several lines would otherwise be missed.
					p=p.replace("\n", "");
					// A pattern that finds nothing leaves its field null, and a title that cut
					// cannot find becomes "".
					String did=preg_substr(p, "http://movie.douban.com/subject/([0-9]+)/");
					String act=preg_substr(p, "<p class=\"pl\">(.*?)</p>");
					String img=preg_substr(p, "<img src=\"(.*?)\"");
					String tmp=cut(p, "<div class=\"pl2\">", "</div>");
					String title=cut(tmp, "class=\"\">","</a>").replace("  ", "");
					DoubanInfo info=new DoubanInfo();
					info.doubanId=did;
					info.title=title;
					info.act=act;
					info.img=img;
					list.add(info);
				}
			}
			return list;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only when the UTF-8 encoding step throws, so callers see null rather than an
		// empty list.
		return null;
	}
	
	public static String getCoverByDoubanId(String doubanId,String smaleImg){
		try {
			String url=String.format(COVER_FORMAT, URLEncoder.encode(doubanId,"UTF-8"));
			String result=new String(Utils.doGet(url,null,null));
			// Takes only the first photo id on the page, and the image address is built from that
			// number.
			String img=preg_substr(result, "http://movie.douban.com/photos/photo/([0-9]+)/");
			if(img!=null)return "http://img3.douban.com/view/photo/photo/public/p"+img+".jpg";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Returned both when no photo id is found and when encoding fails.
		return smaleImg;
	}
	
	public static void main(String[] args) {
		// Runs one sample search and discards the result.
		DoubanApi.getResult("tt2397253");
	}
	
	// Returns the trimmed text between the first start marker and the following end marker, or "" if either is missing.
	public static String cut(String str,String start,String end){
		if(str!=null&&str.indexOf(start)>-1){
			str=str.split(start,2)[1];
			if(str.indexOf(end)>-1){
				str=str.split(end,2)[0];
				return str.trim();
			}
		}
		return "";
	}
	
	public static String preg_substr(String str,String pattern){
		return preg_substr(str, pattern, 1);
	}
	
	/**
	 * Compiles the pattern on every call and returns the given group of the first match, or null
	 * when there is none. str must not be null, and group must exist in the pattern.
	 */
	public static String preg_substr(String str,String pattern,int group){
	        Pattern pt = Pattern.compile(pattern); 
	        Matcher  mt = pt.matcher(str);  
	        if (mt.find()) {  
	            return mt.group(group);
	        }  
	    return null;  
	}
}
