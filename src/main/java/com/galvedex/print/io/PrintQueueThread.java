/*
 * Runs a background thread that drains the shared IminPrintUtils.printQueueList one task at a
 * time. run polls, drainQueue peeks at the head and passes it to executeTask, which sends raw
 * bytes or bitmaps to the printer and then removes the task. The busy flag links these steps: it
 * is set before a task starts and cleared when the task ends or throws. The constructor registers
 * this thread as the printer-status callback. interrupt stops the loop and empties the queue, so
 * any queued tasks are discarded, not printed.
 */
package com.galvedex.print.io;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.galvedex.print.connection.PrintConnection;
import com.galvedex.print.task.PrintTask;
import com.galvedex.printerlib.Callback;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.interfaces.PrintResultCallback;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.BytesUtil;

import java.util.Collections;

public class PrintQueueThread extends Thread implements Callback {
    public static final String TAG = "IminPrintUtils_Thread";

    public Context context;
    public PrintConnection connection;
    public boolean busy = false;
    public boolean running = true;
    /**
     * Holds the result of the last sendData or printerBitmaps call. It starts at -1 and keeps its
     * previous value after a type 2 task, or after a byte task sent while connectType is not 0,
     * because those paths never assign it.
     */
    public int lastResult = -1;

    /**
     * Set only by callback; drainQueue logs it, but passes PrintUtils.getPrintStatus() to
     * executeTask instead.
     */
    public int printStatus=0;

    public PrintQueueThread(Context context) {
        this.context = context;
        Log.d(TAG, "线程初始化 =====");
        IminPrintUtils.getInstance(context).setmCallBack(this);
    }

    public TransQueueListener listener;

    public void setListener(TransQueueListener listener) {
        this.listener = listener;
    }

    public PrintTask currentTask;
    public PrintTask pendingTask;

    /**
     * Dispatches on task type. Types -1 and 1 send raw bytes, through the task's own printer when
     * connectType is 0 and through PrintUtils otherwise, and are skipped when the data is null.
     * Type 39 prints a bitmap list, 26 prints one bitmap wrapped in a single-element list, and 2
     * only stores statusUsb. Every other type does nothing, but it is still removed, so it cannot
     * block the queue.
     */
    private void executeTask(PrintTask task, int statusUsb) {
        switch (task.getType()) {
            case -1:
            case 1:
            {
                byte[] data = task.getData();
                if (data != null) {
                    Log.d(TAG, "printbyte 发送打印指令 sendCommonCmd ==> " + data.length);
                    Log.d(TAG, "发送打印指令 sendCommonCmd cmd ==> " + BytesUtil.bytesToHex(data));
                    if (IminPrintUtils.connectType == 0) {
                        lastResult=task.getPrinter().sendData(data,data.length);
                    } else {
                        PrintUtils.getInstance().printSPISelfBytePrint(data);
                    }
                }
                break;
            }
            case 39: {
                lastResult=IminPrintUtils.getInstance(context).printerBitmaps(task.getBitmaps(), task.getAlignment());
                break;
            }
            case 26://图片
            {
                Log.d(TAG, "打印图片 打印图片 printBitmap 3===》" + task.getAlignment());
                lastResult=IminPrintUtils.getInstance(context).printerBitmaps(Collections.singletonList(task.getBitmap()),task.getAlignment());
                break;
            }
            case 2: {
                IminPrintUtils.statusUsb = statusUsb;
                break;
            }
        }
        Log.d(TAG, "开始遍历队列并打印 printQueueList.size() rrr 执行移除功能=====剩余打印数据" + " "+" result=="+lastResult+"   ");
        IminPrintUtils.printQueueList.remove(task);
        Log.d(TAG, "开始遍历队列并打印 printQueueList.size() rrr 执行移除功能=====剩余打印数据==" + IminPrintUtils.printQueueList.size());
        //循环调用本方法，执行下一个自任务
        // The run loop takes the next task once busy is cleared, so the stack does not grow per task.
        busy = false;
    }

    private void drainQueue() {
        if (IminPrintUtils.printQueueList != null && IminPrintUtils.printQueueList.size() > 0) {
            Log.d(TAG, "开始遍历队列并打印 printQueueList.size() 待打印数据的大小 aaa =====" + IminPrintUtils.printQueueList.size());
            busy = true;
            // peek leaves the task in the queue until executeTask removes it; if the task throws,
            // run removes it through currentTask.
            currentTask = IminPrintUtils.printQueueList.peek();
            if (currentTask != null) {
                Log.d(TAG, "开始遍历队列并打印 printQueueList.size() 待打印数据的大小 eee =====" + IminPrintUtils.printQueueList.size() + "   ,发送打印类型：  " + currentTask.getType());
                if (IminPrintUtils.connectType == 0) {
                    executeTask(currentTask, 0);
                } else {
                    Log.d(TAG, " setmCallBack 打印机状态  1111 ==》:" + printStatus+" , PrintThread==  "+ PrintUtils.getPrintStatus());
                    executeTask(currentTask, PrintUtils.getPrintStatus());
                }
            }
        } else {
            // With an empty queue the thread sleeps 50 ms and then calls transQueueFinish, so the
            // listener is notified on every idle pass, about every 50 ms, not just once.
            try {
                sleep(50);
            } catch (InterruptedException e) {
                Log.e(TAG, "...InterruptedException" + e.getMessage());
                e.printStackTrace();
            }
            busy = false;
            if (listener != null)
                listener.transQueueFinish();
        }
    }

    public void ensureConnection() {
        if (connection == null)
            connection = PrintConnection.getInstance();
    }

    /**
     * Clearing the field lets a later ensureConnection fetch PrintConnection.getInstance() again.
     */
    public void closeConnection() {
        if (connection != null) {
            connection.release();
            connection = null;
        }
    }

    @Override
    public void callback(int status) {
        printStatus=status;
        Log.d(TAG, " setmCallBack 打印机状态==》:" + printStatus+" , PrintThread==  "+ PrintUtils.getPrintStatus());
    }

    @Override
    public void interrupt() {
        running = false;
        IminPrintUtils.printQueueList.clear();
        super.interrupt();
        Log.d(TAG, "开始遍历队列并打印 interrupt rrr 执行移除功能=====");
    }

    @Override
    public void run() {
        // The Looper is prepared up front and quit once the drain loop ends, so Looper.loop
        // returns and the thread ends.
        Looper.prepare();
        // Busy-polls without waiting while not busy. A task that throws is dropped and reported,
        // and draining goes on.
        while (running) {
            try {
                //这个线程在启动时会进入while循环，直到这个线程的interrupt()方法调用时就会跳出循环
                if (!busy) {
                    drainQueue();
                }
            } catch (Exception e) {
                Log.e(TAG, " print exception ...." + e.getMessage());
                IminPrintUtils.printQueueList.remove(currentTask);
                busy = false;
                if (listener != null)
                    listener.transQueueException();
            }
        }
        Looper.myLooper().quit();
        Looper.loop();
    }

    /**
     * The callback is dropped silently when ensureConnection has not been called or
     * closeConnection has already run.
     */
    public void setResultCallback(final PrintResultCallback callback, boolean check) {
        if (connection != null)
            connection.setResultCallback(callback, check);
    }

    public interface TransQueueListener {
        public void transQueueFinish();

        public void transQueueException();
    }
}
