package com.gardera.gertec.sat.satger;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * Facade over the native frame builders. Each call checks the connection, builds a request
 * natively, sends it and blocks the calling thread until the parser signals a complete answer.
 * mAcRequest is one shared field, so only one request may be in flight.
 */
public class SatGerLib {

	// Android context
    private static Context context;
    
	// Driver settings
    private String TAG = "SATdriver";
	private final static boolean DEBUG = true;
	private static final String libVer = "GERSAT LIB Android Ver. 2.3";
	
	private SatGerConnectionManager mConnectionManager;
	private SatGerProtocolParser mParser;
	
	String mAcRequest; // What will actually be sent

	// Native methods
	private native String NtvAtivarSAT(int numeroSessao, int subComando, String codigoDeAtivacao, String CNPJ, int cUF);
	private native String NtvEnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda);
	private native String NtvCancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave, String dadosCancelamento);
	private native String NtvConsultarSAT(int numeroSessao);
	private native String NtvTesteFimAFim(int numeroSessao, String codigoDeAtivacao, String dadosVenda);
	private native String NtvConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao);
	private native String NtvConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao, int cNumeroDeSessao);
	private native String NtvConfigurarInterfaceDeRede(int numeroSessao, String codigoDeAtivacao, String dadosConfiguracao);
	private native String NtvAssociarAssinatura(int numeroSessao, String codigoDeAtivacao, String CNPJvalue, String assinaturaCNPJs);
	private native String NtvExtrairLogs(int numeroSessao, String codigoDeAtivacao);
	private native String NtvBloquearSAT(int numeroSessao, String codigoDeAtivacao);
	private native String NtvDesbloquearSAT(int numeroSessao, String codigoDeAtivacao);
	private native String NtvTrocarCodigoDeAtivacao(int numeroSessao, String codigoDeAtivacao, int opcao, String novoCodigo, String confNovoCodigo);
	private native String NtvAtualizarSoftwareSAT(int numeroSessao, String codigoDeAtivacao);

	// Load native library 
    static {
        // Runs once when the class is first used. If the library is missing, UnsatisfiedLinkError
        // is thrown at that point.
        System.loadLibrary("SatGerLib");
    }

	public SatGerLib(Context main_context, OnDataReceived onDataReceivedListener) {

		// Static, so a new SatGerLib replaces the context for all instances.
		context = main_context;
		mDataReceivedListener = onDataReceivedListener;

		// The manager schedules checkForDevices 10 ms ahead. The parser and setListener below must
		// be in place before that runs, so nothing slow belongs between these lines.
		mConnectionManager = new SatGerConnectionManager(context);
		mParser = new SatGerProtocolParser(context, mConnectionManager);
		mConnectionManager.setListener(mParser.mIOListener);
	}

	// This method sends every request (from andr lib to JA lib), ONLY THAT! It's expected that the caller
	// method has wrapped it properly and released `mAcRequest` var to parse and send it.
	private String sendAcRequest() throws Exception {
		
		// APP -> SAT data (contents not logged, they carry the activation code)
		Log.d(TAG, "\nComando dado ao SAT (" + mAcRequest.length() + "bytes)\n");

		// Drops the first and last character of the native result; a 5-character string sends its
		// middle 3. The result must have at least 2 characters.
		mParser.sendData(mAcRequest.substring(1, mAcRequest.length()-1));
		// Receive SAT answer (parse async)
		return mParser.receiveSATAnswer();
	}

	// Below methods are expected to WRAP what needs to be sent to parser and gives to jAva lib,
	// and are expected to RELEASE `mAcRequest` var to parse and send it.

	public String ConsultarSAT(int numeroSessao) throws Exception {

		// Checked before the native call, so no request is built when no SAT is open.
		if(mConnectionManager.getSatConnection() == null) {
			throw mConnectionManager.new ConnectionFailedException("Failed to find SAT device.");
		}

		mAcRequest = NtvConsultarSAT(numeroSessao);

		// Send & try to receive SAT response
		return sendAcRequest();
	}
	
	public String AtivarSAT(int numeroSessao, int subComando, String codigoDeAtivacao, String CNPJ, int cUF) throws Exception {

		if(mConnectionManager.getSatConnection() == null) {
			throw mConnectionManager.new ConnectionFailedException("Failed to find SAT device.");
		}

		mAcRequest = NtvAtivarSAT(numeroSessao, subComando, codigoDeAtivacao, CNPJ, cUF);

		// Send & try to receive SAT response
		return sendAcRequest();
	}

	public String EnviarDadosVenda(int numeroSessao,  String codigoDeAtivacao, String dadosVenda) throws Exception {

		if(mConnectionManager.getSatConnection() == null) {
			throw mConnectionManager.new ConnectionFailedException("Failed to find SAT device.");
		}

		mAcRequest = NtvEnviarDadosVenda(numeroSessao, codigoDeAtivacao, dadosVenda);

		// Send & try to receive SAT response
		return sendAcRequest();
	}

	public String CancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave, String dadosCancelamento) throws Exception {

		if(mConnectionManager.getSatConnection() == null) {
			throw mConnectionManager.new ConnectionFailedException("Failed to find SAT device.");
		}

		mAcRequest = NtvCancelarUltimaVenda(numeroSessao, codigoDeAtivacao, chave, dadosCancelamento);

		// Send & try to receive SAT response
		return sendAcRequest();
	}

	public String TesteFimAFim(int numeroSessao, String codigoDeAtivacao, String dadosVenda) throws Exception {

		if(mConnectionManager.getSatConnection() == null) {
			throw mConnectionManager.new ConnectionFailedException("Failed to find SAT device.");
		}

		mAcRequest = NtvTesteFimAFim(numeroSessao, codigoDeAtivacao, dadosVenda);

		// Send & try to receive SAT response
		return sendAcRequest();
	}

	public String ConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao) throws Exception {
		
		if(mConnectionManager.getSatConnection() == null) {
			throw mConnectionManager.new ConnectionFailedException("Failed to find SAT device.");
		}

		mAcRequest = NtvConsultarStatusOperacional(numeroSessao, codigoDeAtivacao);

		// Send & try to receive SAT response
		return sendAcRequest();
	}

	public String ConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao, int cNumeroDeSessao) throws Exception {
		
		if(mConnectionManager.getSatConnection() == null) {
			throw mConnectionManager.new ConnectionFailedException("Failed to find SAT device.");
		}

		mAcRequest = NtvConsultarNumeroSessao(numeroSessao, codigoDeAtivacao, cNumeroDeSessao);

		// Send & try to receive SAT response
		return sendAcRequest();
	}

	public String ConfigurarInterfaceDeRede(int numeroSessao, String codigoDeAtivacao, String dadosConfiguracao) throws Exception {
		
		if(mConnectionManager.getSatConnection() == null) {
			throw mConnectionManager.new ConnectionFailedException("Failed to find SAT device.");
		}

		mAcRequest = NtvConfigurarInterfaceDeRede(numeroSessao, codigoDeAtivacao, dadosConfiguracao);

		// Send & try to receive SAT response
		return sendAcRequest();
	}

	public String AssociarAssinatura(int numeroSessao, String codigoDeAtivacao, String CNPJvalue, String assinaturaCNPJs) throws Exception {
		
		if(mConnectionManager.getSatConnection() == null) {
			throw mConnectionManager.new ConnectionFailedException("Failed to find SAT device.");
		}

		mAcRequest = NtvAssociarAssinatura(numeroSessao, codigoDeAtivacao, CNPJvalue, assinaturaCNPJs);

		// Send & try to receive SAT response
		return sendAcRequest();
	}

	public String ExtrairLogs(int numeroSessao, String codigoDeAtivacao) throws Exception {
		
		if(mConnectionManager.getSatConnection() == null) {
			throw mConnectionManager.new ConnectionFailedException("Failed to find SAT device.");
		}

		mAcRequest = NtvExtrairLogs(numeroSessao, codigoDeAtivacao);

		// Send & try to receive SAT response
		return sendAcRequest();
	}

	public String BloquearSAT(int numeroSessao, String codigoDeAtivacao) throws Exception {
		
		if(mConnectionManager.getSatConnection() == null) {
			throw mConnectionManager.new ConnectionFailedException("Failed to find SAT device.");
		}

		mAcRequest = NtvBloquearSAT(numeroSessao, codigoDeAtivacao);

		// Send & try to receive SAT response
		return sendAcRequest();
	}

	public String DesbloquearSAT(int numeroSessao, String codigoDeAtivacao) throws Exception {
		
		if(mConnectionManager.getSatConnection() == null) {
			throw mConnectionManager.new ConnectionFailedException("Failed to find SAT device.");
		}

		mAcRequest = NtvDesbloquearSAT(numeroSessao, codigoDeAtivacao);

		// Send & try to receive SAT response
		return sendAcRequest();
	}

	public String TrocarCodigoDeAtivacao(int numeroSessao, String codigoDeAtivacao, int opcao, String novoCodigo, String confNovoCodigo) throws Exception {
		
		if(mConnectionManager.getSatConnection() == null) {
			throw mConnectionManager.new ConnectionFailedException("Failed to find SAT device.");
		}

		mAcRequest = NtvTrocarCodigoDeAtivacao(numeroSessao, codigoDeAtivacao, opcao, novoCodigo, confNovoCodigo);

		// Send & try to receive SAT response
		return sendAcRequest();
	}

	public String AtualizarSAT(int numeroSessao, String codigoDeAtivacao) throws Exception {
		if(mConnectionManager.getSatConnection() == null) {
			throw mConnectionManager.new ConnectionFailedException("Failed to find SAT device.");
		}

		try {
			mAcRequest = NtvAtualizarSoftwareSAT(numeroSessao, codigoDeAtivacao);

			// APP -> SAT data (contents not logged, they carry the activation code)
			Log.d(TAG, "\nComando dado ao SAT (" + mAcRequest.length() + "bytes)\n");

			// Same framing as sendAcRequest; the update is sent inline so the detach below can
			// follow a successful answer.
			mParser.sendData(mAcRequest.substring(1, mAcRequest.length()-1));
			String retorno = mParser.receiveSATAnswer();

			// Parser error strings all start with "Erro:", so framing and checksum failures return
			// here and keep the connection.
			if(retorno.contains("Erro")) {
				return retorno;
			}

			// After a successful update, a detach is simulated through the receiver, which clears
			// port and connection. Later calls throw ConnectionFailedException until an attach
			// broadcast or checkForDevices reconnects. getSatPort() must still be non-null here.
			Intent modelDetachedintent = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
			modelDetachedintent.putExtra(UsbManager.EXTRA_DEVICE, mConnectionManager.getSatPort().getDevice());

			// now notify BroadcastReceiver
			mConnectionManager.usbManagerBroadcastReceiver.onReceive(context, modelDetachedintent);

			return retorno;
		} catch (Exception e) {
			throw e;
		}
	}

	public String VersaoDllGerSAT(){
		return libVer;
	}
	
	private OnDataReceived mDataReceivedListener = null;

	// Define methods that will be provided by android lib,
	public interface OnDataReceived {
		public void onReceivedDataUpdate(String recvData);
		public void onError(Exception e);
	}
}
