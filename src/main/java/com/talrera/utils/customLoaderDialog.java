package com.talrera.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talrera.ChatActivity;
import com.talrera.OrderListingActivity;
import com.talrera.R;

/**
 * The loader and message dialogs of a screen. One dialog at a time: each show replaces the one
 * shown before, and hide() closes it.
 */
public class customLoaderDialog {

	Context mContext;
	Dialog dialog;

	// Only keeps the context: screens make this before their onCreate
	public customLoaderDialog(Context context) {
		this.mContext = context;
	}

	// Non-cancelable spinner
	public void show() {
		hide();
		dialog = newDialog();
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_loader);
		showDialog();
	}

	public void hide() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		dialog = null;
	}

	// Message with an OK button (btnOkPopup) that calls the screen's MessageBoxClick
	public void showAlert(String message) {
		hide();
		dialog = newDialog();
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_alert);
		bindMessage(message);
		fitWidth();
		showDialog();
	}

	// Shows a view the screen built (its buttons call the screen's own handlers)
	public void showAlert(View view) {
		hide();
		dialog = newDialog();
		dialog.setCancelable(false);
		dialog.setContentView(view);
		fitWidth();
		showDialog();
	}

	// A push message; OK opens the chat of a chat push (7), else reloads an order list on top
	public void showAlertNotification(String message, final boolean isOrderListingTop, Intent intent,
									  final int type, final String objChat) {
		hide();
		dialog = newDialog();
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.dialog_alert);
		bindMessage(message);

		Button btnOk = dialog.findViewById(R.id.btnOkPopup);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				globalfunction.ButtonClickEffect(v);
				hide();
				if (type == 7 && objChat != null && objChat.length() > 0) {
					Intent chat = new Intent(mContext, ChatActivity.class);
					chat.putExtra("objChat", objChat);
					chat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(chat);
				} else if (isOrderListingTop) {
					OrderListingActivity.callApiAfterNotification();
				}
			}
		});
		fitWidth();
		showDialog();
	}

	private Dialog newDialog() {
		Dialog d = new Dialog(mContext, R.style.Theme_Dialog);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return d;
	}

	private void bindMessage(String message) {
		TextView txtMessage = dialog.findViewById(R.id.txtMessagePopup);
		txtMessage.setTypeface(Utils.HELVETICA_CONDENSED(mContext));
		txtMessage.setText(message);
		Button btnOk = dialog.findViewById(R.id.btnOkPopup);
		btnOk.setTypeface(Utils.HELVETICA_CONDENSED_BOLD(mContext));
	}

	// Message dialogs take most of the screen width
	private void fitWidth() {
		int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.85f);
		dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void showDialog() {
		try {
			dialog.show();
		} catch (Exception e) {
			// the screen is already gone
			e.printStackTrace();
		}
	}
}
