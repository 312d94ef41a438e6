/*
 * Groups one list row's views: title, uploader avatar and name, creation time, page views, essence
 * flag and visited image.
 */
package com.talbetro.v2;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {

    TextView strategyTitle;
    ImageView uploaderAvatar;
    TextView uploaderName;
    TextView createTime;
    TextView pageView;
    TextView isEssence;
    ImageView visited;

}
