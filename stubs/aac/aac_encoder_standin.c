/*
 * STAND-IN for the native AAC encoder libraries that hp.record.AudioEnconder loads
 * (libxl_acc_encoder, libxl_fastpass_acc_encoder, libfasspass_audioEncoder): outside code, not in
 * the tree. stubs/aac/build.sh compiles this one file under all three names (the JVM binds each
 * native method to the first loaded library that exports it). It exports every native method
 * AudioEnconder declares; the encoding itself is done by Debian's ffmpeg (its own AAC encoder),
 * run as a child process: the PCM is piped to its stdin and it writes ADTS AAC to the output path.
 * Input is what AudioRecordManager records: raw 16-bit little-endian PCM, 44.1 kHz stereo (its
 * .wav chunks carry no header). Status 0 = done, -1 = failed, as the Java wrappers read them.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define BYTES_PER_SECOND (44100 * 2 * 2)

extern char **environ;

/* one encoder at a time, as the recorder uses it */
static pid_t enc_pid = -1;
static int enc_fd = -1;
static char out_path[4096];
static char in_path[4096];

static void copy_jstring(JNIEnv *env, jstring s, char *dst, size_t n)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(dst, n, "%s", c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static int start_encoder(const char *out)
{
	int fds[2];
	posix_spawn_file_actions_t fa;
	char *argv[] = { "ffmpeg", "-hide_banner", "-loglevel", "error", "-nostats", "-y",
		"-f", "s16le", "-ar", "44100", "-ac", "2", "-i", "pipe:0",
		"-c:a", "aac", "-b:a", "128k", "-f", "adts", (char *) out, NULL };
	int rc;

	if (enc_pid > 0 || !out[0] || pipe2(fds, O_CLOEXEC) != 0)
		return -1;
	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_adddup2(&fa, fds[0], 0);
	posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
	rc = posix_spawnp(&enc_pid, "ffmpeg", &fa, NULL, argv, environ);
	posix_spawn_file_actions_destroy(&fa);
	close(fds[0]);
	if (rc != 0) {
		enc_pid = -1;
		close(fds[1]);
		return -1;
	}
	enc_fd = fds[1];
	return 0;
}

static int put_bytes(const char *buf, size_t len)
{
	while (len > 0) {
		ssize_t n = write(enc_fd, buf, len);
		if (n <= 0)
			return -1;
		buf += n;
		len -= (size_t) n;
	}
	return 0;
}

/* feeds len bytes (all if len < 0) of the file from offset skip */
static int put_file(const char *path, long skip, long len)
{
	char buf[65536];
	int rc = 0;
	FILE *f = fopen(path, "rb");

	if (enc_fd < 0 || !f || fseek(f, skip, SEEK_SET) != 0) {
		if (f)
			fclose(f);
		return -1;
	}
	while (rc == 0 && len != 0) {
		size_t want = (len < 0 || len > (long) sizeof buf) ? sizeof buf : (size_t) len;
		size_t n = fread(buf, 1, want, f);
		if (n == 0)
			break;
		rc = put_bytes(buf, n);
		if (len > 0)
			len -= (long) n;
	}
	fclose(f);
	return rc;
}

static int finish_encoder(void)
{
	int status = 0;

	if (enc_pid <= 0)
		return -1;
	close(enc_fd);
	enc_fd = -1;
	while (waitpid(enc_pid, &status, 0) < 0)
		;
	enc_pid = -1;
	return (WIFEXITED(status) && WEXITSTATUS(status) == 0) ? 0 : -1;
}

#define FN(name) Java_com_cyvolio_fastpass_hp_record_AudioEnconder_##name

/* stream API: setOuputFile, openFilePutDate, putStreamInFile..., finishFileEncode */
JNIEXPORT jint JNICALL FN(setOuputFile)(JNIEnv *env, jobject self, jstring out)
{
	copy_jstring(env, out, out_path, sizeof out_path);
	return 0;
}

JNIEXPORT jint JNICALL FN(openFilePutDate)(JNIEnv *env, jobject self)
{
	return start_encoder(out_path);
}

JNIEXPORT jint JNICALL FN(putStreamInFile)(JNIEnv *env, jobject self, jbyteArray pcm)
{
	jsize n = pcm ? (*env)->GetArrayLength(env, pcm) : 0;
	jbyte *b;
	int rc;

	if (enc_fd < 0 || n == 0)
		return enc_fd < 0 ? -1 : 0;
	b = (*env)->GetByteArrayElements(env, pcm, NULL);
	rc = put_bytes((const char *) b, (size_t) n);
	(*env)->ReleaseByteArrayElements(env, pcm, b, JNI_ABORT);
	return rc;
}

JNIEXPORT jint JNICALL FN(finishFileEncode)(JNIEnv *env, jobject self)
{
	return finish_encoder();
}

/* chunk API (AudioRecordManager): openEncodeHandler, encode2AAC per chunk, closeEncodeHandler */
JNIEXPORT jint JNICALL FN(openEncodeHandler)(JNIEnv *env, jobject self, jstring out)
{
	copy_jstring(env, out, out_path, sizeof out_path);
	return start_encoder(out_path);
}

JNIEXPORT jint JNICALL FN(encode2AAC)(JNIEnv *env, jobject self, jstring chunk)
{
	char path[4096];

	copy_jstring(env, chunk, path, sizeof path);
	return put_file(path, 0, -1);
}

JNIEXPORT jint JNICALL FN(closeEncodeHandler)(JNIEnv *env, jobject self)
{
	return finish_encoder();
}

/* file API: setAudioDateFile (output), putFileDate (input), fileEncodeProcess, stopProccess */
JNIEXPORT jint JNICALL FN(setAudioDateFile)(JNIEnv *env, jobject self, jstring out)
{
	copy_jstring(env, out, out_path, sizeof out_path);
	return 0;
}

JNIEXPORT jint JNICALL FN(putFileDate)(JNIEnv *env, jobject self, jstring wav)
{
	copy_jstring(env, wav, in_path, sizeof in_path);
	return access(in_path, R_OK) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(fileEncodeProcess)(JNIEnv *env, jobject self)
{
	int rc;

	if (start_encoder(out_path) != 0)
		return -1;
	rc = put_file(in_path, 0, -1);
	return (finish_encoder() || rc) ? -1 : 0;
}

JNIEXPORT jint JNICALL FN(stopProccess)(JNIEnv *env, jobject self)
{
	if (enc_pid > 0) {
		kill(enc_pid, SIGTERM);
		finish_encoder();
	}
	return 0;
}

/* one piece of a recording: recordTime ms of PCM from byte offset startPoint */
JNIEXPORT jint JNICALL FN(wavTranscodeAAC)(JNIEnv *env, jobject self, jlong startPoint,
		jint recordTime, jstring wav, jstring out)
{
	char in[4096], o[4096];
	int rc;

	copy_jstring(env, wav, in, sizeof in);
	copy_jstring(env, out, o, sizeof o);
	if (start_encoder(o) != 0)
		return -1;
	rc = put_file(in, (long) startPoint, (long) recordTime * BYTES_PER_SECOND / 1000 / 4 * 4);
	return (finish_encoder() || rc) ? -1 : 0;
}
