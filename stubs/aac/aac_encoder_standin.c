/*
 * STAND-IN for the native AAC encoder libraries that hp.record.AudioEnconder loads
 * (libxl_acc_encoder, libxl_fastpass_acc_encoder, libfasspass_audioEncoder): outside code, not in
 * the tree. stubs/aac/build.sh compiles this one file under all three names (the JVM binds each
 * native method to the first loaded library that exports it). It exports the native methods the
 * app calls (AudioRecordManager: openEncodeHandler, encode2AAC per chunk, closeEncodeHandler); the
 * encoding itself is done by Debian's ffmpeg (its own AAC encoder), run as a child process: the
 * PCM is piped to its stdin and it writes ADTS AAC to the output path.
 * Input is what AudioRecordManager records: raw 16-bit little-endian PCM, 44.1 kHz stereo (its
 * .wav chunks carry no header). Status 0 = done, -1 = failed, as the Java wrappers read them.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdio.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

/* one encoder at a time, as the recorder uses it */
static pid_t enc_pid = -1;
static int enc_fd = -1;
static char out_path[4096];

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

/* feeds the whole file */
static int put_file(const char *path)
{
	char buf[65536];
	int rc = 0;
	size_t n;
	FILE *f = fopen(path, "rb");

	if (enc_fd < 0 || !f) {
		if (f)
			fclose(f);
		return -1;
	}
	while (rc == 0 && (n = fread(buf, 1, sizeof buf, f)) > 0)
		rc = put_bytes(buf, n);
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
	return put_file(path);
}

JNIEXPORT jint JNICALL FN(closeEncodeHandler)(JNIEnv *env, jobject self)
{
	return finish_encoder();
}
