/*
Stand-in für den CT-API-Treiber des Kartenterminals (libzemo.so), kein echtes Gerät.
Die Karte ist ein Ordner, den die Umgebungsvariable ZEMO_KARTE nennt (bei jedem Request ICC neu angesehen):
  kvk            KVK gesteckt: die Bytes, die Read Binary nach dem Select File liefert (60 81 LL, dann Tag-Länge-Wert)
  pd, vd, status eGK gesteckt: die Inhalte von EF.PD, EF.VD und EF.StatusVD (ohne status schlägt Read Status fehl)
Jeder Aufruf schreibt eine Zeile nach /tmp/zemo.log.
 */

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int karte = 0; // 0: keine Karte, 1: KVK, 2: eGK

// Datei der Karte öffnen, NULL wenn es sie nicht gibt
static FILE *kartendatei(const char *name) {
	char pfad[4096];
	const char *ordner = getenv("ZEMO_KARTE");
	if (ordner == NULL || name == NULL) {
		return NULL;
	}
	snprintf(pfad, sizeof pfad, "%s/%s", ordner, name);
	return fopen(pfad, "rb");
}

static int vorhanden(const char *name) {
	FILE *f = kartendatei(name);
	if (f != NULL) {
		fclose(f);
	}
	return f != NULL;
}

static void protokoll(const char *zeile) {
	FILE *log = fopen("/tmp/zemo.log", "a");
	if (log != NULL) {
		fprintf(log, "%s\n", zeile);
		fclose(log);
	}
}

int CT_init(unsigned short ctn, unsigned short pn) {
	char zeile[64];
	snprintf(zeile, sizeof zeile, "CT_init ctn=%u pn=%u", ctn, pn);
	protokoll(zeile);
	return 0;
}

int CT_data(unsigned short ctn, unsigned char *dad, unsigned char *sad, unsigned short lenc,
		unsigned char *command, unsigned short *lenr, unsigned char *response) {
	static const unsigned char aid[] = {6, 0xD2, 0x76, 0x00, 0x00, 0x01}; // Lc und AID ohne letztes Byte
	unsigned short max = *lenr;
	size_t n = 0;
	int sw = 0x6D00;
	char zeile[1024];
	int pos, i;

	if (lenc >= 2 && command[0] == 0x20 && command[1] == 0x11) { // Reset CT
		sw = 0x9000;
	}
	else if (lenc >= 2 && command[0] == 0x20 && command[1] == 0x12) { // Request ICC
		karte = vorhanden("kvk") ? 1 : (vorhanden("pd") && vorhanden("vd")) ? 2 : 0;
		sw = karte == 1 ? 0x9000 : karte == 2 ? 0x9001 : 0x6200;
	}
	else if (lenc >= 11 && command[0] == 0x00 && command[1] == 0xA4) { // Select File
		sw = (memcmp(command + 4, aid, sizeof aid) == 0 && karte != 0 && command[10] == karte) ? 0x9000 : 0x6A82;
	}
	else if (lenc >= 4 && command[0] == 0x00 && command[1] == 0xB0) { // Read Binary
		int sfi = (command[2] & 0x80) ? command[2] & 0x1F : 0;
		long offset = sfi ? command[3] : command[2] * 256 + command[3];
		FILE *f = kartendatei(sfi == 0 ? "kvk" : sfi == 1 ? "pd" : sfi == 2 ? "vd" : sfi == 12 ? "status" : NULL);
		if (f == NULL) {
			sw = 0x6A82;
		}
		else {
			if (fseek(f, offset, SEEK_SET) == 0 && max > 2) {
				n = fread(response, 1, max - 2, f);
			}
			fclose(f);
			sw = 0x9000;
		}
	}

	// Statuswort anhängen, wenn Platz ist
	if (n + 2 <= max) {
		response[n++] = sw >> 8;
		response[n++] = sw & 0xFF;
	}
	*lenr = n;

	pos = snprintf(zeile, sizeof zeile, "CT_data ctn=%u cmd=", ctn);
	for (i = 0; i < lenc && pos < (int) sizeof zeile - 16; i++) {
		pos += snprintf(zeile + pos, sizeof zeile - pos, "%02X ", command[i]);
	}
	snprintf(zeile + pos, sizeof zeile - pos, "sw=%04X", sw);
	protokoll(zeile);
	return 0;
}

int CT_close(unsigned short ctn) {
	char zeile[64];
	snprintf(zeile, sizeof zeile, "CT_close ctn=%u", ctn);
	protokoll(zeile);
	return 0;
}
