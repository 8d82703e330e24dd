/*
 * Takes a photo with the camera or picks one from the gallery, then crops it to a fixed target
 * size. startCapture or startPick sets the mode and opens the page. onCreate reserves a
 * timestamped JPEG path in the image cache and launches the camera or the picker. The returned
 * image is decoded on a background thread and shown with a crop frame; on save, SaveCropThread
 * crops, scales and writes it to that path. Each outcome reaches handleMessage as 240 (failure),
 * 241 (saved) or 242 (decoded), and onFinish reports resultCode and the path to resultCallback.
 */
package cn.milalia.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import cn.milalia.MilaLiaActivity;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.MessageDispatcher;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.components.ProgressDialogs;
import cn.milalia.gui.components.ScaledImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 头像截取页
 */
public class PhotoCropActivity extends MilaLiaActivity implements Handler.Callback, View.OnClickListener, Runnable {
	
	// 图片显示
	private ScaledImageView photoView;
	private View cropView;
	private View saveButton;
	private View closeButton;
	private View rotateButton;
	/**
	 * Crop frame in the parent layout's coordinates. layoutCropView computes it and
	 * saveCroppedImage passes it to photoView.cropBitmap.
	 */
	private Rect cropRect;
	
	private Bitmap sourceBitmap;
	
	// 待裁剪图片路径
	private String sourcePath;
	// 模式：1，拍照；2，图库
	private int mode;
	private String outputPath;
	private Handler.Callback resultCallback;
	/**
	 * 处理结果：0，失败或取消；1，成功
	 */
	private int resultCode;
	
	// 目标图片尺寸
	private int targetWidth;
	private int targetHeight;
	
	/**
	 * Must be called with positive sizes before an image loads: layoutCropView divides by them and
	 * saveCroppedImage scales to them.
	 */
	public void setTargetSize(int width, int height) {
		targetWidth = width;
		targetHeight = height;
	}
	
	/**
	 * 打开页面
	 * 
	 * @param context
	 */
	public void startCapture(Context context) {
		mode = 1;
		show(context, null);
	}
	
	public void setResultCallback(Handler.Callback callback) {
		this.resultCallback = callback;
	}
	
	public void startPick(Context context) {
		mode = 2;
		show(context, null);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Every message first ends any pending progress dialog.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		
		switch (msg.what) {
		case 240:
			// 失败
			resultCode = 0;
			finish();
			break;
		
		case 241:
			// 成功
			resultCode = 1;
			finish();
			break;
			
		// The bitmap is shown only after the crop frame has been sized.
		case 242:
			layoutCropView();
			photoView.setBitmap(sourceBitmap);
			break;
		default:
			break;
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The resultCode parameter is the picker's answer and shadows the field. A failure reaches
		// the field only through message 240 in handleMessage.
		if (requestCode == 1) {
			// 拍摄
			if (resultCode == Activity.RESULT_OK) {
				loadFromIntent(data);
			} else {
				MessageDispatcher.sendEmptyMessage(240, this);
			}
		} else if (requestCode == 2) {
			// 图库
			if (resultCode == Activity.RESULT_OK) {
				loadFromPickedIntent(data);
			} else {
				MessageDispatcher.sendEmptyMessage(240, this);
			}
		} else {
			MessageDispatcher.sendEmptyMessage(240, this);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Views are compared by id. They are bound in loadImage, so these clicks only happen after
		// an image has been loaded.
		if (v.getId() == saveButton.getId()) {
			// 保存裁剪
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// Saving runs on a separate thread, and SaveCropThread answers with 241 or 240.
			loadingDialog = ProgressDialogs.createDialog(activity);
			loadingDialog.show();
			new SaveCropThread(this).start();
		} else if (v.getId() == closeButton.getId()) {
			resultCode = 0;
			finish();
		} else if (v.getId() == rotateButton.getId()) {
			photoView.rotate();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		outputPath = ResourceUtil.getCachePath(activity, "images");
		// The timestamp gives each session its own file name, and the camera is told to write
		// straight to this path.
		outputPath += System.currentTimeMillis() + ".jpg";
		if (mode == 1) {
			// 拍照
			Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputPath)));
			intentCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(intentCamera, 1);
		} else if (mode == 2) {
			// 图库
			Intent intentPicked = new Intent(Intent.ACTION_GET_CONTENT);
			intentPicked.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intentPicked.setType("image/*");
			startActivityForResult(intentPicked, 2);
		}
	}
	
	@Override
	public boolean onFinish() {
		// Sent on every finish, whether it succeeded or not. The receiver must check arg1 (1
		// saved, 0 failed or cancelled) before using the path in obj.
		Message msg = new Message();
		msg.arg1 = resultCode;
		msg.obj = outputPath;
		MessageDispatcher.sendMessage(msg, resultCallback);
		return super.onFinish();
	}
	
	private Dialog loadingDialog;
	
	/**
	 * 加载图片
	 * 
	 * @param intent
	 */
	private void loadFromIntent(Intent intent) {
		// A file already at outputPath, written by the camera, takes precedence over any uri in
		// the result.
		if (outputPath != null && new File(outputPath).exists()) {
			loadImage(outputPath);
			return;
		}
		
		if (intent == null || intent.getData() == null) {
			// With neither a file nor a uri there is nothing to crop: 240 reports the failure.
			MessageDispatcher.sendEmptyMessage(240, this);
			return;
		}
		
		String imagePath = ResourceUtil.getPathFromUri(activity, intent.getData());
		if (imagePath == null) {
			MessageDispatcher.sendEmptyMessage(240, this);
		} else {
			loadImage(imagePath);
		}
	}
	
