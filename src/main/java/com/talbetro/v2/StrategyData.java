/*
 * Holds one uploaded post's fields in mutable form and can download the uploader's avatar as a
 * Bitmap. The constructor fills every field except content, which stays null until setContent is
 * called. getPhoto reads the same avatar field that getAvatarURL and setAvatarURL expose, and uses
 * it as its download address.
 */
package com.talbetro.v2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain data holder with no validation, so any field may be null and pageView may be any int,
 * including negative values.
 */
public class StrategyData {
    
    // 资源id
    private String id;
    // 头像
    private String uploaderAvatar;
    // 标题
    private String strategyTitle;
    // 内容
    private String content;
    // 上传者的名字
    private String uploaderName;
    // 创建时间
    private String createTime;
    // 是否为精华
    private boolean isEssence;
    // 浏览次数
    private int pageView;

    /**
     * 攻略数据实体类
     * @param uploaderAvatar
     * @param strategyTitle
     * @param uploaderName
     * @param createTime
     * @param id
     * @param isEssence
     * @param pageView
     */
    public  StrategyData (String uploaderAvatar, String strategyTitle,String uploaderName,String createTime, String id,boolean isEssence,int pageView) {
        // The arguments arrive in a different order from the assignments (id is fifth), so callers
        // must match the parameter list, not the field order.
        this.uploaderAvatar = uploaderAvatar;
        this.strategyTitle = strategyTitle;
        this.id = id;
        this.uploaderName = uploaderName;
        this.createTime = createTime;
        this.isEssence = isEssence;
        this.pageView = pageView;
    }

    /**
     * The accessor names say URL, but they read and write uploaderAvatar; getPhoto uses that same
     * value as the address it fetches.
     */
    public String getAvatarURL() {
        return this.uploaderAvatar;
    }

    public void setAvatarURL(String uploaderAvatar) {
        this.uploaderAvatar = uploaderAvatar;
    }

    public String getStrategyTitle() {
        return strategyTitle;
    }

    public void setStrategyTitle(String strategyTitle) {
        this.strategyTitle = strategyTitle;
    }

    public String getContent(){
        return content;
    }

    public void setContent(String content){
        this.content = content;
    }

    public void setUploaderName(String uploaderName){
        this.uploaderName = uploaderName;
    }

    public String getUploaderName(){
        return uploaderName;
    }

    public void setCreateTime(String time){
        this.createTime = time;
    }

    public String getCreateTime(){
        return this.createTime;
    }

    public void setIsEssence(boolean isEssence){
        this.isEssence = isEssence;
    }

    public boolean getIsEssence(){
        return this.isEssence;
    }

    public void setPageView(int pageView){
        this.pageView = pageView;
    }

    public int getPageView(){
        return this.pageView;
    }

    public void setID(String id){
        this.id = id;
    }

    public String getID(){
        return this.id;
    }

    /**
     * Connects and reads on the calling thread, blocking until the whole body is decoded. Any
     * exception (null or malformed URL, connection or read failure) is printed and null is
     * returned. BitmapFactory also yields null when the bytes are not a decodable image, so
     * callers must handle null in both cases.
     */
    public Bitmap getPhoto() {
        String url = this.uploaderAvatar;
        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }
}
