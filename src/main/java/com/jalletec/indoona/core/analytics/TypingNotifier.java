/*
 * Sends chat-active and chat-inactive states for one chat through the message sender queue,
 * sending active at most once per 8 seconds and sending inactive on its own 12 seconds after the
 * last active that was actually sent, unless sendPaused runs first.
 */
package com.jalletec.indoona.core.analytics;

import com.jalletec.indoona.core.operation.MessageSender;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class TypingNotifier {

	private final String TAG = TypingNotifier.class.getCanonicalName();
	private String chatId = null;
	private long lastComposingSentAt;
	private Timer pauseTimer;
	private TimerTask pauseTask;

	public TypingNotifier(String chatId) {
		this.chatId = chatId;
	}

	/**
	 * Skipped calls do not restart the pause timer: with sends at t=0 and t=9 and a skipped call
	 * at t=5, inactive is due at t=21.
	 */
	public void sendComposing() {
		long timeElapsed = System.currentTimeMillis();

		// lastComposingSentAt starts at 0, so the first call always sends.
		if (timeElapsed < (lastComposingSentAt + 8000L)) {
			Logger.info(TAG, "Skipped a COMPOSING typing notification");
			return;
		}
		lastComposingSentAt = timeElapsed;

		MessageSender.ChatStateOperation op = MessageSender.ChatStateOperation.createChatActive(chatId);
		OperationQueue.enqueueOn(MessageSender.getOrCreateInstance(), op, null, null, null, 0);
		Logger.info(TAG, "Sending the COMPOSING typing notification");

		/* reset timers */
		cancelTimers();
		// Each send cancels the previous timer and starts a new Timer, with its own thread, for
		// the pause.
		pauseTimer = new Timer("typing notification: paused");
		pauseTask = new TypingPauseTask();
		pauseTimer.schedule(pauseTask, 12000L);
	}

	public void sendPaused() {
		MessageSender.ChatStateOperation op = MessageSender.ChatStateOperation.createChatInactive(chatId);
		OperationQueue.enqueueOn(MessageSender.getOrCreateInstance(), op, null, null, null, 0);
		Logger.info(TAG, "Sending the PAUSED typing notification");
		cancelTimers();
	}

	private void cancelTimers() {
		if (pauseTimer != null) {
			pauseTimer.cancel();
		}
		if (pauseTask != null) {
			pauseTask.cancel();
		}
	}

	/**
	 * Runs on the timer's thread, not the caller's, when the 12-second delay passes.
	 */
	private class TypingPauseTask extends TimerTask {
		@Override
		public void run() {
			sendPaused();
		}
	}
}
