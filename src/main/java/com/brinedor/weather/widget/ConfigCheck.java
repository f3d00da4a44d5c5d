/*
 * Returns true once App has been created and holds a non-null config, which App.onCreate sets.
 */
package com.brinedor.weather.widget;

/**
 * 配置检查: 没有配置时不拉取数据也不设定时任务
 */
public class ConfigCheck {

    public static boolean isConfigured() {
        return App.getInstance() != null && App.getInstance().getConfig() != null;
    }
}
