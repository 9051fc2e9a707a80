/*
 * Tracks whether the link is receiving, transmitting or idle from timestamps that other code sets
 * through rxUpdate and txUpdate. After start, a single-thread scheduler runs updateStatus every 5
 * ms, and each state holds for 600 ms after its last stamp, with RX taking priority over TX. Only
 * changes are broadcast and written to status; stop shuts the scheduler down for good and reports
 * LISTENING.
 */
package com.norlara.bluedvconnect;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class QSOStatus
{

	public enum QSOSTATUS
	{
		RX, TX, LISTENING, NONE
	};

	private Context context;
	/**
	 * Volatile because the scheduler thread reads what other threads write; starting at 0 makes
	 * the first tick see a huge elapsed time, so it reports LISTENING.
	 */
	private volatile long rxTimeMillis = 0;
	private volatile long txTimeMillis = 0;
	private volatile boolean started = false;
	private ScheduledExecutorService scheduler;

	private static final long UPDATE_INTERVAL = 5; // Update interval in milliseconds
	private static final int MESSAGE_STATE_CHANGE = 1;
	private static final long TIMEOUT = 600; // Timeout in milliseconds


	private QSOSTATUS m_qsostatus = QSOSTATUS.LISTENING;
	/**
	 * updateStatus never yields NONE, so the first tick always broadcasts.
	 */
	private QSOSTATUS m_lastqsostatus = QSOSTATUS.NONE;

	public QSOStatus(Context context) {
		Log.d("qsostatus","Starting qso status");
		this.context = context;
		scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Must not be called after stop: the executor is never recreated, and a shut-down executor
	 * rejects new tasks.
	 */
	public void start() {
		Log.d("qsostatus","start()");
		scheduler.scheduleAtFixedRate(this::updateStatus, 0, UPDATE_INTERVAL, TimeUnit.MILLISECONDS);
		started = true;
		m_qsostatus = QSOSTATUS.LISTENING;
	}

	public void stop() {
		status.setRXTXStatus(QSOSTATUS.LISTENING);
		scheduler.shutdown();
		updateQSO(QSOSTATUS.LISTENING);
		m_qsostatus = QSOSTATUS.LISTENING;
	}

	public boolean isAlive() {
		Log.d("qsostatus","Status  :" + (scheduler.isShutdown() || scheduler.isTerminated()));
        return started && !scheduler.isShutdown();
    }

	private void updateStatus() {
		long currentTime = System.currentTimeMillis();
		long elapsedRX = currentTime - rxTimeMillis;
		long elapsedTX = currentTime - txTimeMillis;

		// An rx stamp 200 ms old gives RX even if tx was stamped 100 ms ago.
		if (elapsedRX < TIMEOUT) {
			m_qsostatus = QSOSTATUS.RX;
		} else if (elapsedTX < TIMEOUT) {
			m_qsostatus = QSOSTATUS.TX;
		} else {
			m_qsostatus = QSOSTATUS.LISTENING;
		}

		if(m_lastqsostatus != m_qsostatus)
		{
			Log.d("qsostatus","Status : " + m_qsostatus );
			updateQSO(m_qsostatus);
			m_lastqsostatus = m_qsostatus;
			status.setRXTXStatus(m_lastqsostatus);
		}
	}

	public void rxUpdate() {
		rxTimeMillis = System.currentTimeMillis();
	}

	public void txUpdate() {
		txTimeMillis = System.currentTimeMillis();
	}

	private void updateQSO(QSOSTATUS status) {
		Intent intent = new Intent("com.norlara.bluedvconnect.UPDATE_QSO_STATUS");
		intent.putExtra("qsostatus", status);
		context.sendBroadcast(intent);
	}
}
