/*
 * A video player overlay: it builds itself from the srec_videoplayer_controller layout and reports
 * user actions as empty or one-argument Messages passed to Handler.Callback objects through
 * MessageDispatcher. The caller registers a what-code and a callback for each action: back,
 * play/pause, fullscreen or window, quality and seek. The caller pushes state in with methods such
 * as setProgressAndDuration, selectQuality and setFullScreenState. A Handler bound to this view
 * posts what=1 three seconds after each unlocked interaction, and handleMessage then hides the
 * title bar, status bar and quality list. Once locked, only the close button still responds.
 */
package cn.milalia.gui.components;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.milalia.framework.utils.MessageDispatcher;
import cn.milalia.framework.utils.ResourceUtil;

/**
 * 视频播放控制器，包含标题栏、关闭按钮、画质选择和底部进度条。点关闭按钮会触发返回回调；
 * 进度条拖动的结果会使用拖动回调报告。
 */
public class SrecVideoController extends RelativeLayout implements Handler.Callback,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/** 关闭按钮 */
	private ImageView closeIcon;

	/** 视频标题 */
	private TextView titleText;

	/** 返回回调的message的what值 */
	private int backCode;

	/** 隐藏控制器倒计时处理器 */
	private Handler handler;

	/** 状态栏 */
	private View barLayout;

	/** 标题栏 */
	private View titleLayout;

	/** 状态栏播放/暂停按钮区域 */
	private View playLayout;

	/** 状态栏播放/暂停按钮 */
	private ImageView playIcon;

	/** 状态栏当前播放时间 */
	private TextView timeText;

	/** 状态栏播放进度条 */
	private SeekBar seekBar;

	/** 状态栏视频时长 */
	private TextView durationText;

	/** 状态栏全屏按钮 */
	private ImageView fullScrIcon;

	/** 返回回调 */
	private Handler.Callback backCallback;

	/** 是否全屏 */
	private boolean fullScreen;

	/** 画质选择按钮 */
	private TextView fluencyText;

	/** 播放回调的message的what值 */
	private int playCode;

	/** 切换为窗口状态时回调的message的what值 */
	private int toViewCode;

	/** 切换为全屏状态时回调的message的what值 */
	private int fullScrCode;

	/** 播放回调 */
	private Handler.Callback playCallback;

	/** 全屏和窗口切换回调 */
	private Handler.Callback fullScrCallback;

	/** 加载中动画 */
	private ProgressBar progressBar;

	/** 播放控制器锁定标记 */
	private boolean locked;

	/** 画质列表 */
	private LinearLayout fluencyList;

	/** 消息文字 */
	private TextView messageText;

	/** 选中画质索引 */
	private int quality;

	/** 选择画质回调的message的what值 */
	private int qualityCode;

	/** 选择画质回调 */
	private Handler.Callback qualityCallback;

	/** 拖动进度条回调的message的what值 */
	private int progressCode;

	/** 拖动进度条回调 */
	private Handler.Callback progressCallback;

	/** 流畅画质 */
	private View fluentItem;

	/** 标清 */
	private View sdItem;

	/** 高清 */
	private View hdItem;

	/** 原画 */
	private View originalItem;

	/**
	 * 构造播放控制器
	 *
	 * @param context 上下文
	 */
	public SrecVideoController(Context context) {
		super(context);
		// Each constructor ends in initViews, so the child views, listeners and hide timer exist
		// before the caller uses any setter.
		initViews(context);
	}

	/**
	 * 构造播放控制器
	 *
	 * @param context 上下文
	 * @param attrs   属性集合
	 */
	public SrecVideoController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	/**
	 * 构造播放控制器
	 *
	 * @param context  上下文
	 * @param attrs    属性集合
	 * @param defStyle 风格
	 */
	public SrecVideoController(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * 初始化控件
	 *
	 * @param context 上下文
	 */
	private void initViews(Context context) {
		//初始化处理器
		handler = new Handler(this);
		// Registering the controller as its own click listener means a tap on empty space reaches
		// onClick with v equal to this, which is the branch that shows the bars again.
		setOnClickListener(this);
		RelativeLayout layout = (RelativeLayout) View.inflate(context,
				ResourceUtil.getLayoutRes(context, "srec_videoplayer_controller"), null);
		//迁移控件
		int childCount = layout.getChildCount();
		// Index 0 is read and removed on every pass because each removal shifts the remaining
		// children down by one. childCount is taken before the loop since getChildCount shrinks as
		// children move; reading index i instead would skip every second child.
		for (int i = 0; i < childCount; i ++) {
			View child = layout.getChildAt(0);
			layout.removeViewAt(0);
			addView(child);
		}
		//标题
		titleLayout = findViewById(ResourceUtil.getIdRes(context, "llTitle"));
		//关闭按钮
		closeIcon = (ImageView) findViewById(ResourceUtil.getIdRes(context, "ivClose"));
		closeIcon.setOnClickListener(this);
		//标题文字
		titleText = (TextView) findViewById(ResourceUtil.getIdRes(context, "tvTitle"));
		//画质选择
		fluencyText = (TextView) findViewById(ResourceUtil.getIdRes(context,
				"tvFluency"));
		fluencyText.setOnClickListener(this);
		//消息文字
		messageText = (TextView) findViewById(ResourceUtil.getIdRes(context,
				"tvMessage"));

		//画质列表
		fluencyList = (LinearLayout) findViewById(ResourceUtil.getIdRes(context,
				"llFluencyList"));
		fluentItem = findViewById(ResourceUtil.getIdRes(context,
				"tvFluent"));
		fluentItem.setOnClickListener(this);
		sdItem = findViewById(ResourceUtil.getIdRes(context,
				"tvSD"));
		sdItem.setOnClickListener(this);
		hdItem = findViewById(ResourceUtil.getIdRes(context,
				"tvHD"));
		hdItem.setOnClickListener(this);
		originalItem = findViewById(ResourceUtil.getIdRes(context,
				"tvOriginal"));
		originalItem.setOnClickListener(this);
		// quality is still 0 here, so the first child of the quality list is highlighted. onClick
		// and selectQuality treat the list's children as indices 0 to 3 for fluent, SD, HD and
		// original, so the layout must keep that order.
		fluencyList.getChildAt(quality).setBackgroundResource(
				ResourceUtil.getDrawableRes(getContext(), "srec_sb_item_back_pre"));

		//状态栏
		barLayout = findViewById(ResourceUtil.getIdRes(context, "llBar"));
		//播放/暂停按钮
		playLayout = findViewById(ResourceUtil.getIdRes(context, "llPlay"));
		playLayout.setOnClickListener(this);
		playIcon = (ImageView) findViewById(ResourceUtil.getIdRes(context, "ivPlay"));
		//当前已播放时间
		timeText = (TextView) findViewById(ResourceUtil.getIdRes(context, "tvTime"));
		//进度条
		seekBar = (SeekBar) findViewById(ResourceUtil.getIdRes(context, "sbProgress"));
		seekBar.setOnSeekBarChangeListener(this);
		//视频时间
		durationText = (TextView) findViewById(ResourceUtil.getIdRes(context,
				"tvDuration"));
		//全屏按钮
		fullScrIcon = (ImageView) findViewById(ResourceUtil.getIdRes(context,
				"ivFullScr"));
		fullScrIcon.setOnClickListener(this);
		//加载中动画
		progressBar = (ProgressBar) findViewById(ResourceUtil.getIdRes(context, "pb"));
		// INVISIBLE rather than GONE keeps the spinner's space in the layout, so showing or hiding
		// it does not move other views.
		progressBar.setVisibility(View.INVISIBLE);
		//三秒钟后自动隐藏
		handler.removeMessages(1);
		// The first auto-hide is scheduled at build time. removeMessages makes sure only one
		// pending what=1 exists at a time.
		handler.sendEmptyMessageDelayed(1, 3000);
	}

	/**
	 * 将时间转化为“分:秒”格式
	 *
	 * @param millis 毫秒数
	 * @return “分:秒”格式的时间字符串
	 */
	private String formatTime(int millis) {
		// Minutes are not wrapped into hours. 125000 ms gives sec 5 and min 2, which prints
		// "2:05"; 3725000 ms gives "62:05". Integer division drops leftover milliseconds, so 1999
		// ms shows as "0:01".
		int sec = millis / 1000 % 60;
		int min = millis / 1000 / 60;
		if (sec < 10) {
			return min + ":0" + sec;
		}
		return min + ":" + sec;
	}

	/**
	 * 将播放按钮图标设为播放图标
	 */
	public void showPlayIcon() {
		playIcon.setImageResource(ResourceUtil.getDrawableRes(getContext(),
				"srec_vp_play"));
	}

	/**
	 * 更新时间进度
	 *
	 * @param progress 播放进度
	 */
	public void updateProgress(int progress) {
		timeText.setText(formatTime(progress));
		// Seek bar units are the caller's time units, milliseconds for formatTime, and progress
		// above the current max is clamped by SeekBar.
		seekBar.setProgress(progress);
	}

	/**
	 * 设置时间进度
	 *
	 * @param progress 播放进度
	 * @param duration 视频时长
	 */
	public void setProgressAndDuration(int progress, int duration) {
		// The max is set before the progress. Otherwise a progress beyond the old max would be
		// clamped before the new duration took effect.
		seekBar.setMax(duration);
		updateProgress(progress);
		durationText.setText(formatTime(duration));
	}

	/**
	 * 设置全屏和窗口播放回调
	 *
	 * @param fullScrCode 切换为全屏状态时的回调码
	 * @param toViewCode  切换为窗口状态时的回调码
	 * @param callback    全屏和窗口播放
	 *                    回调
	 */
	public void setFullScreenCallback(int fullScrCode, int toViewCode,
			Handler.Callback callback) {
		this.fullScrCode = fullScrCode;
		this.toViewCode = toViewCode;
		fullScrCallback = callback;
	}

	/**
	 * 设置返回回调
	 *
	 * @param code     返回回调的message的what值
	 * @param callback 返回回调
	 */
	public void setBackCallback(int code, Handler.Callback callback) {
		backCode = code;
		backCallback = callback;
	}

	/**
	 * 设置标题
	 *
	 * @param title 视频标题
	 */
	public void setTitle(String title) {
		titleText.setText(title);
	}

	/**
	 * 设置全屏播放按钮的可见性
	 *
	 * @param visible 是否可见
	 */
	public void setFullScreenVisible(boolean visible) {
		// GONE, unlike INVISIBLE, lets the bar's other views take the button's space.
		fullScrIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * 将播放按钮图标设为停止图标
	 */
	public void showPauseIcon() {
		playIcon.setImageResource(ResourceUtil.getDrawableRes(getContext(),
				"srec_vp_stop"));
	}

	/**
	 * 选择画质
	 *
	 * @param quality 画质
	 */
	public void selectQuality(int quality) {
		// The old highlight is cleared before quality changes, so only one item stays highlighted.
		// quality must be a valid child index of the list, or getChildAt returns null. Unlike a
		// click on an item, this updates the display only and sends no quality callback.
		fluencyList.getChildAt(this.quality).setBackgroundResource(
				ResourceUtil.getDrawableRes(getContext(), "srec_crop_sb_item_back_nor"));
		this.quality = quality;
		fluencyList.getChildAt(this.quality).setBackgroundResource(
				ResourceUtil.getDrawableRes(getContext(), "srec_sb_item_back_pre"));
		// 0 shows fluent, 1 shows SD and 2 shows HD. Any other value shows the original-quality
		// label, although it still highlights the child at that index.
		if (this.quality == 0) {
			fluencyText.setText(ResourceUtil.getStringRes(getContext(), "srec_fluent"));
		} else if (this.quality == 1) {
			fluencyText.setText(ResourceUtil.getStringRes(getContext(), "srec_sd"));
		} else if (this.quality == 2) {
			fluencyText.setText(ResourceUtil.getStringRes(getContext(), "srec_hd"));
		}  else {
			fluencyText.setText(ResourceUtil.getStringRes(getContext(), "srec_original_quality"));
		}
	}

	/**
	 * 设置选择画质回调
	 *
	 * @param code     选择画质回调的message的what值
	 * @param callback 选择画质回调接口
	 */
	public void setQualityCallback(int code, Handler.Callback callback) {
		this.qualityCode = code;
		qualityCallback = callback;
	}

	/**
	 * 设置切换画质按钮可见性
	 *
	 * @param visible 是否可见
	 */
	public void setFluencyVisible(boolean visible) {
		View viewSep3 = findViewById(ResourceUtil.getIdRes(getContext(), "vSep3"));
		// Width 0 plus INVISIBLE makes the button take no space while keeping it in the layout.
		// The separator is looked up on each call because no field holds it.
		fluencyText.getLayoutParams().width = visible ?	ViewGroup.LayoutParams.WRAP_CONTENT : 0;
		fluencyText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		viewSep3.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 显示加载中
	 */
	public void showLoading() {
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏指定索引的画质项
	 *
	 * @param index 索引
	 */
	public void hideFluencyItem(int index) {
		// GONE removes the item from view, but it keeps its child index, so indices 0 to 3 still
		// match the quality values used elsewhere.
		fluencyList.getChildAt(index).setVisibility(View.GONE);
	}

	/**
	 * 设置播放回调
	 *
	 * @param playCode 播放回调的message的what值
	 * @param callback 播放回调接口
	 */
	public void setPlayCallback(int playCode, Handler.Callback callback) {
		this.playCode = playCode;
		playCallback = callback;
	}

	/**
	 * 设置当前全屏状态
	 *
	 * @param fullscreen 是否全屏播放
	 */
	public void setFullScreenState(boolean fullscreen) {
		// Only the flag and the icon change here, with no fullscreen callback. This lets the
		// caller bring the controller in line after it changes mode itself.
		this.fullScreen = fullscreen;
		String drawable = fullscreen ? "srec_vp_bar_toview"
				: "srec_vp_bar_fullscr";
		fullScrIcon.setImageResource(ResourceUtil.getDrawableRes(getContext(),
				drawable));
	}

	/**
	 * 隐藏加载中
	 */
	public void hideLoading() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * 显示消息
	 *
	 * @param stringResId 显示的消息字符串的资源id
	 */
	public void setMessage(int stringResId) {
		// The message stays visible after this call; no method shown here hides it again.
		messageText.setText(stringResId);
		messageText.setVisibility(View.VISIBLE);
	}

	/**
	 * 设置拖动进度回调
	 *
	 * @param progressCode 拖动进度回调的message的what值
	 * @param progressCallback 拖动进度回调接口
	 */
	public void setProgressCallback(int progressCode,
			Handler.Callback progressCallback) {
		this.progressCode = progressCode;
		this.progressCallback = progressCallback;
	}

	/**
	 * @return 画质
	 */
	public int getQuality() {
		return quality;
	}

	/**
	 * 锁定控制器，返回按钮仍然可以点
	 */
	public void lockControls() {
		// Nothing in this view clears the flag. From now on onClick handles only closeIcon, and
		// the auto-hide timer is no longer restarted by clicks.
		locked = true;
	}

	/**
	 * 模拟点击关闭按钮
	 */
	public void triggerClose() {
		// Goes through onClick, so the lock and fullscreen rules apply. In fullscreen this leaves
		// fullscreen instead of sending the back message.
		closeIcon.performClick();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// what 1 is the auto-hide timer message posted by initViews, onClick and
		// onStartTrackingTouch. Views are made INVISIBLE, not GONE, so the layout does not jump
		// when they reappear.
		switch (msg.what) {
			case 1:
				//三秒之后隐藏控制器
				titleLayout.setVisibility(View.INVISIBLE);
				barLayout.setVisibility(View.INVISIBLE);
				fluencyList.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
		}
		// Returning false tells Handler the message was not fully consumed.
		return false;
	}

	@Override
	public void onClick(View v) {
		// While locked, a close tap always sends the back message, even in fullscreen, and the
		// bars are not re-shown.
		if (locked) {
			if (v.equals(closeIcon)) {
				if (backCallback != null) {
					MessageDispatcher.sendEmptyMessage(backCode, backCallback);
				}
				fluencyList.setVisibility(View.INVISIBLE);
			}
		} else {
			// A tap on the background shows the bars. The shared timer reset at the end of this
			// branch then hides them again after three seconds.
			if (equals(v)) {
				//显示顶部底部控制器
				titleLayout.setVisibility(View.VISIBLE);
				barLayout.setVisibility(View.VISIBLE);
				//隐藏画质列表
				fluencyList.setVisibility(View.INVISIBLE);
			} else if (v.equals(closeIcon)) {
				// Close acts in two steps. From fullscreen it first switches back to window mode,
				// with the fullscreen icon and the toViewCode callback. Only a close tap in window
				// mode sends the back message.
				if (fullScreen) {
					fullScreen = false;
					//切换为全屏图标
					fullScrIcon.setImageResource(ResourceUtil.getDrawableRes(
							getContext(), "srec_vp_bar_fullscr"));
					if (fullScrCallback != null) {
						// fullScreen was just set to false, so this always sends toViewCode.
						MessageDispatcher.sendEmptyMessage(
								fullScreen ? fullScrCode : toViewCode,
								fullScrCallback);
					}
					//隐藏画质列表
					fluencyList.setVisibility(View.INVISIBLE);
				} else {
					//回调关闭
					if (backCallback != null) {
						MessageDispatcher.sendEmptyMessage(backCode, backCallback);
					}
					//隐藏画质列表
					fluencyList.setVisibility(View.INVISIBLE);
				}
			} else if (v.equals(fluencyText)) {
				// The quality button toggles the list; it is the only branch that can make the
				// list visible.
				if (fluencyList.getVisibility() == View.VISIBLE) {
					//隐藏画质列表
					fluencyList.setVisibility(View.INVISIBLE);
				} else {
					//显示画质列表
					fluencyList.setVisibility(View.VISIBLE);
				}
			} else if (v.equals(fluentItem)) {
				//点击了流畅
				if (quality != 0) {
					// Each of the four item branches does the same work. If the tapped item
					// differs from the current quality, it clears the old highlight, stores the
					// new index, highlights it, updates the button label and sends qualityCode.
					// Tapping the current item sends nothing.
					fluencyList.getChildAt(quality).setBackgroundResource(
							ResourceUtil.getDrawableRes(getContext(),
									"srec_crop_sb_item_back_nor"));
					quality = 0;
					//显示底色
					fluencyList.getChildAt(quality).setBackgroundResource(
							ResourceUtil.getDrawableRes(getContext(),
									"srec_sb_item_back_pre"));
					fluencyText.setText(ResourceUtil.getStringRes(
							getContext(), "srec_fluent"));
					if (qualityCallback != null) {
						MessageDispatcher.sendEmptyMessage(qualityCode, qualityCallback);
					}
				}
				// The list closes whether or not the quality changed.
				fluencyList.setVisibility(View.INVISIBLE);
			} else if (v.equals(sdItem)) {
				//点击了标清
				if (quality != 1) {
					fluencyList.getChildAt(quality).setBackgroundResource(
							ResourceUtil.getDrawableRes(getContext(),
									"srec_crop_sb_item_back_nor"));
					quality = 1;
					//显示底色
					fluencyList.getChildAt(quality).setBackgroundResource(
							ResourceUtil.getDrawableRes(getContext(),
									"srec_sb_item_back_pre"));
					fluencyText.setText(ResourceUtil.getStringRes(
							getContext(), "srec_sd"));
					if (qualityCallback != null) {
						MessageDispatcher.sendEmptyMessage(qualityCode, qualityCallback);
					}
				}
				fluencyList.setVisibility(View.INVISIBLE);
			} else if (v.equals(hdItem)) {
				//点击了高清
				if (quality != 2) {
					fluencyList.getChildAt(quality).setBackgroundResource(
							ResourceUtil.getDrawableRes(getContext(),
									"srec_crop_sb_item_back_nor"));
					quality = 2;
					//显示底色
					fluencyList.getChildAt(quality).setBackgroundResource(
							ResourceUtil.getDrawableRes(getContext(),
									"srec_sb_item_back_pre"));
					fluencyText.setText(ResourceUtil.getStringRes(
							getContext(), "srec_hd"));
					if (qualityCallback != null) {
						MessageDispatcher.sendEmptyMessage(qualityCode, qualityCallback);
					}
				}
				fluencyList.setVisibility(View.INVISIBLE);
			} else if (v.equals(originalItem)) {
				//点击了原画
				if (quality != 3) {
					fluencyList.getChildAt(quality).setBackgroundResource(
							ResourceUtil.getDrawableRes(getContext(),
									"srec_crop_sb_item_back_nor"));
					quality = 3;
					//显示底色
					fluencyList.getChildAt(quality).setBackgroundResource(
							ResourceUtil.getDrawableRes(getContext(),
									"srec_sb_item_back_pre"));
					fluencyText.setText(ResourceUtil.getStringRes(
							getContext(), "srec_original_quality"));
					if (qualityCallback != null) {
						MessageDispatcher.sendEmptyMessage(qualityCode, qualityCallback);
					}
				}
				fluencyList.setVisibility(View.INVISIBLE);
			} else if (v.equals(playLayout)) {
				//回调播放/暂停
				if (playCallback != null) {
					// The play/pause icon is not changed here. The caller is expected to call
					// showPlayIcon or showPauseIcon once playback really changes.
					MessageDispatcher.sendEmptyMessage(playCode, playCallback);
				}
				//隐藏画质列表
				fluencyList.setVisibility(View.INVISIBLE);
			} else if (v.equals(fullScrIcon)) {
				//全屏模式切换
				fullScreen = !fullScreen;
				//切换图标
				String drawable = fullScreen ? "srec_vp_bar_toview"
						: "srec_vp_bar_fullscr";
				fullScrIcon.setImageResource(ResourceUtil.getDrawableRes(getContext(),
						drawable));
				//回调事件
				if (fullScrCallback != null) {
					// The flag is flipped first, so window mode sends fullScrCode and fullscreen
					// sends toViewCode.
					MessageDispatcher.sendEmptyMessage(
							fullScreen ? fullScrCode : toViewCode,
							fullScrCallback);
				}
				//隐藏画质列表
				fluencyList.setVisibility(View.INVISIBLE);
			}
			//三秒后隐藏控制器元素
			handler.removeMessages(1);
			// Any unlocked click, even one on an unhandled view, restarts the three-second hide
			// countdown.
			handler.sendEmptyMessageDelayed(1, 3000);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {
		// Runs for user drags and for calls to setProgress, so the time label follows the thumb
		// while it is dragged.
		timeText.setText(formatTime(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		//保持3秒后隐藏的显示时间
		handler.removeMessages(1);
		// The countdown restarts only when the drag starts and is not paused during it, so a drag
		// longer than three seconds can hide the bar mid-drag.
		handler.sendEmptyMessageDelayed(1, 3000);
		//隐藏画质列表
		fluencyList.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (progressCallback != null) {
			Message message = new Message();
			message.what = progressCode;
			// arg1 carries the final thumb position in the same units given to setMax. The message
			// is sent only when the drag ends, not for each change.
			message.arg1 = seekBar.getProgress();
			MessageDispatcher.sendMessage(message, progressCallback);
		}
	}
}
