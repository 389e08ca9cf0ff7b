/*
 * Date formatting helpers that use SimpleDateFormat with the default locale and time zone;
 * generateMapModifyTime builds the modify-time stamp the write task puts in the map metadata.
 */
package com.velrerix.umap.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    // 自动创建的地图文件修改时间格式
    public static final String PATTERN_AUTO_CREATE_MAP_MODIFY_TIME = "yyyyMMdd_HHmmss";

    /**
     * Rewrites a date whose date and time are joined by 'T' so that a space separates them
     * instead; returns null when the text does not match.
     */
    public static String format(String time) {
        SimpleDateFormat sf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sf1.parse(time);
            String format = sf2.format(date);
            return format;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 格式化日期字符串
     *
     * @param mill    毫秒时间戳
     * @param pattern 格式
     * @return 日期字符串
     */
    public static String format(long mill, String pattern) {
        Date date = new Date(mill);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }

    /**
     * Formats the current time as yyyyMMdd_HHmmss, always 15 characters.
     */
    public static String generateMapModifyTime() {
        return format(System.currentTimeMillis(), DateUtils.PATTERN_AUTO_CREATE_MAP_MODIFY_TIME);
    }

}
