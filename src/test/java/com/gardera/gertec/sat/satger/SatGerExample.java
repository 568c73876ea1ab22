/*
 * Runs SatGerLib end to end against the emulated SAT. A permitted device is attached before the
 * library is built, and the main looper is advanced so the library's delayed device check runs.
 * Four commands are then sent and their answers printed.
 */
package com.gardera.gertec.sat.satger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.gardera.gertec.sat.stubs.SatDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * A caller of the library, run under Robolectric with the stand-in SAT of stubs/:
 * mvn -B test -Dtest=SatGerExample
 */
@RunWith(RobolectricTestRunner.class)
public class SatGerExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Attached first so that the check finds it. Passing true grants permission at once, with
        // no permission broadcast.
        SatDevice.attach(activity, true);

        SatGerLib sat = new SatGerLib(activity, new SatGerLib.OnDataReceived() {
            @Override
            public void onReceivedDataUpdate(String recvData) {
                System.out.println("Dados: " + recvData);
            }

            @Override
            public void onError(Exception e) {
                System.out.println("Erro: " + e);
            }
        });
        // The main looper runs the device check 10 ms after start; the IO manager then starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Real time for the IO manager's own thread to start, since the looper shadow advances
        // only the main thread.
        Thread.sleep(200);

        System.out.println("VersaoDllGerSAT: " + sat.VersaoDllGerSAT());
        System.out.println("ConsultarSAT: " + sat.ConsultarSAT(1));
        System.out.println("EnviarDadosVenda: " + sat.EnviarDadosVenda(2, "123456789",
                "<CFe><infCFe><det nItem=\"1\"><prod><xProd>Cafe</xProd></prod></det></infCFe></CFe>"));
        System.out.println("ConsultarStatusOperacional: " + sat.ConsultarStatusOperacional(3, "123456789"));
    }
}
