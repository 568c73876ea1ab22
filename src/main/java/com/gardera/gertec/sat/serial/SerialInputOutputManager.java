package com.gardera.gertec.sat.serial;

import android.util.Log;

import java.io.IOException;

public class SerialInputOutputManager implements Runnable {

    private static final String TAG = SerialInputOutputManager.class.getSimpleName();

    private static final boolean DEBUG = false;
    private static final int READ_WAIT_MILLIS = 50;

    public enum State {
        STOPPED,    //nao esta rodando
        STANDBY,    //esta rodando, não está ocupada
        WAITING_ACK,    //aguardando ACK
        WAITING_MSG,    //aguardando o retorno da aplicação
        STOPPING    //está parando
    }

    public interface Listener {
        boolean onNewData(); //chega dados novos, true para liberar LOOP, false permanece aguardando
        void onRunError(Exception e); //algum erro no loop
        String getReturnMessage();
    }

    private final CommonUsbSerialPort mUsbSerialPort;
    private Listener mListener;
    private State mState = State.STOPPED;
    // Set with the wake-up under the listener's lock, so an answer that is in before the caller
    // waits is kept
    private boolean mAnswered;


    public SerialInputOutputManager(CommonUsbSerialPort usbSerialPort) {
        this(usbSerialPort, null);
    }

    public SerialInputOutputManager(CommonUsbSerialPort usbSerialPort, Listener listener) {
        mUsbSerialPort = usbSerialPort;
        mListener = listener;
        mState = State.STOPPED;
    }

    public synchronized void setListener(Listener listener) {
        mListener = listener;
    }

    public synchronized Listener getListener() {
        return mListener;
    }

    public synchronized State getState() {
        return mState;
    }

    public synchronized void setState(State eState) {
        Log.d(TAG, "New state " + eState.toString());
        mState = eState;
    }

    public synchronized void stop() {
        if (getState() != State.STOPPED) {
            Log.d(TAG, "Stop requested");
            mState = State.STOPPING;
        }
    }

    public boolean writeAck() {
        byte[] buff = new byte[1];
        buff[0] = 0x06; //ACK
        try {
            // True only when the single ACK byte is written within 80 ms; an IOException gives
            // false.
            if (mUsbSerialPort.write(buff, 80) == 1)
                return true;
            else
                return false;
        } catch(IOException e) {
            return false;
        }

    }

    @Override
    public void run() {
        Log.d(TAG, "Running");
        // The check and the switch to STANDBY share one lock, so a second run() while a loop is
        // active returns without starting another.
        synchronized (this) {
            if (getState() != State.STOPPED) {
                Log.d(TAG, "Was already running ...");
                return;
            } else {
                mState = State.STANDBY;
            }
        }
        try {
            // stop() only sets STOPPING; the loop sees it after the current step, and each read
            // waits at most READ_WAIT_MILLIS, 50 ms.
            while (getState() != State.STOPPED && getState() != State.STOPPING) {
                step();
            }
            Log.d(TAG, "Stopping mState=" + getState());
        } catch (Exception e) {
            Log.w(TAG, "Run ending due to exception: " + e.getMessage(), e);
            final Listener listener = getListener();
            if (listener != null) {
                listener.onRunError(e);
            }
        } finally {
            // Runs after a normal exit and after an exception, so the state is always STOPPED
            // afterwards and run() can start again.
            synchronized (this) {
                mState = State.STOPPED;
                Log.d(TAG, "Stopped.");
            }
        }
    }


    /**
     * Does nothing in STANDBY; a caller must setState(WAITING_ACK) to begin waiting.
     */
    private void step() throws IOException {
        int len = 0;
        /**
         *  Em WAITING_ACK aguarda o ACK -> muda para WAITING_MSG -> aguarda o retorno e volta para STANDBY
         */
        if(mState == State.WAITING_MSG) {
            len = mUsbSerialPort.reada(READ_WAIT_MILLIS);
            if(len > 0){
                final Listener listener = getListener();
                // Only a true from onNewData ends the wait; false keeps reading in WAITING_MSG.
                if (listener != null && listener.onNewData()) {
                    advance(State.STANDBY);
                    mUsbSerialPort.stopUsbReadRequest();
                    // Woken only now, so a next command cannot be overwritten by STANDBY
                    wakeReceiver(listener);
                }
            }
        } else if (mState == State.WAITING_ACK) {
            len = mUsbSerialPort.reada(1, READ_WAIT_MILLIS);
            // On a byte other than ACK the listener is notified, but the state stays WAITING_ACK.
            if (len == 1) {
                //tratar o ACK
                if (mUsbSerialPort.mReadBuffer[0] == 6) {    //ACK
                    Log.i(TAG, "ACK RECEIVED");
                    advance(State.WAITING_MSG);
                } else {
                    //não deveria chegar aqui
                    final Listener listener = getListener();
                    if (listener != null && listener.onNewData()) {
                        wakeReceiver(listener);
                    }
                }
            }
        }
    }

    // A stop() that came while a step ran is kept
    private synchronized void advance(State eState) {
        if (mState != State.STOPPING) {
            mState = eState;
        }
    }

    // notify does not queue, so mAnswered keeps the answer for a caller not yet waiting
    private void wakeReceiver(Listener listener) {
        synchronized (listener) {
            mAnswered = true;
            listener.notify();
        }
    }

    // Called under the listener's lock: true once for each answer
    public boolean takeAnswer() {
        boolean answered = mAnswered;
        mAnswered = false;
        return answered;
    }
}
