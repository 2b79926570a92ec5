/*
 * Shows one full-screen image whose address arrives in the "largeImage" extra and is kept in the
 * static KEY_IMAGEURI. Addresses ending in ".gif" are fetched on a worker thread, and the stream
 * is handed to the GifView through updateGifViewHandler. Other images go through AsyncImageLoader,
 * whose result also fills bmp. Once bmp exists, touches show the zoom controls, which rescale bmp
 * and are hidden again by task after showTime ms via mHandler. The save button downloads the
 * address again on a thread and reports the outcome with a Toast posted back to the main thread.
 */
package com.telmevia.joke.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.telmevia.joke.utils.AsyncImageLoader;
import com.telmevia.joke.utils.FileUtils;
import com.telmevia.joke.utils.NetworkControl;
import com.telmevia.joke.widget.GifView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;

public class ShowImageActivity extends Activity{
	
	private ImageView bigImage;
	private GifView bigGifImage;
	private LinearLayout layoutImage;
	
	private Drawable imageDrawable;
	private InputStream imageIS;
	
	private ImageButton backBtn,saveBtn;
	private Bitmap bmp;
	/**
	 * Static, so it is shared by every instance; onCreate overwrites it, and the touch, save and
	 * click handlers read it.
	 */
	public static String KEY_IMAGEURI = "";
	private ZoomControls zoom;
	RelativeLayout rl;


	/**
	 * Cumulative factors, always applied to the original bmp; each zoom step multiplies them by
	 * 1.25 or 0.8, and since 1.25 × 0.8 = 1, one step in then one out returns to about 1.0.
	 */
	private float scaleWidth = 1.0f;
	private float scaleHeight = 1.0f;
	/**
	 * Net zoom steps: big() disables zoom-in when this reaches 2, and small() disables zoom-out
	 * when it reaches 0.
	 */
	private int zoomNumber = 0;
	/**
	 * Milliseconds the zoom controls stay visible after the last touch.
	 */
	private int showTime = 3000;
	
