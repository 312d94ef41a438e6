/*
 * Binds StrategyData items to rows of a list layout, reusing inflated rows through a ViewHolder
 * kept in each row's tag. Each bind resets every field that differs between items, since a
 * recycled row still shows its previous item.
 */
package com.talbetro.v2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class StrategyAdapter extends ArrayAdapter<StrategyData> {
    private Context context;
    private int resourceId;

    public StrategyAdapter(Context context, int resource, List<StrategyData> objects) {
        super(context, resource, objects);

        this.context = context;
        resourceId = resource;
    }

    /**
     * Starts a separate background load on every bind, even when the same row shows the same item
     * again.
     */
    private void loadImage(ImageView imageView, String url) {
        AsyncTaskImageLoad atil = new AsyncTaskImageLoad(imageView);
        // A recycled row gets the new url, so an older download for it is not shown.
        imageView.setTag(url);
        atil.execute(url);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // With a null parent, the row layout's root layout_ attributes are ignored.
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder.uploaderAvatar = view.findViewById(R.id.uploaderAvatar);
            viewHolder.strategyTitle = view.findViewById(R.id.strategyTitle);
            viewHolder.uploaderName = view.findViewById(R.id.uploaderName);
            viewHolder.createTime = view.findViewById(R.id.createTime);
            viewHolder.isEssence = view.findViewById(R.id.isEssence);
            viewHolder.pageView = view.findViewById(R.id.pageView);
            viewHolder.visited = view.findViewById(R.id.visited);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        final StrategyData strategyData = getItem(position);

        viewHolder.strategyTitle.setText(strategyData.getStrategyTitle());
        viewHolder.uploaderName.setText(strategyData.getUploaderName());
        viewHolder.createTime.setText(strategyData.getCreateTime());
        // Blanks the avatar first so a recycled row does not show the previous item's picture
        // until the new one arrives.
        viewHolder.uploaderAvatar.setImageDrawable(null);
        loadImage(viewHolder.uploaderAvatar, strategyData.getAvatarURL());
        // A pageView of -1 marks the loading placeholder that FloatStrategySmallView adds, which
        // gets no visited icon and no count; any other value, 0 included, shows both.
        if (strategyData.getPageView() == -1) {
            viewHolder.visited.setImageDrawable(null);
            viewHolder.pageView.setText("");
        } else {
            viewHolder.visited.setImageDrawable(context.getResources().getDrawable(R.drawable.visited_icon));
            viewHolder.pageView.setText(String.valueOf(strategyData.getPageView()));
        }

        // Essence items get a one-character badge with 3 px padding; others clear both text and
        // padding so a recycled badge disappears completely.
        if (strategyData.getIsEssence()) {
            viewHolder.isEssence.setText("精");
            viewHolder.isEssence.setPadding(3, 3, 3, 3);
        } else {
            viewHolder.isEssence.setText("");
            viewHolder.isEssence.setPadding(0, 0, 0, 0);
        }

        return view;
    }
}
