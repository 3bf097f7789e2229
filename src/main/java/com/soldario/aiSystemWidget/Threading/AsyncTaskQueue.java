/*
 * Runs posted Runnables one at a time on a dedicated background thread that has its own Android
 * Looper. prepare() starts the thread, schedule() and scheduleDellayed() hand tasks to that
 * thread's Handler, and release() stops the looper and waits for the thread to end. getHandler()
 * on the inner thread blocks callers until the looper is ready, so a task can be scheduled right
 * after prepare().
 */
package com.soldario.aiSystemWidget.Threading;

import android.os.Handler;
import android.os.HandlerThread;

import com.soldario.aiSystemWidget.Exceptions.MethodInvocationException;

public class AsyncTaskQueue {
    private final HandlerThreadImpl m_handlerThread;
    /**
     * Volatile so that the unsynchronized schedule methods see the flag that prepare() sets on
     * another thread.
     */
    private volatile boolean m_isPrepared;

    public AsyncTaskQueue(String queueThreadName) {
        m_handlerThread = new HandlerThreadImpl(queueThreadName);
    }

    public synchronized void prepare() {
        m_isPrepared = true;
        // The flag is set before start(), so a task scheduled in the meantime waits inside
        // getHandler() instead of failing. Thread.start() throws if prepare() runs a second time.
        m_handlerThread.start();
    }

    public synchronized void release() {
        if (!m_isPrepared) {
            throw new MethodInvocationException("prepare() should be called befor calling to release()");
        }

        // quit() ends the loop without running the tasks still queued, and that includes delayed
        // ones.
        m_handlerThread.getHandler().getLooper().quit();
        Thread queueThread = m_handlerThread.getHandler().getLooper().getThread();
        boolean joined = false;
        // The join is retried after each interruption, so release() returns only once the queue
        // thread has finished.
        while (!joined) {
            try {
                queueThread.join();
                joined = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void schedule(Runnable task) {
        if (!m_isPrepared) {
            throw new MethodInvocationException("prepare() should be called befor posting tasks to execution queue");
        }
        m_handlerThread.getHandler().post(task);
    }

    public void scheduleDellayed(Runnable task, long delay) {
        if (!m_isPrepared) {
            throw new MethodInvocationException("prepare() should be called befor posting tasks to execution queue");
        }
        // The delay is in milliseconds, counted from the moment of posting.
        m_handlerThread.getHandler().postDelayed(task, delay);
    }

    private static class HandlerThreadImpl extends HandlerThread {
        private final Object syncObj = new Object();
        private Handler m_handler;

        public HandlerThreadImpl(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // The Handler is created on this thread, so it is bound to the looper that was just
            // prepared here.
            m_handler = new Handler();
            synchronized (syncObj) {
                syncObj.notify();
            }
        }

        public Handler getHandler() {
            // Polls in waits of 100 ms. The notify in onLooperPrepared ends a wait early, and the
            // timeout covers a notify that was sent before the caller started waiting.
            while (m_handler == null) {
                synchronized (syncObj) {
                    try {
                        syncObj.wait(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return m_handler;
        }
    }
}
