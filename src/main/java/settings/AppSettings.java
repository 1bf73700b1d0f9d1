package settings;

import android.content.Context;

/**
 * App 的 SharedPreferences 中的开关
 */
public class AppSettings {

    public static final AppSettings settings = new AppSettings();

    /**
     * 是否以 Toast 显示错误，未设置时为 false
     */
    public boolean isShowError(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("show_error", false);
    }
}
