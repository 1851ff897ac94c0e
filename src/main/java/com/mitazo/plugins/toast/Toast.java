/*
 * Cordova plugin that shows short messages and a loading dialog in the host activity. execute
 * checks the action name against five commands with separate if checks, runs the matching helper,
 * and then reports success for any action, including unknown ones. Toasts from picToastShow are
 * kept in mToast so cancelPicToast can hide them, while toasts from showToast are local and cannot
 * be cancelled here.
 */
package com.mitazo.plugins.toast;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lordatra.ideahoslib.R;
import com.mitazo.cordova.CallbackContext;
import com.mitazo.cordova.CordovaArgs;
import com.mitazo.cordova.CordovaPlugin;

import org.json.JSONException;

/**
 * 功能描述：短时间消息提示插件
 */
public class Toast extends CordovaPlugin {
	/**
	 * Holds only the latest centered picture toast. picToastCancel nulls it, so a second cancel
	 * does nothing.
	 */
	private android.widget.Toast mToast;

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext)
            throws JSONException {
        if ("showToast".equals(action)) {
            // Arguments are read by position. A missing or mistyped argument throws JSONException
            // out of execute before success is reported.
            String tostMsg = args.getString(0);
            int type = args.getInt(1);
            show(tostMsg, type);
        }
        if ("showPicToast".equals(action)) {
            String tostMsg = args.getString(0);
            picToastShow(tostMsg);
        }
        if ("cancelPicToast".equals(action)) {
            picToastCancel();
        }
        if ("showLoading".equals(action)) {
            showLoading();
        }
        if ("disLoading".equals(action)) {
            disLoading();
        }
        callbackContext.success();
        return true;

    }

    /**
     * 显示loading
     */
    private void showLoading() {
        AlertDialogFragment.createAlertDialog()
                .show(cordova.getActivity().getFragmentManager(), "cordova");
    }

    /**
     * 隐藏loading
     */
    private void disLoading() {
        AlertDialogFragment.createAlertDialog().dismiss();
    }

    private void picToastCancel() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * Inflates toast_layout in the host activity and centers the toast on screen with no offset.
     */
    private void picToastShow(String tostMsg) {
        mToast = android.widget.Toast.makeText(cordova.getActivity(), tostMsg,
                android.widget.Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        View view = View.inflate(cordova.getActivity(), R.layout.toast_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.toast_textview);
        tv.setText(tostMsg);
        mToast.setView(view);
        mToast.show();
    }

    private void show(String tost, int type) {
        // Type 1 shows a short toast with the custom toast layout. Any other type shows a long
        // toast using the platform's default view, restyled with toast_bg.
        if (1 == type) {
            android.widget.Toast mToast = android.widget.Toast.makeText(cordova.getActivity(),
                    tost, android.widget.Toast.LENGTH_SHORT);
            View view = View.inflate(cordova.getActivity(), R.layout.toast, null);
            TextView message = (TextView) view.findViewById(R.id.message);
            message.setText(tost);
            view.setBackgroundResource(R.drawable.toast_bg);
            mToast.setView(view);
            mToast.show();
        } else {
            android.widget.Toast toast = android.widget.Toast.makeText(cordova.getActivity(), tost,
                    android.widget.Toast.LENGTH_LONG);
            View v = toast.getView();
            v.setBackgroundResource(R.drawable.toast_bg);
            toast.show();
        }

    }
}
