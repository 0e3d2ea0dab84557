/*
 * Backs a contact list with a first-letter index. The constructor builds the index once from each
 * row's SORT_KEY, with getAlpha reducing a key to an upper-case letter, "#" or "*".
 * getFromAlphaIndexer and getLetter then answer lookups from that index, while getView binds each
 * row map to a recycled row view.
 */
package com.brirato.videomobile.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.view.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class BlackAdapter extends BaseAdapter {

    private ArrayList<Map<String, String>> list;
    private LayoutInflater inflater;

    /**
     * Only the first row of each run of equal letters is stored, so the list must already be
     * sorted by SORT_KEY; a letter that reappears later overwrites its earlier start position.
     */
    private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
    private String[] sections;// 存放存在的汉语拼音首字母
    /**
     * Example: SORT_KEY values "an", "bo", "bi", "1x" give sections [A, B, B, #] and alphaIndexer
     * {A:0, B:1, #:3}.
     */
    public BlackAdapter(LayoutInflater inflater,ArrayList<Map<String, String>> list){
        this.inflater=inflater;
        this.list=list;

        alphaIndexer = new HashMap<String, Integer>(); 
        sections = new String[list.size()]; 

           for (int i = 0; i < list.size(); i++) { 
            // 当前汉语拼音首字母
            String currentStr = getAlpha(list.get(i).get("SORT_KEY"));
            // 上一个汉语拼音首字母，如果不存在为“ ”  
            String previousStr = (i - 1) >= 0 ? getAlpha(list.get(i - 1).get("SORT_KEY")) : " ";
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
        // Returns -1 when no row starts with that letter.
        return alphaIndexer.get(str)!=null?alphaIndexer.get(str):-1;
        
       }
    
    public String getLetter(int position){
        return sections[position]==null?"":sections[position];
    }
    
    // 获取汉语拼音首字母
    public String getAlpha(String str) {
        // A null key, or one made only of spaces, maps to "*"; a leading non-ASCII-letter
        // character such as a digit or Chinese character maps to "#".
        String sortStr = "*";
        if(str==null){
            sortStr = "*";
        }else if (str.replace(" ", "").length() == 0) {
            sortStr = "*";
        }else{
        char ch = str.trim().substring(0, 1).charAt(0);
        // 正则表达式，判断首字母是否是英文字母
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        
        if (pattern.matcher((ch + "")).matches()) {
            sortStr = (ch + "").toUpperCase();
        } else {
            sortStr = "#";
            }
        }
        return sortStr;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Holder holder=null;
        // Inflates the row layout once per recycled view and caches its child views in a Holder on
        // the view's tag, so later calls skip findViewById.
        if(convertView==null){
            convertView=inflater.inflate(R.layout.blacklist_item, null);
            holder=new Holder();
            holder.id=(TextView)convertView.findViewById(R.id.contactId);
            holder.name=(TextView)convertView.findViewById(R.id.name);
            holder.desc=(TextView)convertView.findViewById(R.id.desc);
            holder.image=(RoundImageView)convertView.findViewById(R.id.user_icon);
            convertView.setTag(holder);
        }else{
            holder=(Holder)convertView.getTag();
        }
        Map<String, String> map=list.get(position);
        holder.id.setText(map.get("ID"));
        holder.desc.setText(map.get("DESC"));
        holder.name.setText(map.get("NAME"));
        // The description line is hidden when DESC is null or empty, so the row collapses to the
        // name only.
        if(map.get("DESC")!=null&&!"".equals(map.get("DESC"))){
            holder.desc.setVisibility(View.VISIBLE);
        }else{
            holder.desc.setVisibility(View.GONE);
        }
        // ONLINE "0" draws a white ring around the avatar; any other value draws a green ring.
        if(map.get("ONLINE").equals("0")){
            holder.image.setOutsideColor(Color.WHITE);
        }else{
            holder.image.setOutsideColor(Color.parseColor("#55b70e"));
        }
        if(map.get("PATH")!=null&&!"".equals(map.get("PATH"))){
            holder.image.setImageResource(R.drawable.user);
        }else{
            holder.image.setImageResource(R.drawable.user);
        }
        return convertView;
    }
    
    private class Holder{
        TextView id;
        RoundImageView image;
        TextView name;
        TextView desc;
    }
 
}
