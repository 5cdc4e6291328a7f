/*
 * Routes keyboard Handler messages by their what code to the keyboard's show, hide or
 * editor-change listener, returning true for codes 0 to 2.
 */
package com.unionpay.tsmservice.widget;

import android.os.Handler;
import android.os.Message;

//键盘消息回调：显示、隐藏、输入框切换
final class UPSaftyKeyboard$1 implements Handler.Callback {
	final UPSaftyKeyboard keyboard;

	UPSaftyKeyboard$1( UPSaftyKeyboard uPSaftyKeyboard ) {
		keyboard = uPSaftyKeyboard;
	}

	@Override
	public final boolean handleMessage( Message msg ) {
		switch( msg.what ) {
		case 0: // 键盘显示
			if( keyboard.showListener != null )
				keyboard.showListener.onShow();
			return true;
		case 1: // 键盘隐藏
			if( keyboard.hideListener != null )
				keyboard.hideListener.onHide();
			// Runs after the hide listener, even when none is set.
			UPSaftyKeyboard.access$4300( keyboard );
			return true;
		case 2: // 输入框切换
			if( keyboard.editorChangeListener != null ) {
				// State is stored from arg1 only when an editor-change listener exists.
				keyboard.state = msg.arg1;
				keyboard.editorChangeListener.onEditorChanged( keyboard.state );
			}
			return true;
		}
		// Unknown codes return false, so the Handler's own handleMessage processes them.
		return false;
	}
}