	private AsyncImageLoader imageLoader = new AsyncImageLoader(ShowImageActivity.this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_image);
		initZoom();
		// The extra is cast to String; if it is missing the result is null and neither view is
		// filled.
		KEY_IMAGEURI = (String) getIntent().getCharSequenceExtra("largeImage");
		System.out.println("KEY_IMAGEURI--->" + KEY_IMAGEURI);
		if(KEY_IMAGEURI != null && !("".equals(KEY_IMAGEURI.trim()))){
			// The suffix test is case-sensitive, so ".GIF" takes the still-image path.
			if(KEY_IMAGEURI.endsWith(".gif")){
				showTheGifView(KEY_IMAGEURI);
			}else{
				showTheImageView(KEY_IMAGEURI);
			}
		}
	}
	

	@Override
	protected void onDestroy() {
		System.gc();
		super.onDestroy();
	}


	/**
	 * Must run after setContentView, because every findViewById here needs the inflated layout.
	 */
	public void initZoom(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		bigImage = (ImageView) findViewById(R.id.bigImage);
		bigGifImage = (GifView) findViewById(R.id.bigGifImage);
		layoutImage = (LinearLayout) findViewById(R.id.layoutImage);
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		saveBtn = (ImageButton) findViewById(R.id.saveBtn);
		
		backBtn.setOnClickListener(onBackBtnClickListener);
		saveBtn.setOnClickListener(onSaveBtnClickListener);
		
		zoom = (ZoomControls) findViewById(R.id.zoomControls);
        zoom.setIsZoomInEnabled(true);
        zoom.setIsZoomOutEnabled(true);
        zoom.setOnZoomInClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				big();
				
			}
		});
        zoom.setOnZoomOutClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				small();
			}
		});
        // The controls start hidden and appear only through onTouchEvent or the click listeners.
        zoom.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Zoom controls are offered only for non-GIF images whose Bitmap has arrived, since zooming
		// rescales it; the touch is always consumed.
		if(KEY_IMAGEURI != null && !KEY_IMAGEURI.endsWith(".gif") && bmp != null){
				zoom.setVisibility(View.VISIBLE);
			mHandler.removeCallbacks(task);//去除之前的runnable，不然点几次会关不掉  
			mHandler.postDelayed(task, showTime);//再添加runnable，showTime 毫秒后执行 task
		}
		return true;
	}

	/**
	 * Rescales from the untouched bmp rather than the last resized copy, so repeated steps do not
	 * compound blur; bmp must be non-null, which onTouchEvent ensures before showing the controls.
	 */
	private void small(){
		zoomNumber--;
		int bmpWidth = bmp.getWidth();  
        int bmpHeight = bmp.getHeight();
		Log.i("", "bmpWidth = " + bmpWidth + ", bmpHeight = " + bmpHeight);
		scaleWidth=(float) (scaleWidth*0.8);
		scaleHeight=(float) (scaleHeight*0.8);//缩小比率
	        
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);  
        // With filtering on, output size is source size times scale, e.g. a 400x300 bitmap at 0.8
        // becomes 320x240.
        Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true) ;
        bigImage.setImageBitmap(resizeBmp);
        if(zoomNumber == 0){
        	zoom.setIsZoomOutEnabled(false);
        }else{
        	zoom.setIsZoomOutEnabled(true);
        }
        zoom.setIsZoomInEnabled(true);
        System.gc();
	}
	
	/**
	 * Example: from zoomNumber 0, two calls give scale 1.5625, so a 400x300 bitmap becomes about
	 * 625x469 and zoom-in is disabled.
	 */
	private void big(){
		zoomNumber++;
		int bmpWidth = bmp.getWidth();  
        int bmpHeight = bmp.getHeight();
		scaleWidth=(float) (scaleWidth*1.25);
		scaleHeight=(float) (scaleHeight*1.25);//放大比率
		
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);  
        Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true) ;
        bigImage.setImageBitmap(resizeBmp);
        if(zoomNumber == 2){
        	zoom.setIsZoomInEnabled(false);
        }else{
        	zoom.setIsZoomInEnabled(true);
        }
        zoom.setIsZoomOutEnabled(true);
        System.gc();
	}
	
	/**
	 * Picks a WAP proxy when the network type calls for one; on HTTP 200 returns [InputStream,
	 * Bitmap], where the stream has already been read by the decode, and otherwise or on any
	 * exception returns null.
	 */
	protected ArrayList<Object> loadImageFromUrl(String imageUrl) {
		HttpURLConnection urlConn = null;
		try {
			NetworkControl.NetType netType = NetworkControl.getNetType(ShowImageActivity.this);
			URL url = new URL(imageUrl);
			ArrayList<Object> list = new ArrayList<Object>();
			if (netType != null && netType.isWap()) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress( netType.getProxy(), netType.getPort()));
                urlConn = (HttpURLConnection)url.openConnection(proxy);
            } else {
                urlConn = (HttpURLConnection)url.openConnection();
            }
			if (urlConn.getResponseCode()==HttpURLConnection.HTTP_OK) {
				InputStream is = urlConn.getInputStream();
				list.add(is);
				Bitmap bmp = BitmapFactory.decodeStream(is);
				list.add(bmp);
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * loadDrawable may return a drawable at once or return null and call back later; both paths
	 * set the view and bmp, and the cast assumes the loader yields a BitmapDrawable.
	 */
	private void showTheImageView(String strUrl){
		bigImage.setVisibility(View.VISIBLE);
		imageDrawable = imageLoader.loadDrawable(strUrl, new AsyncImageLoader.ImageCallback() {
			
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				bigImage.setImageDrawable(imageDrawable);
				bmp = ((BitmapDrawable) imageDrawable).getBitmap();
			}
		});
		if (imageDrawable != null) {
			bigImage.setImageDrawable(imageDrawable);
			bmp = ((BitmapDrawable) imageDrawable).getBitmap();
		}
	}
	
	/**
	 * The connection runs off the main thread; the stream is left in the imageIS field and a
	 * message sent, so the GifView is only touched on the main thread. A non-200 response sends no
	 * message and the view stays empty.
	 */
	private void showTheGifView(final String urlStr){
		bigGifImage.setVisibility(View.VISIBLE);
		new Thread(){
			@Override
			public void run() {
				Message msg = new Message();
				try {
					NetworkControl.NetType netType = NetworkControl.getNetType(ShowImageActivity.this);
					URL url = new URL(urlStr);
					HttpURLConnection urlConn;
					if (netType != null && netType.isWap()) {
		                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress( netType.getProxy(), netType.getPort()));
		                urlConn = (HttpURLConnection)url.openConnection(proxy);
		            } else {
		                urlConn = (HttpURLConnection)url.openConnection();
		            }
					if (urlConn.getResponseCode()==HttpURLConnection.HTTP_OK) {
						imageIS = urlConn.getInputStream();
						if (imageIS != null) {
							// arg1 0 means the stream is ready; the handler ignores any other
							// value.
							msg.arg1 = 0;
						} else {
							msg.arg1 = 1;
						}
						updateGifViewHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private View.OnClickListener onBackBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
			System.gc();
		}
	};
	
	private View.OnClickListener onSaveBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// 下载到SD卡，文件名取地址的最后一段
			final String url = KEY_IMAGEURI;
			new Thread() {
				@Override
				public void run() {
					String path = null;
					try {
						HttpURLConnection urlConn = NetworkControl.openConnection(ShowImageActivity.this, url);
						if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream is = urlConn.getInputStream();
							path = new FileUtils().write2SDFromInput("JimuJoke",
									url.substring(url.lastIndexOf('/') + 1), is).getAbsolutePath();
							is.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// path stays null when the response is not 200 or any step throws, which
					// selects the failure text.
					final String message = path == null ? "获取数据失败！" : "图片已保存到" + path;
					// A Toast must be shown from the main thread, so it is posted through mHandler
					// instead of being raised on this worker thread.
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(ShowImageActivity.this, message, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}.start();
		}
	};
	
	/**
	 * Created while the activity is constructed on the main thread, so everything posted to it
	 * runs there.
	 */
	Handler mHandler = new Handler();
	
	/**
	 * Hides with INVISIBLE rather than GONE, so the controls keep their layout space after the
	 * first showing.
	 */
	private Runnable task = new Runnable() {
	    public void run() {  
	        zoom.setVisibility(View.INVISIBLE);
	    }  
	};
	
	private Handler updateGifViewHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1){
				case 0:
					bigGifImage.setGifImage(imageIS);
					break;
			}
		}
	};
	
	/**
	 * arg1 0 installs imageDrawable and makes taps on the image or its layout show the zoom
	 * controls for non-GIF addresses.
	 */
	private Handler updateImageViewHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1){
				case 0:
					bigImage.setImageDrawable(imageDrawable);
					bigImage.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(!KEY_IMAGEURI.endsWith(".gif")){
								zoom.setVisibility(View.VISIBLE);
								mHandler.removeCallbacks(task );//去除之前的runnable，不然点几次会关不掉  
								mHandler.postDelayed(task , showTime);//再添加runnable，showTime 毫秒后执行 task
							}
						}
					});
					layoutImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(!KEY_IMAGEURI.endsWith(".gif")){
								zoom.setVisibility(View.VISIBLE);
								mHandler.removeCallbacks(task);//去除之前的runnable，不然点几次会关不掉  
								mHandler.postDelayed(task, showTime);//再添加runnable，showTime 毫秒后执行 task
							}
						}
					});
					// Starts the hide countdown straight away, so controls shown before this
					// message still disappear after showTime ms.
					mHandler.postDelayed(task, showTime);
					break;
			}
		}
	};
}
