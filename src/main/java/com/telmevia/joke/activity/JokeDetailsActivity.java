/*
 * Shows one joke post passed in the launching intent. onCreate binds the views and listeners, then
 * doTheBusiness reads the serialized Weibo extra, fills in the author name and text, and loads the
 * profile picture and the large picture. A large picture URL ending in ".gif" is downloaded on a
 * background thread and handed to the GifView through updateGifViewHandler and the shared imageIS
 * field. Any other picture goes through AsyncImageLoader into the ImageView. Tapping either
 * picture opens ShowImageActivity with the original picture URL, the share button sends the text
 * to a chooser, and the header button closes the screen.
 */
package com.telmevia.joke.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmevia.joke.model.Weibo;
import com.telmevia.joke.utils.AsyncImageLoader;
import com.telmevia.joke.utils.NetworkControl;
import com.telmevia.joke.widget.GifView;
import com.mobclick.android.MobclickAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class JokeDetailsActivity extends Activity {

    private ImageView profileImageView;
    private TextView screenName;
    private TextView text;
    private GifView largeGifView;
    private ImageView largeImage;

    private Drawable profileImageDrawable;
    private Drawable thumbnailImageDrawable;

    /**
     * Built with this activity at field initialization and used for both the profile image and
     * non-GIF large images.
     */
    private AsyncImageLoader imageLoader = new AsyncImageLoader(this);

    /**
     * Assigned only in doTheBusiness from the "weibo" extra; the click listeners read it later.
     */
    private Weibo weibo;

    private ImageButton shareBtn;
    private ImageButton homeBtn;

    /**
     * Assigned by the download thread in showTheGifView and read by updateGifViewHandler, which
     * only runs after that thread has assigned it and posted its message.
     */
    private InputStream imageIS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.joke_details);
        profileImageView = (ImageView) findViewById(R.id.profile_image);
        screenName = (TextView) findViewById(R.id.screen_name);
        text = (TextView) findViewById(R.id.text);
        largeGifView = (GifView) findViewById(R.id.large_gif_pic);
        largeImage = (ImageView) findViewById(R.id.large_pic);
        largeImage.setOnClickListener(onImageClickListener);
        largeGifView.setOnClickListener(onImageClickListener);

        shareBtn = (ImageButton) findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(onShareBtnClickListener);
        homeBtn = (ImageButton) findViewById(R.id.headerBtn);
        homeBtn.setOnClickListener(onHomeBtnClickListener);
        // Runs last because doTheBusiness writes into the views looked up above.
        doTheBusiness();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so each visit to this screen is reported as one session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private View.OnClickListener onShareBtnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Sharing does nothing when no post was loaded.
            if (weibo != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "冷笑话大全");
                // The shared text is the joke text followed by the author's screen name.
                shareIntent.putExtra(Intent.EXTRA_TEXT, weibo.getText() + "。转自#" + weibo.getUser().getScreen_name() + "#。示例网出品 joke-app.example http://www.joke-app.example/software/weibo.html");
                // The activity title is used as the chooser title.
                startActivity(Intent.createChooser(shareIntent, getTitle()));
            }
        }
    };

    private View.OnClickListener onHomeBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Created on the main thread along with the activity, so handleMessage runs on the UI thread,
     * where setGifImage may update the view. arg1 is 0 only when a stream was obtained, and any
     * other value leaves the GifView unchanged.
     */
    Handler updateGifViewHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg1 == 0) {
                largeGifView.setGifImage(imageIS);
            }
        }
    };

    private View.OnClickListener onImageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The cover decision uses the middle-size picture URL, while the viewer is given the
            // original picture URL.
            if (weibo.getBmiddle_pic() != null && weibo.getBmiddle_pic().endsWith(".gif")) {
                largeGifView.showCover();
            }
            Intent intent = new Intent();
            intent.setClass(JokeDetailsActivity.this, ShowImageActivity.class);
            intent.putExtra("largeImage", weibo.getOriginal_pic());
            startActivity(intent);
        }
    };

    private void doTheBusiness() {
        // Expects the launching intent to carry a non-null Weibo with a user under "weibo",
        // because the following lines read both directly.
        weibo = (Weibo) getIntent().getSerializableExtra("weibo");
        screenName.setText(weibo.getUser().getScreen_name());
        text.setText(weibo.getText());

        String profileImageUrl = weibo.getUser().getProfile_image_url();

        // A missing or blank URL skips loading and leaves the profile view as the layout set it.
        if (profileImageUrl != null && !"".equals(profileImageUrl.trim())) {
            imageLoader.loadDrawable(profileImageUrl, new AsyncImageLoader.ImageCallback() {
                public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                    profileImageView.setImageDrawable(imageDrawable);
                }
            });
        }

        // The URL suffix picks the view. For example, "a.gif" takes the GifView path and "a.jpg"
        // takes the ImageView path. When the URL is blank, neither view is made visible.
        String thumbnailUrl = weibo.getOriginal_pic();

        if (thumbnailUrl != null && !"".equals(thumbnailUrl.trim())) {
            if (thumbnailUrl.endsWith(".gif")) {
                showTheGifView(thumbnailUrl);
            } else {
                showTheImageView(thumbnailUrl);
            }
        }
    }

    private void showTheImageView(final String url) {
        // Made visible before loading so the picture appears as soon as the callback sets the
        // drawable.
        largeImage.setVisibility(View.VISIBLE);
        imageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                largeImage.setImageDrawable(imageDrawable);
            }
        });
    }

    private void showTheGifView(final String urlStr) {
        largeGifView.setVisibility(View.VISIBLE);
        // The download runs off the main thread, and its result returns through
        // updateGifViewHandler.
        new Thread() {
            public void run() {
                Message msg = new Message();
                try {
                    // The network type decides whether the connection goes through a proxy; a null
                    // type means a direct connection.
                    NetworkControl.NetType netType = NetworkControl.getNetType(JokeDetailsActivity.this);

                    URL url = new URL(urlStr);
                    HttpURLConnection conn;

                    // WAP connections have to go through the carrier's proxy
                    if (netType != null && netType.isWap()) {
                        InetSocketAddress socketAddress = new InetSocketAddress(netType.getProxy(), netType.getPort());
                        Proxy proxy = new Proxy(Proxy.Type.HTTP, socketAddress);
                        conn = (HttpURLConnection) url.openConnection(proxy);
                    } else {
                        conn = (HttpURLConnection) url.openConnection();
                    }

                    // A response other than OK sends no message, so the GifView never receives a
                    // stream.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        imageIS = conn.getInputStream();
                        if (imageIS != null) {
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

}
