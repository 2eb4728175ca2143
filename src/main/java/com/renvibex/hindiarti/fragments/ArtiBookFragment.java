/*
 * Holds a god position, a mode string and optional custom text and font, and draws them through
 * show, the one place where views are touched. The setters only store values, while the update
 * methods store them and then call show. show returns early until onCreateView has found the
 * views, and also while no activity is attached. Picture mode decodes from god_images through the
 * optional shared LRU cache. Text mode uses the custom text, or else the god_arti entry in a font
 * chosen by the languagePref preference.
 */
package com.renvibex.hindiarti.fragments;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvibex.hindiarti.R;
import com.renvibex.hindiarti.helpers.BitmapResLoader;

/**
 * The book screen: the chosen god's picture (photo mode) or arti text (book mode). Details may
 * arrive before the view exists; the view shows what is stored when it is created.
 */
public class ArtiBookFragment extends Fragment {
	private static final String IS_PHOTO = "photo";
	private LruCache<String, Bitmap> mMemoryCache;
	private int position;
	private String[] titles;
	private String[] images;
	/**
	 * Any value other than "photo", compared ignoring case, selects text mode; the update methods
	 * store "book".
	 */
	private String isPhoto = IS_PHOTO;
	private String text;
	private Typeface font;
	private ImageView godImage;
	private View godTextScroll;
	private TextView godText;

	public LruCache<String, Bitmap> getMemoryCache() {
		return mMemoryCache;
	}

	public void setMemoryCache(LruCache<String, Bitmap> memoryCache) {
		mMemoryCache = memoryCache;
	}

	/**
	 * Also clears custom text, so text mode falls back to the god_arti entry; nothing is redrawn
	 * here.
	 */
	public void setDetails(int position, String[] titles, String[] images,
			String isPhoto) {
		this.position = position;
		this.titles = titles;
		this.images = images;
		this.isPhoto = isPhoto;
		text = null;
	}

	public void updateGodImage(int position) {
		this.position = position;
		isPhoto = IS_PHOTO;
		show();
	}

	public void updateGodText(int position) {
		this.position = position;
		isPhoto = "book";
		text = null;
		show();
	}

	public void updateGodText(String text) {
		updateGodText(text, null);
	}

	/**
	 * The text overrides god_arti until setDetails or updateGodText(int) clears it; position is
	 * left as it was.
	 */
	public void updateGodText(String text, Typeface font) {
		isPhoto = "book";
		this.text = text;
		this.font = font;
		show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_arti_book, container, false);
		godImage = (ImageView) view.findViewById(R.id.godImage);
		godTextScroll = view.findViewById(R.id.godTextScroll);
		godText = (TextView) view.findViewById(R.id.godText);
		show();
		return view;
	}

	private void show() {
		if (godImage == null || getActivity() == null) {
			return;
		}
		boolean photo = IS_PHOTO.equalsIgnoreCase(isPhoto);
		godImage.setVisibility(photo ? View.VISIBLE : View.GONE);
		godTextScroll.setVisibility(photo ? View.GONE : View.VISIBLE);
		if (photo) {
			godImage.setImageBitmap(godBitmap());
			if (titles != null) {
				// titles and the picture share one index, so titles needs more than position
				// entries.
				godImage.setContentDescription(titles[position]);
			}
		} else if (text != null) {
			godText.setText(text);
			godText.setTypeface(font);
		} else {
			// Hindi and Marathi text is set in the text_font asset, as MainActivity does.
			String language = PreferenceManager.getDefaultSharedPreferences(
					getActivity()).getString("languagePref", "hi");
			godText.setText(getResources().getStringArray(R.array.god_arti)[position]);
			godText.setTypeface(language.equalsIgnoreCase("hi") || language.equalsIgnoreCase("ma")
					? Typeface.createFromAsset(getActivity().getAssets(),
							getString(R.string.text_font)) : null);
		}
	}

	private Bitmap godBitmap() {
		// The key is the image name when images was given, or else the position as text, e.g. "2";
		// the bitmap itself always comes from god_images at position.
		String key = images != null ? images[position] : String.valueOf(position);
		Bitmap bitmap = mMemoryCache != null ? mMemoryCache.get(key) : null;
		if (bitmap == null) {
			TypedArray pictures = getResources().obtainTypedArray(R.array.god_images);
			// getResourceId gives -1 when the entry is not a resource; recycle must follow, since
			// obtainTypedArray hands out a reusable array.
			bitmap = new BitmapResLoader().decodeBitmapFromResource(
					Bitmap.Config.ARGB_8888, getResources(),
					pictures.getResourceId(position, -1), 400, 400);
			pictures.recycle();
			if (mMemoryCache != null) {
				mMemoryCache.put(key, bitmap);
			}
		}
		return bitmap;
	}
}
