/*
 * Static UI helpers for the app: bitmap composition and rotation, camera launch, a shared progress
 * dialog and toast, list height sizing, keyboard hiding, re-login navigation and adding a peer id
 * to an intent. The only shared state is two static fields. One ProgressDialog is reused across
 * show and dismiss calls and cleared by its own dismiss listener. One Toast is reused, with its
 * view replaced on every showToast call.
 */
package com.cyvolio.fastpass.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.fastpass.LoginActivity;
import com.cyvolio.fastpass.fb.host.HostInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilUI {
	/**
	 * Holds at most one dialog. It is reset to null by its dismiss listener, by
	 * dismissProgressDialog, or when its owner activity is finishing.
	 */
	private static ProgressDialog mProgressDialog;
	/**
	 * Created once from the application context and reused, so each new message replaces the
	 * current toast's view.
	 */
	private static Toast mToast;

	/**
	 * With a non-null album and bitmap, returns a new album-sized ARGB_8888 bitmap: the album is
	 * drawn first, with the bitmap scaled on top inside a 15 px margin. If the album is null, the
	 * bitmap is returned as given; if the bitmap is null, null is returned.
	 */
	public static Bitmap attachBmpToAlbum(Bitmap album, Bitmap bitmap) {
		if (album != null) {
			if (bitmap == null) {
				bitmap = null;
			} else {
				int albumWidth = album.getWidth();
				int albumHeight = album.getHeight();
				int bmpWidth = bitmap.getWidth();
				int bmpheight = bitmap.getHeight();
				
				int offsetWidth = 30;
				int offsetHeight = 30;
				Matrix matrix = new Matrix();
				// Width and height scale separately, so the aspect ratio is not kept: a 200x200
				// album with a 100x50 bitmap scales by 1.7 and 3.4 to 170x170, drawn at (15, 15).
				matrix.postScale((float) (albumWidth - offsetWidth) / bmpWidth,
						(float) (albumHeight - offsetHeight) / bmpheight);
				Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bmpWidth, bmpheight, matrix, true);
				
				bitmap = Bitmap.createBitmap(albumWidth, albumHeight,
						Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(album, 0, 0, null);
				canvas.drawBitmap(resizedBitmap, offsetWidth / 2, offsetHeight / 2, null);
				canvas.save(1 | 1 << 1 | 1 << 2 | 1 << 3 | 1 << 4);
				canvas.restore();
			}
		}
		return bitmap;
	}

	/**
	 * 启动系统相机
	 * 
	 * @param activity
	 *            调用方
	 * @param filepath
	 *            文件路径
	 * @param requestCode
	 *            requestCode
	 * @return 照片的文件路径
	 */
	public static String callCamera(Activity activity, String filepath,
			int requestCode) {
		// With no path given, one is built in the DCIM directory as IMG + yyyyMMddHHmmss + .jpg,
		// so two shots in the same second get the same name.
		if (filepath == null || filepath.length() == 0) {
			String format = "yyyyMMddHHmmss";
			String dir = Configs.getDir("/DCIM");
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Date date = new Date(System.currentTimeMillis());
			String name = sdf.format(date);
			filepath = dir + "/IMG" + name + ".jpg";
		}
		File path2 = new File(filepath);
		// create dir if not exist
		if (!path2.exists() || !path2.isFile()) {
			path2.getParentFile().mkdirs();
		}
		Intent imageCaptureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes to this file Uri; the returned path lets the caller find the photo
		// when the result for requestCode arrives.
		imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(path2));
		activity.startActivityForResult(imageCaptureIntent, requestCode);
		return filepath;
	}

	/**
	 * 
	 * @param bottomBitmap
	 *            下面的
	 * @param overBitmap
	 *            在上面的合成
	 * @return
	 */
	public static Bitmap createAlbumPic(Bitmap bottomBitmap,
			Bitmap overBitmap) {
		// Works like attachBmpToAlbum but with a 1 px margin and the opposite draw order. The
		// scaled overBitmap goes down first and bottomBitmap on top, so the overlay shows only
		// where bottomBitmap is transparent. For example, a 100x100 bottom scales the overlay to
		// 98x98 at (1, 1).
		if (bottomBitmap != null) {
			if (overBitmap == null) {
				overBitmap = null;
			} else {
				int bottomBitmapWidth = bottomBitmap.getWidth();
				int bottomBitmapHeight = bottomBitmap.getHeight();
				int overBitmapWidth = overBitmap.getWidth();
				int overBitmapHeight = overBitmap.getHeight();

				int space = 2;// 空余出几个像素

				Matrix matrix = new Matrix();
				matrix.postScale((float) (bottomBitmapWidth - space)
						/ overBitmapWidth, (float) (bottomBitmapHeight - space)
						/ overBitmapHeight);
				Bitmap resizedBitmap = Bitmap.createBitmap(overBitmap, 0, 0,
						overBitmapWidth, overBitmapHeight, matrix, true);

				overBitmap = Bitmap.createBitmap(bottomBitmapWidth,
						bottomBitmapHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(overBitmap);
				canvas.drawBitmap(resizedBitmap, 1, 1, null);
				canvas.drawBitmap(bottomBitmap, 0, 0, null);
				canvas.save(1 | 1 << 1 | 1 << 2 | 1 << 3 | 1 << 4);
				canvas.restore();
			}
		}
		return overBitmap;
	}

	/**
	 * Dismisses only a dialog that is showing; the dismiss listener also clears the field.
	 */
	public static void dismissProgressDialog() {
		if (mProgressDialog != null) {
			try {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes the whole file and rotates it by orientation degrees with filtering; the result
	 * takes the rotated bounds. A null path or an undecodable file returns null.
	 */
	public static Bitmap getRotateBitmap(String filepath,float orientation) {
		Bitmap m = null;
		if (filepath == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(filepath);
		if (bitmap == null) {
			return m;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);
		m = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		return m;
	}

	public static void hiddenInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * desc：intent携带hostinfo
	 * 
	 * @param intent
	 * @param curHostInfo
	 * @return
	 */
	public static Intent intentSetHostInfo(Intent intent, HostInfo curHostInfo) {
		// Prefers the peer id and falls back to the Bluetooth-derived id when canBTLink is true;
		// otherwise the intent is returned unchanged. curHostInfo must be non-null.
		if (curHostInfo.getPeerId() != null) {
			intent.putExtra("peerid", curHostInfo.getPeerId());
		} else if (curHostInfo.canBTLink()) {
			intent.putExtra("peerid", curHostInfo.getPeerIdOfBtMac());
		}
		return intent;
	}

	public static void reLogin(Context context) {
		// 重新登录
		final int intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP;
		Intent intent = new Intent();
		intent.addFlags(intentFlags);
		intent.putExtra("authrized_fail", true);
		intent.setClass(context, LoginActivity.class);
		context.startActivity(intent);
	}

	/**
	 * 动态设置ListView的高度
	 * 
	 * @param listView
	 */
	public static int setListViewHeightBasedOnChildren(ListView listView) {
		// Measures only the first item and assumes every row has that height: 5 rows of 48 px with
		// a 2 px divider give 5 × 48 + 4 × 2 = 248. A null adapter leaves the layout untouched and
		// returns 0; an empty adapter sets the height to 0.
		if (listView == null) {
			return 0;
		}
		int height = 0;
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			int count = listAdapter.getCount();
			if (count > 0) {
				View listItem = listAdapter.getView(0, null, listView);
				// A MeasureSpec of 0 is UNSPECIFIED, so the row reports its natural height without
				// a parent limit.
				listItem.measure(0, 0);
				height = listItem.getMeasuredHeight() * count
						+ (listView.getDividerHeight() * (count - 1));
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = height;
			listView.setLayoutParams(params);
		}
		return height;
	}

	public static void showProgressDialog(Context context, String title,
			String message, boolean cancelable) {
		try {
			// A dialog whose owner activity is finishing is dropped and rebuilt for the new
			// context. A live dialog is reused as it is, so the new title, message and cancelable
			// flag are not applied to it.
			if (mProgressDialog != null && mProgressDialog.getOwnerActivity() != null
					&& mProgressDialog.getOwnerActivity().isFinishing()) {
				mProgressDialog = null;
			}
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(context);
				// The owner is set only for Activity contexts; without one, the finishing check
				// above cannot drop the dialog.
				if (context instanceof Activity) {
					mProgressDialog.setOwnerActivity((Activity) context);
				}
				mProgressDialog.setTitle(title);
				mProgressDialog.setMessage(message);
				mProgressDialog.setCancelable(cancelable);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.getWindow().setBackgroundDrawableResource(
						android.R.color.transparent);
				mProgressDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface arg0) {
								// 对话框消失后清空引用
								mProgressDialog = null;
							}
						});
			}
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		} catch (Exception e) {
			// Any failure while building or showing the dialog is printed and swallowed, and the
			// caller gets no signal.
			e.printStackTrace();
		}

	}

	/**
	 * Resolves the string resource, then uses the String overload with the application context.
	 */
	public static void showToast(Context context, int resId, int duration) {
		String message = context.getText(resId).toString();
		showToast(context.getApplicationContext(), message, duration);
	}

	/**
	 * Builds a new TextView each time: centred text with padding, a black rounded background at
	 * alpha 200 of 255, and 14 sp text, set as the shared toast's view.
	 */
	public static void showToast(Context context, String message, int duration) {
		if (mToast == null) {
			mToast = new Toast(context.getApplicationContext());
		}
		TextView tv = new TextView(context.getApplicationContext());
		ViewGroup.LayoutParams pm = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(pm);
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv.setPadding(10, 3, 10, 3);
		ShapeDrawable cur = new ShapeDrawable(
				new RoundRectShape(new float[] { 8, 8, 8, 8, 8, 8, 8, 8 },
						null, null));
		cur.getPaint().setColor(Color.BLACK);
		cur.setAlpha(200);
		tv.setBackgroundDrawable(cur);
		tv.setTextSize(14);
		tv.setText(message);
		mToast.setView(tv);
		mToast.setDuration(duration);
		mToast.show();
	}
}
