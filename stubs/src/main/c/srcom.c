/*
 * Stand-in for the reader library libsrcom.so.2 that
 * com.sun.opencard.terminal.sunray.SRCOM loads: no device behind it, it
 * simulates the terminals' card readers and their cards.
 *
 * Control input: TCP port 7014 on 127.0.0.1, opened by initN. One line
 * per event, answered "OK" once the driver was told, or "ERR/<reason>":
 *   1 TERMID TERMIP READERNAME	a reader appears at a terminal
 *   3 TERMID ATR		a card, with its ATR in hex, is inserted
 *   4 TERMID			the card is removed
 *   2 TERMID			the reader goes away
 * Each is passed on to the listener's SRCOMevent(event, termID, termIP,
 * readerName).
 *
 * The card answers each command APDU with its data field followed by
 * 90 00; a command shorter than 4 bytes or whose length disagrees with
 * its Lc gets 67 00, a class byte of FF gets 6E 00.
 */
#include <jni.h>
#include <pthread.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <unistd.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define CONTROL_PORT 7014
#define MAX_READERS 64
#define MAX_APDU 300

struct reader {
    int used;
    char termID[64], termIP[64], name[128];
    int card;			/* a card is in the reader */
    char atr[128];		/* its ATR, hex */
    jlong handle;		/* non-zero while allocated */
};

static struct reader readers[MAX_READERS];
static jlong nextHandle = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm = NULL;
static jobject listener = NULL;

static const char *CTE = "opencard/core/terminal/CardTerminalException";
static const char *TIE = "opencard/core/terminal/TerminalInitException";
static const char *CNPE = "com/sun/opencard/terminal/sunray/CardNotPresentException";

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
	(*env)->ThrowNew(env, c, msg);
}

static struct reader *byTermID(const char *id)
{
    int i;
    for (i = 0; i < MAX_READERS; i++)
	if (readers[i].used && strcmp(readers[i].termID, id) == 0)
	    return &readers[i];
    return NULL;
}

static struct reader *byHandle(jlong h)
{
    int i;
    for (i = 0; i < MAX_READERS; i++)
	if (readers[i].used && h != 0 && readers[i].handle == h)
	    return &readers[i];
    return NULL;
}

/* hex text to bytes; -1 when it is not an even count of hex digits */
static int unhex(const char *s, unsigned char *out, int max)
{
    int n = 0;
    unsigned int b;
    while (*s) {
	if (n == max || !isxdigit((unsigned char) s[0])
	    || !isxdigit((unsigned char) s[1]) || sscanf(s, "%2x", &b) != 1)
	    return -1;
	out[n++] = (unsigned char) b;
	s += 2;
    }
    return n;
}

/* the card's answer to a command APDU, as hex into out */
static void answer(const unsigned char *c, int n, char *out)
{
    int lc = n > 5 ? c[4] : 0, i;
    const char *sw = "9000";
    *out = 0;
    if (n < 4 || (n > 5 && (lc == 0 || n < 5 + lc || n > 6 + lc)))
	sw = "6700";
    else if (c[0] == 0xff)
	sw = "6e00";
    else
	for (i = 0; i < lc; i++)
	    sprintf(out + 2 * i, "%02x", c[5 + i]);
    strcat(out, sw);
}

static void tell(JNIEnv *env, int event, const char *id, const char *ip,
		 const char *name)
{
    jobject l;
    jmethodID m;
    if ((*env)->PushLocalFrame(env, 8) != 0)
	return;
    pthread_mutex_lock(&lock);
    l = (*env)->NewLocalRef(env, listener);
    pthread_mutex_unlock(&lock);
    m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, l), "SRCOMevent",
		"(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (m != NULL)
	(*env)->CallVoidMethod(env, l, m, (jint) event,
			       (*env)->NewStringUTF(env, id),
			       (*env)->NewStringUTF(env, ip),
			       (*env)->NewStringUTF(env, name));
    if ((*env)->ExceptionCheck(env)) {
	(*env)->ExceptionDescribe(env);
	(*env)->ExceptionClear(env);
    }
    (*env)->PopLocalFrame(env, NULL);
}

