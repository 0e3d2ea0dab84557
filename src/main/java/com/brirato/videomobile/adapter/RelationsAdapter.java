/*
 * Backs the friend list with a first-letter index, using "☆" for any key that does not start with
 * an ASCII letter. The constructor and refreshAlphaIndexer build sections and alphaIndexer from
 * each row's SORT_KEY, and the lookup methods answer the side index from those arrays. Portraits
 * load through SyncImageLoader. Once setListView registers the scroll listener, loading is locked
 * while the list scrolls, and when scrolling stops loadImage limits the loader to the visible rows
 * and unlocks it. setListView must run before the list goes idle, since loadImage reads mListView.
 */
package com.brirato.videomobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.image.SyncImageLoader;
import com.brirato.videomobile.view.MyListView;
import com.brirato.videomobile.view.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 好友列表
 */
public class RelationsAdapter extends BaseAdapter {

	private ArrayList<Map<String, String>> list;
	private LayoutInflater inflater;

	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	private String[] sections;// 存放存在的汉语拼音首字母

	private SyncImageLoader imageLoader;
	private MyListView mListView;
	
    //异步image加载事件
    SyncImageLoader.OnImageLoadListener imageLoadListener = new SyncImageLoader.OnImageLoadListener() {
            
        @Override
        public void onImageLoad(RoundImageView imageView, Bitmap bitmap,String forUrl) {
            if (bitmap != null) {
                if(imageView != null && imageView.getTag() != null
                        && forUrl.equals(imageView.getTag())
                        && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
        
        @Override
        public void onError(RoundImageView imageView) {
            // A failed load falls back to the default user icon.
            if(imageView != null) imageView.setImageResource(R.drawable.user);
        }
    };
    
    //list滚动监听事件，主要监听滚动事件。用于异步加载过程中，当滚动列表的时候，暂停加载，停止滚动后再继续
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Touch scrolls and flings lock the loader so no images are decoded mid-scroll; the
            // idle state restarts loading for whatever is now visible.
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                //停止滚动
                loadImage();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                //手指按下，滑动
                imageLoader.lock();
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                //手指弹出
                imageLoader.lock();
                break;
            }
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            
        }
    };
    
    //设置列表并注册滚动监听
    public void setListView(MyListView listView){
        // The adapter keeps this list view for loadImage and hooks up onScrollListener here.
        this.mListView = listView;
        this.mListView.setOnScrollListener(onScrollListener);
    }
	public RelationsAdapter(Context context, LayoutInflater inflater,
			ArrayList<Map<String, String>> list) {
		this.inflater = inflater;
		this.list = list;
		imageLoader = new SyncImageLoader(context);
		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[list.size()];

		// Only the first row of each run of equal letters is recorded, so the list must be sorted
		// by SORT_KEY. Row 0 is always recorded because getAlpha never returns the empty seed used
		// for it.
		for (int i = 0; i < list.size(); i++) {
			// 当前汉语拼音首字母
			String currentStr = getAlpha(list.get(i).get("SORT_KEY"));
			// 上一个汉语拼音首字母，如果不存在为空串
			String previousStr = (i - 1) >= 0 ? getAlpha(list.get(i - 1).get(
					"SORT_KEY")) : "";
			String name = getAlpha(list.get(i).get("SORT_KEY"));
			if (!previousStr.equals(currentStr)) {
				alphaIndexer.put(name, i);
			}
			sections[i] = name;
		}

	}
	
