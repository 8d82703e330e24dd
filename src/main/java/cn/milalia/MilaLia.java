/*
 * Public entry point of the SDK: initSDK stores the app key and sets up logging and resources, and
 * the other methods open pages, clear cached files or set the share key. The three show methods
 * follow the same sequence. Each reads the current screen orientation from MilaLiaApi's context
 * and stores it statically on MainActivity, then creates an instance, picks a tab, builds a
 * background from the caller's screenshot and shows it. showShare first records the video to share
 * in VideoInfo.currentVideo, so that value is in place before the page is built.
 */
package cn.milalia;

import android.content.Context;
import android.graphics.Bitmap;

import cn.milalia.biz.MilaLiaApi;
import cn.milalia.biz.ShareSdkWrapper;
import cn.milalia.biz.VideoInfo;
import cn.milalia.framework.utils.ErrorLogger;
import cn.milalia.framework.utils.ResourceUtil;
import cn.milalia.gui.MainActivity;

import java.util.HashMap;

public class MilaLia {

    /**
     * 初始化SDK。
     *
     * @param context 上下文。
     * @param appKey 微分享AppKey。
     * @param appKeySecret 微分享AppKey secret，目前未使用。
     */
    public static void initSDK(Context context, String appKey, String appKeySecret) {
        // Call initSDK before the show methods and clearCache, because they all take their context
        // from MilaLiaApi.getContext().
        ErrorLogger.init(context);
        MilaLiaApi.init(context);
        // Surrounding whitespace is dropped, so " abc " is stored as "abc". A null key is passed
        // on as null rather than throwing.
        MilaLiaApi.setAppKey(null == appKey ? null : appKey.trim());

        ResourceUtil.init("MilaLia");
    }

    /**
     * 清理SDK缓存。
     */
    public static void clearCache() {
        // Any failure while clearing, including a missing context, is only logged and never
        // reaches the caller.
        try {
            ResourceUtil.clearCache(MilaLiaApi.getContext());
        } catch (Throwable t) {
            ErrorLogger.error(t);
        }
    }

    /**
     * 显示视频中心。
     *
     * @param background 当前页面的截图，用于生成背景图片。
     */
    public static void showVideoCenter(Bitmap background) {
        // The orientation is read at call time and stored statically before the instance is
        // created, so each show call overwrites the value left by the previous one.
        int orientation = MilaLiaApi.getContext().getResources().getConfiguration().orientation;
        MainActivity.setOrientation(orientation);

        MainActivity activity = new MainActivity();
        // The tab number is the only difference between the show methods: 1 is share, 2 is video
        // center and 3 is profile.
        activity.setTab(2);
        activity.buildBackground(MilaLiaApi.getContext(), background);
        activity.show(MilaLiaApi.getContext(), null);
    }

    /**
     * 显示个人资料界面。
     *
     * @param background 当前页面的截图，用于生成背景图片。
     */
    public static void showProfile(Bitmap background) {
        int orientation = MilaLiaApi.getContext().getResources().getConfiguration().orientation;
        MainActivity.setOrientation(orientation);

        MainActivity activity = new MainActivity();
        activity.setTab(3);
        activity.buildBackground(MilaLiaApi.getContext(), background);
        activity.show(MilaLiaApi.getContext(), null);
    }

    /**
     * 显示视频分享编辑界面。
     *
     * @param videoPath 视频文件的绝对路径。
     * @param videoTitle 视频标题。
     * @param attData 视频附加数据。
     * @param background 当前页面的截图，用于生成背景图片。
     */
    public static void showShare(String videoPath, String videoTitle, HashMap<String, String> attData, Bitmap background) {
        // The new currentVideo must be set before the page is built and shown.
        setVideoInfo(videoPath, videoTitle, attData);

        int orientation = MilaLiaApi.getContext().getResources().getConfiguration().orientation;
        MainActivity.setOrientation(orientation);

        MainActivity activity = new MainActivity();
        activity.enableShare();
        activity.setTab(1);
        activity.buildBackground(MilaLiaApi.getContext(), background);
        activity.show(MilaLiaApi.getContext(), null);
    }

    /**
     * 分享编辑组件接口，目前为空实现。
     *
     */
    public static void showEdit(String videoPath, String videoTitle, HashMap<String, String> attData) {
    }

    // 设置当前视频信息
    private static void setVideoInfo(String videoPath, String videoTitle, HashMap<String, String> attData) {
        // Replaces any earlier currentVideo. The title argument is stored in text, and title stays
        // null.
        VideoInfo.currentVideo = new VideoInfo(MilaLiaApi.getContext());
        VideoInfo.currentVideo.path = videoPath;
        VideoInfo.currentVideo.text = videoTitle;
        VideoInfo.currentVideo.attData = attData;
    }

    /**
     * 设置分享平台的appkey。
     *
     */
    public static void setShareSDKAppkey(String appKey) {
        // Uses the same trim and null handling as the key in initSDK.
        ShareSdkWrapper.appKey = null == appKey ? null : appKey.trim();
    }
}
