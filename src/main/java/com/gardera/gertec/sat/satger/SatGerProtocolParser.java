package com.gardera.gertec.sat.satger;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.gardera.gertec.sat.serial.SerialInputOutputManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Frames commands as STX, payload, one checksum byte, ETX. Reply chunks from the IO thread collect
 * in bos until ETX, then the caller blocked in receiveSATAnswer is woken.
 */
public class SatGerProtocolParser {

    // Parser engine settings
    private String TAG = "SatDriverParser";
    private final static boolean DEBUG = false;

    // Msg reader engine settings
    private static final int PKG_SIZE = 16384;
    /**
     * Written on the IO thread in onNewData and read on the caller's thread after notify.
     */
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();

    // Android context
    private Context context;

    // USB connection checks
    private SatGerConnectionManager mConnectionManager;

    // SAT msgs management
    protected SerialInputOutputManager mSerialIoManager;
    // Set when the IO manager's loop ends on an error, until a new IO manager starts
    private volatile Exception mRunError;
    /**
     * One thread, so a new IO manager runs only after the previous one's run returns. That is why
     * startIoManager stops the old one first.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    // Setup parser engine
    public SatGerProtocolParser(Context main_ctx, SatGerConnectionManager manager) {
        context = main_ctx;
        mConnectionManager = manager;
    }

    protected void setSerialIoManager(SerialInputOutputManager ioManager) {
        mSerialIoManager = ioManager;
    }

    protected SerialInputOutputManager getSerialIoManager() {
        return mSerialIoManager;
    }

    protected final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {
                /* PARSER engine started */
                boolean foundStart = false;
                boolean foundEnd = false;

                int endIndex;
                /* ^^^^^^^^^^^^^^^^^^^^^ */

                @Override
                public String getReturnMessage() {
                    byte[] message = bos.toByteArray();

                    return parseReturnMessage(message, message.length);
                }

                public String parseReturnMessage(byte[] message, int length) {

                    int stxPos = 0;

                    // message[0] is read before the bound check, so an empty buffer throws rather
                    // than returning the error string.
                    while(message[stxPos] != 2) {
                        stxPos++;
                        if(stxPos >= length){
                            Log.e(TAG,"Byte de início de mensagem não foi encontrado!");
                            return "Erro: Byte de início de mensagem não foi encontrado!";
                        }
                    }

                    // Scans backwards, so the last ETX is used and any bytes after it are ignored.
                    int etxPos = length - 1;
                    while( message[etxPos] != 3 ) {
                        etxPos--;
                        if(etxPos <= stxPos){
                            Log.e(TAG,"Byte de final de mensagem não foi encontrado!");
                            return "Erro: Byte de final de mensagem não foi encontrado!";
                        }
                    }

                    byte calculatedChkSum = 0x00;
                    // The checksum byte sits just before ETX. The payload is the bytes strictly
                    // between STX and the checksum.
                    byte receivedChkSum = message[etxPos - 1];

                    byte[] parsedMessage = new byte[etxPos - stxPos - 2];

                    for (int i = (stxPos + 1); i < (etxPos - 1); i++) {
                        // Byte addition wraps mod 256: payload "AB" gives 0x41 + 0x42 = 0x83.
                        calculatedChkSum += message[i];
                        parsedMessage[i - (stxPos + 1)] = message[i];
                    }

                    // Caso o Checksum seja igual ao bit de controle ETX é necessario acrescentar 1 ao valor calculado
                    if (calculatedChkSum == (byte) 0x03) {
                        calculatedChkSum++;
                    }

                    if (calculatedChkSum != receivedChkSum) {
                        Log.e(TAG, "Checksum não confere!");
                        return "Erro: Checksum não confere";
                    }

                    // Decoded with the platform default charset.
                    return new String(parsedMessage);
                }