	/**
	 * The index is rebuilt from the argument, but getCount and getView keep reading the list given
	 * to the constructor. The two match only when that same list object, changed in place, is
	 * passed here.
	 */
	public void refreshAlphaIndexer(ArrayList<Map<String, String>> list) {
		alphaIndexer = new HashMap<String, Integer>();
		sections = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			// 当前汉语拼音首字母
			String currentStr = getAlpha(list.get(i).get("SORT_KEY"));
			// 上一个汉语拼音首字母，如果不存在为空串
			String previousStr = (i - 1) >= 0 ? getAlpha(list.get(i - 1).get(
					"SORT_KEY")) : "";
			String name = getAlpha(list.get(i).get("SORT_KEY"));
			if (!previousStr.equals(currentStr)) {
				alphaIndexer.put(name, i);
			}
			sections[i] = name;
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 根据汉语拼音的首字母到列表中查找位置
	public int getFromAlphaIndexer(String str) {
		// Returns -1 when no row starts with the given letter.
		return alphaIndexer.get(str) != null ? alphaIndexer.get(str) : -1;
	}

	/**
	 * Maps a row to the first row of its letter group. Example: with sections [A, A, B], start 1
	 * gives "A" and so 0. An empty list or an out-of-range start looks up "☆" instead, which gives
	 * the first "☆" row or -1.
	 */
	public int getFromAlphaIndexer(int start) {
		String cha = "☆";
		if (list.size() == 0) {
			cha = "☆";
		} else if (start >= sections.length) {
			cha = "☆";
		} else if (sections[start] == null) {
			cha = "☆";
		} else {
			cha = sections[start];
		}
		return alphaIndexer.get(cha) != null ? alphaIndexer.get(cha) : -1;
	}

	public String getLetter(int position) {
		// Falls back to "☆" for an empty list, an out-of-range position or an unset slot, so
		// callers never receive null.
		if (list.size() == 0) {
			return "☆";
		} else if (position >= sections.length) {
			return "☆";
		} else if (sections[position] == null) {
			return "☆";
		} else {
			return sections[position];
		}
	}

	// 获取汉语拼音首字母
	public String getAlpha(String str) {
		// Example: "zhang" gives "Z", while " 李", "3a", null and "   " all give "☆".
		String sortStr = "☆";
		if (str == null) {
			sortStr = "☆";
		} else if (str.replace(" ", "").length() == 0) {
			sortStr = "☆";
		} else {
			char ch = str.trim().substring(0, 1).charAt(0);
			// 正则表达式，判断首字母是否是英文字母
			Pattern pattern = Pattern.compile("^[A-Za-z]+$");
			if (pattern.matcher((ch + "")).matches()) {
				sortStr = (ch + "").toUpperCase();
			} else {
				sortStr = "☆";
			}
		}
		return sortStr;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Rows are recycled: the layout is inflated once and its child views are cached in a
		// Holder on the view's tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.relationslist_item, null);
			holder = new Holder();
			holder.id = (TextView) convertView.findViewById(R.id.contactId);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.desc = (TextView) convertView.findViewById(R.id.desc);
			holder.image = (RoundImageView) convertView
					.findViewById(R.id.user_icon);
			holder.lin = (LinearLayout) convertView
					.findViewById(R.id.lin_lin);
			holder.news = (TextView) convertView.findViewById(R.id.news);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Map<String, String> map = list.get(position);
		holder.id.setText(map.get("ID"));
		holder.desc.setText(map.get("DESC"));
		holder.name.setText(map.get("NAME"));
		if (map.get("DESC") != null && !"".equals(map.get("DESC"))) {
			holder.desc.setVisibility(View.VISIBLE);
		} else {
			holder.desc.setVisibility(View.GONE);
		}
		// ONLINE "0" gives a white avatar ring and any other value gives a green one; a missing
		// ONLINE key would throw.
		if (map.get("ONLINE").equals("0")) {
			holder.image.setOutsideColor(Color.WHITE);
		} else {
			holder.image.setOutsideColor(Color.parseColor("#55b70e"));
		}

		//好友最新通话记录
			if (map.get("NEWS") == null) {
				holder.news.setVisibility(View.GONE);
			} else {
				holder.news.setVisibility(View.VISIBLE);
				holder.news.setText(map.get("NEWS"));
			}
		
		RelativeLayout.LayoutParams parm = (RelativeLayout.LayoutParams) holder.lin.getLayoutParams();

		//如果是添加的头像
		if("ADD".equals(map.get("PATH"))) {
			holder.image.setImageResource(R.drawable.add_image);
			parm.leftMargin = 0;
			holder.lin.setLayoutParams(parm);
		} else if (map.get("PATH") != null && !"".equals(map.get("PATH"))) {
			holder.image.setImageResource(R.drawable.user);
			parm.leftMargin = 110;
			holder.lin.setLayoutParams(parm);
		} else {
			holder.image.setImageResource(R.drawable.user);
			parm.leftMargin = 110;
			holder.lin.setLayoutParams(parm);
		}
		
		final String tmpImageUrl = map.get("PORTRAIT");
		// The tag is set even when the URL is null, which replaces any URL left from the view's
		// previous row so that a late load for that row is rejected.
		holder.image.setTag(tmpImageUrl);
		// 异步加载图片，滚动时由onScrollStateChanged暂停和恢复
		if (tmpImageUrl != null && !"".equals(tmpImageUrl.trim())) {
			// The position and row ID go to the loader, whose load window set in loadImage decides
			// which positions are fetched.
			imageLoader.loadImage(position, holder.image, tmpImageUrl,
					imageLoadListener, map.get("ID"));
		}
		
		return convertView;
	}
	
    public void loadImage(){
        // List positions include header views, so the header count is subtracted to get adapter
        // positions. Example: first visible 3, last visible 12, one header, 10 items gives start 2
        // and end 11, which is then clamped to 9.
        int start = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
        int end = mListView.getLastVisiblePosition() - mListView.getHeaderViewsCount();
        if(end >= getCount()){ 
            end = getCount() -1;
        }
        // The window must be set before unlocking so that only the visible rows are loaded once
        // loading resumes.
        imageLoader.setLoadLimit(start,end);
        imageLoader.unlock();
    }
    
    public void restore(){
         imageLoader.restore();
    }

	private class Holder {
		TextView id;
		RoundImageView image;
		TextView name;
		TextView desc;
		TextView news;
		LinearLayout lin;
	}
}
