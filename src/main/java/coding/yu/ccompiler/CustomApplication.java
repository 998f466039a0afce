/*
 * Runs once as the process starts and brings up app-wide services in a fixed order. The ad helper
 * singleton comes first, then the file downloader, then the analytics SDK, whose page collection
 * is set to automatic mode.
 */
package coding.yu.ccompiler;

import android.app.Application;

import coding.yu.ccompiler.helper.AdHelper;

import com.liulishuo.filedownloader.FileDownloader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

/**
 * @Description 程序的Application
 */
public class CustomApplication extends Application {
        /**
         * Application创建时调用
         * 作用：它主要用于做些全局变量的初始化工作（一些有顺序的类的初始化）
         */
        @Override
        public void onCreate() {
                super.onCreate();
                // Passing the Application as context ties the ad SDK to the process, not to a
                // screen.
                AdHelper.getInstance()
                        .initialize(this);
                FileDownloader.setup(this);
                // 初始化友盟
                UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Official",
                        UMConfigure.DEVICE_TYPE_PHONE, "");
                // 设置页面收集模式
                MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        }
}
