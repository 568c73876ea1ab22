// Stand-in for the Gertec SAT device on USB: an emulated SAT that the shadows in this folder
// connect to the library. It answers what it receives; no real device is involved.
package com.gardera.gertec.sat.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Takes frames (STX, payload, checksum, ETX; a checksum of 0x03 goes as 0x04 either way), answers
 * ACK at once and, after a short processing time, its reply framed the same way. A frame with a
 * wrong checksum gets no answer. A reply over 16384 bytes goes out in packages of 16384, the next
 * one after the host's ACK.
 */
public class SatDevice {

    private static final byte STX = 0x02, ETX = 0x03, ACK = 0x06;
    private static final int PKG_SIZE = 16384;
    private static final long PROCESSING_MILLIS = 30;
    private static final Map<String, String> SUCCESS = Map.ofEntries(
            Map.entry("AtivarSAT", "04000"), Map.entry("EnviarDadosVenda", "06000"),
            Map.entry("CancelarUltimaVenda", "07000"), Map.entry("ConsultarSAT", "08000"),
            Map.entry("TesteFimAFim", "09000"), Map.entry("ConsultarStatusOperacional", "10000"),
            Map.entry("ConfigurarInterfaceDeRede", "12000"), Map.entry("AssociarAssinatura", "13000"),
            Map.entry("AtualizarSoftwareSAT", "14000"), Map.entry("ExtrairLogs", "15000"),
            Map.entry("BloquearSAT", "16000"), Map.entry("DesbloquearSAT", "17000"),
            Map.entry("TrocarCodigoDeAtivacao", "18000"));

    private static SatDevice current;

    public final UsbDevice usbDevice;
    /** Payloads of the frames handled, oldest first. */
    public final List<String> log = new ArrayList<String>();
    /** Last SET_LINE_CODING the host sent. */
    public byte[] lineCoding;
    /** A test sets it to have the replies sent with a wrong checksum. */
    public boolean badChecksum;
    /** A test sets it to have the frames taken and nothing answered, not even ACK. */
    public boolean mute;

    private final Map<String, String> replies = new HashMap<String, String>();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;
    // Bytes on their way to the host, each write a transfer of its own; packages wait for an ACK
    private final ArrayDeque<Transfer> toHost = new ArrayDeque<Transfer>();
    private final ArrayDeque<byte[]> packages = new ArrayDeque<byte[]>();

    private static class Transfer {
        final byte[] data;
        final long readyAt;
        int sent;

        Transfer(byte[] data, long readyAt) {
            this.data = data;
            this.readyAt = readyAt;
        }
    }

    private SatDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    static synchronized SatDevice current() {
        return current;
    }

    /** Attaches a new SAT (vendor 0x1753, product 0x0A01, CDC interfaces) to the UsbManager. */
    public static synchronized SatDevice attach(Context context, boolean permitted) {
        UsbInterface comm = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { comm, data });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1753, 0x0A01, 0, 0, 0,
                "Gertec", "SAT", "1.0", new UsbConfiguration[] { configuration }, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        current = new SatDevice(device);
        return current;
    }

    /** Bytes the host wrote on the bulk OUT endpoint. */
    synchronized void fromHost(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            byte b = buffer[i];
            if (!inFrame) {
                if (b == STX) {
                    inFrame = true;
                    frame.reset();
                } else if (b == ACK && !packages.isEmpty()) {
                    send(packages.poll(), 0);
                }
            } else if (b == ETX) {
                inFrame = false;
                byte[] received = frame.toByteArray();
                if (received.length > 1 && endsWithChecksum(received) && !mute) {
                    send(new byte[] { ACK }, 0);
                    reply(new String(received, 0, received.length - 1, StandardCharsets.UTF_8));
                }
            } else {
                frame.write(b);
            }
        }
    }

    private static boolean endsWithChecksum(byte[] bytes) {
        return checksum(bytes, bytes.length - 1) == bytes[bytes.length - 1];
    }

    // Sum mod 256; 0x03 would read as ETX, so it counts as 0x04
    private static byte checksum(byte[] bytes, int length) {
        byte sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i];
        }
        return sum == ETX ? ETX + 1 : sum;
    }

    // The reply: numeroSessao, the function's success code and a message
    private void reply(String request) {
        log.add(request);
        String[] fields = request.split("\\|", 4);
        String answer;
        if (fields[0].equals("ConsultarNumeroSessao")) {
            answer = replies.getOrDefault(fields[3], fields[1] + "|Sessão " + fields[3] + " não encontrada");
        } else {
            answer = fields[1] + "|" + SUCCESS.get(fields[0]) + "|" + fields[0] + " executado";
            if (fields[0].equals("EnviarDadosVenda") || fields[0].equals("TesteFimAFim")) {
                answer += "|" + base64(fields[3]);
            } else if (fields[0].equals("ExtrairLogs")) {
                answer += "|" + base64(String.join("\n", log));
            }
        }
        replies.put(fields[1], answer);

        byte[] payload = answer.getBytes(StandardCharsets.UTF_8);
        byte sum = checksum(payload, payload.length);
        if (badChecksum) {
            sum++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.writeBytes(payload);
        out.write(sum);
        out.write(ETX);
        byte[] framed = out.toByteArray();
        for (int start = 0; start < framed.length; start += PKG_SIZE) {
            packages.add(Arrays.copyOfRange(framed, start, Math.min(framed.length, start + PKG_SIZE)));
        }
        send(packages.poll(), PROCESSING_MILLIS);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private void send(byte[] data, long delayMillis) {
        toHost.add(new Transfer(data, System.currentTimeMillis() + delayMillis));
        notifyAll();
    }

    /** Fills a read of the bulk IN endpoint with at most one transfer; waits up to the timeout. */
    synchronized void toHost(ByteBuffer buffer, long timeoutMillis) throws TimeoutException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            long now = System.currentTimeMillis();
            Transfer next = toHost.peek();
            if (next != null && next.readyAt <= now) {
                int length = Math.min(buffer.remaining(), next.data.length - next.sent);
                buffer.put(next.data, next.sent, length);
                next.sent += length;
                if (next.sent == next.data.length) {
                    toHost.poll();
                }
                return;
            }
            if (now >= deadline) {
                throw new TimeoutException();
            }
            try {
                wait(Math.max(1, Math.min(deadline, next != null ? next.readyAt : deadline) - now));
            } catch (InterruptedException e) {
                throw new TimeoutException();
            }
        }
    }
}