	private void loadImage(String photoPath) {
		// Binds the crop screen, shows progress, then decodes sourcePath in this object's run
		// method on a new thread.
		setContentViewLayoutResName("srec_tab_photo_crop");
		photoView = (ScaledImageView) findViewByResName("ivPhoto");
		cropView = findViewByResName("vCrop");
		saveButton = findViewByResName("flSave");
		saveButton.setOnClickListener(this);
		closeButton = findViewByResName("ivClose");
		closeButton.setOnClickListener(this);
		rotateButton = findViewByResName("ivRotate");
		rotateButton.setOnClickListener(this);
		
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = ProgressDialogs.createDialog(activity);
		loadingDialog.show();
		
		sourcePath = photoPath;
		new Thread(this).start();
	}
	
	private void layoutCropView() {
		// Sizes the frame to the largest box of the target aspect ratio that fits the parent less
		// 20 pixels on each side, then centres it. Example: a 200x200 target and a 720x1000 parent
		// give a 680x960 maximum. 200*680 > 200*960 is false, so the frame is 680x680, with left
		// 20 and top (960-680)/2+20 = 160, giving Rect(20,160,700,840).
		int padding = 20;
		View photoLayout = (View) photoView.getParent();
		photoLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int[] screen = {photoLayout.getRight(), photoLayout.getBottom()};
		int maxWidth = screen[0] - padding * 2;
		int maxHeight = screen[1] - padding * 2;
		LinearLayout.LayoutParams cropLp = (LinearLayout.LayoutParams) cropView.getLayoutParams();
		if (targetHeight * maxWidth > targetWidth * maxHeight) {
			cropLp.width = targetWidth * maxHeight / targetHeight;
			cropLp.height = maxHeight;
		} else {
			cropLp.width = maxWidth;
			cropLp.height = targetHeight * maxWidth / targetWidth;
		}
		cropView.setLayoutParams(cropLp);
		
		int left = (maxWidth - cropLp.width) / 2 + padding;
		int top = (maxHeight - cropLp.height) / 2 + padding;
		int right = left + cropLp.width;
		int bottom = top + cropLp.height;
		cropRect = new Rect(left, top, right, bottom);
	}

	/**
	 * 从图库加载图片
	 * 
	 * @param data
	 */
	private void loadFromPickedIntent(Intent data) {
		if (data == null) {
			MessageDispatcher.sendEmptyMessage(240, this);
			return;
		}
		
		String photoPath = ResourceUtil.getPathFromUri(activity, data.getData());
		if (photoPath == null || photoPath.length() <= 0 || !new File(photoPath).exists()) {
			MessageDispatcher.sendEmptyMessage(240, this);
		} else {
			loadImage(photoPath);
		}
	}
	
	@Override
	public void run() {
		if (!new File(sourcePath).exists()) {
			Message msg = new Message();
			msg.what = 240;
			MessageDispatcher.sendMessage(msg, this);
		} else {
			try {
				// 压缩过大的尺寸
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(sourcePath, opts);
				// Images are subsampled when their longer side exceeds 1280: factor is that side
				// over 1280, and inSampleSize rounds it to the nearest integer. Example: 4000x3000
				// gives factor 3.125 and inSampleSize (int)(3.625) = 3. Smaller images decode at
				// full size.
				int border = opts.outWidth > opts.outHeight ? opts.outWidth : opts.outHeight;
				double factor = border / 1280d;
				if (factor > 1) {
					// 压缩
					BitmapFactory.Options newOpts = new BitmapFactory.Options();
					newOpts.inSampleSize = (int) (factor + 0.5);
					sourceBitmap = BitmapFactory.decodeFile(sourcePath, newOpts);
				} else {
					sourceBitmap = BitmapFactory.decodeFile(sourcePath);
				}
				
				Message msg = new Message();
				// A null or recycled bitmap counts as a failed decode.
				if (sourceBitmap == null || sourceBitmap.isRecycled()) {
					msg.what = 240;
				} else {
					msg.what = 242;
				}
				MessageDispatcher.sendMessage(msg, this);
			} catch (Throwable t) {
				// Any throwable, including running out of memory, reports failure instead of
				// ending the thread with an exception.
				ErrorLogger.logError(t);
				Message msg = new Message();
				msg.what = 240;
				MessageDispatcher.sendMessage(msg, this);
			}
		}
	}
	
	/**
	 * 保存裁剪结果
	 * 
	 * @return 是否成功
	 */
	final boolean saveCroppedImage() {
		try {
			// Crops the displayed photo to cropRect, scales it to the target size and writes a
			// JPEG at quality 60 to outputPath, replacing any old file. Any throwable is logged
			// and yields false.
			Bitmap cropped = photoView.cropBitmap(cropRect);
			Bitmap scaled = Bitmap.createScaledBitmap(cropped, targetWidth, targetHeight, true);
			cropped.recycle();
			
			File file = new File(outputPath);
			File folder = file.getParentFile();
			if (!folder.exists()) {
				folder.mkdirs();
			}
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			try {
				scaled.compress(Bitmap.CompressFormat.JPEG, 60, bos);
				bos.flush();
			} finally {
				bos.close();
			}
			scaled.recycle();
			
			return true;
		} catch (Throwable t) {
			ErrorLogger.logError(t);
		}
		return false;
	}
}
