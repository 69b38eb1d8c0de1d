/*
 * Full-screen popup for looking up a media item's information. setMedia stores the media id and
 * fills the search box with the file name minus its extension. The search button starts a Task,
 * which calls DoubanApi.getResult apart from its view updates and fills the list with title and
 * act rows. Tapping a row passes the stored id and the chosen title, id and image to
 * MyIntentService.startActionEntryInfo, then dismisses the popup. Dismissing cancels any running
 * Task, resets the id to -1 and clears the results. mTask, mMediaId and mAdapter are shared by the
 * click handlers, the Task and the dismiss listener.
 */
package com.brivelia.LocalPlayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivelia.LocalPlayer.R;
import com.brivelia.LocalPlayer.component.service.MyIntentService;
import com.brivelia.LocalPlayer.model.DoubanApi;
import com.brivelia.LocalPlayer.model.DoubanInfo;
import com.brivelia.dev.common.util.Utils;
import com.yixia.zi.utils.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class EditWindow extends PopupWindow{

	private Context mContext;
	/**
	 * Id of the media being edited. setMedia sets it and dismiss resets it to -1.
	 */
	private long mMediaId;
	private Task mTask;
	private EditText mEditTitle;
	private ListView mResultListView;
	private Adapter mAdapter;
	private TextView mEmptyView;
	
	public EditWindow(Context context) {
		super(context);
		mContext=context;
		init();
	}
	
	private void init(){
		// Alpha 0xDE is 222 of 255, about 87% opaque black.
		setBackgroundDrawable(new ColorDrawable(0xDE000000));
		// Focus lets the search box take keyboard input.
		setFocusable(true);
		setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Clearing here means the next time the popup opens, no earlier search can deliver
				// results into it.
				if(mTask!=null){
					mTask.cancel(true);
					mTask =null;
				}
				mMediaId=-1;
				if(mAdapter!=null){
					mAdapter.clear();
					mAdapter.notifyDataSetChanged();
				}
				if(mResultListView!=null){
					// Detaching the empty view stops the list from toggling it until onPreExecute
					// attaches it again.
					mResultListView.setEmptyView(null);
				}
			}
		});
		LinearLayout layout=new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(Utils.getFitSize(mContext, 300), Utils.getFitSize(mContext, 150), Utils.getFitSize(mContext, 300), Utils.getFitSize(mContext, 50));
		
		{
			LinearLayout topLayout=new LinearLayout(mContext);
			topLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			mEditTitle=new EditText(mContext);
			mEditTitle.setSingleLine(true);
			mEditTitle.setBackgroundResource(R.drawable.add_device_btn_bg);
			mEditTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(mContext, 30));
			// Ellipsizing at the start keeps the end of a long title visible.
			mEditTitle.setEllipsize(TruncateAt.START);
			mEditTitle.setTextColor(Color.WHITE);
			// Zero width with weight 1 gives the box all the width the button leaves.
			topLayout.addView(mEditTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
			Button btn=new Button(mContext);
			btn.setGravity(Gravity.CENTER);
			btn.setText("搜索");
			btn.setTextColor(Color.WHITE);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,Utils.getFitSize(mContext, 25));
			btn.setBackgroundResource(R.drawable.add_device_btn_bg);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each click cancels the search before it and starts a new task, kept in mTask
					// so that dismiss cancels it too.
					if(mTask!=null){
						mTask.cancel(true);
					}
					// The text is sent as typed, even when it is empty.
					String kv=mEditTitle.getText().toString();
					mTask = new Task();
					mTask.execute(kv);
				}
			});
			topLayout.addView(btn, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layout.addView(topLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		mResultListView=new ListView(mContext);
		mResultListView.setSelector(R.drawable.explorer_item_selector_bg);
		mResultListView.setDivider(mContext.getResources().getDrawable(R.drawable.cutline));
		mAdapter=new Adapter(mContext, new ArrayList<DoubanInfo>());
		mResultListView.setAdapter(mAdapter);
		mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				DoubanInfo info=mAdapter.getItem(position);
				// mMediaId is the id from the last setMedia call, and -1 after a dismiss.
				MyIntentService.startActionEntryInfo(mContext, mMediaId, info.title, info.doubanId, info.img);
				// dismiss runs onDismiss, which resets mMediaId, so the service call above must
				// come first to receive the real id.
				dismiss();
			}
		});
		// The same params are used for the list and the empty view, so both fill the remaining
		// height below a 15-unit top margin.
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.topMargin=Utils.getFitSize(mContext, 15);
		layout.addView(mResultListView, lp);
		
		// Attached to the list only while a search is active. Its text switches between the
		// searching message and the no-results message.
		mEmptyView=new TextView(mContext);
		mEmptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(mContext, 30));
		mEmptyView.setText("暂无搜索结果！");
		mEmptyView.setGravity(Gravity.CENTER);
		layout.addView(mEmptyView, lp);
		setContentView(layout);
	}
	
	/**
	 * title must not be null. "Movie.2012.mkv" becomes "Movie.2012", because only the part after
	 * the last dot is removed. Old results are cleared, but a search that is already running is
	 * left as it is.
	 */
	public void setMedia(long id,String title){
		if(mEditTitle!=null){
			if(title.lastIndexOf(".")!=-1)title=title.substring(0, title.lastIndexOf("."));
			mEditTitle.setText(title);
			// Puts the cursor after the last character of the trimmed title.
			mEditTitle.setSelection(title.length());
		}
		mMediaId=id;
		if(mAdapter!=null){
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Rows are built in code, so the layout resource id passed to super is 0 and getView is the
	 * only thing that draws rows.
	 */
	class Adapter extends ArrayAdapter<DoubanInfo>{
		public Adapter(Context context, List<DoubanInfo> objects) {
			super(context, 0, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DoubanInfo info=getItem(position);
			// A recycled row is expected to be the two-TextView layout built in the else branch,
			// so only its texts are reset.
			if(convertView!=null){
				TextView tv=(TextView) ((ViewGroup)convertView).getChildAt(0);
				tv.setText(info.title);
				tv=(TextView) ((ViewGroup)convertView).getChildAt(1);
				tv.setText(info.act);
			}else {
				LinearLayout layout=new LinearLayout(mContext);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(Utils.getFitSize(mContext, 30), Utils.getFitSize(mContext, 10), Utils.getFitSize(mContext, 30), Utils.getFitSize(mContext, 10));
				TextView tv=new TextView(mContext);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(mContext, 25));
				tv.setText(info.title);
				tv.setSingleLine(true);
				tv.setTextColor(Color.WHITE);
				TextView tv1=new TextView(mContext);
				tv1.setText(info.act);
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(mContext, 25));
				tv1.setSingleLine(true);
				tv1.setTextColor(Color.WHITE);
				// Both lines use marquee ellipsizing with Integer.MAX_VALUE repeats instead of a
				// plain cut-off.
				tv1.setMarqueeRepeatLimit(Integer.MAX_VALUE);
				tv1.setEllipsize(TruncateAt.MARQUEE);
				tv.setMarqueeRepeatLimit(Integer.MAX_VALUE);
				tv.setEllipsize(TruncateAt.MARQUEE);
				layout.addView(tv);
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.topMargin=Utils.getFitSize(mContext, 10);
				lp.bottomMargin=Utils.getFitSize(mContext, 15);
				layout.addView(tv1, lp);
				convertView=layout;
			}
			return convertView;
		}
	}
	
	class Task extends AsyncTask<String, Void, ArrayList<DoubanInfo>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With the adapter empty, attaching the empty view here shows the searching text in
			// place of the list.
			mResultListView.setEmptyView(mEmptyView);
			mEmptyView.setText("搜索......");
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected ArrayList<DoubanInfo> doInBackground(String... params) {
			String kv=params[0];
			// getResult returns null only when the keyword cannot be encoded.
			return DoubanApi.getResult(kv);
		}
		
		@Override
		protected void onPostExecute(ArrayList<DoubanInfo> result) {
			super.onPostExecute(result);
			// Putting the no-results text back means a search with zero matches leaves that
			// message showing.
			mEmptyView.setText("暂无搜索结果！");
			mAdapter.addAll(result);
			mAdapter.notifyDataSetChanged();
		}
		
	}
}
