/*
 * Fetches a user timeline as a JSON array of Weibo objects and shows each item's text and picture
 * through a SearchAdapter, with a footer button for the next page. onCreate loads the first page
 * without a page parameter. Each parsed JokeListAsyncTask result increments page and is appended
 * by showWeiboList, failures show a toast, and offline results are ignored.
 */
package com.telmevia.joke.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telmevia.joke.adapter.SearchAdapter;
import com.telmevia.joke.model.Weibo;
import com.telmevia.joke.net.HttpRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ListViewActivity extends Activity {

	private ListView mListView;
	private ImageButton loadMoreBtn;
	private LayoutInflater layoutInflater;
	private View loadMoreView;
	private SearchAdapter simpleAdapter;
	/**
	 * Shared with the adapter, so appending here and calling notifyDataSetChanged updates the list
	 * in place.
	 */
	private List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	
	private LinkedList<Weibo> weibos;
	/**
	 * Counts parsed pages; load-more requests page + 1, so after the first load sets page to 1,
	 * the button asks for page 2.
	 */
	private int page = 0;
	
	private View.OnClickListener onLoadMoreBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			new JokeListAsyncTask().execute("http://api.t.sina.com.cn/statuses/user_timeline.json?source=YOUR_APP_KEY&screen_name=example_joke_account&feature=1&page=" + (page + 1));
		}
		
	 };
	private AdapterView.OnItemClickListener onListViewItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent,
				View view, int position, long id) {
			System.out.println("click-->"+position);
		}

	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list1);
		layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadMoreView = layoutInflater.inflate(R.layout.list_footer, null);
		mListView = (ListView) findViewById(R.id.list);
		mListView.setOnItemClickListener(onListViewItemClick);
		loadMoreBtn = (ImageButton) loadMoreView.findViewById(R.id.loadMore);
		loadMoreBtn.setOnClickListener(onLoadMoreBtnClickListener);
		mListView.addFooterView(loadMoreView);
		new JokeListAsyncTask().execute("http://api.t.sina.com.cn/statuses/user_timeline.json?source=YOUR_APP_KEY&screen_name=example_joke_account&feature=1");
	}
    
    /**
     * Turns each Weibo into a map with "text" and "image" keys, which the adapter binds to
     * R.id.text and R.id.image; items are always appended, never replaced.
     */
    private void showWeiboList() {
        List<HashMap<String, Object>> list=new ArrayList<HashMap<String, Object>>();  
        if( weibos != null && weibos.size()>0 ) {
    	   for(Weibo weibo :weibos){
    		  HashMap<String, Object> map = new HashMap<String, Object>(); 
    		  map.put("text", weibo.getText());
    		  map.put("image",weibo.getOriginal_pic());	
    		  list.add(map);
       	   }
    	   dataList.addAll(list);
		   if( simpleAdapter==null ) {
			   simpleAdapter = new SearchAdapter(this, dataList, //数据源
				        R.layout.list1_item, //listItem的XML实现
				        //动态数组与ImageItem对应的子项
				        new String[] {"image","text"},         
				        //ImageItem的XML文件里面的一个ImageView和一个TextView的ID
				        new int[] {R.id.image,R.id.text});
			   mListView.setAdapter(simpleAdapter);
		   } else {
			  
			   simpleAdapter.notifyDataSetChanged();
		   }
	   } 
    }
 	
    
	private class JokeListAsyncTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... urls) {
			HttpRequest httpRequest = new HttpRequest();
			return httpRequest.getDataByHttpGet(ListViewActivity.this, urls[0]);
		}

		protected void onPreExecute() {
			
		}

		@SuppressWarnings("unchecked")
		protected void onPostExecute(String result) {
			

			// An offline result does nothing: no toast, and the list stays as it was.
			if (HttpRequest.NETWORK_IS_NOT_AVAILABLE.equals(result)) {
		    } else if (HttpRequest.CONN_FAILURE.equals(result)||HttpRequest.CAN_NOT_GET_RESULT_DATA.equals(result)) {
				Toast.makeText(ListViewActivity.this, "获取数据失败！", Toast.LENGTH_SHORT).show();
				return;
			} else {
				System.out.println(result);
			   // TypeToken keeps the generic LinkedList<Weibo> type, so Gson builds Weibo elements
			   // rather than untyped maps.
			   Type listType = new TypeToken<LinkedList<Weibo>>(){}.getType();
			   Gson gson = new Gson();
			   weibos = gson.fromJson(result, listType);
			   // page increments only on a parsed response, so a failed load-more asks for the
			   // same page again.
			   page++;
			   showWeiboList();
			}
			super.onPostExecute(result);
		}
     
    }

}
