/*
 * A full-screen list of strategies that sits between JavaScript and the shared
 * FloatStrategyManager. showListView replaces the list's contents with the rows it is given. A tap
 * sends the tapped row's id to JavaScript as a "showStrategyDetail" device event. A Back key-up
 * calls the manager's createBigFloatView(null), which the tests expect to hide the list.
 */
package com.talbetro.v2;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;

/**
 * Full-screen list of strategies. Tapping a row sends its id to JS, which fetches the article and
 * calls showStrategyDetailView; Back hides the list.
 */
public class FloatStrategyBigView extends LinearLayout implements AdapterView.OnItemClickListener {
    private ReactApplicationContext mContext;
    private ListView mListView;
    private FloatStrategyManager mFloatStrategyManager;

    public FloatStrategyBigView(ReactApplicationContext context) {
        super(context);
        mContext = context;
        // The manager comes from its static factory, so this view and the other floating views
        // work through the same manager.
        mFloatStrategyManager = FloatStrategyManager.getFloatStrategyManager(context);
        LayoutInflater.from(context).inflate(R.layout.float_window_big, this);
        mListView = findViewById(R.id.strategy_list);
        mListView.setOnItemClickListener(this);
    }

    public void showListView(ArrayList<StrategyData> dataArrayList) {
        // A new adapter is built on every call, so the previous rows are dropped rather than
        // merged with the new ones.
        mListView.setAdapter(new StrategyAdapter(mContext, R.layout.strategy_item, dataArrayList));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the adapter's item, and the cast relies on StrategyAdapter
        // holding StrategyData rows.
        StrategyData strategyData = (StrategyData) parent.getItemAtPosition(position);
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("showStrategyDetail", strategyData.getID());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-up of Back is consumed here; the key-down and every other key go to the
        // default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            mFloatStrategyManager.createBigFloatView(null);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