                @Override
                public void onRunError(Exception e) {
                    // A caller waiting in receiveSATAnswer is woken and fails with it
                    synchronized (this) {
                        mRunError = e;
                        notify();
                    }
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Runner stopped.");
                        }
                    });
                }

                @Override
                public boolean onNewData() {
                    // endIndex counts bytes up to and including the first ETX in mReadBuffer.
                    // Returns true only when a full frame has been collected.
                    endIndex = 0;

                    for (byte b : mConnectionManager.getSatPort().mReadBuffer) {
                        endIndex++;
                        if (b == (byte) 0x02) {
                            if (!foundStart) {
                                bos.reset();
                                foundStart = true;
                                foundEnd = false;
                            } else { // porque se for primeira vez é 0, pois o myReadBuffer[0] é o caracter de inicio, porém
                                // da segunda em diante, o mReadBuffer[0] é qualquer coisa já que o parser só avança em + 1
                                // não podendo ser caracter de início, pois se fosse o caracter de inicio já são ter entrado
                                // na primeira linha do if.. nesse caso, o myReadBuffer[0] já foi lido
                                Log.d(TAG, "OPA! Achou caracter de inicio no meio da mensagem - assumo que é o CheckSum, continuo lendo os dados");
                            }
                            Log.d(TAG, "Achou caracter de inicio " + String.format("%02x", mConnectionManager.getSatPort().mReadBuffer[0]));
                        } else if (b == (byte) 0x03) {
                            foundEnd = true;
                            Log.d(TAG, "Achou caracter de fim " + String.format("%02x", b));
                            break;
                        }
                    }

                    if (foundStart && foundEnd) {
                        mSerialIoManager.writeAck();
                        // endIndex includes ETX itself: with ETX at index 9, 10 bytes are copied.
                        bos.write(mConnectionManager.getSatPort().mReadBuffer, 0, endIndex);

                        Log.d(TAG, "Vai parsear e enviar a mensagem de " + bos.size() + "bytes");

                        foundStart = false;
                        foundEnd = false;
                        // The IO manager wakes receiveSATAnswer once it is back in STANDBY
                        return true;
                    } else if (foundStart && !foundEnd) {
                        bos.write(mConnectionManager.getSatPort().mReadBuffer, 0, mConnectionManager.getSatPort().mReadBuffer.length);
                        Log.d(TAG, "Vai esperar para enviar a mensagem: " + bos.size() + "bytes lidos");
                        // ACKs each time the collected size is an exact multiple of PKG_SIZE, e.g.
                        // at 16384 and 32768 bytes.
                        if( bos.size() % PKG_SIZE == 0 ) {
                            mSerialIoManager.writeAck();
                            Log.d(TAG, "Pacote completo do SAT");
                        }
                    } else if (!foundStart) {
                        Log.d(TAG, "Erro");
                    }
                    return false;
                }
                /* ^^^^^^^^ (ATÉ AQUI) ^^^^^^^^^^^ - Conforme parseamento recebendo dados do SAT */
            };

    // Let connection manager start io manager when ready
    protected SatGerConnectionManager.Listener mIOListener = new SatGerConnectionManager.Listener() {
        /**
         * Starts the io manager
         */
        @Override
        public void startIoManager() {
            // With no port, no manager is started and sendData would fail on mSerialIoManager.
            if (mConnectionManager.getSatPort() != null) {
                if (mSerialIoManager != null) {
                    mSerialIoManager.stop();
                }
                Log.i(TAG, "Starting io manager");
                mRunError = null;
                mSerialIoManager = new SerialInputOutputManager(mConnectionManager.getSatPort(), mListener);
                mExecutor.execute(mSerialIoManager);
            } else {
                Log.i(TAG, "Failed to start io manager");
            }
        }
    };

    protected void sendData(String cmd) throws IOException {

        // Encoded with the default charset. The checksum wraps mod 256, and as on receive, 0x03
        // goes out as 0x04.
        byte[] commandAsByte = cmd.getBytes();

        int length = commandAsByte.length;

        byte chksum = 0;
        for(int i = 0; i < length; i++) {
            chksum += commandAsByte[i];
        }
        if (chksum == (byte) 0x03) {
            chksum++;
        }

        try {
            // The read request and WAITING_ACK are set before STX goes out, so the reply cannot
            // arrive unwatched.
            mConnectionManager.getSatPort().startUsbReadRequest();
            mSerialIoManager.setState(SerialInputOutputManager.State.WAITING_ACK);

            byte[] buff = new byte[1];
            // Coloco na posição 0 o caracter de Start of Text (STX)
            buff[0] = (byte) 0x02;

            if (mConnectionManager.getSatPort().write(buff, 80) != 1) {
                Log.d(TAG, "Data NOT sent");
                throw new IOException();
            }

            int retorno;
            // Envia o comando para o SAT
            retorno = mConnectionManager.getSatPort().write(commandAsByte, 80);
            // Resends the unwritten remainder: of 100 bytes, if 64 go out, the next write sends
            // the last 36. A return of 0 or less ends the loop and fails below.
            while (retorno < length && retorno > 0) {
                commandAsByte = Arrays.copyOfRange(commandAsByte, retorno, commandAsByte.length);
                length = commandAsByte.length;
                retorno = mConnectionManager.getSatPort().write(commandAsByte, 80);
            }

            if (retorno <= 0) {
                Log.d(TAG, "Data NOT sent");
                throw new IOException();
            }

            // Envia o checksum correspondente ao comando enviado
            buff[0] = chksum;
            if (mConnectionManager.getSatPort().write(buff, 80) != 1) {
                Log.d(TAG, "Data NOT sent");
                throw new IOException();
            }

            // Envia o caracter de End of Text (ETX)
            buff[0] = (byte) 0x03;
            if (mConnectionManager.getSatPort().write(buff, 80) != 1) {
                Log.d(TAG, "Data NOT sent");
                throw new IOException();
            }

            Log.d(TAG, "Data sent");
        } catch (IOException e) {
            e.printStackTrace();
            // The original cause is only printed; callers see this message.
            throw new IOException("Failed to send command to SAT!");
        }
    }

    protected String receiveSATAnswer() throws Exception {
        String returnMessage;
        synchronized (mListener) {
            // Blocks with no timeout until the answer is in, which may be before this wait, or
            // the IO manager's loop ended on an error. getReturnMessage reads bos under the same
            // lock after the wake-up.
            while (!mSerialIoManager.takeAnswer()) {
                if (mRunError != null) {
                    throw new IOException("Failed to receive SAT answer!", mRunError);
                }
                mListener.wait();
            }
            returnMessage = mListener.getReturnMessage();
        }
        return returnMessage;
    }
}
