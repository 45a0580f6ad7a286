/*
 * Drives a USB serial meter counter: it opens the device's serial node at 19200 baud, polls it on
 * a background thread, picks fixed 12-byte packets out of the byte stream and hands each one to a
 * listener as an "&&"-joined text report. Two Handlers bound to the constructing thread's Looper
 * carry the work. mHandler delivers data and connect-status reports to MeterCounterListener.
 * mUsbTaskHandler serialises start, stop and reset of the read task in response to USB broadcasts
 * and read errors. Call initMeterCounter first and deinitMeterCounter to tear down; doTriggerData
 * writes the request bytes to the open port, and the static getters split a report string back
 * into its fields.
 */
package com.lanrolor.hcdpos.metercounter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.android.serialport.SerialPort;
import com.android.serialport.SerialPortBase;
import com.lanrolor.hcdpos.utils.Util;
import com.lanrolor.hcdpos.utils.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class MeterCounter {

	private static final String TAG = "HCDPOSJAR.MeterCounter";

	/**
	 * Only guards a debug switch and is not read by the code shown.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Context whose application context registers the USB receiver and supplies the USB system
	 * service.
	 */
	private Context mContext;

	private static final int DEFAULT_BAUDRATE = 19200;

	private UsbManager mUsbManager;

	/**
	 * Keeps registerUsbReceiver and unRegisterUsbReceiver idempotent, so repeated init or deinit
	 * calls do not register twice or unregister a receiver that is not registered.
	 */
	private boolean bUsbReceiverRegister = false;

	private ReadThread mReadThread;

	/**
	 * Streams of the open serial port; they are null whenever no port is open, and ReadThread
	 * exits once mInputStream becomes null.
	 */
	private InputStream mInputStream = null;

	private OutputStream mOutputStream = null;

	private SerialPortBase mSerialPortBase = null;

	private SerialPort mSerialPort = null;

	/**
	 * Field delimiter of report strings, used by generateReportString to join and by the getters
	 * to split.
	 */
	private static final String SEPARATOR = "&&";

	/*
	 * SND: 55AA 02 0000 01
	 * */
	private byte[] getData = new byte[]{
			(byte) 0x55,(byte) 0xAA,(byte) 0x02,(byte) 0x00,(byte) 0x00,(byte) 0x01
			};

	private static final Pattern INVISABLE = Pattern.compile("\\s*|\t|\r|\n");

	private MeterCounterListener mMeterCounterListener;

	private static int METERCOUNTER_HANDLE_REPORT_DATA = 101;

	private static int METERCOUNTER_HANDLE_REPORT_CONNECT = 102;

	public static int CONNECT_STATUS_CONNECT = 0;

	public static int CONNECT_STATUS_DISCONNECT = 1;

	/**
	 * Static, so the last reported status is shared by every MeterCounter instance in the process.
	 */
	private static int mCurrentConnectStatus = CONNECT_STATUS_CONNECT;

	/*
	 * HANDLER for Report
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the connect status for connect messages; obj carries the report string
			// for data messages.
			if (msg.what == METERCOUNTER_HANDLE_REPORT_DATA) {
				if(MeterCounter.this.mMeterCounterListener != null){
					MeterCounter.this.mMeterCounterListener
							.onDataReport((String) msg.obj);
				}
			} else if (msg.what == METERCOUNTER_HANDLE_REPORT_CONNECT) {
				if(MeterCounter.this.mMeterCounterListener != null){
					MeterCounter.this.mMeterCounterListener
							.onDeviceConnect(msg.arg1);
				}
			} else {
				Log.w(TAG,
						"mHandler handleMessage message unknown.");
			}
		}
	};

	private static int METERCOUNTER_HANDLE_TASK_USB_ATTACHED = 201;
	private static int METERCOUNTER_HANDLE_TASK_USB_DETACHED = 202;
	private static int METERCOUNTER_HANDLE_TASK_USB_RESET = 203;
	/**
	 * Delay in milliseconds before a queued attach or reset task runs.
	 */
	private static int METERCOUNTER_HANDLE_TASK_USB_DELAY_TIME = 100;// HANDLER
																			// JOB
																			// DELAY
																			// TIME.
	/*
	 * HANDLER for USB
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUsbTaskHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == METERCOUNTER_HANDLE_TASK_USB_ATTACHED) {
				startTask();
			} else if (msg.what == METERCOUNTER_HANDLE_TASK_USB_DETACHED) {
				stopTask();
			} else if (msg.what == METERCOUNTER_HANDLE_TASK_USB_RESET) {
				// Stop runs before start because openDataPort returns early while mSerialPort is
				// still set; without the release, a reset would keep the old port.
				stopTask();
				startTask();
			} else {
				Log.w(TAG,
						"mUsbTaskHandler handleMessage message unknown."
								+ " msg.what: " + msg.what);
			}
		}
	};

	private UsbDeviceReceiver mUsbDeviceReceiver;

	public MeterCounter(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns false when no port is open or the write throws; true only after getData was written.
	 */
	private boolean sendData() {
		if (mOutputStream != null) {
			try {
				mOutputStream.write(getData);
			} catch (IOException e) {
				Log.e(TAG,
						"sendData IOException");
				e.printStackTrace();
				return false;
			} finally {
			}
		} else {
			Log.w(TAG,
					"sendData mOutputStream is null, so ignore.");
			return false;
		}
		return true;
	}

	/**
	 * 初始化获取UsbManager实例
	 */
	private boolean initService() {
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		if (mUsbManager == null) {
			Log.d(TAG, "getService USB_SERVICE Fail!");
			return false;
		}

		Log.d(TAG,
				"getService USB_SERVICE Success!");
		return true;
	}

	/**
	 * Stores the status before posting it, so getCurrentConnectStatus already reflects the new
	 * value when the listener is called.
	 */
	private void handleReportDeviceStatus(boolean isConnect) {
		if (isConnect) {
			setCurrentConnectStatus(CONNECT_STATUS_CONNECT);
		} else {
			setCurrentConnectStatus(CONNECT_STATUS_DISCONNECT);
		}
		handleReportConnect(getCurrentConnectStatus());
	}

	/*
	 * 打开设备的指定口，该口返回的数据是上报信息
	 */
	private boolean openDataPort() {
		// A port that is already open counts as success, so callers that need a fresh port must
		// call releaseSerialPort first.
		if (mSerialPort != null) {
			Log.d(TAG,
					"openDataPort mSerialPort exist yet.");
			return true;
		}

		try {
			String devicenode = null;
			MeterCounterUtil.NodesInfo nodesInfo = MeterCounterUtil.getDeviceNodeInfoTimes();
			if (nodesInfo != null) {
				Log.d(TAG,
						"openDataPort ttyUSB IdVendor: "
								+ nodesInfo.idvendor + " IdVendor: "
								+ nodesInfo.idproduct + " devicenode: "
								+ nodesInfo.devicenode);
				if (nodesInfo.devicenode != null) {
					devicenode = nodesInfo.devicenode;
				}
			} else {
				Log.w(TAG,
						"openDataPort ttyUSB nodesInfo is null.");
			}

			// The status is reported before the port is opened, so the listener can hear
			// "connected" even when getSerialPort then fails. It is reported only when a listener
			// is set.
			if (devicenode == null) {
				if (mMeterCounterListener != null) {
					handleReportDeviceStatus(false);
				}
				return false;
			} else {
				if (mMeterCounterListener != null) {
					handleReportDeviceStatus(true);
				}
			}

			mSerialPortBase = new SerialPortBase();
			mSerialPort = mSerialPortBase.getSerialPort(devicenode,
					DEFAULT_BAUDRATE);
			if (mSerialPort != null) {
				mInputStream = mSerialPort.getInputStream();
				mOutputStream = mSerialPort.getOutputStream();
			}

		} catch (SecurityException e) {
			Log.e(TAG,
					" openDataPort SecurityException ", e);
		} catch (IOException e) {
			Log.e(TAG,
					" openDataPort IOException ", e);
		}

		// Success is judged only by mSerialPort; exceptions above are logged and leave it null,
		// which yields false.
		return (mSerialPort == null) ? false : true;
	}

	/**
	 * 检测设备是否存在
	 */
	public boolean isDeviceConnection() {
		return MeterCounterUtil.isDeviceConnected();
	}

	/*
	 * 停止当前的读线程 ReadThread 此操作会有5毫秒的延迟
	 */
	private void stopCurrentThread() {
		// Waits in 5 ms steps for at most nine steps, about 45 ms, then drops the reference
		// whether or not the thread has ended.
		if (mReadThread != null && mReadThread.isRunning()) {
			mReadThread.setRunning(false);
			mReadThread.interrupt();
			int count = 9;
			do {
				SystemClock.sleep(5);
				count--;
			} while (mReadThread.isAlive() && count != 0);
			mReadThread = null;
		}
	}

	/*
	 * 清除当前HANDLER 的数据
	 */
	private void chearCurrentHandler() {
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/*
	 * 启动新的读线程 ReadThread
	 */
	private void startNewTask() {
		mReadThread = new ReadThread();
		mReadThread.start();
	}

	/*
	 * 启动任务 包括 1，清除当前的所有的消息HANDLER 数据 2，打开设备的唯一通讯口 3，停止当前的读线程；看没有在运行 4，启动新的读线程
	 */
	public boolean startTask() {

		Log.d(TAG,
				"startTask ......");

		// Clearing the queue also removes the connect report posted by a previous call, but the
		// report posted by openDataPort below comes after the clear and survives.
		chearCurrentHandler();

		if (openDataPort()) {

			stopCurrentThread();

			startNewTask();
		} else {
			Log.w(TAG,
					"startTask openDataPort fail!");
			return false;
		}
		return true;
	}

	/***
	 * 释放所有串口，清零对应的资源
	 */
	public void releaseSerialPort() {
		// If closing the input stream throws, the output stream close is skipped, but the port
		// itself is still closed below.
		try {
			if (mInputStream != null) {
				mInputStream.close();
				mInputStream = null;
			}

			if (mOutputStream != null) {
				mOutputStream.close();
				mOutputStream = null;
			}

		} catch (IOException e) {
			Log.d(TAG,
					"releaseSerialPort IO error.");
		}

		if (mSerialPortBase != null) {
			mSerialPortBase.closeSerialPort();
			mSerialPortBase = null;
		}

		if (mSerialPort != null) {
			mSerialPort = null;
		}
	}

	/*
	 * 停止所有任务 包括 1，停止当前的读线程；看没有在运行 2，清除当前的所有的消息HANDLER 数据 3，关闭设备的唯一通讯口
	 */
	private void stopTask() {

		Log.d(TAG,
				"stopTask ......");

		stopCurrentThread();

		chearCurrentHandler();

		releaseSerialPort();
	}

	/*
	 * 清除USB HANDLER 的数据
	 */
	private void chearUsbTaskHandler() {
		if (mUsbTaskHandler != null) {
			mUsbTaskHandler.removeCallbacksAndMessages(null);
		}
	}

	/*
	 * 将上报数据字符串使用Handler发送
	 */
	private void handleReportData(String value) {

		// Empty reports are dropped; a null value would not be equal to "" and would still be
		// posted.
		if (!("").equals(value)) {

			if (mHandler != null) {
				Message msg = mHandler.obtainMessage(
						METERCOUNTER_HANDLE_REPORT_DATA, value);
				mHandler.sendMessage(msg);
			} else {
				Log.w(TAG,
						"handleReportData mHandler is null.");
			}

		} else {
			Log.w(TAG,
					"handleReportData value is null.");
		}
	}

	private void handleReportConnect(int status) {

		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(
					METERCOUNTER_HANDLE_REPORT_CONNECT, status, 0);
			mHandler.sendMessage(msg);
		} else {
			Log.w(TAG,
					"handleReportConnect mHandler is null.");
		}
	}

	/*
	 * 插入的时候执行 以下步骤 1，清除USB HANDLER数据 2，延迟发送一个消息 METERCOUNTER_HANDLE_TASK_USB_ATTACHED
	 * 来启动任务
	 */
	private void handleUsbTaskAttached() {

		chearUsbTaskHandler();
		mUsbTaskHandler.sendEmptyMessageDelayed(
				METERCOUNTER_HANDLE_TASK_USB_ATTACHED,
				METERCOUNTER_HANDLE_TASK_USB_DELAY_TIME);
	}

	/*
	 * 拔出的时候执行 以下步骤 1，清除USB HANDLER数据 2，发送一个消息 METERCOUNTER_HANDLE_TASK_USB_DETACHED
	 * 来停止任务
	 */
	private void handleUsbTaskDetached() {

		chearUsbTaskHandler();
		mUsbTaskHandler.sendEmptyMessage(METERCOUNTER_HANDLE_TASK_USB_DETACHED);
	}

	/*
	 * 读取出错时执行此方法，重置USB,需要重新启动任务 该方法一次只让生成一条消息
	 */
	private void handleUsbTaskReset() {

		chearUsbTaskHandler();
		mUsbTaskHandler.sendEmptyMessageDelayed(METERCOUNTER_HANDLE_TASK_USB_RESET,
				METERCOUNTER_HANDLE_TASK_USB_DELAY_TIME);
	}

	/*
	 * 协议数据包总长度固定为12 协议数据域 M1-->Host
	 * 0x55 0xAA StatusCode(0x20) Len(0x0C) CountCode CountData1
	 * CountData2 CountData3 SpeedData1 SpeedData2 ClassId CRC
	 * */
	private static int METERCOUNTER_DATA_LENGTH_TOTAL = 12;

	private static int METERCOUNTER_DATA_LENGTH_SLB = 2;

	private static int METERCOUNTER_DATA_LENGTH_STATUSCODE = 1;

	private static int METERCOUNTER_DATA_LENGTH_LEN = 1;

	private static int METERCOUNTER_DATA_LENGTH_COUNTCODE = 1;

	private static int METERCOUNTER_DATA_LENGTH_COUNT = 3;

	private static int METERCOUNTER_DATA_LENGTH_SPEED = 2;

	private static int METERCOUNTER_DATA_LENGTH_CLASS = 1;

	private static int METERCOUNTER_DATA_LENGTH_CRC = 1;

	/*
	 * 各字段在数据包中的起始位置
	 */
	private static int METERCOUNTER_DATA_INDEX_SLB = 0;

	/**
	 * Each start index is the previous index plus the previous length, giving 2, 3, 4, 5, 8, 10
	 * and 11.
	 */
	private static int METERCOUNTER_DATA_INDEX_STATUSCODE = METERCOUNTER_DATA_INDEX_SLB
			+ METERCOUNTER_DATA_LENGTH_SLB;

	private static int METERCOUNTER_DATA_INDEX_LEN = METERCOUNTER_DATA_INDEX_STATUSCODE
			+ METERCOUNTER_DATA_LENGTH_STATUSCODE;

	private static int METERCOUNTER_DATA_INDEX_COUNTCODE = METERCOUNTER_DATA_INDEX_LEN
			+ METERCOUNTER_DATA_LENGTH_LEN;

	private static int METERCOUNTER_DATA_INDEX_COUNT = METERCOUNTER_DATA_INDEX_COUNTCODE
			+ METERCOUNTER_DATA_LENGTH_COUNTCODE;

	private static int METERCOUNTER_DATA_INDEX_SPEED = METERCOUNTER_DATA_INDEX_COUNT
			+ METERCOUNTER_DATA_LENGTH_COUNT;

	private static int METERCOUNTER_DATA_INDEX_CLASS = METERCOUNTER_DATA_INDEX_SPEED
			+ METERCOUNTER_DATA_LENGTH_SPEED;

	private static int METERCOUNTER_DATA_INDEX_CRC = METERCOUNTER_DATA_INDEX_CLASS
			+ METERCOUNTER_DATA_LENGTH_CLASS;

	/*
	 * 包头各字段的固定值
	 */
	private static int METERCOUNTER_DATA_VALUE_SLB_1 = 0x55;

	private static int METERCOUNTER_DATA_VALUE_SLB_2 = 0xAA;

	/**
	 * dealWithData requires these four header values, so generateReportString always sees status
	 * code 0x20, reported as 32.
	 */
	private static int METERCOUNTER_DATA_VALUE_STATUSCODE = 0x20;

	private static int METERCOUNTER_DATA_VALUE_LEN = 0x0C;

	private String filterHexByteToString(byte data) {
		// OR-ing with 0xFFFFFF00 forces eight hex digits, so substring(6) keeps exactly two.
		// Example: byte 0x0A gives "ffffff0a", which becomes "0a".
		String str = Integer.toHexString(data & 0xFF | 0xFFFFFF00).substring(6);
		return str;
	}

	private String generateReportString(byte[] data) {
		String resultSendStr = "";

		/* Status Code1 */
		int statusCodeInt = data[METERCOUNTER_DATA_INDEX_STATUSCODE] & 0xFF;

		/* 传感器类型 CountData Type3 */
		int countCodeInt = data[METERCOUNTER_DATA_INDEX_COUNTCODE] & 0x0F;// 精度

		// The count code byte splits into its low nibble, which scales the speed, and its high
		// nibble, reported as the count type. Example: 0x32 gives type 3 and precision 2.
		int countTypeInt = (data[METERCOUNTER_DATA_INDEX_COUNTCODE] & 0xF0) >> 4; // 传感器类型

		/* 车流量条数 CountData1 CountData2 CountData3 */
		int countDataInt = ((data[METERCOUNTER_DATA_INDEX_COUNT] & 0xFF) << 16)
				+ ((data[METERCOUNTER_DATA_INDEX_COUNT + 1] & 0xFF) << 8)
				+ (data[METERCOUNTER_DATA_INDEX_COUNT + 2] & 0xFF);

		/* 车辆速度 SpeedData1 SpeedData2 */
		int speedDataInt = ((data[METERCOUNTER_DATA_INDEX_SPEED] & 0xFF) << 8)
				+ (data[METERCOUNTER_DATA_INDEX_SPEED + 1] & 0xFF);

		/* 各种车型数据 */
		int classDataInt = data[METERCOUNTER_DATA_INDEX_CLASS] & 0xFF;

		int correctedDataInt = 0;
		// Speed is multiplied by 100 and then divided by 10 to the power of the low nibble, with
		// integer truncation. Example: raw 0x01F4 is 500, so with nibble 1 it becomes 50000 / 10 =
		// 5000, and with nibble 0 it stays 50000.
		speedDataInt = speedDataInt * 100;
		if (countCodeInt != 0) {
			correctedDataInt = speedDataInt / (int) Math.pow(10, countCodeInt);
		} else {
			correctedDataInt = speedDataInt;
		}

		// The field order here must match the SPLIT_ARRAY indices used by the getters: status,
		// type, class, count, speed.
		StringBuilder reportStringBuilder = new StringBuilder();
		reportStringBuilder.append(String.valueOf(statusCodeInt));
		reportStringBuilder.append(SEPARATOR);
		reportStringBuilder.append(String.valueOf(countTypeInt));
		reportStringBuilder.append(SEPARATOR);
		reportStringBuilder.append(String.valueOf(classDataInt));
		reportStringBuilder.append(SEPARATOR);
		reportStringBuilder.append(String.valueOf(countDataInt));
		reportStringBuilder.append(SEPARATOR);
		reportStringBuilder.append(String.valueOf(correctedDataInt));

		resultSendStr = reportStringBuilder.toString();

		Log.d(TAG,
				"generateReportString" + " reportString:" + resultSendStr);
		return resultSendStr;
	}

	private void doMeterCounterData(byte[] data) {

		int length = data.length;

		// Only a buffer of exactly 12 bytes is decoded; dealWithData always passes one of that
		// size.
		if (METERCOUNTER_DATA_LENGTH_TOTAL == length) {
			String reportString = generateReportString(data);
			handleReportData(reportString);
		} else {
			Log.d(TAG,
					"doMeterCounterData data length should be:("
							+ METERCOUNTER_DATA_LENGTH_TOTAL
							+ ") but is: ("
							+ length + ")");
		}
	}

	private boolean dealWithData(byte[] buffer, int bufferSize) {

		// Too few bytes to hold a packet; the caller keeps them and appends the next read.
		if (bufferSize < METERCOUNTER_DATA_LENGTH_TOTAL) {
			Log.w(TAG,
					"dealWithData ignore the too small data size, data length: "
							+ bufferSize + ", parse at least("
							+ METERCOUNTER_DATA_LENGTH_TOTAL + ")");
			return false;
		}

		byte[] dealData = new byte[METERCOUNTER_DATA_LENGTH_TOTAL];

		// Every start offset at which a full packet still fits is tried. Example: 15 bytes allow
		// offsets 0 to 3.
		for (int i = 0; i < bufferSize - METERCOUNTER_DATA_LENGTH_TOTAL + 1;) {

			// 包头为：0x55 0xAA 0x20 0x0C
			if ((METERCOUNTER_DATA_VALUE_SLB_1 == (buffer[METERCOUNTER_DATA_INDEX_SLB
					+ i] & 0xFF))
					&& (METERCOUNTER_DATA_VALUE_SLB_2 == (buffer[METERCOUNTER_DATA_INDEX_SLB
							+ i + 1] & 0xFF))
					&& (METERCOUNTER_DATA_VALUE_STATUSCODE == (buffer[METERCOUNTER_DATA_INDEX_STATUSCODE
							+ i] & 0xFF))
					&& (METERCOUNTER_DATA_VALUE_LEN == (buffer[METERCOUNTER_DATA_INDEX_LEN
							+ i] & 0xFF))) {

				for (int j = 0; j < METERCOUNTER_DATA_LENGTH_TOTAL; j++) {
					dealData[j] = buffer[i + j];
				}

				// Only the first matching packet is handled; on true the caller wipes the whole
				// buffer, so any bytes after that packet are discarded.
				doMeterCounterData(dealData);
				return true;
			}

			i++;
		}

		Log.w(TAG,
				"dealWithData do not have correct data.");
		return false;
	}

	/**
	 * Polls the input stream rather than blocking on read, so the running flag and the interrupt
	 * are checked between reads.
	 */
	private class ReadThread extends Thread {

		/**
		 * Written by stopCurrentThread on another thread and read in the loop without
		 * synchronisation.
		 */
		private boolean running = true;

		private int READTHREAD_SLEEP_UNIT = 10;

		private int READTHREAD_SLEEP_VALUE = 60;

		private int READTHREAD_SLEEP_NO_DATA_VALUE = 200;

		private int READ_BUFFER_SIZE = 4 * 1024;

		/**
		 * Accumulated bytes that still hold no packet are discarded once they pass this bound, so
		 * the read offset cannot run into the end of the 4 KB buffer.
		 */
		private int READ_VALID_BUFFER_MAX = 2 * 1024;

		@Override
		public void run() {
			super.run();
			byte[] buffer = new byte[READ_BUFFER_SIZE];// 读取buffer

			int readLen = 0;

			int validBufferSize = 0;

			try {
				while (!isInterrupted() && running) {

					// releaseSerialPort nulls the stream, which ends the thread on its next pass.
					if (mInputStream == null) {
						return;
					}

					if (mInputStream.available() > 0) {

						/*
						 * 刚有数据读取是,buffer的起始位置应该是validBufferSize
						 */
						readLen = mInputStream.read(buffer, validBufferSize,
								READ_BUFFER_SIZE - validBufferSize);

						if (readLen > 0) {

							validBufferSize += readLen;

							if(dealWithData(buffer, validBufferSize)){
								for (int i = 0; i < READ_BUFFER_SIZE; i++) {
									buffer[i] = '\0';
								}
								validBufferSize = 0;
							}

							if (validBufferSize > READ_VALID_BUFFER_MAX) {
								Log.d(TAG,
										"ReadThread Clear -> validBufferSize: " + validBufferSize
										+ " larger than "
												+ READ_VALID_BUFFER_MAX);
								for (int i = 0; i < READ_BUFFER_SIZE; i++) {
									buffer[i] = '\0';
								}
								validBufferSize = 0;
							}

						}

						doSleepCount(READTHREAD_SLEEP_VALUE);

					} else {
						doSleepCount(READTHREAD_SLEEP_NO_DATA_VALUE);
					}
				}
			} catch (IOException e) {
				// Read failures, such as the device vanishing, schedule a full stop and start
				// instead of ending silently.
				handleUsbTaskReset();
				Log.e(TAG,
						"ReadThread IOException reset USB e: ", e);
			}

			return;
		}

		public void doSleepCount(int sleepCount) {
			// Sleeps in 10 ms steps so that clearing running cuts the wait short. Example: 60
			// gives six steps, 200 gives twenty.
			int count = sleepCount / READTHREAD_SLEEP_UNIT;
			do {
				SystemClock.sleep(READTHREAD_SLEEP_UNIT);
			} while (((--count) != 0) && running);
		}

		/**
		 * Logs the first dumpBufferSize bytes as "0x"-prefixed hex pairs.
		 */
		public void dumpBuffer(byte[] buffer, int dumpBufferSize) {
			if (dumpBufferSize > 0) {
				Log.d(TAG, "dumpBuffer dumpSize: " + dumpBufferSize);
				String logString = "";

				for (int i = 0; i < dumpBufferSize; i++) {
					logString = logString + "0x"
							+ Util.filterHexByteToString(buffer[i]) + ", ";
				}

				Log.d(TAG, "dumpBuffer buffer--> " + logString);
			}
		}

		public boolean isRunning() {
			return running;
		}

		public void setRunning(boolean running) {
			this.running = running;
		}

	}

	private void registerUsbReceiver() {

		if (bUsbReceiverRegister) {
			Log.d(TAG,
					"registerUsbReceiver--> The USB receiver have been register yet.");
			return;
		}

		IntentFilter usbFilter = new IntentFilter();
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// 注册监听USB状态的广播
		mUsbDeviceReceiver = new UsbDeviceReceiver();
		// Registered on the application context, so the receiver does not depend on the lifetime
		// of an Activity context passed in.
		mContext.getApplicationContext().registerReceiver(mUsbDeviceReceiver,
				usbFilter);

		this.bUsbReceiverRegister = true;
	}

	private void unRegisterUsbReceiver() {

		if (!bUsbReceiverRegister) {
			Log.d(TAG,
					"unRegisterUsbReceiver--> The USB receiver have been unregister yet.");
			return;
		}

		if (mUsbDeviceReceiver != null) {
			mContext.getApplicationContext().unregisterReceiver(
					mUsbDeviceReceiver);
		}
		this.bUsbReceiverRegister = false;
	}

	/**
	 * The listener is stored before startTask so that openDataPort can report the first connect
	 * status. Returns false if the USB service is missing or the port cannot be opened; the
	 * receiver stays registered in the second case, so a later attach can still start the task.
	 */
	public boolean initMeterCounter(MeterCounterListener meterCounterListener) {

		Log.d(TAG,
				"initMeterCounter" + " hcdpos.jar Version: "
						+ Values.getSDKVersion());
		this.mMeterCounterListener = meterCounterListener;
		if (!initService()) {
			return false;
		}

		registerUsbReceiver();

		if (!startTask()) {
			return false;
		}

		return true;
	}

	/**
	 * Writes the fixed getData request; any reply arrives through the read thread and the
	 * listener, not through this return value.
	 */
	public boolean doTriggerData() {
		return sendData();
	}

	public void deinitMeterCounter() {

		Log.d(TAG,
				"deinitMeterCounter...");

		// The receiver goes first so no new attach event can queue a task. The USB task queue is
		// cleared before stopTask so no delayed start can reopen the port afterwards.
		unRegisterUsbReceiver();

		deinitService();

		chearUsbTaskHandler();

		stopTask();
	}

	/*
	 * Report String 0 & 1 & 2 & 3 & 4
	 */
	private static int SPLIT_ARRAY_STATUS_CODE = 0;

	private static int SPLIT_ARRAY_COUNTTYPE = 1;

	private static int SPLIT_ARRAY_CLASS_ID = 2;

	private static int SPLIT_ARRAY_COUNT_VALUE = 3;

	private static int SPLIT_ARRAY_SPEED_VALUE = 4;

	/**
	 * Each getter splits the whole report again and returns "" when the report has too few fields.
	 */
	public String getStatusCodeFromReportString(String reportString) {
		String[] reportArray = reportString.split(SEPARATOR);
		if (reportArray.length > SPLIT_ARRAY_STATUS_CODE) {
			return reportArray[SPLIT_ARRAY_STATUS_CODE];
		}
		return "";
	}

	public String getCountTypeFromReportString(String reportString) {
		String[] reportArray = reportString.split(SEPARATOR);
		if (reportArray.length > SPLIT_ARRAY_COUNTTYPE) {
			return reportArray[SPLIT_ARRAY_COUNTTYPE];
		}
		return "";
	}

	public String getClassIdFromReportString(String reportString) {
		String[] reportArray = reportString.split(SEPARATOR);
		if (reportArray.length > SPLIT_ARRAY_CLASS_ID) {
			return reportArray[SPLIT_ARRAY_CLASS_ID];
		}
		return "";
	}

	public String getCountValueFromReportString(String reportString) {
		String[] reportArray = reportString.split(SEPARATOR);
		if (reportArray.length > SPLIT_ARRAY_COUNT_VALUE) {
			return reportArray[SPLIT_ARRAY_COUNT_VALUE];
		}
		return "";
	}

	public String getSpeedValueFromReportString(String reportString) {
		String[] reportArray = reportString.split(SEPARATOR);
		if (reportArray.length > SPLIT_ARRAY_SPEED_VALUE) {
			return reportArray[SPLIT_ARRAY_SPEED_VALUE];
		}
		return "";
	}

	/* 以下为内部类 广播接收类 */
	private class UsbDeviceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED
					.equals(intent.getAction())) {
				UsbDevice device = intent.getExtras().getParcelable(
						UsbManager.EXTRA_DEVICE);

				// Events for other USB devices are ignored; the check lives in MeterCounterUtil.
				if (MeterCounterUtil.isMeterCounterDevice(device)) {
					if (mMeterCounterListener != null) {
						handleReportDeviceStatus(true);
					}
					// The status is reported at once, while the port opens only after the delayed
					// task runs.
					handleUsbTaskAttached();
				}

			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent
					.getAction())) {
				UsbDevice device = intent.getExtras().getParcelable(
						UsbManager.EXTRA_DEVICE);

				if (MeterCounterUtil.isMeterCounterDevice(device)) {
					if (mMeterCounterListener != null) {
						handleReportDeviceStatus(false);
					}
					handleUsbTaskDetached();
				}
			}
		}
	}

	private void deinitService() {
		mUsbManager = null;
	}

	public int getCurrentConnectStatus() {
		return mCurrentConnectStatus;
	}

	/**
	 * The parameter shadows the field's name, so the static field is addressed through the class
	 * name.
	 */
	public void setCurrentConnectStatus(int mCurrentConnectStatus) {
		MeterCounter.mCurrentConnectStatus = mCurrentConnectStatus;
	}

	/*监听外部接口*/
	public interface MeterCounterListener {
		
		public void onDataReport(String dataString);

		public void onDeviceConnect(int status);

	}
}
