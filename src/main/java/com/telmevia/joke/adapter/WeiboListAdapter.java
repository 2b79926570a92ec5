/*
 * Binds a list of Weibo posts to the rows of a ListView. Each row is inflated once, and its child
 * views are cached in a ViewCache stored as the row's tag, then refilled when the row is reused.
 * Avatar and thumbnail images are requested from AsyncImageLoader, which either returns an image
 * at once or later calls back. The callback looks the target view up by its URL tag rather than
 * holding a reference to the row, so a row recycled to another URL no longer matches. Short links
 * in the text are coloured, and each row's share button opens a chooser with the post text.
 */
package com.telmevia.joke.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmevia.joke.activity.R;
import com.telmevia.joke.model.Weibo;
import com.telmevia.joke.utils.AsyncImageLoader;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeiboListAdapter extends ArrayAdapter<Weibo> {
	/**
	 * Searched by tag when an image finishes loading, so rows that scrolled away are simply not
	 * found.
	 */
	private ListView weiboListView;
	private LayoutInflater layoutInflater;
	private AsyncImageLoader imageLoader;
	/**
	 * The same list is handed to the superclass; getCount and getItem read it directly, so changes
	 * to the list show through both.
	 */
	private List<Weibo> weibos;
	private Context context;
	/**
	 * Title shown on the share chooser.
	 */
	private CharSequence title;
	
	public WeiboListAdapter(Context context, List<Weibo> weibos,
			ListView weiboListView, CharSequence title) {
		// Resource id 0 is passed because getView inflates its own row layout.
		super(context, 0, weibos);
		this.weiboListView = weiboListView;
		this.imageLoader = new AsyncImageLoader(context);
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.weibos = weibos;
		this.context = context;
		this.title = title;
	}

	public int getCount() {
		return weibos.size();
	}

	public Weibo getItem(int position) {
		return weibos.get(position);
	}

	/**
	 * The position is used as the id, so ids shift whenever the list changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewCache viewCache;
		if (view == null) {
			// A new row is built only when there is no recycled view, and its ViewCache is stored
			// as the tag so later reuse skips the view lookups.
			view = layoutInflater.inflate(R.layout.joke_list_item, null);
			viewCache = new ViewCache(view);
			// 绑定对象
			view.setTag(viewCache);
		} else {
			// 获取绑定对象
			viewCache = (ViewCache) view.getTag();
		}
		
		// Final so that the share listener below can read this row's post.
		final Weibo weibo = weibos.get(position);
		
		viewCache.getScreenName().setText(weibo.getUser().getScreen_name());
		viewCache.getText().setText(getTheSpannableString(weibo.getText()));
		
		String profileImageUrl = weibo.getUser().getProfile_image_url();
		// Null, empty and whitespace-only URLs skip loading and fall through to the default
		// avatar.
		if(profileImageUrl != null && !"".equals(profileImageUrl.trim())) {
			ImageView profileImage = viewCache.getProfileImage();
			// The tag must be set before the load so the callback's findViewWithTag can locate
			// this view.
			profileImage.setTag(profileImageUrl);
			
			Drawable ret = imageLoader.loadDrawable(profileImageUrl,
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageView = (ImageView) weiboListView
									.findViewWithTag(imageUrl);
							if (imageView != null) {
								imageView.setImageDrawable(imageDrawable);
							}
						}
					});
			// A null return means the image is not available yet, so the default avatar is shown
			// until the callback replaces it.
			if (ret == null) {
				profileImage.setImageResource(R.drawable.profile_image_default);
			} else {
				profileImage.setImageDrawable(ret);
			}
			
			profileImage.setVisibility(View.VISIBLE);
		} else {
			// Clearing the tag stops a pending callback for this row's earlier URL from finding
			// the recycled view.
			viewCache.getProfileImage().setTag(null);
			viewCache.getProfileImage().setImageResource(R.drawable.profile_image_default);
		}
		
		// 图片
		ImageView thumbnailPic = viewCache.getThumbnailPic();
		// Reset first, because a recycled row may still show the previous post's picture; alpha
		// 150 dims the placeholder.
		thumbnailPic.setImageResource(R.drawable.image_small_default);
		thumbnailPic.setAlpha(150);
		
		final String thumbnailPicUrl = weibo.getThumbnail_pic();
		if (thumbnailPicUrl != null && !"".equals(thumbnailPicUrl.trim())) {
			thumbnailPic.setTag(thumbnailPicUrl);

			Drawable ret = imageLoader.loadDrawable(thumbnailPicUrl,
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView imageView = (ImageView) weiboListView
									.findViewWithTag(imageUrl);
							if (imageView != null) {
								imageView.setImageDrawable(imageDrawable);
								// The dimmed placeholder alpha is restored to fully opaque once
								// the real image arrives.
								imageView.setAlpha(255);
							}
						}
					});
			if (ret != null) {
				thumbnailPic.setImageDrawable(ret);
				thumbnailPic.setAlpha(255);
			} else {
				thumbnailPic.setImageResource(R.drawable.image_small_default);
				thumbnailPic.setAlpha(150);
			}
			
			thumbnailPic.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so a post without a picture takes no space for it.
			thumbnailPic.setVisibility(View.GONE);
		}
		
		// 动态gif
		ImageView gif = viewCache.getGif();
		// The GIF badge depends only on the URL ending with ".gif", which is case-sensitive; an
		// empty URL never matches.
		if(null != thumbnailPicUrl && thumbnailPicUrl.endsWith(".gif")) {
			gif.setVisibility(View.VISIBLE);
		} else {
			gif.setVisibility(View.GONE);
		}
		
		// ListView中分享按钮
		ImageButton listShareBtn = viewCache.getListShareBtn();
		// The listener is replaced on every bind, so a recycled button always shares the post now
		// in its row.
		listShareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_SUBJECT, "冷笑话大全");
		        // Concatenation turns null text into the word "null".
		        intent.putExtra(Intent.EXTRA_TEXT, weibo.getText()
		        		+ "。转自#我们爱讲冷笑话#。"
		        		+ "示例网出品 jokesite.example "
		        		+ "http://www.jokesite.example/software/weibo.html");
		        context.startActivity(Intent.createChooser(intent, title));
			}
		});
		
		return view;
	}

	/**
	 * 超链接处理
	 */
	private SpannableString getTheSpannableString(String text) {
		SpannableString spannableString = new SpannableString(text);
		Pattern pattern = Pattern
				.compile("http://t.cn/([(A-Z)(a-z)(0-9)%&=]+)");
		Matcher matcher = pattern.matcher(spannableString);
		while (matcher.find()) {
			int begin = matcher.start();
			int end = matcher.end();
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(
					38, 118, 199));
			// EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of the link uncoloured.
			spannableString.setSpan(colorSpan, begin, end,
					SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spannableString;
	}

	/**
	 * Looks each child view up with findViewById on first use only, then keeps it for every later
	 * bind of the same row.
	 */
	private class ViewCache {
		private View baseView;
		private TextView screenName;
		private ImageView profileImage;
		private TextView text;
		private ImageView gif;
		private ImageView thumbnailPic;
		private ImageButton listShareBtn;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public TextView getScreenName() {
			if (screenName == null) {
				screenName = (TextView) baseView.findViewById(R.id.screen_name);
			}
			return screenName;
		}

		public ImageView getProfileImage() {
			if (profileImage == null) {
				profileImage = (ImageView) baseView
						.findViewById(R.id.profile_image);
			}
			return profileImage;
		}
		
		public ImageView getGif() {
			if (gif == null) {
				gif = (ImageView) baseView.findViewById(R.id.gif);
			}
			return gif;
		}
		
		public TextView getText() {
			if (text == null) {
				text = (TextView) baseView.findViewById(R.id.text);
			}
			return text;
		}

		public ImageView getThumbnailPic() {
			if (thumbnailPic == null) {
				thumbnailPic = (ImageView) baseView
						.findViewById(R.id.thumbnail_pic);
			}
			return thumbnailPic;
		}
		
		public ImageButton getListShareBtn() {
			if(listShareBtn == null) {
				listShareBtn = (ImageButton) baseView.findViewById(R.id.listShareBtn);
			}
			return listShareBtn;
		}
	}
}
