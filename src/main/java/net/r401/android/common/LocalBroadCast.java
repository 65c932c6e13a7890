/*
 * Sends integer status codes inside the app through LocalBroadcastManager, all on the single
 * action "LB_NAME" with the code in the "LB_STATUS" extra. Any receiver added by registerReceiver
 * gets every sendStatus from any instance, because the action name is fixed.
 */
package net.r401.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalBroadCast {
	private Context context;
	private String actionName = "LB_NAME";
	private String statusKey = "LB_STATUS";

	public LocalBroadCast(Context context) {
		this.context = context;
	}

	/** リスナーに対して Int 数のメッセージを送る */
	public void sendStatus(int status) {
		Intent intent = new Intent(actionName);
		intent.putExtra(statusKey, status);

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * リスナーとしてのレシーバーを登録する
	 *
	 * @param receiver リスナーとなるレシーバー
	 */
	public void registerReceiver(BroadcastReceiver receiver) {
		IntentFilter intentFilter = new IntentFilter(actionName);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.registerReceiver(receiver, intentFilter);
	}

	/**
	 * レシーバーを破棄する
	 *
	 * @param receiver 登録を解除するレシーバー
	 */
	public void unregisterReceiver(BroadcastReceiver receiver) {
		// getInstance resolves to the application context anyway, so this is the same manager that
		// registration used.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
		localBroadcastManager.unregisterReceiver(receiver);
	}

}