/* one control line; returns the reply */
static const char *control(JNIEnv *env, char *line)
{
    int event, i;
    char id[64], a[64], b[128] = "";
    unsigned char atr[64];
    struct reader *r, copy;

    a[0] = 0;
    if (sscanf(line, "%d %63s %63s %127[^\r\n]", &event, id, a, b) < 2)
	return "ERR/bad line";
    pthread_mutex_lock(&lock);
    r = byTermID(id);
    if (event == 1) {
	if (r != NULL || b[0] == 0) {
	    pthread_mutex_unlock(&lock);
	    return r != NULL ? "ERR/reader exists" : "ERR/no reader name";
	}
	for (i = 0; i < MAX_READERS && readers[i].used; i++)
	    ;
	if (i == MAX_READERS) {
	    pthread_mutex_unlock(&lock);
	    return "ERR/too many readers";
	}
	r = &readers[i];
	memset(r, 0, sizeof *r);
	r->used = 1;
	strcpy(r->termID, id);
	strcpy(r->termIP, a);
	strcpy(r->name, b);
    } else if (r == NULL || event < 2 || event > 4) {
	pthread_mutex_unlock(&lock);
	return r == NULL ? "ERR/no such reader" : "ERR/unknown event";
    } else if (event == 2) {
	r->used = 0;
    } else if (event == 3) {
	if (unhex(a, atr, sizeof atr) <= 0) {
	    pthread_mutex_unlock(&lock);
	    return "ERR/bad ATR";
	}
	r->card = 1;
	strcpy(r->atr, a);
    } else {
	r->card = 0;
    }
    copy = *r;
    pthread_mutex_unlock(&lock);
    tell(env, event, copy.termID, copy.termIP, copy.name);
    return "OK";
}

static void *controlThread(void *arg)
{
    int server = (int) (long) arg, c;
    JNIEnv *env;
    char line[512];
    FILE *in;
    const char *reply;

    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != 0)
	return NULL;
    for (;;) {
	c = accept(server, NULL, NULL);
	if (c < 0 || (in = fdopen(c, "r")) == NULL)
	    continue;
	while (fgets(line, sizeof line, in) != NULL) {
	    reply = control(env, line);
	    send(c, reply, strlen(reply), MSG_NOSIGNAL);
	    send(c, "\n", 1, MSG_NOSIGNAL);
	}
	fclose(in);
    }
    return NULL;
}

/* The SCBUS library's name is not used: there is no device to reach. */
JNIEXPORT void JNICALL
Java_com_sun_opencard_terminal_sunray_SRCOM_initN(JNIEnv *env, jclass cls,
						  jobject handler, jstring libraryName)
{
    struct sockaddr_in sa;
    pthread_t t;
    int s, on = 1;
    char msg[128];

    pthread_mutex_lock(&lock);
    if (listener != NULL)
	(*env)->DeleteGlobalRef(env, listener);
    listener = (*env)->NewGlobalRef(env, handler);
    if (jvm == NULL) {
	(*env)->GetJavaVM(env, &jvm);
	memset(&sa, 0, sizeof sa);
	sa.sin_family = AF_INET;
	sa.sin_port = htons(CONTROL_PORT);
	sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	s = socket(AF_INET, SOCK_STREAM, 0);
	setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
	if (s < 0 || bind(s, (struct sockaddr *) &sa, sizeof sa) != 0
	    || listen(s, 5) != 0
	    || pthread_create(&t, NULL, controlThread, (void *) (long) s) != 0) {
	    snprintf(msg, sizeof msg, "control port %d: %s", CONTROL_PORT,
		     strerror(errno));
	    if (s >= 0)
		close(s);
	    jvm = NULL;
	    pthread_mutex_unlock(&lock);
	    throwNew(env, TIE, msg);
	    return;
	}
	pthread_detach(t);
    }
    pthread_mutex_unlock(&lock);
}

