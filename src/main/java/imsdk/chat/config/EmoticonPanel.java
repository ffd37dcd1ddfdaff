/*
 * Shows the emoticons as pages of 21 buttons in a ViewPager, with one dot per page marking the
 * selected page. The face key and file maps come from FaceManager, from an earlier panel's static
 * copy, or from parsing face.xml, and are checked against the files in the face directory. If the
 * data is missing or does not match, a reload through FaceManager is started and attachPager
 * retries later. Pages are built lazily and cached, their bitmaps are decoded into
 * FaceManager.bitmapCache, and a click posts message 5 carrying the face key to the supplied
 * handler.
 */
package imsdk.chat.config;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import imsdk.chat.util.FaceManager;
import imsdk.chat.util.ResourceUtil;
import imsdk.chat.util.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EmoticonPanel implements View.OnClickListener {

	public EmoticonPanel(Activity activity, ViewPager vp_emotion,
			View ll_emotion_dotContainer, Handler handler) {
		activityRef = new WeakReference<Activity>(activity);
		pager = vp_emotion;
		dotContainer = (LinearLayout) ll_emotion_dotContainer;
		pageCache = new SparseArray<Page>();
		adapter = new EmoticonAdapter();
		changeListener = new PageChangeListener();
		this.handler = handler;

		// When the data is not ready, dots stays null, and attachPager retries the load before it
		// shows anything.
		if (loadEmoticonData())
			initDots();
	}

	/**
	 * Tries three sources in order: FaceManager's loaded maps, then maps already held in the
	 * static fields, then face.xml on disk. Returns true only when the maps are usable.
	 */
	private boolean loadEmoticonData() {
		if (FaceManager.isLoaded()) {
			faceFiles = FaceManager.getFaceFiles();
			faceKeys = FaceManager.getFaceKeys();

			if (!areFaceFilesValid()) {

				// The directory does not match the maps, so the gifLoaded preference is reset to
				// false before FaceManager.loadFaces is asked to load the faces again.
				activityRef.get().getSharedPreferences("gifLoaded", 0)
						.edit()
						.putBoolean("gifLoaded", false)
						.commit();


				FaceManager.loadFaces(activityRef.get());

				Log.i("imsdk", "===retry loading emoji");
				return false;
			}

			return true;
		}

		// The static maps survive from an earlier panel and are reused here without checking them
		// against the directory again.
		if (faceFiles != null && faceFiles.size() > 0) {
			return true;
		}


		File face = new File(StoragePaths.getFaceDir(), "face.xml");
		if (!face.exists()) {

			activityRef.get().getSharedPreferences("gifLoaded", 0)
					.edit().putBoolean("gifLoaded", false).commit();

			FaceManager.loadFaces(activityRef.get());

			Log.i("imsdk", "===begin loading emoji");
			return false;
		}
		FileInputStream in = null;
		boolean isOk = false;
		try {
			in = new FileInputStream(face);
			// After a successful parse the maps are read back from FaceManager and checked against
			// the directory like the first branch.
			isOk = FaceManager.parseFaceXml(in);
			if (!isOk) {
				// a face.xml that cannot be parsed is not loaded
				isOk = false;
			} else {

				faceFiles = FaceManager.getFaceFiles();
				faceKeys = FaceManager.getFaceKeys();

				if (!areFaceFilesValid()) {

					activityRef.get().getSharedPreferences("gifLoaded", 0)
							.edit().putBoolean("gifLoaded", false).commit();


					FaceManager.loadFaces(activityRef.get());

					isOk = false;

					Log.i("imsdk", "===retry loading emoji");
				} else
					isOk = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			isOk = false;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return isOk;
	}

	/**
	 * Passes when every file in the face directory other than face.xml is named by some value in
	 * faceFiles. Extra files fail, but expected files that are absent are not detected. With
	 * values {a.gif, b.gif}, a directory of {face.xml, a.gif} passes and one holding c.gif fails.
	 */
	private static boolean areFaceFilesValid() {
		File facePath = new File(StoragePaths.getFaceDir());
		if (!(facePath.exists()) || !facePath.isDirectory() || faceFiles == null
				|| faceFiles.size() == 0)
			return false;
		File files[] = facePath.listFiles();
		if (files == null || files.length == 0)
			return false;

		List<String> expectedFiles = new ArrayList<String>();
		for (Map.Entry<String, String> entry : faceFiles.entrySet()) {
			String value = entry.getValue();
			expectedFiles.add(value);
		}

		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			String name = file.getName();
			if (!name.equals("face.xml")) {
				if (!expectedFiles.contains(name))
					return false;
			}
		}

		return true;
	}

	private void initDots() {
		dots = new ArrayList<ImageView>();
		// One dot per page of 21, rounded up: 50 faces give ceil(2.38) = 3 dots.
		int pageCount = (int) Math.ceil((float) faceFiles.size() / 21f);
		for (int i = 0; i < pageCount; i++) {
			ImageView dot = new ImageView(activityRef.get());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.leftMargin = 5;
			dot.setLayoutParams(lp);

			dots.add(dot);
		}
	}

	/**
	 * The attached flag keeps repeat calls from adding the same dots to the container a second
	 * time. After detachPager the dots can be added again.
	 */
	public final void attachPager() {
		if (dots == null && loadEmoticonData())
			initDots();
		if (faceFiles == null || faceFiles.size() == 0 || faceKeys == null
				|| faceKeys.size() == 0 || dots == null)
			return;
		if (attached)
			return;

		pager.setAdapter(adapter);

		for (ImageView dot : dots) {
			dot.setImageResource(ResourceUtil.getResourceId(activityRef.get(),
					"drawable", "im_dot_unselect"));
			dotContainer.addView(dot);
		}
		pager.setOnPageChangeListener(changeListener);

		// currentIndex restores the page that was selected before the last detach, once all dots
		// have been set to unselected.
		ImageView selectedDot = dots.get(currentIndex);
		selectedDot.setImageResource(ResourceUtil.getResourceId(activityRef.get(),
				"drawable", "im_dot_select"));
		pager.setCurrentItem(currentIndex);

		attached = true;
	}

	/**
	 * pageCache is not cleared, so pages built earlier are reused on the next attach.
	 */
	public final void detachPager() {
		pager.setAdapter(null);
		pager.removeAllViews();
		dotContainer.removeAllViews();
		pager.setOnPageChangeListener(null);
		attached = false;
	}

	/**
	 * Inflates one page and binds views emo_1 to emo_21 by resource name. Each button is tagged
	 * with its global face index, so on page 2 the button emo_5 gets tag "46" (2*21+4).
	 */
	private Page createPage(int pageNum) {
		Page page = new Page();
		int pageStartID = pageNum * 21;
		LayoutInflater layoutInflater = LayoutInflater.from(activityRef.get());
		View view = layoutInflater.inflate(
				ResourceUtil.getResourceId(activityRef.get(), "layout",
						"im_emotion_pager_classical_item"), null);
		page.view = view;
		page.buttons = new ArrayList<ImageButton>();
		for (int i = 0; i < 21; i++) {

			int id = activityRef.get().getResources().getIdentifier(
					"emo_" + (i + 1), "id", activityRef.get().getPackageName());
			ImageButton button = ((ImageButton) view.findViewById(id));
			button.setOnClickListener(this);
			button.setTag(String.valueOf(pageStartID + i));
			page.buttons.add(button);
		}

		return page;
	}

	/**
	 * With 61 or more cached bitmaps, buttons are filled only from the cache. Otherwise each
	 * missing face is decoded from its file and then added to the shared cache.
	 */
	private synchronized void loadBitmaps(int fileStartIndex,
			int fileEndIndex, Page page) {
		if (FaceManager.bitmapCache.size() >= 61) {
			if (page != null)
				for (int i = fileStartIndex; i < fileEndIndex; i++) {
					ImageButton button = page.buttons
							.get(i - fileStartIndex);
					String fileName = faceFiles.get(faceKeys.get(Integer
							.valueOf(i)));
					button.setImageBitmap(FaceManager.bitmapCache.get(fileName));
				}

			return;
		}

		for (int i = fileStartIndex; i < fileEndIndex; i++) {
			// faceKeys maps a position to a key, and faceFiles maps that key to a file name in the
			// face directory.
			String key = faceKeys.get(i);
			String fileName = faceFiles.get(key);
			Bitmap image = FaceManager.bitmapCache.get(fileName);
			if (image != null) {
				if (page != null) {
					ImageButton button = page.buttons
							.get(i - fileStartIndex);
					button.setImageBitmap(image);
				}
			} else {
				FileInputStream in = null;
				try {
					in = new FileInputStream(new File(StoragePaths.getFaceDir(),
							fileName));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				GifDecoder gd = new GifDecoder();
				gd.setFirstFrameOnly(true);
				// A read result of 0 is taken as success. Any other result falls back to
				// FaceManager.decodeBitmap, whose exceptions are dropped and leave the button
				// unchanged.
				if (gd.read(in) == 0) {
					Bitmap bitmap = gd.getBitmap();
					if (page != null) {
						ImageButton button = page.buttons
								.get(i - fileStartIndex);
						button.setImageBitmap(bitmap);
					}

					// A faceHeight of 0 means no size is recorded yet, so the first decoded face
					// sets the size for all.
					if (FaceManager.faceHeight == 0) {
						FaceManager.faceHeight = bitmap.getHeight();
						FaceManager.faceWidth = bitmap.getWidth();
					}

					FaceManager.bitmapCache.put(fileName, bitmap);
				} else {
					try {
						Bitmap bitmap = FaceManager.decodeBitmap(fileName);
						if (page != null) {
							ImageButton button = page.buttons
									.get(i - fileStartIndex);
							button.setImageBitmap(bitmap);
						}
						FaceManager.bitmapCache.put(fileName, bitmap);
					} catch (Exception e) {
					}
				}
			}
		}

	}

	/**
	 * Static, so they are shared by every panel and outlive a single instance.
	 */
	private static LinkedHashMap<Integer, String> faceKeys;
	private static LinkedHashMap<String, String> faceFiles;

	private WeakReference<Activity> activityRef;
	private EmoticonAdapter adapter;
	private ViewPager pager;
	private PageChangeListener changeListener;
	private SparseArray<Page> pageCache;
	private LinearLayout dotContainer;
	private ArrayList<ImageView> dots;
	/**
	 * Index of the selected page, updated by onPageSelected and restored by attachPager.
	 */
	private int currentIndex = 0;
	private boolean attached = false;
	private Handler handler;

	/**
	 * One inflated page view and its 21 buttons in emo_1..emo_21 order, matching the offsets used
	 * in loadBitmaps.
	 */
	final class Page {

		View view;
		ArrayList<ImageButton> buttons;

		private Page() {
		}
	}

	public final class PageChangeListener implements ViewPager.OnPageChangeListener {

		public final void onPageScrollStateChanged(int state) {
		}

		public final void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		/**
		 * Only the dots at the two neighbouring positions are switched back to unselected.
		 */
		public final void onPageSelected(int position) {
			if (position < 0 || position > dots.size() - 1)
				return;
			currentIndex = position;

			ImageView lastDot = null;
			ImageView currentDot = dots.get(position);
			ImageView nextDot = null;

			if (position > 0) {
				lastDot = dots.get(position - 1);
			}

			if (position < dots.size() - 1) {
				nextDot = dots.get(position + 1);
			}

			currentDot.setImageResource(ResourceUtil.getResourceId(
					activityRef.get(), "drawable", "im_dot_select"));
			if (lastDot != null)
				lastDot.setImageResource(ResourceUtil.getResourceId(
						activityRef.get(), "drawable", "im_dot_unselect"));
			if (nextDot != null)
				nextDot.setImageResource(ResourceUtil.getResourceId(
						activityRef.get(), "drawable", "im_dot_unselect"));
		}

		public PageChangeListener() {

		}
	}

	final class EmoticonAdapter extends PagerAdapter {

		/**
		 * Same rounding-up as initDots: 42 faces give 2 pages and 43 give 3.
		 */
		public final int getCount() {
			return faceFiles.size() % 21 <= 0 ? faceFiles.size() / 21
					: (faceFiles.size() / 21) + 1;
		}

		public final void destroyItem(View container, int position,
				Object object) {
			// The page stays in pageCache after its view is removed, so instantiateItem reuses it
			// without inflating it again.
			Page page = pageCache.get(position);

			if (page != null)
				((ViewPager) container).removeView(page.view);
		}

		public final boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity comparison matches the
			// page.
			return view == object;
		}

		public final Object instantiateItem(View container, int position) {
			Page page = pageCache.get(position);
			if (page == null) {
				page = createPage(position);
				pageCache.put(position, page);
			}
			// The end index is clamped to the face count, so with 50 faces page 2 covers indices
			// 42 to 49 and its last 13 buttons get no image.
			int fileStartIndex = position * 21;
			if (FaceManager.bitmapCache.size() < 61) {
				int fileEndIndex = Math.min((position + 1) * 21, faceFiles.size());
				loadBitmaps(fileStartIndex, fileEndIndex, page);
			} else {


				for (int i = fileStartIndex; i < faceFiles.size()
						&& i < (position + 1) * 21; i++) {
					ImageButton button = page.buttons
							.get(i - fileStartIndex);
					String fileName = faceFiles.get(faceKeys.get(i));
					Bitmap image = FaceManager.bitmapCache.get(fileName);
					button.setImageBitmap(image);
				}

			}

			((ViewPager) container).addView(page.view);
			return page.view;
		}

		private EmoticonAdapter() {

		}
	}

	@Override
	public final void onClick(View view) {
		// Buttons on the last page past the final face still carry a tag. Indices at or beyond
		// faceKeys.size() are ignored, and a tag that cannot be parsed is dropped by the empty
		// catch.
		String index = (String) view.getTag();
		if (index == null)
			return;
		try {
			int iIndex = Integer.parseInt(index);
			if (iIndex >= faceKeys.size())
				return;
			Message msg = handler.obtainMessage(5,
					faceKeys.get(Integer.valueOf(iIndex)));
			msg.sendToTarget();
		} catch (Exception e) {
		}
	}

}
