/*
 * libSatGerLib: the native request builders of com.gardera.gertec.sat.satger.SatGerLib.
 * Each builder returns its request as text: STX, the payload, ETX. The payload is the SAT
 * function's name, then numeroSessao and each further argument in the order of the Java
 * signature, joined by '|', ints in decimal.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STX 0x02
#define ETX 0x03
#define MAX_ARGS 6

/* types holds one letter for each argument after the name: 'i' a jint, 's' a jstring */
static jstring build(JNIEnv *env, const char *name, const char *types, ...)
{
	char numbers[MAX_ARGS][12];
	const char *parts[MAX_ARGS];
	jstring strings[MAX_ARGS];
	size_t count = strlen(types), length = strlen(name) + 3, i;
	va_list args;

	va_start(args, types);
	for (i = 0; i < count; i++) {
		strings[i] = NULL;
		if (types[i] == 'i') {
			snprintf(numbers[i], sizeof numbers[i], "%d", (int) va_arg(args, jint));
			parts[i] = numbers[i];
		} else {
			strings[i] = va_arg(args, jstring);
			parts[i] = strings[i] ? (*env)->GetStringUTFChars(env, strings[i], NULL) : "";
		}
		length += strlen(parts[i]) + 1;
	}
	va_end(args);

	jstring result = NULL;
	char *request = malloc(length);
	if (request != NULL) {
		char *end = request;
		*end++ = STX;
		end = stpcpy(end, name);
		for (i = 0; i < count; i++) {
			*end++ = '|';
			end = stpcpy(end, parts[i]);
		}
		*end++ = ETX;
		*end = '\0';
		result = (*env)->NewStringUTF(env, request);
		free(request);
	}

	for (i = 0; i < count; i++) {
		if (strings[i] != NULL) {
			(*env)->ReleaseStringUTFChars(env, strings[i], parts[i]);
		}
	}
	return result;
}

#define NATIVE(name) JNIEXPORT jstring JNICALL Java_com_gardera_gertec_sat_satger_SatGerLib_Ntv##name

NATIVE(AtivarSAT)(JNIEnv *env, jobject self, jint numeroSessao, jint subComando,
		jstring codigoDeAtivacao, jstring CNPJ, jint cUF)
{
	return build(env, "AtivarSAT", "iissi", numeroSessao, subComando, codigoDeAtivacao, CNPJ, cUF);
}

NATIVE(EnviarDadosVenda)(JNIEnv *env, jobject self, jint numeroSessao, jstring codigoDeAtivacao,
		jstring dadosVenda)
{
	return build(env, "EnviarDadosVenda", "iss", numeroSessao, codigoDeAtivacao, dadosVenda);
}

NATIVE(CancelarUltimaVenda)(JNIEnv *env, jobject self, jint numeroSessao, jstring codigoDeAtivacao,
		jstring chave, jstring dadosCancelamento)
{
	return build(env, "CancelarUltimaVenda", "isss", numeroSessao, codigoDeAtivacao, chave, dadosCancelamento);
}

NATIVE(ConsultarSAT)(JNIEnv *env, jobject self, jint numeroSessao)
{
	return build(env, "ConsultarSAT", "i", numeroSessao);
}

NATIVE(TesteFimAFim)(JNIEnv *env, jobject self, jint numeroSessao, jstring codigoDeAtivacao,
		jstring dadosVenda)
{
	return build(env, "TesteFimAFim", "iss", numeroSessao, codigoDeAtivacao, dadosVenda);
}

NATIVE(ConsultarStatusOperacional)(JNIEnv *env, jobject self, jint numeroSessao, jstring codigoDeAtivacao)
{
	return build(env, "ConsultarStatusOperacional", "is", numeroSessao, codigoDeAtivacao);
}

NATIVE(ConsultarNumeroSessao)(JNIEnv *env, jobject self, jint numeroSessao, jstring codigoDeAtivacao,
		jint cNumeroDeSessao)
{
	return build(env, "ConsultarNumeroSessao", "isi", numeroSessao, codigoDeAtivacao, cNumeroDeSessao);
}

NATIVE(ConfigurarInterfaceDeRede)(JNIEnv *env, jobject self, jint numeroSessao, jstring codigoDeAtivacao,
		jstring dadosConfiguracao)
{
	return build(env, "ConfigurarInterfaceDeRede", "iss", numeroSessao, codigoDeAtivacao, dadosConfiguracao);
}

NATIVE(AssociarAssinatura)(JNIEnv *env, jobject self, jint numeroSessao, jstring codigoDeAtivacao,
		jstring CNPJvalue, jstring assinaturaCNPJs)
{
	return build(env, "AssociarAssinatura", "isss", numeroSessao, codigoDeAtivacao, CNPJvalue, assinaturaCNPJs);
}

NATIVE(ExtrairLogs)(JNIEnv *env, jobject self, jint numeroSessao, jstring codigoDeAtivacao)
{
	return build(env, "ExtrairLogs", "is", numeroSessao, codigoDeAtivacao);
}

NATIVE(BloquearSAT)(JNIEnv *env, jobject self, jint numeroSessao, jstring codigoDeAtivacao)
{
	return build(env, "BloquearSAT", "is", numeroSessao, codigoDeAtivacao);
}

NATIVE(DesbloquearSAT)(JNIEnv *env, jobject self, jint numeroSessao, jstring codigoDeAtivacao)
{
	return build(env, "DesbloquearSAT", "is", numeroSessao, codigoDeAtivacao);
}

NATIVE(TrocarCodigoDeAtivacao)(JNIEnv *env, jobject self, jint numeroSessao, jstring codigoDeAtivacao,
		jint opcao, jstring novoCodigo, jstring confNovoCodigo)
{
	return build(env, "TrocarCodigoDeAtivacao", "isiss", numeroSessao, codigoDeAtivacao, opcao, novoCodigo, confNovoCodigo);
}

NATIVE(AtualizarSoftwareSAT)(JNIEnv *env, jobject self, jint numeroSessao, jstring codigoDeAtivacao)
{
	return build(env, "AtualizarSoftwareSAT", "is", numeroSessao, codigoDeAtivacao);
}
