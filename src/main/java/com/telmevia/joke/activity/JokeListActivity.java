/*
 * Shows a paged list of jokes fetched from a gateway, falling back to a local database cache when
 * offline, plus a one-time banner ad and a self-update flow. Every load path (first start, reload
 * button, pull-to-refresh, load-more) sets isClearDataList, isScrollToTop and the paging counters,
 * then runs a JokeListAsyncTask. That task's onPostExecute reads those shared fields to choose
 * between cached, error and network results and hands the page to showWeiboList. The update path
 * runs from updateRunnable through updateHandler's dialog to downFile, down and update, and
 * installs the downloaded package only when its signature matches the installed one.
 */
package com.telmevia.joke.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.telmevia.joke.adapter.WeiboListAdapter;
import com.telmevia.joke.model.UpdateInfo;
import com.telmevia.joke.model.Weibo;
import com.telmevia.joke.model.WeiboResult;
import com.telmevia.joke.net.HttpRequest;
import com.telmevia.joke.utils.AsyncImageLoader;
import com.telmevia.joke.utils.DoSomeGoodUtils;
import com.telmevia.joke.utils.FileUtils;
import com.telmevia.joke.utils.NetworkControl;
import com.telmevia.joke.widget.PullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class JokeListActivity extends Activity {

	/**
	 * Page size for request URLs and for slicing the local cache; load-more advances start by this
	 * amount, so start is an item offset: 1, 21, 41 and so on.
	 */
	private static final int count = 20;
	
	private PullToRefreshListView weiboListView;
	private FrameLayout adLinear;
    private RelativeLayout loadingLinear;
    private ImageButton loadMoreBtn;
    private ImageButton reloadBtn;
    private ImageButton adCloseBtn;
    private FrameLayout reloadProgress;
	private LayoutInflater layoutInflater;
	private View loadMoreView;
	private TextView loadMoreText;
	private WeiboListAdapter weiboListAdapter;
	/**
	 * Backing list handed to the adapter; showWeiboList either replaces or appends to it, and item
	 * clicks index into it.
	 */
	private LinkedList<Weibo> weiboData = new LinkedList<Weibo>();
	private JokeListAsyncTask jokeListTask;
	//是否需要清空weiboData
	private boolean isClearDataList = true;
	//是否将listview滑到顶部
	private boolean isScrollToTop = true;
	//微博集合
	private LinkedList<Weibo> weibos;
	//线上微博总数
	private int total_count_net = 0;
	//请求页数
	private int start = 1;
	
	//本地缓存的微博集合
	private LinkedList<Weibo> localWeibos;
	//本地缓存请求页数
	private int start_local = 0;
	
	private Handler handler = new Handler();
	public ProgressDialog pBar;
	//首页广告图程序，第一次显示广告
    private boolean isFirstShowAd = true;
	/**
	 * Subtracts one from the clicked position before indexing weiboData, so the row at position 1
	 * opens weiboData.get(0).
	 */
	private AdapterView.OnItemClickListener onWeiboListItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent,
                View view, int position, long id) {
            Intent intent = new Intent();
            intent.setClass(JokeListActivity.this, JokeDetailsActivity.class);
            // putExtra only compiles for a Weibo that is Serializable or Parcelable, so the detail
            // screen receives a marshalled copy of the item.
            intent.putExtra("weibo",weiboData.get(position - 1));
            startActivity(intent);
        }

	};
	
	private View.OnClickListener onLoadMoreBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Load-more appends instead of replacing and keeps the scroll position; start is
			// bumped before the URL is built, so the request asks for the next block, e.g. 1
			// becomes 21.
			isClearDataList = false;
			isScrollToTop = false;
			start += count;
			new JokeListAsyncTask().execute("http://api.jokeapp.example/weibo/gateway.cgi?v=1&method=list&channel=joke&start="+start+"&count="+count);
		}
		
	 };
    
	private View.OnClickListener onReloadBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//先滑到listview底部
			if( !weiboListView.isStackFromBottom() ) {
				weiboListView.setStackFromBottom(true);
	        }
			weiboListView.setStackFromBottom(false);
			weiboListView.setSelection(1);
			//然后得到微博数据
			getTheWeibosWhenFirstStart();
		}
		
	 };
	 
	 private PullToRefreshListView.OnRefreshListener onWeiboListRefreshListener = new PullToRefreshListView.OnRefreshListener() {
		 @Override
		 public void onRefresh() {
			// Resets both the network offset and the local cache page, so the result replaces the
			// list and scrolls to the top.
			isClearDataList = true;
			isScrollToTop = true;
			start = 1;
			start_local = 0;
			jokeListTask = new JokeListAsyncTask();
            jokeListTask.execute("http://api.jokeapp.example/weibo/gateway.cgi?v=1&method=list&channel=joke&start="+start+"&count="+count);

		 }   
	 };

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.joke_list);
		layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer holds the load-more button and a loading text; it is removed once no further
		// page exists.
		loadMoreView = layoutInflater.inflate(R.layout.list_footer, null);
		loadMoreBtn = (ImageButton) loadMoreView.findViewById(R.id.loadMore);
		loadMoreBtn.setOnClickListener(onLoadMoreBtnClickListener);
		loadMoreText = (TextView) loadMoreView.findViewById(R.id.load_more_text);
	    weiboListView = (PullToRefreshListView)findViewById(R.id.weiboList);
	    weiboListView.setOnItemClickListener(onWeiboListItemClickListener);
	    weiboListView.setOnRefreshListener(onWeiboListRefreshListener);
	    weiboListView.addFooterView(loadMoreView);
	    
	    loadingLinear = (RelativeLayout) findViewById(R.id.loadingLinear);
	    reloadBtn = (ImageButton) findViewById(R.id.reload);
	    reloadBtn.setOnClickListener(onReloadBtnClickListener);
	    reloadProgress = (FrameLayout) findViewById(R.id.reloadProgress);
	    adLinear = (FrameLayout) findViewById(R.id.adLinear);
	    adCloseBtn = (ImageButton) findViewById(R.id.ad_close_btn);
	    adCloseBtn.setOnClickListener(onAdCloseBtnClickListener);
	    
	    //从本地数据库读取数据
	    localWeibos = Weibo.findAllWeibos(JokeListActivity.this);
	    
	    //联网检查新版本
	    if( DoSomeGoodUtils.isNetworkAvailable(this) ) {
     	   // The update check does a blocking HTTP GET, so it runs on its own thread and routes
     	   // any prompt back through updateHandler.
     	   new Thread(updateRunnable).start();
        }
	    getTheWeibosWhenFirstStart();
	    
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
    
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
    
    /**
     * Shared by first start and the reload button: it shows the full-screen loading view, resets
     * both paging counters and keeps the task in jokeListTask.
     */
    private void getTheWeibosWhenFirstStart() {
    	isClearDataList = true;
		isScrollToTop = true;
	    loadingLinear.setVisibility(View.VISIBLE);
	    start = 1;
		start_local = 0;
	    jokeListTask = new JokeListAsyncTask();
		jokeListTask.execute("http://api.jokeapp.example/weibo/gateway.cgi?v=1&method=list&channel=joke&start="+start+"&count="+count);
    }
 	
    
	/**
	 * doInBackground returns either the response body or one of HttpRequest's marker strings;
	 * onPostExecute, on the UI thread, checks for the markers before parsing JSON.
	 */
	private class JokeListAsyncTask extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... urls) {
			HttpRequest httpRequest = new HttpRequest();
			return httpRequest.getDataByHttpGet(JokeListActivity.this, urls[0]);
		}

		/**
		 * Hides the reload and load-more buttons behind their progress indicators while a request
		 * is running.
		 */
		protected void onPreExecute() {
			reloadBtn.setVisibility(View.GONE);
			reloadProgress.setVisibility(View.VISIBLE);
			
			loadMoreBtn.setVisibility(View.GONE);
			loadMoreText.setVisibility(View.VISIBLE);
		}

		protected void onPostExecute(String result) {
			
			// Restores the controls and ends the refresh animation whatever the outcome, before
			// branching on the result.
			loadingLinear.setVisibility(View.GONE);
			reloadBtn.setVisibility(View.VISIBLE);
			reloadProgress.setVisibility(View.GONE);
			
			loadMoreBtn.setVisibility(View.VISIBLE);
			loadMoreText.setVisibility(View.GONE);
			weiboListView.onRefreshComplete(isScrollToTop);

			// Offline, this serves the next page of cached jokes. For example, with start_local 1,
			// count 20 and 30 cached items, begin is 20, tempEnd is 40 and end clamps to 30. Items
			// 20 to 29 are shown, and the footer is removed because end equals the cache size.
			if (HttpRequest.NETWORK_IS_NOT_AVAILABLE.equals(result)) {
				int begin = start_local*count;
				int tempEnd = begin + count;
				int end;
				if( localWeibos != null && tempEnd > localWeibos.size() ) {
					end = localWeibos.size();
				} else {
					end = tempEnd;
				}
				// weibos is reused and cleared, so only this page's slice reaches showWeiboList.
				if(weibos != null) {
					weibos.clear();
				} else {
					weibos = new LinkedList<Weibo>();
				}
				for(int i=begin; i<end; ++i) {
					weibos.add(localWeibos.get(i));
				}
				// Advancing start_local makes the next offline result continue from where this
				// slice ended.
				++start_local;

				// An empty slice means no cached jokes remain, so only a toast is shown and the
				// list is left unchanged.
				if( weibos == null || weibos.size()<=0 ) {
					 Toast.makeText(JokeListActivity.this, "请检查您的网络连接!", Toast.LENGTH_SHORT).show();
				} else {	
					showWeiboList();
					if( localWeibos != null && localWeibos.size() == end ) {
						weiboListView.removeFooterView(loadMoreView);
					}
				}
		    } else if (HttpRequest.CONN_FAILURE.equals(result)||HttpRequest.CAN_NOT_GET_RESULT_DATA.equals(result)) {
				// A connection failure or empty result only shows a toast and returns early,
				// skipping super.onPostExecute.
				Toast.makeText(JokeListActivity.this, "获取数据失败！", Toast.LENGTH_SHORT).show();
				return;
			} else {
    		   // The body parses into WeiboResult, which supplies this page, the total used for
    		   // paging, and the ad image and target links.
    		   Gson gson = new Gson();
    		   WeiboResult wr = gson.fromJson(result, WeiboResult.class);
    		   total_count_net = wr.getTotal_count();
    		   weibos = wr.getData();
    		   adURL = wr.getAd_pic_url();
    		   adTowardURL = wr.getAd_url();
    		   // With 500 or fewer cached items, the new page is inserted. Otherwise this page is
    		   // not stored, and the first count cached ids are deleted instead.
    		   if( localWeibos != null && localWeibos.size()<=500) {
    			   //将微博缓存到本地
    			   for(Weibo weibo:weibos) {
    				   Weibo.insertWeibo(weibo, JokeListActivity.this);
    			   }
			   } else {
				   //缓存超过500条时，清除cache表中的前count条数据
				   List<String> ids = new ArrayList<String>();
				   for(int i=0; i<count; ++i) {
					   ids.add(localWeibos.get(i).getId());
				   }
				   Weibo.deleteWeibosByIds(JokeListActivity.this,ids);
			   }
    		   showWeiboList();
    		   // The footer goes once the next offset passes the total; for example, start 81 with
    		   // total 95 gives 101 > 95, so load-more disappears.
    		   if( (start + count) > total_count_net) {
			 	   weiboListView.removeFooterView(loadMoreView);
				}
    		   // The ad is shown at most once per activity instance; isFirstShowAd stays true if
    		   // the URL was blank or the network was gone, so a later load can try again.
    		   if( isFirstShowAd) {
    			   //完成其他操作后再显示ad广告
    			   if( adURL != null && !"".equals(adURL.trim()) && DoSomeGoodUtils.isNetworkAvailable(JokeListActivity.this) ) {
    				   showTheAdImageView(adURL);
    				   isFirstShowAd = false;
    			   }
    		   }
			}
			super.onPostExecute(result);
		}
     
    }
	
	/**
	 * Clears weiboData first only when isClearDataList is set. The adapter is created on the first
	 * non-empty page, and later pages go through onRefreshComplete with the scroll choice. A null
	 * or empty weibos leaves the list untouched.
	 */
	private void showWeiboList() {
		if( weibos != null && weibos.size() > 0 ) {
			if( isClearDataList ) {
				weiboData.clear();
			}
			weiboData.addAll(weibos);
			if( weiboListAdapter == null ) {
				weiboListAdapter = new WeiboListAdapter(this, weiboData,weiboListView,getTitle());
                weiboListView.setAdapter(weiboListAdapter);
			} else {
				weiboListView.onRefreshComplete(isScrollToTop);
			}
		} 
	}
	
	/**
	 * pBar is shown directly, so updateHandler's confirm button must build it first. The download
	 * runs on a background thread and goes through the WAP proxy when the network type reports
	 * one. Any exception during the connection or download cancels the progress dialog.
	 */
	public void downFile(final UpdateInfo ui){
		pBar.show();
		new Thread() {
			public void run() {
				InputStream in = null;
				HttpURLConnection httpConnection = null;
				NetworkControl.NetType netType = NetworkControl.getNetType(JokeListActivity.this);
				FileUtils fu = new FileUtils();
				try {
				 URL url =null;
				 try {
					 url = new URL(ui.getUrl());
				    } catch (Exception e) {		
						e.printStackTrace();
					    return;
				    }
				    if( netType!=null && netType.isWap() ) {
						Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(netType.getProxy(), netType.getPort()));
						httpConnection = (HttpURLConnection) url.openConnection(proxy);
					} else {
					    httpConnection = (HttpURLConnection) url.openConnection();
					}
				    
					// Only an HTTP 200 body is written to the JimuJoke folder on external storage;
					// down(ui) runs after the status check either way, and update then checks the
					// file on disk.
					int responseCode = httpConnection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
					    in = httpConnection.getInputStream();
					    // 下载app
					    fu.write2SDFromInput("JimuJoke", ui.getFilename(), in);
					}
					down(ui);
				} catch (Exception e) {
					e.printStackTrace();
					pBar.cancel();
			   } finally {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
	    }.start();	
	}
	
	/**
	 * Posts back to the main thread through handler, because the dialog and the installer activity
	 * must be handled there.
	 */
	public void down(final UpdateInfo ui) {
		handler.post(new Runnable() {

			public void run() {
				pBar.cancel();
				update(ui);
			}
		});
	}
	
	/**
	 * Builds the same path that downFile wrote to: the SD card root, then JimuJoke, then the
	 * update's file name. It launches the package installer only after the signature check, then
	 * finishes this activity.
	 */
	public void update(UpdateInfo ui) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		FileUtils fu = new FileUtils();
		File apkFile = new File(fu.getSDCardRoot() + "JimuJoke" + File.separator + ui.getFilename());
		if (!hasSameSignature(apkFile)) {
			Toast.makeText(JokeListActivity.this, "获取数据失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}
	
	/**
	 * Accepts the archive only if it parses, carries this app's package name, has at least one
	 * signature, and its signature array equals the installed package's; any exception counts as a
	 * mismatch.
	 */
	private boolean hasSameSignature(File apkFile) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return archive.signatures != null && archive.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Ignores empty results and HttpRequest's marker strings, and posts the update info to
	 * updateHandler only when the parsed update field equals "1".
	 */
	Runnable updateRunnable = new Runnable(){ 
		public void run() { 
			String strUrl = "http://api.jokeapp.example/weibo/gateway.cgi?v=1&method=check&channel=joke&version=1.0.0.120522&device=android";
			System.out.println(strUrl);
			HttpRequest httpRequest = new HttpRequest();
			String result = httpRequest.getDataByHttpGet(JokeListActivity.this, strUrl);
			if( !(result==null || "".equals(result)) ){
				System.out.println(result);
				if( !HttpRequest.CONN_FAILURE.equals(result) && !HttpRequest.CAN_NOT_GET_RESULT_DATA.equals(result) && !HttpRequest.NETWORK_IS_NOT_AVAILABLE.equals(result) ) {
		    	    Gson gson = new Gson();
					UpdateInfo ui = gson.fromJson(result, UpdateInfo.class);
					if( ui.getUpdate()!=null && ui.getUpdate().equals("1") ) {
						Message msg = new Message();
						msg.obj = ui;
						updateHandler.sendMessage(msg);
					}
				} 
			}  
		} 		 
	}; 	
	
	/**
	 * Created on the main thread as a field, so handleMessage runs there and can show the dialog;
	 * confirming builds pBar before calling downFile, and cancelling does nothing.
	 */
	Handler updateHandler = new Handler(){ 
		  @Override
		  public void handleMessage( Message msg ){
			   final UpdateInfo ui = (UpdateInfo)msg.obj;
			   new AlertDialog.Builder(JokeListActivity.this) 
			   .setTitle("提示").setMessage("是否更新至最新版本")
			   .setPositiveButton("确定",new DialogInterface.OnClickListener() { 
			        public void onClick(DialogInterface di,int i){ 
			          pBar=new ProgressDialog(JokeListActivity.this); 
			          pBar.setTitle("软件升级");
			          pBar.setMessage("最多2分钟,请稍候...");
			          pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			          downFile(ui); 
			        } 
			   }) 
			   .setNegativeButton("取消",new DialogInterface.OnClickListener() { 
			        public void onClick(DialogInterface dialog,int i) {  
			        }}) 
			   .create().show(); 
		  }
		 };
		 
		 /**
		  * Both are set from every successful network result; adURL feeds showTheAdImageView and
		  * adTowardURL is opened when the banner is tapped.
		  */
		 private String adTowardURL;
		 private String adURL;
		
		 private View.OnClickListener onAdCloseBtnClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					adLinear.setVisibility(View.GONE);
				}
				
			};
			
			/**
			 * A null or blank target link makes the tap do nothing.
			 */
			private View.OnClickListener onAdClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(adTowardURL != null && !"".equals(adTowardURL.trim())) {
						Uri uri = Uri.parse(adTowardURL);
					    Intent web = new Intent(Intent.ACTION_VIEW, uri); 
					    startActivity(web);
					}
				}
				
			};
			
			/**
			 * The banner becomes visible and clickable only inside the loader callback, once a
			 * drawable has arrived.
			 */
			private void showTheAdImageView(String url) {
				//得到图片 
				AsyncImageLoader imageLoader = new AsyncImageLoader(this);
				imageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String imageUrl) { 
						adLinear.setBackgroundDrawable(imageDrawable);
						adLinear.setVisibility(View.VISIBLE);
						adLinear.setOnClickListener(onAdClickListener);
			        } 
			    });
			}

}