/* the reader is named by its terminal's ID (the driver passes termID) or its name */
JNIEXPORT jlong JNICALL
Java_com_sun_opencard_terminal_sunray_SRCOM_allocateN(JNIEnv *env, jclass cls,
						      jstring readerName)
{
    const char *name = (*env)->GetStringUTFChars(env, readerName, NULL);
    const char *cls2 = NULL, *msg = NULL;
    struct reader *r;
    jlong h = 0;
    int i;

    if (name == NULL)
	return 0;
    pthread_mutex_lock(&lock);
    r = byTermID(name);
    for (i = 0; r == NULL && i < MAX_READERS; i++)
	if (readers[i].used && strcmp(readers[i].name, name) == 0)
	    r = &readers[i];
    if (r == NULL) {
	cls2 = TIE;
	msg = "no such reader";
    } else if (r->handle != 0) {
	cls2 = TIE;
	msg = "reader in use";
    } else if (!r->card) {
	cls2 = CNPE;
	msg = "no card in reader";
    } else {
	h = r->handle = nextHandle++;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, readerName, name);
    if (cls2 != NULL)
	throwNew(env, cls2, msg);
    return h;
}

JNIEXPORT void JNICALL
Java_com_sun_opencard_terminal_sunray_SRCOM_deallocateN(JNIEnv *env, jclass cls,
							jlong h)
{
    struct reader *r;
    pthread_mutex_lock(&lock);
    r = byHandle(h);
    if (r != NULL)
	r->handle = 0;
    pthread_mutex_unlock(&lock);
    if (r == NULL)
	throwNew(env, CTE, "invalid reader handle");
}

JNIEXPORT jint JNICALL
Java_com_sun_opencard_terminal_sunray_SRCOM_getCardStateN(JNIEnv *env, jclass cls,
							  jlong h, jint timeout)
{
    struct reader *r;
    int state = 0;
    pthread_mutex_lock(&lock);
    r = byHandle(h);
    if (r != NULL)
	state = r->card ? 1 : 0;
    pthread_mutex_unlock(&lock);
    if (r == NULL)
	throwNew(env, CTE, "invalid reader handle");
    return state;
}

/* null when no card is in the reader */
JNIEXPORT jstring JNICALL
Java_com_sun_opencard_terminal_sunray_SRCOM_getATRN(JNIEnv *env, jclass cls,
						    jlong h, jint timeout)
{
    struct reader *r;
    char atr[128] = "";
    pthread_mutex_lock(&lock);
    r = byHandle(h);
    if (r != NULL && r->card)
	strcpy(atr, r->atr);
    pthread_mutex_unlock(&lock);
    if (r == NULL) {
	throwNew(env, CTE, "invalid reader handle");
	return NULL;
    }
    return atr[0] ? (*env)->NewStringUTF(env, atr) : NULL;
}

/* control code 1 resets the card, which needs a card in the reader */
JNIEXPORT void JNICALL
Java_com_sun_opencard_terminal_sunray_SRCOM_cardControlN(JNIEnv *env, jclass cls,
							 jlong h, jint code,
							 jint timeout)
{
    struct reader *r;
    int card = 0;
    pthread_mutex_lock(&lock);
    r = byHandle(h);
    if (r != NULL)
	card = r->card;
    pthread_mutex_unlock(&lock);
    if (r == NULL)
	throwNew(env, CTE, "invalid reader handle");
    else if ((code & 1) && !card)
	throwNew(env, CTE, "no card to reset");
}

JNIEXPORT jstring JNICALL
Java_com_sun_opencard_terminal_sunray_SRCOM_exchangeAPDUN(JNIEnv *env, jclass cls,
							  jlong h, jstring send,
							  jint timeout)
{
    const char *hex;
    unsigned char command[MAX_APDU];
    char reply[2 * MAX_APDU + 8];
    struct reader *r;
    int card = 0, n;

    pthread_mutex_lock(&lock);
    r = byHandle(h);
    if (r != NULL)
	card = r->card;
    pthread_mutex_unlock(&lock);
    if (r == NULL || !card) {
	throwNew(env, CTE, r == NULL ? "invalid reader handle" : "no card in reader");
	return NULL;
    }
    hex = (*env)->GetStringUTFChars(env, send, NULL);
    if (hex == NULL)
	return NULL;
    n = unhex(hex, command, MAX_APDU);
    (*env)->ReleaseStringUTFChars(env, send, hex);
    if (n < 0) {
	throwNew(env, CTE, "bad command APDU");
	return NULL;
    }
    answer(command, n, reply);
    return (*env)->NewStringUTF(env, reply);
}
