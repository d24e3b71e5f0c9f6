/*
 * Abstract fragment base that inflates a layout id given at construction and, in
 * onActivityCreated, caches the activity, its application context, the root view, a message
 * handler, an AQuery and the resources, then calls the subclass hooks initUI and regUIEvent in
 * that order. Messages sent through handler reach the subclass's undateUI only while the fragment
 * is still reachable. The typed view getters, visibility helpers, dialog and toast helpers all
 * read those cached fields, so they work only after onActivityCreated has run.
 */
package com.hd.android.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;

import java.lang.ref.WeakReference;

public abstract class BaseFragmentActivity extends Fragment{

    public Context context;
    public Activity activity;
    public View rootView;
    /**
     * Created in onActivityCreated on the main thread, so its messages are handled on the main
     * looper and undateUI may touch views.
     */
    public MyHandler handler;

    /**
     * A single message obtained from handler, so its target is already set; it is replaced
     * whenever handler is recreated in onLowMemory.
     */
    public Message msg;

    public ProgressDialog pd;

    private String TAG;

    public AQuery aq;

    /**
     * The dialog is built lazily on first call and reused after that; only cancelability and
     * message change on later calls.
     */
    public void showProgressDialog(String message, boolean isCancelable) {
        if (pd == null) {
            pd = new ProgressDialog(activity);
            pd.setCanceledOnTouchOutside(false);
        }
        pd.setCancelable(isCancelable);
        pd.setMessage(message);
        pd.show();
    }


    public void dimissProgressDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    public Resources res;

    public void cancelProgressDialog() {
        if (pd != null && pd.isShowing()) {
            pd.cancel();
        }
    }

    /**
     * Stays 0 when the no-argument constructor is used, so such a subclass must override
     * onCreateView or inflation fails.
     */
    int layoutId;

    public BaseFragmentActivity(int layoutId) {
        this.layoutId = layoutId;
    }

    public BaseFragmentActivity() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is kept for toasts and intents so they do not depend on the
        // activity's lifetime.
        context = getActivity().getApplicationContext();
        activity = getActivity();
        rootView = getView();
        TAG = this.getClass().getSimpleName();
        handler = new MyHandler(this);
        msg = handler.obtainMessage();
        aq = new AQuery(activity);
        res = getResources();
        // initUI runs before regUIEvent so views are looked up and stored before any listener is
        // attached to them.
        initUI();
        regUIEvent();
    }

    public abstract void initUI();

    public abstract void regUIEvent();

    /**
     * Static and holding only a weak reference, so a message still queued does not keep the
     * fragment reachable; once it is collected, messages are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<BaseFragmentActivity> mActivity;

        MyHandler(BaseFragmentActivity activity) {
            mActivity = new WeakReference<BaseFragmentActivity>(activity);
        }

        public void handleMessage(Message msg) {
            if (mActivity.get() != null) {
                mActivity.get().undateUI(msg);
            }
        }
    }

    public abstract void undateUI(Message msg);

    public void printError(String Message) {
        if (Message != null) {
            Log.e(TAG, Message);
        }
    }

    /**
     * Falls back to an empty string when the id is not a string resource, so callers never get
     * null.
     */
    public String getResStr(int id) {
        String str = "";
        try {
            str = this.getResources().getString(id);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return str;
    }


    /**
     * Searches only rootView, which is null until onActivityCreated, so every typed getter below
     * throws NullPointerException if called earlier.
     */
    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public ExpandableListView getExpandableListView(int id) {
        return (ExpandableListView) this.findViewById(id);
    }

    public TextView getTextView(int id) {
        return (TextView) findViewById(id);
    }

    public RadioButton getRadioButton(int id) {
        return (RadioButton) findViewById(id);
    }

    public RadioGroup getRadioGroup(int id) {
        return (RadioGroup) findViewById(id);
    }

    public EditText getEditText(int id) {
        return (EditText) findViewById(id);
    }

    public Button getButton(int id) {
        return (Button) findViewById(id);
    }

    public WebView getWebView(int id) {
        return (WebView) findViewById(id);
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(context, cls));
    }

    public ImageButton getImageButton(int id) {
        return (ImageButton) findViewById(id);
    }


    public ImageView getImageView(int id) {
        return (ImageView) findViewById(id);
    }

    public ListView getListView(int id) {
        return (ListView) findViewById(id);
    }
   public ViewPager getViewPager(int id) {
        return (ViewPager) findViewById(id);
    }

    public LinearLayout getLinearLayout(int id) {
        return (LinearLayout) findViewById(id);
    }

    public RelativeLayout getRelativeLayout(int id) {
        return (RelativeLayout) findViewById(id);
    }

    /**
     * A null field reads as ""; otherwise leading and trailing whitespace is trimmed.
     */
    public String getEditTextString(EditText e) {
        return e == null ? "" : e.getText().toString().trim();
    }

    public void hideView(View v) {
        if (v != null)
            v.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE keeps the view's layout space, unlike hideView's GONE.
     */
    public void hideViewHasSpace(View v) {
        if (v != null)
            v.setVisibility(View.INVISIBLE);
    }

    public void showView(View v) {
        if (v != null)
            v.setVisibility(View.VISIBLE);
    }

    public void enableView(View v) {
        if (v != null)
            v.setEnabled(true);
    }

    public void disableView(View v) {
        if (v != null)
            v.setEnabled(false);
    }

    /**
     * One toast is reused so a new message replaces the shown one instead of queueing; its
     * duration is fixed by whichever show method creates it first.
     */
    private Toast toast;

    public void showToatWithShort(String s) {
        if (toast == null) {
            toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        }
        toast.setText(s);
        toast.show();
    }

    public void showToatWithLong(String s) {
        if (toast == null) {
            toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
        }
        toast.setText(s);
        toast.show();
    }

    /**
     * True for a null field, or for text that is empty or only whitespace after trimming.
     */
    public boolean checkEditContentIsNull(EditText et) {
        if (et == null || getEditTextString(et).equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Re-reads the cached references and replaces handler and msg, so messages queued on the old
     * handler still go to the old one.
     */
    @Override
    public void onLowMemory() {
        context = getActivity().getApplicationContext();
        activity = getActivity();
        rootView = getView();
        handler = new MyHandler(this);
        msg = handler.obtainMessage();
        super.onLowMemory();
    }

    /**
     * Static, so one timestamp is shared by every subclass instance.
     */
    private static long lastClickTime;
    /**
     * 防止按钮连续点击
     */
    public static boolean isFastDoubleClick() {
        // Time is measured from the last accepted click, not the last attempt: clicks at 1000,
        // 1300 and 1600 ms return false, true, false, because 1600 - 1000 = 600 is not under 500.
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

}
