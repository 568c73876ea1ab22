/*
 * Exercises SatGerLib against SatDevice. start builds an activity, optionally attaches a SAT,
 * creates the library, runs its 10 ms device check and waits until the parser's IO manager idles
 * in STANDBY; the After hook then stops that loop so no thread outlives the test. Each command is
 * checked twice: by the payload the device logged last and by the session and success code that
 * open the answer. Other tests cover permission answers, detach and attach, the update dropping
 * the connection, checksum substitution and multi-package replies.
 */
package com.gardera.gertec.sat.satger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.gardera.gertec.sat.satger.SatGerConnectionManager.ConnectionFailedException;
import com.gardera.gertec.sat.serial.SerialInputOutputManager;
import com.gardera.gertec.sat.serial.SerialInputOutputManager.State;
import com.gardera.gertec.sat.stubs.SatDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SatGerLibTest {

    private static final String PERMISSION = "com.android.example.USB_PERMISSION";

    private Activity activity;
    private SatDevice sat;
    private SatGerLib lib;

    // Attaches the SAT (unless permitted is null), creates the library and runs its 10 ms device check
    private SatGerLib start(Boolean permitted) throws InterruptedException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Null attaches nothing, for tests that need no device. The sat field is then null, so
        // broadcast cannot be used.
        sat = permitted == null ? null : SatDevice.attach(activity, permitted);
        // No listener is given; the tests read answers from the return values.
        lib = new SatGerLib(activity, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        awaitIoManager();
        return lib;
    }

    // A caller's pause after a connect: the IO manager that it started runs, idle in STANDBY
    private SerialInputOutputManager awaitIoManager() throws InterruptedException {
        // Read by reflection from the private mParser field, so renaming that field breaks every
        // test.
        SatGerProtocolParser parser = ReflectionHelpers.getField(lib, "mParser");
        // Returns at once when no IO manager exists, as with no SAT or no permission. The wait has
        // no bound of its own, which is why some tests set a JUnit timeout.
        while (parser.mSerialIoManager != null && parser.mSerialIoManager.getState() != State.STANDBY) {
            Thread.sleep(1);
        }
        return parser.mSerialIoManager;
    }

    // Every SatGerLib runs an IO loop of its own, started by now; end it
    @After
    public void stopIoManager() {
        // lib is null when start failed before the library was built.
        SatGerProtocolParser parser = lib == null ? null : ReflectionHelpers.getField(lib, "mParser");
        if (parser != null && parser.mSerialIoManager != null) {
            parser.mSerialIoManager.stop();
        }
    }

    private void broadcast(Intent intent) throws InterruptedException {
        // The device extra comes from sat, so this needs a test that attached a device.
        activity.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, sat.usbDevice));
        // Runs the receivers on the main looper, then waits for any IO manager that a reconnect
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        awaitIoManager();
    }

    // The device received exactly this request, and the answer carries its session and the code
    private void assertAnswer(String answer, String request, String code) {
        // The device logs the payload without framing or checksum, so it must match the request
        // text exactly.
        assertEquals(request, sat.log.get(sat.log.size() - 1));
        // The second request field is the session. For ConsultarSAT|1 with code 08000, the answer
        // must begin with 1|08000|.
        assertTrue(answer, answer.startsWith(request.split("\\|")[1] + "|" + code + "|"));
    }

    private static String field(String answer, int index) {
        // Fields are split on |, and field 3 is the Base64 data that SatDevice appends, decoded as
        // UTF-8.
        return new String(Base64.getDecoder().decode(answer.split("\\|")[index]), StandardCharsets.UTF_8);
    }

    private void assertDisconnected() {
        Exception e = assertThrows(ConnectionFailedException.class, () -> lib.ConsultarSAT(99));
        // The exact message text is part of the check, so changing that text fails these tests.
        assertEquals("Failed to find SAT device.", e.getMessage());
    }

    @Test
    public void startFindsAndOpensThePermittedSat() throws Exception {
        start(true);
        // Bytes the shadow captured from SET_LINE_CODING: 115200 baud in little endian, then
        // stop-bit code 0, parity 0 and 8 data bits.
        assertArrayEquals(new byte[] { 0x00, (byte) 0xC2, 0x01, 0x00, 0, 0, 8 }, sat.lineCoding);
        assertEquals("1|08000|ConsultarSAT executado", lib.ConsultarSAT(1));
    }

    @Test
    public void permissionIsAskedAndItsAnswerDecides() throws Exception {
        start(false);
        assertDisconnected();
        // A denied answer leaves the library disconnected; only the granted one lets the next
        // command through.
        broadcast(new Intent(PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        assertDisconnected();
        broadcast(new Intent(PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertAnswer(lib.ConsultarSAT(1), "ConsultarSAT|1", "08000");
    }

    @Test(timeout = 10000)
    public void detachDropsTheSatAndAttachFindsItAgain() throws Exception {
        start(true);
        // A detach while a command waits for its answer ends the wait with an error
        SatGerProtocolParser parser = ReflectionHelpers.getField(lib, "mParser");
        // With mute set, the device takes the frame but sends nothing, so no answer can arrive
        // before the detach.
        sat.mute = true;
        parser.sendData("ConsultarSAT|1");
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, sat.usbDevice));
        shadowOf(Looper.getMainLooper()).idle();
        // receiveSATAnswer must throw rather than keep waiting once the device is detached; the 10
        // s timeout fails the test if it blocks.
        assertThrows(IOException.class, parser::receiveSATAnswer);
        assertDisconnected();
        // Unmuted before the attach so that the reconnected device answers.
        sat.mute = false;
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertAnswer(lib.ConsultarSAT(1), "ConsultarSAT|1", "08000");
    }

    @Test
    public void ativarSAT() throws Exception {
        assertAnswer(start(true).AtivarSAT(1, 1, "cod", "12345678000199", 35),
                "AtivarSAT|1|1|cod|12345678000199|35", "04000");
    }

    @Test
    public void enviarDadosVenda() throws Exception {
        String answer = start(true).EnviarDadosVenda(2, "cod", "<CFe>venda</CFe>");
        assertAnswer(answer, "EnviarDadosVenda|2|cod|<CFe>venda</CFe>", "06000");
        assertEquals("<CFe>venda</CFe>", field(answer, 3));
    }

    @Test
    public void cancelarUltimaVenda() throws Exception {
        assertAnswer(start(true).CancelarUltimaVenda(3, "cod", "CFe123", "<CFeCanc/>"),
                "CancelarUltimaVenda|3|cod|CFe123|<CFeCanc/>", "07000");
    }

    @Test(timeout = 10000)
    public void consultarSAT() throws Exception {
        assertAnswer(start(true).ConsultarSAT(4), "ConsultarSAT|4", "08000");
        // An answer that is in before the caller waits for it
        SatGerProtocolParser parser = ReflectionHelpers.getField(lib, "mParser");
        parser.sendData("ConsultarSAT|5");
        awaitIoManager();
        assertEquals("5|08000|ConsultarSAT executado", parser.receiveSATAnswer());
    }

    @Test
    public void testeFimAFim() throws Exception {
        String answer = start(true).TesteFimAFim(5, "cod", "<CFe>teste</CFe>");
        assertAnswer(answer, "TesteFimAFim|5|cod|<CFe>teste</CFe>", "09000");
        assertEquals("<CFe>teste</CFe>", field(answer, 3));
    }

    @Test
    public void consultarStatusOperacional() throws Exception {
        assertAnswer(start(true).ConsultarStatusOperacional(6, "cod"), "ConsultarStatusOperacional|6|cod", "10000");
    }

    @Test
    public void consultarNumeroSessao() throws Exception {
        String first = start(true).ConsultarSAT(7);
        // The device keeps each answer by session, so asking for session 7 returns the
        // ConsultarSAT answer unchanged. This request is log entry 1, after ConsultarSAT at entry
        // 0.
        assertEquals(first, lib.ConsultarNumeroSessao(8, "cod", 7));
        assertEquals("ConsultarNumeroSessao|8|cod|7", sat.log.get(1));
    }

    @Test
    public void configurarInterfaceDeRede() throws Exception {
        assertAnswer(start(true).ConfigurarInterfaceDeRede(9, "cod", "<config/>"),
                "ConfigurarInterfaceDeRede|9|cod|<config/>", "12000");
    }

    @Test
    public void associarAssinatura() throws Exception {
        assertAnswer(start(true).AssociarAssinatura(10, "cod", "12345678000199", "assinatura"),
                "AssociarAssinatura|10|cod|12345678000199|assinatura", "13000");
    }

    @Test
    public void extrairLogs() throws Exception {
        start(true).ConsultarSAT(11);
        String answer = lib.ExtrairLogs(12, "cod");
        assertAnswer(answer, "ExtrairLogs|12|cod", "15000");
        // The log includes the ExtrairLogs request itself, because the device logs a request
        // before building its answer.
        assertEquals("ConsultarSAT|11\nExtrairLogs|12|cod", field(answer, 3));
    }

    @Test
    public void bloquearSAT() throws Exception {
        assertAnswer(start(true).BloquearSAT(13, "cod"), "BloquearSAT|13|cod", "16000");
    }

    @Test
    public void desbloquearSAT() throws Exception {
        assertAnswer(start(true).DesbloquearSAT(14, "cod"), "DesbloquearSAT|14|cod", "17000");
    }

    @Test
    public void trocarCodigoDeAtivacao() throws Exception {
        assertAnswer(start(true).TrocarCodigoDeAtivacao(15, "cod", 1, "novo", "novo"),
                "TrocarCodigoDeAtivacao|15|cod|1|novo|novo", "18000");
    }

    @Test
    public void atualizarSATDropsTheConnectionUntilAnAttach() throws Exception {
        // The method is AtualizarSAT but the request sent is AtualizarSoftwareSAT. After its
        // success the library stays disconnected until an attach broadcast.
        assertAnswer(start(true).AtualizarSAT(16, "cod"), "AtualizarSoftwareSAT|16|cod", "14000");
        assertDisconnected();
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertAnswer(lib.ConsultarSAT(17), "ConsultarSAT|17", "08000");
    }

    @Test
    public void versaoDllGerSAT() throws Exception {
        // Answered with no device attached.
        assertEquals("GERSAT LIB Android Ver. 2.3", start(null).VersaoDllGerSAT());
    }

    @Test
    public void replyOverOnePackageComesBackWhole() throws Exception {
        // The sale is 40011 bytes and its Base64 is 53348 characters. With the 36-character prefix
        // and 3 framing bytes the reply is 53387 bytes, so the device sends it in four packages of
        // at most 16384 bytes, the last three each after the host's ACK.
        String sale = "<CFe>" + "x".repeat(40000) + "</CFe>";
        assertEquals(sale, field(start(true).EnviarDadosVenda(18, "cod", sale), 3));
    }

    @Test(timeout = 10000)
    public void checksumsAreAdjustedAndChecked() throws Exception {
        start(true);
        // A request whose bytes sum to 0x03 goes out with 0x04 as its checksum
        int request = 1;
        // Stops at the first session number whose payload bytes sum to 3 modulo 256. SatDevice
        // expects 0x04 there and ignores the frame otherwise, so getting an answer shows the
        // library substituted.
        while (sum(("ConsultarSAT|" + request).getBytes(StandardCharsets.UTF_8)) != 3) {
            request++;
        }
        assertAnswer(lib.ConsultarSAT(request), "ConsultarSAT|" + request, "08000");

        // A reply whose bytes sum to 0x03 carries 0x04 as its checksum
        int session = 1;
        // The same search on the reply side: the device sends 0x04 for this reply, and the library
        // must accept it.
        while (sum((session + "|08000|ConsultarSAT executado").getBytes(StandardCharsets.UTF_8)) != 3) {
            session++;
        }
        assertEquals(session + "|08000|ConsultarSAT executado", lib.ConsultarSAT(session));

        // The device now adds 1 to each reply checksum, and the library returns the error text
        // instead of throwing.
        sat.badChecksum = true;
        assertEquals("Erro: Checksum não confere", lib.ConsultarSAT(1));
        // An update whose answer is an error keeps the connection
        assertEquals("Erro: Checksum não confere", lib.AtualizarSAT(2, "cod"));
        sat.badChecksum = false;
        assertAnswer(lib.ConsultarSAT(3), "ConsultarSAT|3", "08000");

        // A stray byte before STX is no part of the answer
        SatGerProtocolParser parser = ReflectionHelpers.getField(lib, "mParser");
        SatGerConnectionManager manager = ReflectionHelpers.getField(lib, "mConnectionManager");
        // Fed to the parser's listener directly, with no USB read: a stray ACK, STX, the letters
        // OK, their checksum 79 + 75 = 154, and ETX.
        manager.getSatPort().mReadBuffer = new byte[] { 0x06, 0x02, 'O', 'K', (byte) ('O' + 'K'), 0x03 };
        assertTrue(parser.mListener.onNewData());
        assertEquals("OK", parser.mListener.getReturnMessage());
    }

    private static byte sum(byte[] bytes) {
        // Byte addition wraps modulo 256, matching SatDevice's sum before its 0x03 substitution.
        byte sum = 0;
        for (byte b : bytes) {
            sum += b;
        }
        return sum;
    }

    @Test
    public void noSatThrowsBeforeAnyRequest() throws Exception {
        start(null);
        assertDisconnected();
    }
}
